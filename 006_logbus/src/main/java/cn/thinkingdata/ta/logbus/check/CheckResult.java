/*
 * Immutable result of one check, built only through the factory methods. A success without a title
 * is silent. Every other result carries a title and a message, which print() writes at a nesting
 * level through LoggerUtil's fail, warn or success.
 */
package cn.thinkingdata.ta.logbus.check;

import cn.thinkingdata.ta.logbus.utils.LoggerUtil;

/**
 * One titled check result: ok, ok with a warning, or failed, with its message.
 */
public class CheckResult {

    private final boolean ok;
    /**
     * True only for warn(), which also sets ok, so a warning still passes isOk().
     */
    private final boolean warning;
    private final String title;
    private final String message;

    private CheckResult(boolean ok, boolean warning, String title, String message) {
        this.ok = ok;
        this.warning = warning;
        this.title = title;
        this.message = message;
    }

    /**
     * A success without a title; print() shows nothing for it.
     */
    public static CheckResult success() {
        return new CheckResult(true, false, null, null);
    }

    public static CheckResult success(String title, String message) {
        return new CheckResult(true, false, title, message);
    }

    public static CheckResult warn(String title, String message) {
        return new CheckResult(true, true, title, message);
    }

    public static CheckResult fail(String title, String message) {
        return new CheckResult(false, false, title, message);
    }

    public boolean isOk() {
        return ok;
    }

    public String getMessage() {
        return message;
    }

    public void print() {
        print(0);
    }

    public void print(int level) {
        if (title == null) {
            return;
        }
        // Title and message are joined with no separator, so the title must end with its own; a
        // null message prints as "null".
        String line = title + message;
        // Failure is checked first; warn never builds a failed result, so a warning always reaches
        // the warn branch.
        if (!ok) {
            LoggerUtil.fail(level, line);
        } else if (warning) {
            LoggerUtil.warn(level, line);
        } else {
            LoggerUtil.success(level, line);
        }
    }

    @Override
    public String toString() {
        return "CheckResult(ok=" + ok + ", title=" + title + ", message=" + message + ")";
    }
}
