/*
 * Maps command names, ignoring case, to the InnerCommand beans Spring injects keyed by bean name;
 * creator returns null for an unknown name.
 */
package cn.thinkingdata.ta.logbus.command;

import java.util.Map;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CommandFactory {

    Map<String, InnerCommand> commandMap = new CaseInsensitiveMap(7);

    @Autowired
    void setCommandMap(Map<String, InnerCommand> commands) {
        commandMap.putAll(commands);
    }

    public InnerCommand creator(String type) {
        return commandMap.get(type);
    }
}
