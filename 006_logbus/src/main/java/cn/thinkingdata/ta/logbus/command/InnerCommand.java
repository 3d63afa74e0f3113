/*
 * Contract for one named command, run with the key/value map that CommandContext forwards
 * unchanged.
 */
package cn.thinkingdata.ta.logbus.command;

import java.util.HashMap;

public interface InnerCommand {
    void process(HashMap<String, String> commandMap);
}
