/*
 * Delegates to the Flume process service's securityStopFlume() to stop the data-transfer (Flume)
 * process.
 */
package cn.thinkingdata.ta.logbus.command.impl;

import cn.thinkingdata.ta.logbus.command.InnerCommand;
import cn.thinkingdata.ta.logbus.service.FlumeProgressOperationService;

import java.util.HashMap;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component("stop_flume")
public class StopFlumeCommand implements InnerCommand {

    @Resource
    FlumeProgressOperationService flumeProgressOperationService;

    @Override
    public void process(HashMap<String, String> commandMap) {
        // The command map is ignored; the stop takes no parameters.
        flumeProgressOperationService.securityStopFlume();
    }
}
