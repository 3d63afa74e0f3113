/*
 * Accepts a path only when its toString form parses strictly as a date in the pattern returned by
 * StringUtil.changesStr; each call builds its own formatter.
 */
package cn.thinkingdata.ta.logbus.matcher;

import cn.thinkingdata.ta.logbus.utils.StringUtil;

import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/*
 * 用于日期格式检测，只有符合格式的文件目录才能参与收集
 *
 * */
public class DateMatcher implements PathMatcher {

    private String dateFormat;

    public DateMatcher(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    @Override
    public boolean matches(Path path) {
        boolean convertSuccess=true;
        // 按配置的日期格式解析路径
        SimpleDateFormat format = new SimpleDateFormat(StringUtil.changesStr(dateFormat));
        try{
            // 置 lenient 为 false
            // 否则会将超出范围的扭为正常范围
            format.setLenient(false);
            // parse(String) needs only a leading date, so extra text after a valid date still
            // matches.
            format.parse(path.toString());
        }catch (ParseException e){
            convertSuccess=false;
        }
        return convertSuccess;
    }
}
