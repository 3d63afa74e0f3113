/*
 * JSON interceptor that builds a TaDataDo from each body in one of three ways. It can use a
 * CustomInterceptor loaded by class name, a sensors-format mapping when dataType is "sensors", or
 * direct binding of the JSON onto TaDataDo. Its Builder marks pluginType "default" when no custom
 * class is named, which lets the base class pass the original body through unchanged.
 */
package cn.thinkingdata.ta.customsink.interceptor.impl;

import cn.thinkingdata.ta.customsink.interceptor.TaInterceptor;
import cn.thinkingdata.ta.customsink.interceptor.data.TaDataDo;
import cn.thinkingdata.ta.interceptor.CustomInterceptor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.flume.Context;
import org.apache.flume.interceptor.Interceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 默认json格式拦截器
 */
public class DefaultInterceptor extends TaInterceptor {

    private static final Logger logger = LoggerFactory.getLogger(DefaultInterceptor.class);

    private final CustomInterceptor customInterceptor;

    private final String dataType;

    /**
     * A missing or unloadable customInterceptor class leaves the field null, so transsform falls
     * back to the other paths instead of construction failing.
     */
    public DefaultInterceptor(Context context) {
        super(context);
        String customInterceptorPath = context.getString("customInterceptor");
        dataType = context.getString("dataType");
        CustomInterceptor customInterceptor;
        try {
            if (StringUtils.isNotBlank(customInterceptorPath)) {
                customInterceptor = (CustomInterceptor) Class.forName(customInterceptorPath).newInstance();
            } else {
                customInterceptor = null;
            }
        } catch (Exception e) {
            logger.error(customInterceptorPath + " class not found!");
            customInterceptor = null;
        }
        this.customInterceptor = customInterceptor;
    }

    @Override
    public TaDataDo transsform(String content, String sourceName) {
        if (customInterceptor != null) {
            try {
                // If the custom conversion throws, content keeps its original text and is bound to
                // TaDataDo below as plain JSON.
                content = JSONObject.toJSONString(customInterceptor.transFrom(content, sourceName));
            } catch (Exception e) {
                logger.error("数据内容：{}", content);
                logger.error("自定义解析器解析错误：", e);
            }
        } else if(StringUtils.isNotBlank(dataType) && dataType.equals("sensors")) {
            // Only accountId and the properties object are set, which the base class then uses for
            // routing and app-id lookup.
            JSONObject json = JSONObject.parseObject(content);
            TaDataDo taDataDo = new TaDataDo();
            taDataDo.setAccountId(getSensorsAccountId(json));
            taDataDo.setPropertyObj(json.getJSONObject("properties"));
            return taDataDo;
        }

        return JSONObject.parseObject(content, TaDataDo.class);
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
            // Written into the shared Context so initialize later reads pluginType "default"; a
            // named custom class leaves pluginType as configured, which makes the base class
            // re-serialize the body.
            if (StringUtils.isBlank(customInterceptorPath)) {
                context.put("pluginType", "default");
            }

            return new DefaultInterceptor(context);
        }
    }

    /**
     * Returns the first non-blank of login_id, anonymous_id, distinct_id,
     * properties.$track_signup_original_id and original_id, else a random UUID; e.g.
     * {"anonymous_id":"a1","distinct_id":"d1"} yields "a1".
     */
    private String getSensorsAccountId(JSONObject json) {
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
     * Binds a fixed sample record with large numeric ids to TaDataDo and prints the result as
     * JSON.
     */
    public static void main(String[] args) {

        String content = "{\"#account_id\": 9223372036854775807,\"#time\": \"2019-08-16 08:08:08.000\",\"#distinct_id\": 9223372036854775807,\"#event_name\": \"testbuy\",\"#type\": \"track\",\"properties\": {\"testNumber\": 9223372036854775807}}";

        TaDataDo taDataDo = JSONObject.parseObject(content,TaDataDo.class);
        System.out.println(JSON.toJSONString(taDataDo));
    }

}
