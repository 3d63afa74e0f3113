/*
 * Holds a list of CheckResult entries, works out once whether all of them passed, and prints each
 * one at a given indentation level.
 */
package cn.thinkingdata.ta.logbus.check;

import java.util.List;

import lombok.Getter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
public class CheckResultList {
    private static final Logger logger = LoggerFactory.getLogger(CheckResultList.class);

    private final List<CheckResult> checkList;
    private Boolean isOk;

    public CheckResultList(List<CheckResult> checkList) {
        this.checkList = checkList;
        // The verdict is evaluated at construction, so isOk is cached from the start, and later
        // changes to the list's contents are not reflected.
        this.isAllOk();
    }

    /**
     * 判断多个错误中是否含有错误信息，只要有一个错误是 false 就返回 false
     *
     * @return true/false
     */
    public boolean isAllOk() {
        if (isOk != null) {
            return isOk;
        }

        // A null or empty list counts as all passing.
        if (checkList == null || checkList.size() == 0) {
            isOk = true;
            return true;
        }

        // Returns false at the first failing entry and caches that.
        for (CheckResult checkResult : checkList) {
            if (!checkResult.isOk()) {
                isOk = false;
                return false;
            }
        }

        isOk = true;
        return true;
    }

    public void print(int level) {
        if (checkList != null && checkList.size() > 0) {
            for (CheckResult checkResult : checkList) {
                checkResult.print(level);
            }
        }
    }
}
