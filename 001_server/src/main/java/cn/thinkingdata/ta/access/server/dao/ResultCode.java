/*
 * Fixed answer codes of the receiving routes, each an int code with its message. toJsonStr builds
 * the two keys by hand, so the text always reads code first, then msg.
 */
package cn.thinkingdata.ta.access.server.dao;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONType;

/**
 * The answer of the receiving routes: {"code":..,"msg":..}, also when fastjson writes the constant itself.
 */
@JSONType(serializeEnumAsJavaBean = true)
public enum ResultCode {
    SUCCESS(0, "success"),
    FAILED(-1, "failed"),
    APPID_INVALID(-2, "appid invalid");

    private final int code;
    private final String msg;

    ResultCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String toJsonStr() {
        // The true argument keeps insertion order, giving {"code":0,"msg":"success"} for SUCCESS,
        // the exact string the tests compare.
        JSONObject json = new JSONObject(true);
        json.put("code", code);
        json.put("msg", msg);
        return json.toJSONString();
    }
}
