/*
 * Gathers the source-side check results (Kafka, tail directory and remove lists, plus a file-count
 * result and an error) and prints them under a [SOURCE] header. The builder wraps each raw
 * List<CheckResult> in a CheckResultList before construction. The constructor computes the overall
 * status at once, so isOk is fixed when build() returns and no later call recomputes it. Any part
 * left unset stays null and counts as passing.
 */
package cn.thinkingdata.ta.logbus.check;

import cn.thinkingdata.ta.logbus.utils.LoggerUtil;

import java.util.List;

public class SourceCheckResult {

    private final CheckResultList kafkaCheckList;
    private final CheckResultList tailDirCheckList;
    private final CheckResultList removeCheckList;
    private final CheckResult fileCountCheck;
    private final CheckResult error;
    private Boolean isOk;


    private SourceCheckResult(CheckResultList kafkaCheckList, CheckResultList tailDirCheckList, CheckResultList removeCheckList, CheckResult fileCountCheck, CheckResult error) {
        this.kafkaCheckList = kafkaCheckList;
        this.tailDirCheckList = tailDirCheckList;
        this.removeCheckList = removeCheckList;
        this.fileCountCheck = fileCountCheck;
        this.error = error;
        // Evaluated eagerly because isOk starts null and nothing else sets it; afterwards isAllOk
        // and getIsOk only return the stored value.
        isAllOk();
    }


    public boolean isAllOk() {
        if (isOk != null) {
            return isOk;
        }
        // Every present part must pass. Because && short-circuits, a failing Kafka list means the
        // later parts are never evaluated here.
        isOk = (kafkaCheckList == null || kafkaCheckList.isAllOk()) &&
                (tailDirCheckList == null || tailDirCheckList.isAllOk()) &&
                (removeCheckList == null || removeCheckList.isAllOk()) &&
                (fileCountCheck == null || fileCountCheck.isOk()) && (error == null || error.isOk());
        return isOk;
    }

    /**
     * Parts print in a fixed order (Kafka, tail directory, remove, file count, error), and null
     * parts are skipped.
     */
    public void print() {
        if (isAllOk()) {
            LoggerUtil.success("[SOURCE]:");
        } else {
            LoggerUtil.fail("[SOURCE]:");
        }
        if (kafkaCheckList != null) {
            kafkaCheckList.print(1);
        }
        if (tailDirCheckList != null) {
            tailDirCheckList.print(1);
        }
        if (removeCheckList != null) {
            removeCheckList.print(1);
        }
        if (fileCountCheck != null) {
            fileCountCheck.print(1);
        }
        if (error != null) {
            error.print(1);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private CheckResultList kafkaCheckList;
        private CheckResultList tailDirCheckList;
        private CheckResultList removeCheckList;
        private CheckResult fileCountCheck;
        private CheckResult error;

        /**
         * Calling any list setter makes that part non-null, so it then takes part in both isAllOk
         * and print.
         */
        public Builder kafkaCheckList(List<CheckResult> kafkaCheckList) {
            this.kafkaCheckList = new CheckResultList(kafkaCheckList);
            return this;
        }

        public Builder tailDirCheckList(List<CheckResult> tailDirCheckList) {
            this.tailDirCheckList = new CheckResultList(tailDirCheckList);
            return this;
        }

        public Builder removeCheckList(List<CheckResult> removeCheckList) {
            this.removeCheckList = new CheckResultList(removeCheckList);
            return this;
        }


        public Builder fileCountCheck(CheckResult fileCountCheck) {
            this.fileCountCheck = fileCountCheck;
            return this;
        }

        public Builder error(CheckResult error) {
            this.error = error;
            return this;
        }

        /**
         * The Builder has no isOk setter, so the status always comes from the parts at
         * construction time.
         */
        public SourceCheckResult build() {
            return new SourceCheckResult(kafkaCheckList, tailDirCheckList, removeCheckList, fileCountCheck, error);
        }
    }

    public CheckResultList getKafkaCheckList() {
        return kafkaCheckList;
    }

    public CheckResultList getTailDirCheckList() {
        return tailDirCheckList;
    }

    public CheckResultList getRemoveCheckList() {
        return removeCheckList;
    }

    public CheckResult getFileCountCheck() {
        return fileCountCheck;
    }

    public CheckResult getError() {
        return error;
    }

    /**
     * Never null after construction, because the constructor's isAllOk call has already stored a
     * value.
     */
    public Boolean getIsOk() {
        return isOk;
    }
}
