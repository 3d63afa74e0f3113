/*
 * Starts Flume with the clear-channel flag set and waits until its local cache upload, as the log
 * messages call it, ends. It sets the flag on the shared LogBusProperties, runs the environment
 * check, generates the Flume configuration, starts the process, and polls once a second for up to
 * a minute until flumeProgressState(true) returns true. It then polls every 30 seconds, for up to
 * ten minutes, while flumeProgressState(false) keeps returning true. A failed check or config
 * error exits the JVM with status -1, and either timeout exits with status 0.
 */
package cn.thinkingdata.ta.logbus.command.impl;

import cn.thinkingdata.ta.logbus.check.EnvironmentCheckResult;
import cn.thinkingdata.ta.logbus.check.EnvironmentCheckService;
import cn.thinkingdata.ta.logbus.command.InnerCommand;
import cn.thinkingdata.ta.logbus.configure.FlumeConfigGenerateService;
import cn.thinkingdata.ta.logbus.property.LogBusProperties;
import cn.thinkingdata.ta.logbus.service.FlumeProgressOperationService;
import cn.thinkingdata.ta.logbus.utils.LoggerUtil;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 清空缓存命令
 */
@Component("clear_channel")
public class ClearChannelCommand implements InnerCommand {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClearChannelCommand.class);
    @Resource
    EnvironmentCheckService environmentCheckService;

    @Resource
    FlumeProgressOperationService flumeProgressOperationService;

    @Resource
    FlumeConfigGenerateService flumeConfigGenerateService;

    @Resource
    LogBusProperties logBusProperties;


    @Override
    public void process(HashMap<String, String> commandMap) {
        // Set first so the flag is already in place when the check and config generation below
        // run; nothing in this class resets it afterwards.
        logBusProperties.clearChannel = true;
        EnvironmentCheckResult check = environmentCheckService.check();
        if (check.isAllOk()) {
            String errorMessage = flumeConfigGenerateService.generate();
            // A non-blank message from generate is treated as failure, and the process stops
            // before Flume is started.
            if (StringUtils.isNotBlank(errorMessage)) { //flume配置文件生成失败，输出错误信息，并结束程序
                LoggerUtil.error("== Flume配置生成错误信息： ==");
                LOGGER.error("== Flume配置生成错误信息： ==");
                LoggerUtil.error(errorMessage);
                LOGGER.error(errorMessage);
                System.exit(-1);
            } else {
                flumeProgressOperationService.startFlumeProcess();
                long startLogBusTime = System.currentTimeMillis();
                // The deadline is tested before each one-second sleep, so the wait can run just
                // past 60 000 ms before the exit.
                while (!flumeProgressOperationService.flumeProgressState(true)) {
                    long currentTimeMillis = System.currentTimeMillis();
                    //判断是否超时，超时则退出
                    if (currentTimeMillis - startLogBusTime >= 60 * 1000) {
                        LOGGER.error("== 程序发生异常超时，主动跳出 ==");
                        LoggerUtil.error("== 程序发生异常超时，主动跳出 ==");
                        System.exit(0);
                    }
                    try {
                        //轮询等待，每秒检查一次flume进程状态
                        TimeUnit.MILLISECONDS.sleep(1000);
                    } catch (InterruptedException e) {
                        // An interrupt is only printed, and polling carries on.
                        e.printStackTrace();
                    }
                }
            }
        } else {
            check.printError();
            LoggerUtil.info("LogBus 配置错误!");
            LOGGER.info("LogBus 配置错误!");
            System.exit(-1);
        }
        // A fresh start time for the second phase, because the startup wait above used its own
        // local timer.
        long startLogBusTime = System.currentTimeMillis();
        while (flumeProgressOperationService.flumeProgressState(false)) {
            LoggerUtil.info("== 本地缓存上传中，请等待。。。==");
            LOGGER.info("== 本地缓存上传中，请等待。。。==");
            long currentTimeMillis = System.currentTimeMillis();
            // The limit is 600 000 ms, but the check happens before each 30-second sleep: a check
            // at 599 s passes, and the next one at about 629 s exits.
            if (currentTimeMillis - startLogBusTime >= 10 * 60 * 1000) {
                LOGGER.error("== 本地缓存上传异常超时，主动跳出 ==");
                LoggerUtil.error("== 本地缓存上传发生异常超时，主动跳出 ==");
                System.exit(0);
            }
            try {
                TimeUnit.MILLISECONDS.sleep(30 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Reached only when flumeProgressState(false) turns false before the ten-minute limit.
        LOGGER.info("== 本地缓存上传完成 ==");
        LoggerUtil.info("== 本地缓存上传完成 ==");
    }
}
