/*
 * An answer for routes that return a payload: a code, a message and an optional data map, written
 * out by toJsonStr with its keys in a fixed order.
 */
package cn.thinkingdata.ta.access.server.dao;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * An answer with data: {"code":..,"msg":..,"data":{..}}.
 */
public class ResultData {
    /**
     * A shared constant with a null map, so its JSON carries only code and msg. It uses -2, the
     * same number as ResultCode.APPID_INVALID.
     */
    public static final ResultData APPID_NONEXIST = new ResultData(-2, "appid not exist", null);

    private final int code;
    private final String msg;
    private final Map<String, Object> data;

    public ResultData(int code, String msg, Map<String, Object> data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public static ResultData successWithData(Map<String, Object> data) {
        return new ResultData(0, "success", data);
    }

    public String toJsonStr() {
        JSONObject json = new JSONObject(true);
        json.put("code", code);
        json.put("msg", msg);
        // A null map leaves the data key out altogether.
        if (data != null) {
            json.put("data", data);
        }
        return json.toJSONString();
    }
}
