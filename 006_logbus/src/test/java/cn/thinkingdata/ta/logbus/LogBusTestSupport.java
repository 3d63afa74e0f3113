/*
 * Shared fixtures for the logbus tests: a static initializer starts one local HTTP receiver for
 * the whole test JVM, context() rewrites the single conf file and builds a fresh application
 * context from it, and run() drives a command through such a context while capturing its console
 * output. Because WORK, CONF and RECEIVER are static, every test shares the same folder, conf file
 * and receiver port.
 */
package cn.thinkingdata.ta.logbus;

import cn.thinkingdata.ta.logbus.command.context.CommandContext;
import cn.thinkingdata.ta.logbus.main.LogBusApplication;
import cn.thinkingdata.ta.logbus.utils.CommonUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The work folder and conf file that surefire names (ta.work.dir, ta.log.conf), a local receiver
 * (/logbus: appids "app1" and "app2" or none are known; /data_debug: a line that is no JSON object
 * has level 2), and LogBusApplication's context without its command-line runner.
 */
public class LogBusTestSupport {
    /**
     * new File(null) throws NullPointerException, so loading this class fails when ta.work.dir or
     * ta.log.conf is not set.
     */
    public static final File WORK = new File(System.getProperty("ta.work.dir"));
    public static final File CONF = new File(System.getProperty("ta.log.conf"));
    public static final HttpServer RECEIVER;

    static {
        try {
            // Port 0 lets the system pick a free port, read back by receiverUrl(); a backlog of 0
            // means the system default.
            RECEIVER = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            // A static initializer cannot throw the checked IOException, so it is wrapped.
            throw new IllegalStateException(e);
        }
        RECEIVER.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String appid = exchange.getRequestHeaders().getFirst("appid");
            String answer;
            if (exchange.getRequestURI().getPath().equals("/data_debug")) {
                // %7B is a URL-encoded {, so only a body containing a data value that starts with
                // a brace gets level 0; the data itself is never parsed.
                answer = body.contains("data=%7B") ? "{\"errorLevel\":0}" : "{\"errorLevel\":2,\"errorReasons\":[\"not json\"]}";
            } else {
                // Every path other than /data_debug answers like /logbus, with no check of the
                // route.
                answer = appid == null || appid.isEmpty() || appid.equals("app1") || appid.equals("app2") ? "{\"code\":0}" : "{\"code\":-2}";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // The length is fixed in advance, so exactly these bytes must be written before
            // close() ends the exchange.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        RECEIVER.start();
    }

    /** Saves the positions of existing files, by their inodes, as the tail source does. */
    public static void savePositions(String positionFile, Map<String, Long> byFile) throws IOException {
        // Each path must exist, since its key is the file's inode; two paths sharing one inode
        // keep only the last entry seen.
        Map<Long, Long> positions = new HashMap<>();
        Map<Long, String> files = new HashMap<>();
        for (Map.Entry<String, Long> entry : byFile.entrySet()) {
            long inode = CommonUtil.getInode(new File(entry.getKey()));
            positions.put(inode, entry.getValue());
            files.put(inode, entry.getKey());
        }
        CommonUtil.savePositionFile(positionFile, positions, files);
    }

    public static String receiverUrl() {
        return "http://127.0.0.1:" + RECEIVER.getAddress().getPort() + "/logbus";
    }

    public static AnnotationConfigApplicationContext context(String conf) throws IOException {
        // The conf is written before the context starts, so beans that read it at startup see this
        // text; the caller owns the returned context and must close it.
        FileUtils.writeStringToFile(CONF, conf, StandardCharsets.UTF_8);
        return new AnnotationConfigApplicationContext(LogBusApplication.class);
    }

    /**
     * Runs a command as LogBusApplication hands it on and returns what it printed, stdout and stderr.
     */
    public static String run(AnnotationConfigApplicationContext context, String command, String... options) {
        HashMap<String, String> commandMap = new HashMap<>();
        commandMap.put("command", command);
        // Options are read as key, value pairs: run(c, "x", "-a", "1") gives {command=x, -a=1}; an
        // odd count throws ArrayIndexOutOfBoundsException at the last key.
        for (int i = 0; i < options.length; i += 2) {
            commandMap.put(options[i], options[i + 1]);
        }
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // One stream takes both stdout and stderr, so their output interleaves in the order
        // written.
        PrintStream capture = new PrintStream(captured, true, StandardCharsets.UTF_8);
        System.setOut(capture);
        System.setErr(capture);
        try {
            context.getBean(CommandContext.class).execute(commandMap);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }
}
