/*
 * Runs shell commands for the service layer in two ways. process and processWithoutReplace run one
 * "/bin/sh -c" command and return its captured stdout. processLongShellWithoutReturnCodeException
 * writes the command to a temporary script, runs it with sh, streams its output lines into
 * LoggerUtil through StreamDrainer threads and returns the exit code. Each StreamDrainer drains
 * one stream on its own thread.
 */
package cn.thinkingdata.ta.logbus.service;

import cn.thinkingdata.ta.logbus.utils.CommonUtil;
import cn.thinkingdata.ta.logbus.utils.LoggerUtil;

import com.google.common.base.Throwables;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ShellService {
	private static final Logger logger = LoggerFactory.getLogger(ShellService.class);

	public String process(String cmd) throws IOException {
        // Removes tabs and line breaks everywhere in the output, not only at the end: "1\n"
        // becomes "1" and "a\nb" becomes "ab".
        return processWithoutReplace(cmd).replaceAll("[\\t\\n\\r]", "");
    }

    public String processWithoutReplace(String cmd) throws IOException {
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
        String[] command = { "/bin/sh", "-c", cmd };
        // Discarding stderr keeps the child from blocking on a full stderr pipe while only stdout
        // is read.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        InputStream is = process.getInputStream();
        int i;
        // Reads stdout until the command closes it. Stderr is discarded and the exit code is not examined.
        while ((i = is.read()) != -1) {
            baos.write(i);
        }
        // The bytes are decoded with the platform default charset.
        String result = baos.toString();
        logger.info("cmd:" + cmd + " 命令执行结果:" + result);
        return result;
    }

	/**
	 * A nonzero exit code is returned, not thrown. Exceptions from creating the file, starting the
	 * process or waiting propagate to the caller.
	 */
	public Integer processLongShellWithoutReturnCodeException(String shellCmd) throws Exception {

		// A new file of its own for each call, readable only by this user.
		String tempShellFile = Files.createTempFile(CommonUtil.getMD5Str(shellCmd), ".sh").toString();

		BufferedWriter writer = new BufferedWriter(new FileWriter(tempShellFile));
		writer.write(shellCmd);
		writer.newLine();
		writer.flush();
		writer.close();

		Process process = Runtime.getRuntime().exec("sh " + tempShellFile);

		// stdout and stderr are drained at the same time on separate threads, so neither pipe
		// fills up and stalls the script while waitFor blocks. A null host means lines are logged
		// without a prefix, and stderr lines are logged at error level.
		Thread errorWriterThread = new Thread(new StreamDrainer(process.getErrorStream(), null, true));
		errorWriterThread.start();

        Thread standardWriterThread = new Thread(new StreamDrainer(process.getInputStream(), null, false));
		standardWriterThread.start();

        Integer returnCode=process.waitFor();

        // Joining after waitFor ensures all remaining output is logged before the process is
        // destroyed, the temp file is deleted and the code is returned.
        errorWriterThread.join();
        standardWriterThread.join();

		process.destroy();
		CommonUtil.delFile(tempShellFile);

		return returnCode;

	}

    /**
     * Reads lines until end of stream and drops three known prompt and warning messages. Other
     * lines are prefixed with "[host] " unless host is null or "localhost". For example, host
     * "db1" and line "ok" give "[db1] ok".
     */
    public static class StreamDrainer implements Runnable{

		private final InputStream ins;
		private final String host;
		private final boolean isErrorStream;

		public StreamDrainer(InputStream ins, String host, boolean isErrorStream) {
			this.ins = ins;
			this.host = host;
			this.isErrorStream = isErrorStream;
		}

		@Override
		public void run() {
			try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(ins));
                String line = null;
                while((line=reader.readLine())!=null){
                	// 过滤sudo密码提示、命令行密码警告和systemctl重定向提示
					if(line.contains("[sudo] password for") || line.contains("Warning: Using a password on the command line interface can be insecure") ||
                            line.contains("Redirecting to /bin/systemctl")){
						continue;
					}
					String content = host != null && !host.equals("localhost") ? "[" + host + "] " + line : line;
					if(isErrorStream){
						LoggerUtil.error(content);
					}else {
						LoggerUtil.info(content);
					}
                }
			}catch (Exception e) {
				// A read error is logged as a warning with its stack trace, and draining of that
				// stream stops.
				logger.warn(Throwables.getStackTraceAsString(e));
			}

		}

	}
}
