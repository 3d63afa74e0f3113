/*
 * Keeps the data-transfer process alive. Each run asks FlumeProgressOperationService for the
 * process state. When the process is not running, the task runs the full environment check and
 * prints the result, and only if every item passes does it regenerate the Flume configuration and
 * start the process. A non-blank string from generate() is treated as an error message and blocks
 * the start. Every message goes both to LoggerUtil and to the class logger.
 */
package cn.thinkingdata.ta.logbus.schedule;

import cn.thinkingdata.ta.logbus.check.EnvironmentCheckResult;
import cn.thinkingdata.ta.logbus.check.EnvironmentCheckService;
import cn.thinkingdata.ta.logbus.configure.FlumeConfigGenerateService;
import cn.thinkingdata.ta.logbus.service.FlumeProgressOperationService;
import cn.thinkingdata.ta.logbus.utils.LoggerUtil;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 守护进程：检查数据传输进程状态，异常时重新拉起
 */
@Component
public class FlumeDaemonProcess implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(FlumeDaemonProcess.class);

    @Resource
    FlumeProgressOperationService flumeProgressOperationService;

    @Resource
    EnvironmentCheckService environmentCheckService;

    @Resource
    FlumeConfigGenerateService flumeConfigGenerateService;

    @Override
    public void run() {

        LoggerUtil.info("== 数据传输进程健康检查任务开始 ==");
        logger.info("== 数据传输进程健康检查任务开始 ==");

        try {
            boolean flumeStatus = flumeProgressOperationService.flumeProgressState(false);
            // A true state means the process is healthy, and this run does nothing beyond logging.
            if (flumeStatus) {
                LoggerUtil.info("LogBus 数据传输进程运行状态正常");
                logger.info("LogBus 数据传输进程运行状态正常");
            } else {
                LoggerUtil.info("LogBus 数据传输进程运行状态异常，即将拉起数据传输进程");
                logger.info("LogBus 数据传输进程运行状态异常，即将拉起数据传输进程");
                /**
                 * 拉起数据传输进程
                 */
                EnvironmentCheckResult check = environmentCheckService.check();
                check.print();
                // Any failing environment item stops the restart here; check.print() above has
                // already output the details.
                if (check.isAllOk()) {
                    String errorMessage = flumeConfigGenerateService.generate();

                    // The process is started only when generate() returns a blank string, meaning
                    // no error message.
                    if (StringUtils.isNotBlank(errorMessage)) {
                        LoggerUtil.error("== Flume配置生成错误信息： ==");
                        logger.error("== Flume配置生成错误信息： ==");
                        LoggerUtil.error(errorMessage);
                        logger.error(errorMessage);
                        LoggerUtil.info("LogBus 数据传输进程拉起失败");
                        logger.info("LogBus 数据传输进程拉起失败");
                    } else {
                        LoggerUtil.info("== 配置文件参数环境检查结束 ==");
                        logger.info("== 配置文件参数环境检查结束 ==");
                        flumeProgressOperationService.startFlumeProcess();
                    }

                } else {
                    LoggerUtil.info("LogBus 数据传输进程拉起失败");
                    logger.info("LogBus 数据传输进程拉起失败");
                }

            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so the end marker below is still logged.
            logger.error("数据传输进程健康检查任务异常", e);
        }

        LoggerUtil.info("== 数据传输进程健康检查任务结束 ==");
        logger.info("== 数据传输进程健康检查任务结束 ==");

    }

}
