/*
 * Handles "restart" by running the "stop" command and then the start command with the same
 * arguments, in that order, so LogBus and Flume are stopped gracefully before the start logic
 * runs.
 */
package cn.thinkingdata.ta.logbus.command.impl;

import cn.thinkingdata.ta.logbus.command.InnerCommand;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("restart")
public class RestartLogBusService implements InnerCommand{

    private static final Logger logger = LoggerFactory.getLogger(RestartLogBusService.class);


    @Autowired
    GracefulaShutdownFlume gracefulaShutdownFlume;

    @Autowired
    StartLogBusCommand startLogBusCommand;

    @Override
    public void process(HashMap<String, String> commandMap) {

        gracefulaShutdownFlume.process(commandMap);
        startLogBusCommand.process(commandMap);
    }
}
