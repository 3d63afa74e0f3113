/*
 * Watches the number of monitored files. Each run calls EnvironmentCheckService.checkFileCount,
 * and when the result is not OK it logs a banner and uses ShellService to run the logbus stop
 * script from the bin directory under TA_WORK_DIR.
 */
package cn.thinkingdata.ta.logbus.schedule;

import cn.thinkingdata.ta.logbus.check.EnvironmentCheckService;
import cn.thinkingdata.ta.logbus.config.TaLogBusContents;
import cn.thinkingdata.ta.logbus.service.FileService;
import cn.thinkingdata.ta.logbus.service.ShellService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DetectionFileLimitNumber implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(DetectionFileLimitNumber.class);

    @Autowired
    FileService fileService;

    @Autowired
    EnvironmentCheckService environmentCheckService;

    @Autowired
    ShellService shellService;

    @Override
    public void run() {
        // Every exception is caught and logged, so a failed check or stop command does not
        // propagate out of run().
        try {
            logger.info("== 监控文件上限数任务开始 ==");
            if (!environmentCheckService.checkFileCount().isOk()) {
                logger.error("====================================================");
                logger.error("=logBus监控文件数量，超过设置最大数，logBus即将停止.=");
                logger.error("====================================================");
                // The && chain runs the stop script only if the change into the bin directory
                // succeeds.
                String stopLogBusShell = "cd " + TaLogBusContents.TA_WORK_DIR + "/bin/  &&  ./logbus stop";
                shellService.process(stopLogBusShell);//关闭程序
            }
            logger.info("== 监控文件上限数任务结束 ==");
        } catch (Exception e) {
            logger.error("监控文件上限数任务异常，异常信息 :", e);
        }
    }

}
