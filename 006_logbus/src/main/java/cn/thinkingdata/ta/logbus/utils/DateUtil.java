package cn.thinkingdata.ta.logbus.utils;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateUtil {

    public static Logger logger = LoggerFactory.getLogger(DateUtil.class);

    /**
     * 文件是否需要删除的逻辑判断
     *
     * @param unit     时间单位
     * @param offset   偏移量
     * @param modified 最后一次的修改时间
     * @param now      目前的时间戳
     * @return true 为删除，false 为不删除
     */
    public static boolean isDelete(String unit, long offset, Long modified, long now) {
        // modified is unboxed here, so null throws NullPointerException. offset becomes
        // milliseconds: day with 2 gives 172,800,000. A file exactly that old is deleted because
        // of >=.
        long diff = now - modified;
        if ("day".equalsIgnoreCase(unit)) {
            offset = offset * 24L * 60L * 60L * 1000L;
        } else if ("hour".equalsIgnoreCase(unit)) {
            offset = offset * 60L * 60L * 1000L;
        } else {
            // Any other unit, including null, means never delete.
            return false;
        }
        return diff >= offset;
    }

    /**
     * 判断是否符合格式，不合法则返回 false
     *
     * @param date       待校验的日期字符串
     * @param dateFormat 日期格式
     * @return 是否符合格式
     */
    public static boolean isDate(String date, String dateFormat) {

        boolean convertSuccess = true;
        // 指定日期格式
        SimpleDateFormat format = new SimpleDateFormat(StringUtil.changesStr(dateFormat));

        try {
            // 设置 lenient 为 false. 否则SimpleDateFormat会比较宽松地验证日期，比如2007/02/29会被接受，并转换成2007/03/01
            format.setLenient(false);
            // The whole string must be the date, not only its start.
            ParsePosition position = new ParsePosition(0);
            if (format.parse(date, position) == null || position.getIndex() != date.length()) {
                throw new ParseException(date, position.getErrorIndex());
            }
        } catch (ParseException e) {
            // 如果throw java.text.ParseException，就说明格式不对
            convertSuccess = false;
        }

        return convertSuccess;
    }
}
