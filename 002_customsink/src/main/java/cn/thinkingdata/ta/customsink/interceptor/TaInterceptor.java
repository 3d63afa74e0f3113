/*
 * Base Flume interceptor: each event body goes through the subclass's transsform into a TaDataDo,
 * gets a "hash" header that picks a channel, and may get an app id. initialize reads its settings
 * from the Context kept by the constructor, so it must run before intercept. Events that are
 * blank, unparsable, flagged for discard or that fail are kept, but with a zero-length body. The
 * body is replaced by the serialized TaDataDo only when appidMap is set or pluginType is not
 * "default".
 */
package cn.thinkingdata.ta.customsink.interceptor;

import cn.thinkingdata.ta.customsink.interceptor.data.TaDataDo;
import cn.thinkingdata.ta.logbus.utils.CommonUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.interceptor.Interceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通用拦截器
 */
public abstract class TaInterceptor implements Interceptor {

    private static final Logger logger = LoggerFactory.getLogger(TaInterceptor.class);
    /**
     * channel个数
     */
    private int channelNum = 2;

    private String pluginType;

    protected String configPath;

    private final Context context;

    private final Map<String, List<String>> appIdMap = new HashMap<>();

    private String appidMapAttributeName;

    private String defaultAppId;

    private String sendSequenceAttributeName;

    /**
     * Set only when appidMap is configured, and then forces the body to be re-serialized so the
     * assigned app id is carried downstream.
     */
    private boolean isNeedResetValue = false;

    public TaInterceptor(Context context) {
        this.context = context;
        logger.info("=========================================================");
        logger.info(JSON.toJSONString(context));
        logger.info("=========================================================");
    }

    public void initialize() {
        logger.info(" common intercept initialize start ");

        // A value of 1 or less later pins every event to hash "0".
        channelNum = context.getInteger("channelNum", 2);

        String appidMap = context.getString("appidMap");
        if (StringUtils.isNotBlank(appidMap)) {
            JSONObject json = JSONObject.parseObject(appidMap);
            for (Map.Entry<String, Object> entry : json.entrySet()) {
                String key = entry.getKey();
                // Each value must be a JSON array, e.g. {"app1":["a","b"]} maps app1 to [a, b].
                List<String> list = ((JSONArray) entry.getValue()).toJavaList(String.class);
                appIdMap.put(key, list);
            }

            isNeedResetValue = true;
        }

        defaultAppId = context.getString("defaultAppId");

        appidMapAttributeName = context.getString("appidMapAttributeName");

        sendSequenceAttributeName = context.getString("sendSequenceAttributeName");

        pluginType = context.getString("pluginType");

        configPath = context.getString("interceptorConfigPath");

        logger.info(" common intercept initialize end ");
    }

    @Override
    public List<Event> intercept(List<Event> events) {
        // The single-event path never returns null, so discarded events stay in the list with
        // empty bodies.
        return events.stream().map(this::intercept).filter(Objects::nonNull).collect(Collectors.toList());
    }

    public abstract TaDataDo transsform(String content, String sourceName) throws Exception;

    /**
     * 拦截器入口
     *
     * @param event event
     * @return Event
     */
    @Override
    public Event intercept(Event event) {
        String content = new String(event.getBody(), StandardCharsets.UTF_8);
        try {
            if (content.trim().length() == 0) {
                event.setBody(new byte[0]);
                return event;
            }
            String sourceName = event.getHeaders().get("sourceName");
            // sourceName is null when the header is absent and is passed on as is.
            TaDataDo taDataDo = transsform(content, sourceName);
            if (taDataDo == null) {
                event.setBody(new byte[0]);
                return event;
            }
            String type = taDataDo.getType();
            if (type != null) {
                // Both discard markers are treated alike: the event survives with an empty body.
                if (type.equals("logbusInterceptorDiscard")) {
                    event.setBody(new byte[0]);
                    return event;
                } else if (type.equals("logbusInterceptorDiscardByDate")) {
                    event.setBody(new byte[0]);
                    return event;
                }
            }

            // set queue
            Map<String, String> headers = event.getHeaders();

            JSONObject propertyObj = taDataDo.getPropertyObj();

            String id;
            // Routing key priority is the configured send-sequence property, then distinctId, then
            // accountId, then a random UUID, so events with none of these are spread at random.
            if (StringUtils.isNotBlank(sendSequenceAttributeName) && propertyObj != null) {
                id = propertyObj.getString(sendSequenceAttributeName);
            } else if (StringUtils.isNotEmpty(taDataDo.getDistinctId())) {
                // 若发送顺序属性不存在则使用distinctId
                id = taDataDo.getDistinctId();
            } else if (StringUtils.isNotEmpty(taDataDo.getAccountId())) {
                // 若distinctId不存在则使用accountId
                id = taDataDo.getAccountId();
            } else {
                // 随机
                id = UUID.randomUUID().toString();
            }

            // Murmur3 is deterministic, so with more than one channel, equal ids get equal indexes
            // and stay on one channel.
            String hash = "0";
            if (channelNum > 1) {
                int queueIndex = CommonUtil.hashIndexWithMurmur3(id, channelNum);
                hash = String.valueOf(queueIndex);
            }
            // The first entry whose list holds the event's attribute value wins, so with
            // overlapping lists the pick follows HashMap order; if none match, an existing app id
            // is kept, else defaultAppId is used.
            if (appIdMap.size() > 0) {
                if (propertyObj != null) {
                    String value = propertyObj.getString(appidMapAttributeName);
                    for (Map.Entry<String, List<String>> e : appIdMap.entrySet()) {
                        List<String> values = e.getValue();
                        if (values.contains(value)) {
                            String appId = e.getKey();
                            taDataDo.setAppId(appId);
                            break;
                        }
                    }
                }
                if (taDataDo.getAppId() == null) {
                    taDataDo.setAppId(defaultAppId);
                }
            }

            headers.put("hash", hash);
            event.setHeaders(headers);

            // Example: DefaultInterceptor's builder sets pluginType "default" when no custom class
            // is named, so without appidMap only the hash header changes and the original body is
            // kept.
            if (isNeedResetValue || !"default".equalsIgnoreCase(pluginType)) {
                event.setBody(JSONObject.toJSONString(taDataDo).getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            logger.error("数据内容：{}", content);
            logger.error("JSONException is ", e);
            // A heap-exhaustion message is rethrown as OutOfMemoryError rather than swallowed like
            // other parse errors.
            if (e.getMessage().contains("Java heap space")) {
                throw new OutOfMemoryError(e.getMessage());
            }
            event.setBody(new byte[0]);

        } catch (Exception e) {
            logger.error("数据内容：{}", content);
            logger.error("拦截器错误:", e);
            event.setBody(new byte[0]);
        }
        return event;
    }

    @Override
    public void close() {
        logger.info("exit intercept");
    }
}
