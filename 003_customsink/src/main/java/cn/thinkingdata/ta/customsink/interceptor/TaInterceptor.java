/*
 * Turns each Flume event body into one or more TaDataDo records through the two abstract parse
 * methods, picks a queue index for the "hash" header, optionally fills in an app id, and then
 * rewrites or blanks the body. initialize must run before any intercept call, since it reads the
 * channel count, the app-id map and the mode flags from the context kept by the constructor. For
 * each event, handleEvent parses the body and drops empty or flagged records by setting an empty
 * body. It then hashes an id (a sequence property, distinct id, account id or random UUID) into a
 * queue index. The public intercept makes sure every event ends up with a hash header, and the
 * batch form keeps the list order.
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

public abstract class TaInterceptor implements Interceptor {

    private static final Logger logger = LoggerFactory.getLogger(TaInterceptor.class);

    /**
     * Number of downstream queues that the "hash" header chooses between. It stays 2 until
     * initialize reads "channelNum".
     */
    private int channelNum = 2;

    private String pluginType;

    protected String configPath;

    private final Context context;
    /**
     * Maps an app id to the attribute values that select it, parsed from the "appidMap" JSON
     * object.
     */
    private final Map<String, List<String>> appIdMap = new HashMap<>();
    private String appidMapAttributeName;
    private String defaultAppId;

    private String sendSequenceAttributeName;

    private boolean isOneToMore = false;

    /**
     * Set when an app-id map is configured or one-to-many mode is on. It forces the body to be
     * serialized again from the parsed records, even for the "default" plugin type.
     */
    private boolean isNeedResetValue = false;

    /**
     * Only logs the context as JSON here; the settings are read later, in initialize.
     */
    public TaInterceptor(Context context) {
        this.context = context;
        logger.info("=========================================================");
        logger.info(JSON.toJSONString(context));
        logger.info("=========================================================");
    }

    @Override
    public void initialize() {
        logger.info(" common intercept initialize start ");
        channelNum = context.getInteger("channelNum", 2);
        String appidMap = context.getString("appidMap");
        if (StringUtils.isNotBlank(appidMap)) {
            JSONObject json = JSONObject.parseObject(appidMap);
            for (Map.Entry<String, Object> entry : json.entrySet()) {
                String key = entry.getKey();
                // Every value must be a JSON array, otherwise the cast throws and initialize stops
                // partway through.
                List<String> list = ((JSONArray) entry.getValue()).toJavaList(String.class);
                this.appIdMap.put(key, list);
            }
            this.isNeedResetValue = true;
        }
        defaultAppId = context.getString("defaultAppId");
        appidMapAttributeName = context.getString("appidMapAttributeName");
        sendSequenceAttributeName = context.getString("sendSequenceAttributeName");
        isOneToMore = context.getBoolean("isOneToMore", false);
        // One-to-many output is written back as a JSON array, so the body must always be
        // rewritten.
        if (isOneToMore) {
            isNeedResetValue = true;
        }
        pluginType = context.getString("pluginType");

        // attention don't delete this config .
        configPath = context.getString("interceptorConfigPath");
        logger.info(" common intercept initialize end ");
    }

    @Override
    public List<Event> intercept(List<Event> list) {
        // intercept(Event) always returns its event, so the null filter only matters for overrides
        // that can return null.
        return list.stream()
                .map(this::intercept)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

    }

    /**
     * 单条解析
     */
    public abstract TaDataDo transsform(String line, String sourceName) throws Exception;

    /**
     * 一条解析成多条
     */
    public abstract List<TaDataDo> transform(String line, String sourceName) throws Exception;

    @Override
    public Event intercept(Event event) {
        handleEvent(event);

        // This is a fallback for events where handleEvent returned early or failed before setting
        // the header. For example, with channelNum 2, Math.random()*2 truncates to 0 or 1.
        Map<String, String> headers = event.getHeaders();
        if (StringUtils.isEmpty(headers.get("hash"))) {
            int queueIndex = (int) (Math.random() * channelNum);
            String hash = String.valueOf(queueIndex);
            headers.put("hash", hash);
            event.setHeaders(headers);
        }
        return event;
    }

    private void handleEvent(Event event) {
        String content = new String(event.getBody(), StandardCharsets.UTF_8);
        try {
            // A blank or whitespace-only body is emptied without calling any parser.
            if (content.trim().length() == 0) {
                event.setBody(new byte[]{});
                return;
            }
            String sourceName = event.getHeaders().get("sourceName");
            TaDataDo taDataDo;
            List<TaDataDo> taDataDoList = null;
            // In one-to-many mode the first record alone drives the type check, the hash id and
            // the app id, so only that record gets a mapped app id, while the whole list is
            // written back.
            if (this.isOneToMore) {
                taDataDoList = transform(content, sourceName);
                if (taDataDoList == null || taDataDoList.size() == 0) {
                    event.setBody(new byte[]{});
                    return;
                }
                taDataDo = taDataDoList.get(0);
            } else {
                taDataDo = transsform(content, sourceName);
                if (taDataDo == null) {
                    event.setBody(new byte[]{});
                    return;
                }
            }
            String type = taDataDo.getType();
            if (type != null) {
                // These two sentinel types, returned by a parser, discard the record by emptying
                // the body.
                if (type.equals("logbusInterceptorDiscard")) {
                    event.setBody(new byte[]{});
                    return;
                }

                if (type.equals("logbusInterceptorDiscardByDate")) {
                    event.setBody(new byte[]{});
                    return;
                }
            }
            JSONObject propertyObj = taDataDo.getPropertyObj();
            String id;
            // The id is chosen in this order: the configured sequence property (when properties
            // exist), the distinct id, the account id, then a random UUID. Records that share an
            // id always go to the same queue.
            if (StringUtils.isNotBlank(sendSequenceAttributeName) && propertyObj != null) {
                id = propertyObj.getString(sendSequenceAttributeName);
            } else if (StringUtils.isNotEmpty(taDataDo.getDistinctId())) {
                id = taDataDo.getDistinctId();
            } else if (StringUtils.isNotEmpty(taDataDo.getAccountId())) {
                id = taDataDo.getAccountId();
            } else {
                id = UUID.randomUUID().toString();
            }
            Map<String, String> headers = event.getHeaders();
            // With a single channel no hashing is done and every record goes to queue "0".
            String hash = "0";
            if (channelNum > 1) {
                int queueIndex = CommonUtil.hashIndexWithMurmur3(id, channelNum);
                hash = String.valueOf(queueIndex);
            }
            if (this.appIdMap.size() > 0) {
                // 遍历是否应该赋值应用 ID
                if (propertyObj != null) {
                    // The first map entry whose list contains this attribute value wins. HashMap
                    // order is unspecified, so lists that overlap give no fixed winner.
                    String value = propertyObj.getString(appidMapAttributeName);
                    for (Map.Entry<String, List<String>> e : appIdMap.entrySet()) {
                        if (e.getValue().contains(value)) {
                            String appId = e.getKey();
                            taDataDo.setAppId(appId);
                            break;
                        }
                    }
                }
                // When nothing matched, or the properties were missing, a record with no app id of
                // its own gets defaultAppId.
                if (taDataDo.getAppId() == null) {
                    taDataDo.setAppId(defaultAppId);
                }
            }
            headers.put("hash", hash);
            event.setHeaders(headers);
            // With the "default" plugin type and no reset needed, the original bytes pass through
            // unchanged and only the header is added. A null pluginType also leads to a rewrite.
            if (isNeedResetValue || !"default".equalsIgnoreCase(pluginType)) {
                if (taDataDoList == null) {
                    event.setBody(JSONObject.toJSONString(taDataDo).getBytes(StandardCharsets.UTF_8));
                } else {
                    event.setBody(JSONArray.toJSONString(taDataDoList).getBytes(StandardCharsets.UTF_8));
                }
            }

        } catch (JSONException e) {
            logger.error("数据内容：{}", content);
            logger.error("JSONException is ", e);
            // A heap-space message is raised again as an OutOfMemoryError instead of being
            // swallowed; any other JSON error only empties the body.
            if (e.getMessage().contains("Java heap space")) {
                throw new OutOfMemoryError(e.getMessage());
            } else {
                event.setBody(new byte[]{});
            }
        } catch (Exception e) {
            logger.error("数据内容：{}", content);
            logger.error("拦截器错误:", e);
            event.setBody(new byte[]{});
        }
    }

    @Override
    public void close() {
        logger.info("exit intercept");
    }
}
