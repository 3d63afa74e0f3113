/*
 * Writes console messages for shell use, colored with ANSI escape sequences and optionally
 * prefixed by a check, exclamation or cross mark indented by a number of spaces. info and success
 * go to standard output and the colored helpers go to standard error. warn and fail split their
 * output across both streams.
 */
package cn.thinkingdata.ta.logbus.utils;

public class LoggerUtil {

    /**
     * SGR codes: 01 is bold and 40 a black background, then 31, 32 or 33 give red, green or yellow
     * text. RESET restores the defaults so the color does not spill onto later output.
     */
    private static final String RED_COLOR = "\033[01;40;31m";
    private static final String GREEN_COLOR = "\033[01;40;32m";
    private static final String YELLOW_COLOR = "\033[01;40;33m";
    private static final String RESET = "\033[0m";

    private static final String SUCCESS_FLAG = "[\033[36m√" + RESET + "]";
    private static final String WARN_FLAG = "[\033[33m!" + RESET + "]";
    private static final String FAIL_FLAG = "[\033[31m×" + RESET + "]";

    private static final String RUNNING_TYPE = "shell";

    public static void info(String content) {
        System.out.println(content);
    }

    public static void error(String content) {
        System.err.println(RED_COLOR + content + RESET);
    }

    public static void greenInfo(String content) {
        System.err.println(GREEN_COLOR + content + RESET);
    }

    public static void yellowInfo(String content) {
        System.err.println(YELLOW_COLOR + content + RESET);
    }

    /**
     * 带有 √ 标记的输出方式，正确信息
     *
     * @param message 输出的信息
     */
    public static void success(String message) {
        success(0, message);
    }

    /**
     * 带有 √ 标记的输出方式，正确信息
     *
     * @param level   字符警醒的标记，默认 0 表示前面没有空格
     * @param message 输出的信息
     */
    public static void success(int level, String message) {
        StringBuilder front = new StringBuilder();
        // level is the number of leading spaces; zero or a negative value adds none.
        for (int i = 0; i < level; i++) {
            front.append(" ");
        }
        System.out.println(front + SUCCESS_FLAG + message);
    }

    /**
     * 带有 ! 标记的输出方式，提示信息
     *
     * @param message 输出的信息
     */
    public static void warn(String message) {
        warn(0, message);
    }

    /**
     * 带有 ! 标记的输出方式，提示信息
     *
     * @param level   字符警醒的标记，默认 0 表示前面没有空格
     * @param message 输出的信息
     */
    public static void warn(int level, String message) {
        StringBuilder front = new StringBuilder();
        for (int i = 0; i < level; i++) {
            front.append(" ");
        }
        // The mark goes to standard output and the message to standard error, so when the streams
        // are redirected apart, the two halves end up in different places.
        System.out.print(front + WARN_FLAG);
        System.err.println("\033[33m" + message + RESET);
    }

    /**
     * 带有 × 标记的输出方式，错误信息
     *
     * @param message 输出的信息
     */
    public static void fail(String message) {
        fail(0, message);
    }

    /**
     * 带有 × 标记的输出方式，错误信息
     *
     * @param level   字符警醒的标记，默认 0 表示前面没有空格
     * @param message 输出的信息
     */
    public static void fail(int level, String message) {
        StringBuilder front = new StringBuilder();
        for (int i = 0; i < level; i++) {
            front.append(" ");
        }
        System.out.print(front + FAIL_FLAG);
        System.err.println("\033[31m" + message + RESET);
    }

}
