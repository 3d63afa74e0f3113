/*
 * Holds the result of the sink-side checks, a compression-format result plus an optional error,
 * and prints it under a [SINK] header. isAllOk derives the combined status lazily and stores it in
 * isOk, and a value preset through the builder's isOk is returned as-is without looking at either
 * part.
 */
package cn.thinkingdata.ta.logbus.check;

import cn.thinkingdata.ta.logbus.utils.LoggerUtil;

public class SinkCheckResult {
    private final CheckResult compressCheck;
    private final CheckResult error;
    private Boolean isOk;

    /**
     * A failed error result decides first; otherwise the compression check decides, and a missing
     * one counts as passing. The answer is cached after the first call.
     */
    public boolean isAllOk() {
        if (isOk != null) {
            return isOk;
        }
        if (error != null && !error.isOk()) {
            isOk = false;
            return false;
        }
        isOk = compressCheck == null || compressCheck.isOk();
        return isOk;
    }

    /**
     * The header depends on isAllOk, then each part that is present is printed below it with
     * argument 1.
     */
    public void print() {
        if (isAllOk()) {
            LoggerUtil.success("[SINK]:");
        } else {
            LoggerUtil.fail("[SINK]传输端检查完毕");
        }
        if (compressCheck != null) {
            compressCheck.print(1);
        }
        if (error != null) {
            error.print(1);
        }
    }


    SinkCheckResult(CheckResult compressCheck, CheckResult error, Boolean isOk) {
        this.compressCheck = compressCheck;
        this.error = error;
        this.isOk = isOk;
    }

    public static SinkCheckResultBuilder builder() {
        return new SinkCheckResultBuilder();
    }

    public CheckResult getCompressCheck() {
        return this.compressCheck;
    }

    public CheckResult getError() {
        return this.error;
    }

    public Boolean getIsOk() {
        return this.isOk;
    }

    public static class SinkCheckResultBuilder {
        private CheckResult compressCheck;
        private CheckResult error;
        private Boolean isOk;

        SinkCheckResultBuilder() {
        }

        public SinkCheckResultBuilder compressCheck(CheckResult compressCheck) {
            this.compressCheck = compressCheck;
            return this;
        }

        public SinkCheckResultBuilder error(CheckResult error) {
            this.error = error;
            return this;
        }

        public SinkCheckResultBuilder isOk(Boolean isOk) {
            this.isOk = isOk;
            return this;
        }

        public SinkCheckResult build() {
            return new SinkCheckResult(compressCheck, error, isOk);
        }

        @Override
        public String toString() {
            return "SinkCheckResult.SinkCheckResultBuilder(compressCheck=" + this.compressCheck + ", error=" + this.error + ", isOk=" + this.isOk + ")";
        }
    }
}
