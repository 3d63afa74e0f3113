/*
 * Runs the timed jobs: every 30 seconds it pushes the queued data files to the downstream service,
 * at ten minutes past each hour it checks how many files are backed up, and at 04:00 each day it
 * deletes old log files. The first job is skipped whenever ftp.port is set, so an empty or missing
 * property is what turns syncing on.
 */
package cn.thinkingdata.ta.access.server.schedule.task;

import cn.thinkingdata.ta.access.server.service.DataSyncToTAService;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class SyncDataTask {

    private static final Logger logger = LoggerFactory.getLogger(SyncDataTask.class);
    private static final Logger taDataLog = LoggerFactory.getLogger("ta-log");

    @Autowired
    private DataSyncToTAService dataSyncToTAService;

    @Value("${ftp.port:}")
    private String ftpPort;

    /**
     * Because the method is synchronized, a run that lasts longer than 30 seconds makes the next
     * trigger wait rather than run over the same files at the same time.
     */
    @Scheduled(cron = "0/30 * * * * ?")
    public synchronized void syncDataTask() throws IOException {
        taDataLog.info("");

        if(StringUtils.isEmpty(ftpPort)) {
            dataSyncToTAService.syncDataToTa();
        }

    }

    /**
     * 每小时的10分钟执行
     * @throws IOException
     */
    @Scheduled(cron = "0 10 0/1 * * ?")
    public void checkIsDelayTask() throws IOException {
        logger.info("--------开始探测积压情况-----------");
        dataSyncToTAService.checkIsDelay();
        logger.info("--------完成探测积压情况-----------");
    }

    /**
     * 每天凌晨4点删除30天前的日志文件
     * @throws IOException
     */
    @Scheduled(cron = "0 0 4 * * ?")
    public void deleteHistoryLog() throws IOException {
        logger.info("--------开始删除过期日志文件-----------");
        // The L matters: 30*24*3600 is 2,592,000, and times 1000 it is 2,592,000,000, which is
        // larger than the int maximum of 2,147,483,647.
        long thirtyDaysAgoTime = new Date().getTime()-30*24*3600*1000L;
        // A null extension array matches every file, and false keeps the scan to ./log itself,
        // leaving subfolders alone.
        Collection<File> logFiles = FileUtils.listFiles(new File("./log"),null, false);
        for(File logFile:logFiles) {
            if(logFile.lastModified() < thirtyDaysAgoTime) {
                FileUtils.forceDelete(logFile);
            }
        }
    }

}
