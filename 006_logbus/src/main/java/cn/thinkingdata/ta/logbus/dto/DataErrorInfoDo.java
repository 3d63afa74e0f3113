/*
 * Collects the result of validating one record: a severity level plus two lists, one for
 * record-level reasons and one for per-property reasons. addErrorReason always sets the level to
 * 2. addErrorProperty only lifts a level of 0 to 1, so the level ends at the worst finding
 * whatever order the calls come in. Both lists stay null until their first add, so readers must
 * treat null as "none recorded".
 */
package cn.thinkingdata.ta.logbus.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Describe: 校验包含错误原因的实体信息
 */
public class DataErrorInfoDo {
    /**
     * 错误级别（0正常，1警告，2出错）
     */
    private Integer errorLevel = 0;

    /**
     * 错误字段及其校验失败原因
     */
    private List<PropertyErrorInfoDo> errorProperties = null;

    /**
     * 校验错误原因集合
     */
    private List<String> errorReasons = null;

    /**
     * Any record-level reason marks the record as failed (level 2), even if property warnings were
     * recorded before it.
     */
    public void addErrorReason(String errorReason) {
        this.errorLevel = 2;
        if (this.errorReasons == null) {
            this.errorReasons = new ArrayList<>();
        }
        this.errorReasons.add(errorReason);
    }

    public void addErrorProperty(String propertyName, String errorReason) {
        // Only 0 is raised, so an existing 2 is kept. For example, addErrorReason followed by
        // addErrorProperty leaves the level at 2, not 1.
        if (this.errorLevel == 0) {
            this.errorLevel = 1;
        }
        if (this.errorProperties == null) {
            this.errorProperties = new ArrayList<>();
        }
        this.errorProperties.add(new PropertyErrorInfoDo(propertyName, errorReason));
    }

    public Integer getErrorLevel() {
        return errorLevel;
    }

    public void setErrorLevel(Integer errorLevel) {
        this.errorLevel = errorLevel;
    }

    public List<PropertyErrorInfoDo> getErrorProperties() {
        return errorProperties;
    }

    public void setErrorProperties(List<PropertyErrorInfoDo> errorProperties) {
        this.errorProperties = errorProperties;
    }

    public List<String> getErrorReasons() {
        return errorReasons;
    }

    public void setErrorReasons(List<String> errorReasons) {
        this.errorReasons = errorReasons;
    }

    /**
     * Pairs one property name with the reason its check failed; in the shown code, instances are
     * created only by addErrorProperty.
     */
    private static class PropertyErrorInfoDo {
        private String propertyName;
        private String errorReason;

        public PropertyErrorInfoDo(){}

        public PropertyErrorInfoDo(String propertyName, String errorReason){
            this.propertyName = propertyName;
            this.errorReason = errorReason;
        }

        public String getPropertyName() {
            return propertyName;
        }

        public void setPropertyName(String propertyName) {
            this.propertyName = propertyName;
        }

        public String getErrorReason() {
            return errorReason;
        }

        public void setErrorReason(String errorReason) {
            this.errorReason = errorReason;
        }
    }
}
