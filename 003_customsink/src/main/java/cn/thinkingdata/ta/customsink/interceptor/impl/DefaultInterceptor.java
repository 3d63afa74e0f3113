/*
 * Picks a parser from configuration: a class loaded by name from "customInterceptor", a built-in
 * mapping for "sensors" data, or direct JSON binding to TaDataDo. The constructor resolves that
 * class, its no-argument constructor, its transFrom method and, in one-to-many mode, its
 * transferToList method. If loading fails, it logs the error, customInterceptor stays null, and
 * parsing falls back to plain JSON. Per instance, isOneToMore makes exactly one of the two parse
 * methods active, matching the base class. The Builder marks the context with pluginType "default"
 * when no custom class is named.
 */
package cn.thinkingdata.ta.customsink.interceptor.impl;

import cn.thinkingdata.ta.customsink.interceptor.TaInterceptor;
import cn.thinkingdata.ta.customsink.interceptor.data.TaDataDo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.flume.Context;
import org.apache.flume.interceptor.Interceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultInterceptor extends TaInterceptor {

    private final static Logger logger = LoggerFactory.getLogger(DefaultInterceptor.class);

    /**
     * Instance of the configured class; null means no custom parser is in use.
     */
    private final Object customInterceptor;

    private final Method transFrom;

    private final Method transferToList;
    private final String dataType;

    /**
     * Read from the same "isOneToMore" key the base class uses, so both agree on which parse
     * method runs.
     */
    private final boolean isOneToMore;

    public DefaultInterceptor(Context context) {
        super(context);
        isOneToMore = context.getBoolean("isOneToMore", false);
        Object customInterceptor = null;
        Method transFrom = null;
        Method transferToList = null;
        String customInterceptorPath = context.getString("customInterceptor");
        this.dataType = context.getString("dataType");
        try {
            if (StringUtils.isNotBlank(customInterceptorPath)) {
                Class<?> customInterceptorClass = Class.forName(customInterceptorPath);
                transFrom = customInterceptorClass.getDeclaredMethod("transFrom", String.class, String.class);
                if (isOneToMore) {
                    // getDeclaredMethod finds only methods declared on that class itself, not
                    // inherited ones, and each must take two String arguments.
                    transferToList = customInterceptorClass.getDeclaredMethod("transferToList", String.class, String.class);
                }
                Constructor<?> constructor = customInterceptorClass.getDeclaredConstructor();
                customInterceptor = constructor.newInstance();
            }
        } catch (Exception e) {
            logger.error(customInterceptorPath + " class not found!", e);
        }
        this.customInterceptor = customInterceptor;
        this.transFrom = transFrom;
        this.transferToList = transferToList;
    }

    @Override
    public TaDataDo transsform(String content, String sourceName) {
        // The base class calls this only outside one-to-many mode, so null is never reached from
        // there.
        if (isOneToMore) {
            return null;
        }
        if (customInterceptor != null) {
            try {
                // The custom result is turned into JSON and parsed back into TaDataDo by the final
                // line. Any object whose JSON fields bind to TaDataDo therefore works.
                content = JSONObject.toJSONString(transFrom.invoke(customInterceptor, content, sourceName));
            } catch (Exception e) {
                logger.error("数据内容：{}", content);
                logger.error("自定义解析器解析错误：", e);
                // A null result makes the base class empty the body.
                return null;
            }
        } else if (StringUtils.isNotBlank(dataType) && dataType.equals("sensors")) {
            // Sensors input only fills the account id and the properties; all other record fields
            // keep their defaults.
            JSONObject json = JSONObject.parseObject(content);
            TaDataDo taDataDo = new TaDataDo();
            taDataDo.setAccountId(getSensorsAccountId(json));
            taDataDo.setPropertyObj(json.getJSONObject("properties"));
            return taDataDo;
        }
        return JSONObject.parseObject(content, TaDataDo.class);
    }

    @Override
    public List<TaDataDo> transform(String content, String sourceName) {
        if (!isOneToMore) {
            return null;
        }
        if (customInterceptor != null) {
            // Without transferToList the raw content is parsed directly as a JSON array.
            if (transferToList != null) {
                try {
                    content = JSONArray.toJSONString(transferToList.invoke(customInterceptor, content, sourceName));
                } catch (Exception e) {
                    logger.error("数据内容：{}", content);
                    logger.error("自定义解析器解析错误：", e);
                    return null;
                }
            }
        }
        // A malformed array throws a JSON exception, which the base class catches and handles by
        // emptying the body.
        return JSONArray.parseArray(content, TaDataDo.class);
    }

    public static class Builder implements Interceptor.Builder {

        private static final Logger logger = LoggerFactory.getLogger(Builder.class);
        private Context context;

        @Override
        public void configure(Context context) {
            this.context = context;
        }

        @Override
        public Interceptor build() {
            logger.info("DefaultInterceptor$Bulider Creating interceptor");
            String customInterceptorPath = context.getString("customInterceptor");
            // The plugin type is written into the context before construction, so the base
            // initialize picks it up.
            if (StringUtils.isBlank(customInterceptorPath)) {
                context.put("pluginType", "default");
            }
            return new DefaultInterceptor(context);
        }
    }

    /**
     * 获取神策的account id
     */
    private String getSensorsAccountId(JSONObject json) {
        // Tries login_id, anonymous_id, distinct_id, properties.$track_signup_original_id and
        // original_id in turn, returning the first one that is not blank, and otherwise a random
        // UUID.
        String loginId = json.getString("login_id");
        if (StringUtils.isNotBlank(loginId)) {
            return loginId;
        }

        String anonymousId = json.getString("anonymous_id");
        if (StringUtils.isNotBlank(anonymousId)) {
            return anonymousId;
        }

        String distinctId = json.getString("distinct_id");
        if (StringUtils.isNotBlank(distinctId)) {
            return distinctId;
        }

        JSONObject properties = json.getJSONObject("properties");
        String signupOriginalId = properties == null ? null : properties.getString("$track_signup_original_id");
        if (StringUtils.isNotBlank(signupOriginalId)) {
            return signupOriginalId;
        }

        String originalId = json.getString("original_id");
        if (StringUtils.isNotBlank(originalId)) {
            return originalId;
        }
        return UUID.randomUUID().toString();
    }


    /**
     * Binds a sample record whose ids and number are Long.MAX_VALUE to TaDataDo and prints it
     * serialized again, to show how such values come through.
     */
    public static void main(String[] args) {
        String content = "" +
                "{" +
                "\"#account_id\": 9223372036854775807," +
                "\"#time\": \"2019-08-16 08:08:08.000\"," +
                "\"#distinct_id\": 9223372036854775807," +
                "\"#event_name\": \"testbuy\"," +
                "\"#type\": \"track\"," +
                "\"properties\": {\"testNumber\": 9223372036854775807}" +
                "}";

        TaDataDo test = JSONObject.parseObject(content, TaDataDo.class);
        System.out.println(JSON.toJSONString(test));

    }
}
