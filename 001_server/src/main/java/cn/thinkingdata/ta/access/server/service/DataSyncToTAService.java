/*
 * Drains the data directory: files are taken oldest-modified first, each line is handed to
 * AsyncTransDataService.syncData, and a file is deleted once it has been read to the end. Calling
 * shutdown makes the loop stop at the next line and save the file name and number of lines handled
 * to a breakpoint file. init reads that file at the next startup and deletes it, so the following
 * pass skips those lines. checkIsDelay counts the files waiting in the directory and posts an
 * alert when there are more than ten.
 */
package cn.thinkingdata.ta.access.server.service;

import cn.thinkingdata.ta.access.server.util.HttpRequestUtil;

import com.google.common.base.Throwables;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class DataSyncToTAService {

    private static final Logger logger = LoggerFactory.getLogger(DataSyncToTAService.class);
    private static final Logger taDataLog = LoggerFactory.getLogger("ta-log");

    @Value("${ta.data-path:./ta_data}")
    private String taDataPath;
    /**
     * This path is resolved against the working directory, not against taDataPath.
     */
    private static final String SYNC_BREAKPOINT_FILE = "sync_breakpoint.data";

    @Value("${ta.alert-url:http://203.0.113.10:9085/access_server_alert}")
    private String taAlertUrl;

    /**
     * This is volatile because shutdown is called from a different thread than the one running the
     * sync loop, and the loop must see the change.
     */
    private volatile boolean isShutdown = false;

    /**
     * These are set only by init from the breakpoint file. They stay null and 0 when there is no
     * breakpoint, and then no lines are skipped.
     */
    private String syncBreakedFile = null;

    private int breakedFileSyncedLines = 0;

    @Autowired
    private AsyncTransDataService asyncTransDataService;

    /**
     * The breakpoint line has the form "name\tcount", so "f1\t250" means the first 250 lines of f1
     * were already handed off. The file is deleted once read, so a saved breakpoint is used for
     * one startup only.
     */
    @PostConstruct
    public void init() throws IOException {
        File breakpointFile = new File(SYNC_BREAKPOINT_FILE);

        if(!breakpointFile.exists()) {
            return;
        }

        String breakpointData;
        try (BufferedReader reader = new BufferedReader(new FileReader(SYNC_BREAKPOINT_FILE))) {
            breakpointData = reader.readLine();
        }

        if(breakpointData == null) {
            return;
        }

        String[] tokens = breakpointData.split("\t");

        syncBreakedFile = tokens[0];
        breakedFileSyncedLines = Integer.valueOf(tokens[1]);

        breakpointFile.delete();
    }

    public synchronized void syncDataToTa() throws IOException {
        File dataDir = new File(taDataPath);

        if(!dataDir.exists()) {
            logger.info("TA文件目录尚未生成");
            return;
        }

        File[] dataFiles = dataDir.listFiles();

        List<File> fileList = Arrays.asList(dataFiles);

        // Sorting by last-modified time, oldest first, makes older data go out before newer. Files
        // with equal times keep the order listFiles returned.
        Collections.sort(fileList, (o1, o2) -> {
            if (o1.lastModified() < o2.lastModified()) {
                return -1;
            } else if (o1.lastModified() == o2.lastModified()) {
                return 0;
            } else {
                return +1;
            }
        });

        for(File dataFile:fileList) {

            // Checked between files so no new file is opened after shutdown; the check inside
            // syncFileData stops a file partway through.
            if(isShutdown) {
                break;
            }

            syncFileData(dataFile);
        }
    }

    public void checkIsDelay() throws IOException {
        File dataDir = new File(taDataPath);
        if(dataDir.exists()) {
            File[] dataFiles = dataDir.listFiles();
            int delayNum = 0;
            if(dataFiles != null) {
                delayNum = dataFiles.length;
            }

            logger.info("探测是否积压，当前积压文件数："+delayNum);

            // An alert is posted only when more than ten entries are waiting, and it carries the
            // count as delay_num.
            if(delayNum > 10) {
                CloseableHttpClient httpClient = HttpRequestUtil.getHttpClient();
                HttpPost httpPost = new HttpPost(taAlertUrl);
                List<NameValuePair> pairList = new ArrayList<>();
                pairList.add(new BasicNameValuePair("delay_num", delayNum+""));
                httpPost.setEntity(new UrlEncodedFormEntity(pairList));

                CloseableHttpResponse response = httpClient.execute(httpPost);
                HttpEntity responseEntity = response.getEntity();

                EntityUtils.consumeQuietly(responseEntity);
                response.close();
            }
        }
    }

    private void syncFileData(File dataFile) throws IOException {

        String fileName = dataFile.getName();

        boolean isBreakedFile = false;

        // Lines are skipped only in the file whose name matches the saved breakpoint; every other
        // file is read from its first line.
        if(syncBreakedFile != null && syncBreakedFile.equals(fileName)) {
            isBreakedFile = true;
        }

        BufferedReader reader = new BufferedReader(new FileReader(dataFile));

        int lineNum = 0;
        boolean interrupted = false;
        String data;
        while ((data = reader.readLine()) != null){

            lineNum++;
            if(isBreakedFile && lineNum <= breakedFileSyncedLines) {
                continue;
            }

            if(isShutdown) {
                recordSyncPoint(fileName, lineNum-1);
                interrupted = true;
                break;
            }

            // Lines shorter than two characters, such as blank ones, are skipped but still
            // counted, which keeps the saved line count in step with the file.
            if(data.length() < 2) {
                continue;
            }

            // If handing the line off throws, the line is written back to ta-log and the error is
            // logged, and the loop moves on to the next line.
            try {
                asyncTransDataService.syncData(data);
            } catch (Exception e) {
                taDataLog.info(data);
                logger.info("process data error: \n" + data + "\n" + Throwables.getStackTraceAsString(e));
            }
        }

        reader.close();

        // 中断的文件保留，下次启动时从断点继续同步
        if(!interrupted) {
            dataFile.delete();
        }
    }

    public void shutdown() {
        this.isShutdown = true;
    }

    /**
     * Overwrites the breakpoint file with a single "name\tcount" line, the form init splits on the
     * tab.
     */
    private void recordSyncPoint(String fileName, int syncedLines) throws IOException {
        BufferedWriter writer = new BufferedWriter(new FileWriter(SYNC_BREAKPOINT_FILE));
        String data = fileName + "\t" + syncedLines;
        writer.write(data);
        writer.newLine();
        writer.flush();
        writer.close();
    }
}
