/*
 * Bean that fastjson binds to one record. Each @JSONField maps a #-prefixed key, such as
 * #distinct_id, to a plain field, while properties stays a JSONObject, so its nested keys pass
 * through without a fixed schema. Every id is a String, so a numeric id of any length is read and
 * written as text rather than as a long or double. JSON keys not named here are dropped when a
 * record is read into this class and written back.
 */
package cn.thinkingdata.ta.integration.common.api.data;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

/**
 * One record as the receiver takes it. The ids are Strings, so large numbers survive a parse and a write.
 */
public class TaDataDo {
    /**
     * These annotations are what tie the fields to the #-keys; without them, fastjson would match
     * JSON keys by the Java names.
     */
    @JSONField(name = "#account_id")
    private String accountId;
    @JSONField(name = "#distinct_id")
    private String distinctId;
    @JSONField(name = "#type")
    private String type;
    /**
     * Held as text; this class does no date parsing.
     */
    @JSONField(name = "#time")
    private String time;
    @JSONField(name = "#event_name")
    private String eventName;
    @JSONField(name = "#event_id")
    private String eventId;
    @JSONField(name = "#first_check_id")
    private String firstCheckId;
    @JSONField(name = "#ip")
    private String ip;
    @JSONField(name = "#uuid")
    private String uuid;
    @JSONField(name = "#app_id")
    private String appId;
    /**
     * The JSON key is properties; propertyObj is only the Java name.
     */
    @JSONField(name = "properties")
    private JSONObject propertyObj;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getDistinctId() {
        return distinctId;
    }

    public void setDistinctId(String distinctId) {
        this.distinctId = distinctId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getFirstCheckId() {
        return firstCheckId;
    }

    public void setFirstCheckId(String firstCheckId) {
        this.firstCheckId = firstCheckId;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Returns the held object itself, so changes made through it change this record.
     */
    public JSONObject getPropertyObj() {
        return propertyObj;
    }

    public void setPropertyObj(JSONObject propertyObj) {
        this.propertyObj = propertyObj;
    }
}
