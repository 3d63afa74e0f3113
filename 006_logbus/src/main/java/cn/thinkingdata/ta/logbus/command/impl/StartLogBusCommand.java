/*
 * Starts LogBus in stages and stops at the first stage that fails. The stages are the environment
 * check, the PID check, and Flume configuration generation. After those, it launches the daemon
 * process and polls once a second until the daemon reports running, binds the server, and then
 * polls until the data-transfer (Flume) process reports running. Both waits share one 60-second
 * deadline counted from the launch, and missing it terminates the JVM.
 */
package cn.thinkingdata.ta.logbus.command.impl;

import cn.thinkingdata.ta.logbus.check.EnvironmentCheckResult;
import cn.thinkingdata.ta.logbus.check.EnvironmentCheckService;
import cn.thinkingdata.ta.logbus.command.InnerCommand;
import cn.thinkingdata.ta.logbus.configure.FlumeConfigGenerateService;
import cn.thinkingdata.ta.logbus.property.LogBusProperties;
import cn.thinkingdata.ta.logbus.service.FlumeProgressOperationService;
import cn.thinkingdata.ta.logbus.service.LogbusProgressOperationService;
import cn.thinkingdata.ta.logbus.utils.HttpRequestUtil;
import cn.thinkingdata.ta.logbus.utils.LoggerUtil;

import java.net.URI;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("start")
public class StartLogBusCommand implements InnerCommand {

    private static final Logger logger = LoggerFactory.getLogger(StartLogBusCommand.class);

    @Resource
    FlumeConfigGenerateService flumeConfigGenerateService;

    @Resource
    EnvironmentCheckService environmentCheckService;

    @Resource
    LogbusProgressOperationService logbusProgressOperationService;

    @Resource
    FlumeProgressOperationService flumeProgressOperationService;

    @Resource
    LogBusProperties logBusProperties;

    @Override
    public void process(HashMap<String, String> commandMap) {

        // 1. 环境检测
        LoggerUtil.info("== 配置文件参数及环境检查开始 ==");
        logger.info("== 配置文件参数及环境检查开始 ==");
        EnvironmentCheckResult check = environmentCheckService.check();
        // The check result is printed before the decision, so the user sees which items failed
        // even when startup stops here.
        check.print();
        LoggerUtil.info("== 配置文件参数及环境检查结束 ==");
        logger.info("== 配置文件参数及环境检查结束 ==");
        if (!check.isAllOk()) {
            return;
        }
        // Startup stops silently when the PID check fails; any message comes from that service.
        if (!logbusProgressOperationService.logBusPIDCheck()) return;

        // 2.Flume配置文件生成
        LoggerUtil.info("== Flume配置文件 生成开始 ==");
        logger.info("== Flume配置文件 生成开始 ==");
        // The returned text is the error description; null or blank means generation succeeded.
        String errorMessage = flumeConfigGenerateService.generate();
        if (StringUtils.isNotBlank(errorMessage)) {
            LoggerUtil.error("== Flume配置生成错误信息： ==");
            logger.error("== Flume配置生成错误信息： ==");
            LoggerUtil.error(errorMessage);
            logger.error(errorMessage);
            return;
        }

        LoggerUtil.info("== Flume配置文件 生成结束 ==");
        logger.info("== Flume配置文件 生成结束 ==");
        LoggerUtil.info("== 开始启动 LogBus ==");
        logger.info("== 开始启动 logBus ==");
        LoggerUtil.info("== 开始启动 守护进程 ==");
        logger.info("== 开始启动 守护进程 ==");
        LoggerUtil.info("== 开始启动 数据传输进程 ==");
        logger.info("== 开始启动 数据传输进程 ==");

        // 3.前置程序启动
        if (logbusProgressOperationService.start()) {
            // 进程运行状态判断
            // 准备工作就绪，开始执行功能进程开启
            long startLogBusTime = System.currentTimeMillis();
            while (true) {
                if (logbusProgressOperationService.logbusProgressState()) {
                    // Runs once, right after the daemon is first seen running and before the Flume
                    // wait. A binding failure does not stop startup.
                    bindServer();
                    LoggerUtil.info("== 启动成功 守护进程 ==");
                    logger.info("== 启动成功 守护进程 ==");
                    while (true) {
                        if (flumeProgressOperationService.flumeProgressState(true)) {
                            LoggerUtil.info("== 启动成功 数据传输进程 ==");
                            logger.info("== 启动成功 数据传输进程 ==");
                            LoggerUtil.info("== 成功启动 LogBus ==");
                            logger.info("== 成功启动 LogBus ==");
                            return;
                        } else {
                            long currentTimeMillis = System.currentTimeMillis();
                            // 超时判断
                            if (currentTimeMillis - startLogBusTime >= 60 * 1000) {
                                logger.error("== 程序启动发生异常超时，主动跳出 ==");
                                // Exits the whole JVM with status -1, so the failure message at
                                // the end of the method is never reached on timeout.
                                System.exit(-1);
                            }
                            try {
                                TimeUnit.MILLISECONDS.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                } else {
                    long currentTimeMillis = System.currentTimeMillis();
                    // 超时判断
                    if (currentTimeMillis - startLogBusTime >= 60 * 1000) {
                        logger.error("== 程序启动发生异常超时，主动跳出 ==");
                        System.exit(-1);
                    }
                    try {
                        TimeUnit.MILLISECONDS.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Reached only when the daemon launch itself returns false.
        LoggerUtil.info("== LogBus 启动失败 ==");
        logger.info("== LogBus 启动失败 ==");
    }

    private void bindServer(){
        if (StringUtils.isBlank(logBusProperties.logBusId)) {
            return;
        }
        URI uri = URI.create(logBusProperties.getPushUrl());
        String url = uri.getScheme() + "://" + uri.getAuthority() + "/bind_server?id=" + logBusProperties.logBusId;
        try {
            String result = HttpRequestUtil.httpGet(url);
            // Any reply other than the exact text "true", or any exception, is reported as a
            // warning and an error log only.
            if (!"true".equals(result)) {
                LoggerUtil.yellowInfo("绑定检查服务失败：" + result);
                logger.error("绑定检查服务失败:" + result);
            }
        } catch (Exception e) {
            LoggerUtil.yellowInfo("绑定检查服务失败：" + e.getMessage());
            logger.error("绑定检查服务失败！", e);
        }
    }
}
