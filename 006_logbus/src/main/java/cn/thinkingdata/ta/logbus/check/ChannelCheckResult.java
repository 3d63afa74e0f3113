/*
 * Wraps an optional channel CheckResult and reports whether it passed, treating a missing result
 * as passing.
 */
package cn.thinkingdata.ta.logbus.check;

import lombok.Builder;
import lombok.Getter;

/**
 * 检查 Channel
 *
 */
@Builder
@Getter
public class ChannelCheckResult {

    private final CheckResult error;
    private Boolean isOk;

    public boolean isAllOk() {
        if (isOk != null) {
            return isOk;
        }

        // The verdict is computed once and cached in isOk, and later calls return it.
        isOk = error == null || error.isOk();

        return isOk;
    }

    public void print() {
        if (error != null) {
            error.print(0);
        }
    }
}
