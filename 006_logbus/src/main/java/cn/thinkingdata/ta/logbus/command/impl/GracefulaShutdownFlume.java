/*
 * Handles the "stop" command: it stops the LogBus process through LogbusProgressOperationService,
 * then stops Flume with securityStopFlume, logging start and finish markers to the console and the
 * log. RepairChannelCommand and RestartLogBusService call it directly to shut things down before
 * their own work.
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

@Component("stop")
public class GracefulaShutdownFlume implements InnerCommand {

    private static final Logger logger = LoggerFactory.getLogger(GracefulaShutdownFlume.class);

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
        // LogBus is stopped before Flume. No result from these calls is checked before the success
        // marker is printed.
        logbusProgressOperationService.stopLogbus();
        flumeProgressOperationService.securityStopFlume();
        LoggerUtil.info("== 成功停止 logBus == ");
        logger.info("== 成功停止 logBus ==");
    }
}
