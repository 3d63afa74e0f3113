/*
 * Tracks how far a data check got, and why, as it gets serialized to JSON: errorLevel 0 means
 * correct, 1 a property error, 2 an event error and -1 a debug hint. The add methods only ever
 * raise the level within 0..2, while debugFallback forces -1. Each reason list is created on its
 * first add, so with NON_NULL an object with no errors serializes with just its level.
 */
package cn.thinkingdata.ta.access.server.dao;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class DataErrorInfoDo {
    /**
     * -1 调试提示 0 正确 1 属性错误 2 事件错误
     */
    private Integer errorLevel = 0;
    private List<PropertyErrorInfoDo> errorProperties = null;
    private List<String> errorReasons = null;

    /**
     * Sets -1 whatever the level was, even 2, and the add methods below never move it out of -1,
     * because they only act when the level is 0 or above.
     */
    public void debugFallback(String reason) {
        this.errorLevel = -1;
        if(errorReasons == null) {
            errorReasons = new ArrayList<>();
        }
        errorReasons.add(reason);
    }

    /**
     * Raises 0 or 1 to 2 and leaves -1 and 2 as they are, so an event error outranks property
     * errors added before or after it.
     */
    public void addErrorReason(String errorReason) {
        // 只有当前错误级别为正确或属性错误才修改错误级别为事件错误
        if(errorLevel >= 0 && errorLevel < 2) {
            errorLevel = 2;
        }
        if(errorReasons == null) {
            errorReasons = new ArrayList<>();
        }
        errorReasons.add(errorReason);
    }

    /**
     * Only 0 becomes 1, so a property error added after addErrorReason leaves the level at 2 and
     * is only listed.
     */
    public void addErrorProperty(String propertyName, String errorReason) {
        // 只有当前错误级别为正常才修改错误级别为属性错误
        if(errorLevel >= 0 && errorLevel < 1) {
            errorLevel = 1;
        }
        if(errorProperties == null) {
            errorProperties = new ArrayList<>();
        }
        errorProperties.add(new PropertyErrorInfoDo(propertyName, errorReason));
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
     * As a non-static inner class, each entry holds a reference to the DataErrorInfoDo that
     * created it.
     */
    private class PropertyErrorInfoDo {
        private String propertyName;

        private String errorReason;

        public PropertyErrorInfoDo(){}

        public PropertyErrorInfoDo(String propertyName, String errorReason) {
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
