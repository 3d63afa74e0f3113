/*
 * Handles the "stop_force" command. It matches the "stop" command step for step, except that Flume
 * is stopped through forceStopFlume instead of securityStopFlume. The LogBus process is stopped
 * first, and start and finish markers go to both the console and the log.
 */
package cn.thinkingdata.ta.logbus.command.impl;

import cn.thinkingdata.ta.logbus.command.InnerCommand;
import cn.thinkingdata.ta.logbus.service.FlumeProgressOperationService;
import cn.thinkingdata.ta.logbus.service.LogbusProgressOperationService;
import cn.thinkingdata.ta.logbus.service.ShellService;
import cn.thinkingdata.ta.logbus.utils.LoggerUtil;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("stop_force")
public class PromptlyShutdownFlume implements InnerCommand {

    private static final Logger logger = LoggerFactory.getLogger(PromptlyShutdownFlume.class);

    @Autowired
    ShellService shellService;
    @Autowired
    LogbusProgressOperationService logbusProgressOperationService;
    @Autowired
    FlumeProgressOperationService flumeProgressOperationService;

    @Override
    public void process(HashMap<String, String> commandMap) {

        LoggerUtil.info("== 开始停止 logBus == ");
        logger.info("== 开始停止 logBus ==");
        logbusProgressOperationService.stopLogbus();
        // No result is checked here before the success marker is printed.
        flumeProgressOperationService.forceStopFlume();
        LoggerUtil.info("== 成功停止 logBus == ");
        logger.info("== 成功停止 logBus ==");
    }
}
