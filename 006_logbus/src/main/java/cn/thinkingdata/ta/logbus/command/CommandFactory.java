package cn.thinkingdata.ta.logbus.command;

import java.util.Map;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CommandFactory {

    @Autowired
    Map<String, InnerCommand> commandMap = new CaseInsensitiveMap(7);

    public InnerCommand creator(String type) {
        return commandMap.get(type);
    }
}
