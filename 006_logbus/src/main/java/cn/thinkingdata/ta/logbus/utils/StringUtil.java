/*
 * Static string helpers: one joins an array with a separator, and one swaps the case of the
 * letters Y, D and m in a date pattern.
 */
package cn.thinkingdata.ta.logbus.utils;

/**
 * @program: logbus
 * @description: 字符串处理工具类
 **/
public class StringUtil {

    /** 用分隔符拼接字符串数组 */
    public static String concat(String[] arr, String separator) {
        // The capacity is only a starting guess and the builder grows as needed; an empty array
        // gives "".
        StringBuilder sb = new StringBuilder(arr.length*3);
        for (int i = 0, len = arr.length; i < len; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(arr[i]);
        }
        return sb.toString();
    }

    /** 把Y、D转换为小写，把m转换为大写 */
    public static String changesStr(String dateFormat) {
        char[] dateFormatChar = dateFormat.toCharArray();
        for (int i = 0; i < dateFormatChar.length; i++) {
            if ('Y'==dateFormatChar[i]) {
                // Adding 32 moves an ASCII capital to its small letter and subtracting 32 does the
                // reverse, so "YYYY-mm-DD" becomes "yyyy-MM-dd".
                dateFormatChar[i] = (char) (dateFormatChar[i]+32);
            } else if ('m'==dateFormatChar[i]) {
                dateFormatChar[i] = (char) (dateFormatChar[i]-32);
            } else if ('D'==dateFormatChar[i]) {
                dateFormatChar[i] = (char) (dateFormatChar[i]+32);
            }
        }
        return String.valueOf(dateFormatChar);
    }
}
