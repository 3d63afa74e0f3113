/*
 * Stops LogBus through its own stop script when free space on the disk holding the work directory
 * falls to the configured minimum or below. Each run checks usable space on TA_WORK_DIR. It logs
 * the figures in gigabytes and, if the limit is reached, runs the stop command through
 * ShellService.
 */
package cn.thinkingdata.ta.logbus.schedule;

import cn.thinkingdata.ta.logbus.config.TaLogBusContents;
import cn.thinkingdata.ta.logbus.property.LogBusProperties;
import cn.thinkingdata.ta.logbus.service.ShellService;
import cn.thinkingdata.ta.logbus.utils.LoggerUtil;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 如果LogBus所在磁盘空间小于一定值，停止LogBus并向控制台打印日志，不会清理任何文件夹
 */
@Component
public class UsableSpaceMonitor implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(UsableSpaceMonitor.class);

    @Autowired
    LogBusProperties logBusProperties;
    @Autowired
    ShellService shellService;

    @Override
    public void run() {
        try {
            LoggerUtil.info("== 监控磁盘空闲空间任务开始 ==");
            logger.info("== 监控磁盘空闲空间任务开始 ==");
            if (hasNotEnoughSpace()) {
                // Converts the byte threshold to gigabytes for the message. For example,
                // 1073741824 bytes gives 1.0.
                Double requireSpaceG = (logBusProperties.minimumRequiredSpace / 1024. / 1024. / 1024.);
                LoggerUtil.error("logBus所在磁盘空间，空闲空间小于" + requireSpaceG + "G，logBus即将停止。");
                logger.error("====================================================");
                logger.error("=logBus所在磁盘空间，空闲空间小于{}G，logBus即将停止。=", requireSpaceG);
                logger.error("====================================================");
                // The command changes into the bin folder under the work directory before calling
                // the stop script.
                String stopLogBusShell = "cd " + TaLogBusContents.TA_WORK_DIR + "/bin/  &&  ./logbus stop";
                shellService.process(stopLogBusShell);
            }
            LoggerUtil.info("== 监控磁盘空闲空间任务结束 ==");
            logger.info("== 监控磁盘空闲空间任务结束 ==");
        } catch (Exception e) {
            LoggerUtil.error("监控磁盘空闲空间任务异常，异常信息 :" + e.getMessage());
            logger.error("监控磁盘空闲空间任务异常，异常信息 :", e);
        }
    }

    public boolean hasNotEnoughSpace() {
        File rootDir = new File(TaLogBusContents.TA_WORK_DIR);
        long usableSpace = rootDir.getUsableSpace();
        logger.info("== 磁盘剩余空间{}G ==", usableSpace / 1024. / 1024. / 1024.);
        // The comparison uses <=, so free space exactly equal to the minimum already counts as not
        // enough.
        return usableSpace <= logBusProperties.minimumRequiredSpace;
    }
}
