/*
 * Drives DefaultInterceptor and HttpSink the way a Flume agent joins them, but without an agent.
 * send runs lines through a ChannelProcessor whose only interceptor is DefaultInterceptor into a
 * MemoryChannel. It then configures an HttpSink on that channel, calls process() once, and returns
 * the first request the Receiver recorded. Each test sets the interceptor and sink keys for one
 * record mode and checks the decoded body and headers.
 */
package cn.thinkingdata.ta.customsink;

import cn.thinkingdata.ta.customsink.PluginTestSupport.Receiver;
import cn.thinkingdata.ta.customsink.PluginTestSupport.Request;
import cn.thinkingdata.ta.customsink.interceptor.impl.DefaultInterceptor;
import cn.thinkingdata.ta.customsink.sink.http.HttpSink;
import cn.thinkingdata.ta.example.PipeLineInterceptor;

import com.alibaba.fastjson.JSONArray;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.flume.Context;
import org.apache.flume.channel.ChannelProcessor;
import org.apache.flume.channel.MemoryChannel;
import org.apache.flume.channel.ReplicatingChannelSelector;
import org.apache.flume.conf.Configurables;
import org.apache.flume.event.EventBuilder;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Each record mode through DefaultInterceptor, a channel and HttpSink, as Flume joins them, with the example parser.
 */
class RecordModesTest {

    /** Lines through the interceptor into one channel, then one batch of the sink; the request the receiver got. */
    static Request send(Receiver receiver, Map<String, String> interceptor, Map<String, String> sink, String... lines) throws Exception {
        MemoryChannel channel = new MemoryChannel();
        // An empty Context leaves the memory channel at its default capacity, which is enough for
        // a few lines.
        Configurables.configure(channel, new Context());
        channel.start();
        ReplicatingChannelSelector selector = new ReplicatingChannelSelector();
        selector.setChannels(List.of(channel));
        ChannelProcessor processor = new ChannelProcessor(selector);
        Context interceptors = new Context();
        // Keys follow Flume's interceptor syntax: a list of names, then interceptors.<name>.type
        // and its settings, so caller keys get the same prefix.
        interceptors.put("interceptors", "i");
        interceptors.put("interceptors.i.type", DefaultInterceptor.Builder.class.getName());
        interceptors.put("interceptors.i.channelNum", "1");
        interceptor.forEach((key, value) -> interceptors.put("interceptors.i." + key, value));
        processor.configure(interceptors);
        processor.initialize();
        List<org.apache.flume.Event> events = new ArrayList<>();
        for (String line : lines) {
            // Headers go in a HashMap because Map.of is immutable; every event carries sourceName
            // r_a.
            events.add(EventBuilder.withBody(line, StandardCharsets.UTF_8, new HashMap<>(Map.of("sourceName", "r_a"))));
        }
        // The whole batch passes through the interceptor and is put in the channel in one
        // transaction, before the sink exists.
        processor.processEventBatch(events);
        // The caller's sink keys are the base; posturl, batchSize and intervalDatetime are put
        // after them and override any keys with the same names.
        Context context = new Context(sink);
        context.put("posturl", receiver.url());
        // 10 exceeds every test's record count, so each test's records fit one batch.
        context.put("batchSize", "10");
        context.put("intervalDatetime", "1");
        HttpSink httpSink = new HttpSink();
        httpSink.setName("s_a_0");
        Configurables.configure(httpSink, context);
        httpSink.setChannel(channel);
        httpSink.start();
        httpSink.process();
        // Null if the sink posted nothing within 30 s.
        return receiver.next();
    }

    /**
     * Collects one field from each record and sorts the values, so tests do not depend on record
     * order within the batch; e.g. records with u2, u1, u3 give "u1,u2,u3".
     */
    static String ids(JSONArray records, String field) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < records.size(); i++) {
            ids.add(records.getJSONObject(i).getString(field));
        }
        ids.sort(null);
        return String.join(",", ids);
    }

    @Test
    void oneLineBecomesTheExampleParsersList() throws Exception {
        try (Receiver receiver = new Receiver()) {
            // Two pipe-separated lines; with isOneToMore, the first line names u1 and u2 and
            // yields two records, so three records come from two lines.
            Request request = send(receiver, Map.of("customInterceptor", PipeLineInterceptor.class.getName(), "isOneToMore", "true"),
                    Map.of("appid", "a1", "compress", "gzip"), "2024-01-01 00:00:00|buy|u1,u2|price=3", "2024-01-01 00:00:01|view|u3|");
            JSONArray records = JSONArray.parseArray(request.body);
            assertEquals("u1,u2,u3", ids(records, "#distinct_id"));
            // The first record is expected to come from the buy line and carry price 3 under
            // properties.
            assertEquals("3", records.getJSONObject(0).getJSONObject("properties").getString("price"));
            assertEquals("a1", request.headers.getFirst("appid"));
        }
    }

    @Test
    void appidMapRoutesByTheAttributeAndTheRequestSaysCustomAppid() throws Exception {
        try (Receiver receiver = new Receiver()) {
            // k is read from properties: "a" maps to m1 and "c" to m2, while "z" matches no list,
            // so x3 gets defaultAppId m0.
            Request request = send(receiver, Map.of("appidMap", "{\"m1\":[\"a\"],\"m2\":[\"c\"]}", "appidMapAttributeName", "k", "defaultAppId", "m0"),
                    Map.of("appid", "m0", "appid_in_data", "true"),
                    "{\"#distinct_id\":\"x1\",\"properties\":{\"k\":\"a\"}}", "{\"#distinct_id\":\"x2\",\"properties\":{\"k\":\"c\"}}",
                    "{\"#distinct_id\":\"x3\",\"properties\":{\"k\":\"z\"}}");
            assertEquals("m0,m1,m2", ids(JSONArray.parseArray(request.body), "#app_id"));
            // With appid_in_data, each record carries its own #app_id, so the request marks
            // custom_appid and sends no appid header.
            assertEquals("true", request.headers.getFirst("custom_appid"));
            assertEquals(null, request.headers.getFirst("appid"));
        }
    }

    @Test
    void sensorsRecordsGoAsABase64GzipForm() throws Exception {
        try (Receiver receiver = new Receiver()) {
            // dataType sensors is set on both the interceptor and the sink.
            Request request = send(receiver, Map.of("dataType", "sensors"),
                    Map.of("appid", "proj", "dataType", "sensors", "compress", "gzip"),
                    "{\"login_id\":\"L1\",\"event\":\"buy\",\"properties\":{}}");
            Map<String, String> form = new HashMap<>();
            for (String pair : request.body.split("&")) {
                // Limit 2 keeps any '=' inside the value, such as base64 padding in data_list.
                String[] keyValue = pair.split("=", 2);
                form.put(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
            assertEquals("proj", form.get("project"));
            assertEquals("1", form.get("gzip"));
            // data_list holds base64 of the gzip bytes of a JSON array, which the form's gzip=1
            // announces.
            byte[] json = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(form.get("data_list")))).readAllBytes();
            assertEquals("L1", JSONArray.parseArray(new String(json, StandardCharsets.UTF_8)).getJSONObject(0).getString("login_id"));
        }
    }
}
