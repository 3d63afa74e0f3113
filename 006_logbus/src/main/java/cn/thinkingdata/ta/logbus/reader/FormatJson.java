/*
 * Holds the lookup tables used by FileListTool's line check: the accepted user_* #type values and
 * the seven allowed top-level record keys, filled once in the static initializer.
 */
package cn.thinkingdata.ta.logbus.reader;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormatJson {

    static Set<String> typeUserTableOperate = new HashSet<String>();
    static Set<String> eventDataJsonFormat = new HashSet<String>(7);

    static {
        typeUserTableOperate.add("user_set");
        typeUserTableOperate.add("user_setonce");
        typeUserTableOperate.add("user_add");
        typeUserTableOperate.add("user_del");
        eventDataJsonFormat.add("#account_id");
        eventDataJsonFormat.add("#distinct_id");
        eventDataJsonFormat.add("#type");
        eventDataJsonFormat.add("#ip");
        eventDataJsonFormat.add("#time");
        eventDataJsonFormat.add("#event_name");
        eventDataJsonFormat.add("properties");
    }

    /**
     * 判断是否合规
     */
    static boolean variableName(String name) {
        // The regex is anchored at both ends, so find() succeeds only when the whole name matches;
        // without CASE_INSENSITIVE, any uppercase letter fails.
        String regulation = "^[a-z][a-z0-9_]{0,50}$";
        Pattern pattern = Pattern.compile(regulation);
        Matcher matcher = pattern.matcher(name);
        if (matcher.find()) {
            return true;
        }
        return false;
    }

}
