/*
 * Dispatches a command map to the InnerCommand registered under its "command" value, and throws
 * UnsupportedOperationException when no handler matches.
 */
package cn.thinkingdata.ta.logbus.command.context;

import cn.thinkingdata.ta.logbus.command.CommandFactory;
import cn.thinkingdata.ta.logbus.command.InnerCommand;

import java.util.HashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CommandContext {
    @Autowired
    CommandFactory commandFactory;

    public void execute(HashMap<String, String> commandMap) {
        String command = commandMap.get("command");
        // Any value containing "progress", such as a made-up "xprogress_stop", goes to the single
        // "progress" handler; a map without a "command" key throws NullPointerException here.
        if (command.contains("progress")) {
            command = "progress";
        }
        InnerCommand innerCommand = commandFactory.creator(command);
        if (null == innerCommand) {
            throw new UnsupportedOperationException("暂不支持该命令：" + command);
        } else {
            innerCommand.process(commandMap);
        }
    }
}
