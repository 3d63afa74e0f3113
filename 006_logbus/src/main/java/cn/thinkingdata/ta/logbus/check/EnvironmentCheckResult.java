/*
 * Collects the result of each environment check and either reports an overall verdict or prints
 * the results. A null field means that check was not recorded; it counts as passing in isAllOk and
 * is skipped when printing. Plain CheckResult fields are tested with isOk, while the source,
 * channel and sink results use their own isAllOk aggregation.
 */
package cn.thinkingdata.ta.logbus.check;

import lombok.Data;
import lombok.ToString;

/**
 * Lombok generates getters and setters for every field, plus equals, hashCode and toString.
 */
@Data
@ToString
public class EnvironmentCheckResult {

    private CheckResult importToolIdCheck;
    private CheckResult spaceCheck;
    private CheckResult memoryCheck;
    private CheckResult appIdCheck;
    private CheckResult pushUrlCheck;
    private CheckResult migrationCheck;
    private SourceCheckResult sourceCheck;
    private ChannelCheckResult channelCheck;
    private SinkCheckResult sinkCheck;

    public boolean isAllOk() {
        // Evaluates in field order and short-circuits, so checks after the first failing one are
        // not evaluated.
        return (importToolIdCheck == null || importToolIdCheck.isOk()) &&
                (spaceCheck == null || spaceCheck.isOk()) &&
                (memoryCheck == null || memoryCheck.isOk()) &&
                (appIdCheck == null || appIdCheck.isOk()) &&
                (pushUrlCheck == null || pushUrlCheck.isOk()) &&
                (migrationCheck == null || migrationCheck.isOk()) &&
                (sourceCheck == null || sourceCheck.isAllOk()) &&
                (channelCheck == null || channelCheck.isAllOk()) &&
                (sinkCheck == null || sinkCheck.isAllOk());
    }

    /**
     * Prints only the checks that are present and failed, in the same field order as isAllOk.
     */
    public void printError() {
        if (importToolIdCheck != null && !importToolIdCheck.isOk()) {
            importToolIdCheck.print();
        }
        if (spaceCheck != null && !spaceCheck.isOk()) {
            spaceCheck.print();
        }
        if (memoryCheck != null && !memoryCheck.isOk()) {
            memoryCheck.print();
        }
        if (appIdCheck != null && !appIdCheck.isOk()) {
            appIdCheck.print();
        }
        if (pushUrlCheck != null && !pushUrlCheck.isOk()) {
            pushUrlCheck.print();
        }
        if (migrationCheck != null && !migrationCheck.isOk()) {
            migrationCheck.print();
        }
        if (sourceCheck != null && !sourceCheck.isAllOk()) {
            // The composite results print through their own no-argument print, which for the
            // channel check prints at level 0.
            sourceCheck.print();
        }
        if (channelCheck != null && !channelCheck.isAllOk()) {
            channelCheck.print();
        }
        if (sinkCheck != null && !sinkCheck.isAllOk()) {
            sinkCheck.print();
        }
    }

    /**
     * Prints every present check, whether it passed or not.
     */
    public void print() {
        if (importToolIdCheck != null) {
            importToolIdCheck.print();
        }
        if (spaceCheck != null) {
            spaceCheck.print();
        }
        if (memoryCheck != null) {
            memoryCheck.print();
        }
        if (appIdCheck != null) {
            appIdCheck.print();
        }
        if (pushUrlCheck != null) {
            pushUrlCheck.print();
        }
        if (migrationCheck != null) {
            migrationCheck.print();
        }
        if (sourceCheck != null) {
            sourceCheck.print();
        }
        if (channelCheck != null) {
            channelCheck.print();
        }
        if (sinkCheck != null) {
            sinkCheck.print();
        }
    }
}
