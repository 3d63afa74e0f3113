/*
 * Unit tests that build each plugin directly and check its rules: DefaultInterceptor's parsing and
 * routing, HttpSink's retries, compression and stop handshake, FileSuccessPositionWriter's range
 * merging, and TaildirSource's line reading and positions. The static helpers configure one
 * instance each. channel() preloads events in one committed transaction, size() counts without
 * consuming, and drain() empties a channel. Tests that change the shared lock file call
 * PluginTestSupport.running() afterwards to set the state back.
 */
package cn.thinkingdata.ta.customsink;

import cn.thinkingdata.ta.customsink.PluginTestSupport.Receiver;
import cn.thinkingdata.ta.customsink.interceptor.impl.DefaultInterceptor;
import cn.thinkingdata.ta.customsink.sink.http.FileSuccessPositionWriter;
import cn.thinkingdata.ta.customsink.sink.http.HttpSink;
import cn.thinkingdata.ta.customsource.taildir.TaildirSource;
import cn.thinkingdata.ta.example.PipeLineInterceptor;
import cn.thinkingdata.ta.logbus.config.TaLogBusContents;
import cn.thinkingdata.ta.logbus.utils.CommonUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.flume.Channel;
import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.Transaction;
import org.apache.flume.channel.ChannelProcessor;
import org.apache.flume.channel.MemoryChannel;
import org.apache.flume.channel.ReplicatingChannelSelector;
import org.apache.flume.conf.Configurables;
import org.apache.flume.event.EventBuilder;
import org.apache.flume.interceptor.Interceptor;
import org.junit.jupiter.api.Test;

import static cn.thinkingdata.ta.customsink.PluginTestSupport.WORK;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PluginRulesTest {

    /**
     * Settings come as name, value pairs. channelNum is fixed at 4, so every hash header should
     * fall in 0 to 3.
     */
    static Interceptor interceptor(String... settings) {
        Context context = new Context();
        context.put("channelNum", "4");
        for (int i = 0; i < settings.length; i += 2) {
            context.put(settings[i], settings[i + 1]);
        }
        DefaultInterceptor.Builder builder = new DefaultInterceptor.Builder();
        builder.configure(context);
        Interceptor interceptor = builder.build();
        interceptor.initialize();
        return interceptor;
    }

    static Event event(String body) {
        // A mutable map is used because the interceptor adds headers, which the immutable Map.of
        // would refuse.
        return EventBuilder.withBody(body, StandardCharsets.UTF_8, new HashMap<>(Map.of("sourceName", "r_a")));
    }

    static String body(Event event) {
        return new String(event.getBody(), StandardCharsets.UTF_8);
    }

    static String hash(String id) {
        // The hash header expected for a routing id over the 4 channels.
        return String.valueOf(CommonUtil.hashIndexWithMurmur3(id, 4));
    }

    @Test
    void defaultInterceptorParsesAndRoutesEachMode() {
        // The long #account_id must come through unchanged. With both ids present the hash follows
        // #distinct_id; the next line shows that #account_id alone is used when it is the only id.
        String plain = "{\"#type\":\"track\",\"#distinct_id\":\"d1\",\"#account_id\":\"9223372036854775807\"}";
        Event event = interceptor().intercept(event(plain));
        assertEquals(plain, body(event));
        assertEquals(hash("d1"), event.getHeaders().get("hash"));
        assertEquals(hash("acc"), interceptor().intercept(event("{\"#type\":\"track\",\"#account_id\":\"acc\"}")).getHeaders().get("hash"));
        // sendSequenceAttributeName routes by properties.k instead of by an id.
        assertEquals(hash("s"), interceptor("sendSequenceAttributeName", "k")
                .intercept(event("{\"#distinct_id\":\"d\",\"properties\":{\"k\":\"s\"}}")).getHeaders().get("hash"));

        // Discard markers, non-JSON text and blank input all become an empty body, but each still
        // gets a hash header in range.
        for (String discarded : new String[]{"{\"#type\":\"logbusInterceptorDiscard\"}", "{\"#type\":\"logbusInterceptorDiscardByDate\"}", "not json", "  "}) {
            event = interceptor().intercept(event(discarded));
            assertEquals("", body(event));
            assertTrue(event.getHeaders().get("hash").matches("[0-3]"));
        }

        // For sensors data, login_id rather than distinct_id sets the hash.
        assertEquals(hash("login"), interceptor("dataType", "sensors")
                .intercept(event("{\"login_id\":\"login\",\"distinct_id\":\"x\",\"properties\":{}}")).getHeaders().get("hash"));

        // The pipe text's second field becomes #event_name and its third becomes #distinct_id.
        event = interceptor("customInterceptor", PipeLineInterceptor.class.getName()).intercept(event("t|buy|u7|"));
        JSONObject parsed = JSONObject.parseObject(body(event));
        assertEquals("u7", parsed.getString("#distinct_id"));
        assertEquals("buy", parsed.getString("#event_name"));
        assertEquals(hash("u7"), event.getHeaders().get("hash"));

        // With isOneToMore, the comma list in the third field gives a JSON array of two records,
        // routed by the first id.
        event = interceptor("customInterceptor", PipeLineInterceptor.class.getName(), "isOneToMore", "true").intercept(event("t|a|u1,u2|"));
        JSONArray list = JSONArray.parseArray(body(event));
        assertEquals(2, list.size());
        assertEquals("u2", list.getJSONObject(1).getString("#distinct_id"));
        assertEquals(hash("u1"), event.getHeaders().get("hash"));

        // An unknown parser class still lets a plain JSON record through.
        assertEquals("d9", JSONObject.parseObject(body(interceptor("customInterceptor", "no.such.Parser")
                .intercept(event("{\"#distinct_id\":\"d9\"}")))).getString("#distinct_id"));

        // appidMap maps each app id to property values: k=3 gives "y", the unmapped 9 gives
        // defaultAppId, and a record that already has #app_id keeps it.
        Interceptor mapped = interceptor("appidMap", "{\"x\":[\"1\",\"2\"],\"y\":[\"3\"]}", "appidMapAttributeName", "k", "defaultAppId", "dflt");
        assertEquals("y", JSONObject.parseObject(body(mapped.intercept(event("{\"#distinct_id\":\"d\",\"properties\":{\"k\":\"3\"}}")))).getString("#app_id"));
        assertEquals("dflt", JSONObject.parseObject(body(mapped.intercept(event("{\"#distinct_id\":\"d\",\"properties\":{\"k\":\"9\"}}")))).getString("#app_id"));
        assertEquals("own", JSONObject.parseObject(body(mapped.intercept(event("{\"#app_id\":\"own\",\"properties\":{\"k\":\"9\"}}")))).getString("#app_id"));
    }

    static HttpSink sink(Channel channel, String url, String... settings) {
        HttpSink sink = configured(channel, url, settings);
        sink.start();
        return sink;
    }

    /**
     * Unlike sink(), this leaves the sink unstarted, so one test can configure a second sink while
     * the first is still running.
     */
    static HttpSink configured(Channel channel, String url, String... settings) {
        Context context = new Context();
        context.put("posturl", url);
        context.put("appid", "app");
        context.put("batchSize", "10");
        context.put("intervalDatetime", "1");
        for (int i = 0; i < settings.length; i += 2) {
            context.put(settings[i], settings[i + 1]);
        }
        HttpSink sink = new HttpSink();
        sink.setName("s_app_0");
        Configurables.configure(sink, context);
        sink.setChannel(channel);
        return sink;
    }

    /**
     * All lines go in one committed transaction without headers, so a single process call can see
     * every line.
     */
    static MemoryChannel channel(String... lines) {
        MemoryChannel channel = new MemoryChannel();
        Configurables.configure(channel, new Context());
        channel.start();
        Transaction txn = channel.getTransaction();
        txn.begin();
        for (String line : lines) {
            channel.put(EventBuilder.withBody(line, StandardCharsets.UTF_8));
        }
        txn.commit();
        txn.close();
        return channel;
    }

    /**
     * The taken events are rolled back, which returns them to the channel and leaves the count
     * without side effects.
     */
    static int size(MemoryChannel channel) {
        Transaction txn = channel.getTransaction();
        txn.begin();
        int size = 0;
        while (channel.take() != null) {
            size++;
        }
        txn.rollback();
        txn.close();
        return size;
    }

    @Test
    void httpSinkRetriesByRetryTimesAndCompresses() throws Exception {
        // retrytimes -1 retries until code 0 (3 requests), 2 allows 1+2 attempts, and 0 allows
        // one. Code -2 stops after one request, a plain 500 is retried once, and "{}" ends after
        // one. The batch leaves the channel in every case.
        String[][] cases = {
                // retrytimes, answers, expected requests, compress
                {"-1", "-1,-1,0", "3", "lzo"},
                {"2", "-1,-1,-1,-1", "3", "snappy"},
                {"0", "-1,-1", "1", "lz4"},
                {"-1", "-2,0", "1", "gzip"},
                {"-1", "500,0", "2", "none"},
                {"-1", "{},0", "1", "gzip"}};
        for (String[] c : cases) {
            try (Receiver receiver = new Receiver()) {
                List<String> queue = new ArrayList<>(List.of(c[1].split(",")));
                receiver.answer = () -> {
                    String next = queue.remove(0);
                    return next.equals("500") || next.equals("{}") ? next : "{\"code\":" + next + "}";
                };
                MemoryChannel channel = channel("{\"#type\":\"track\",\"#distinct_id\":\"1\"}");
                HttpSink sink = sink(channel, receiver.url(), "retrytimes", c[0], "compress", c[3]);
                sink.process();
                assertEquals(Integer.parseInt(c[2]), receiver.requests.size(), String.join(" ", c));
                assertEquals(0, size(channel));
                // The first request's body, decoded, must be the batch's single record.
                assertEquals(JSONArray.parseArray("[{\"#type\":\"track\",\"#distinct_id\":\"1\"}]"), JSONArray.parseArray(receiver.next().body));
            }
        }
    }

    @Test
    void aSinkWhoseRecordsCarryTheirAppidNeedsNone() throws Exception {
        try (Receiver receiver = new Receiver()) {
            // No appid but appid_in_data=true; the request must carry custom_appid=true.
            sink(channel("{\"#app_id\":\"a\",\"#distinct_id\":\"1\"}"), receiver.url(), "appid", null, "appid_in_data", "true").process();
            assertEquals("true", receiver.next().headers.getFirst("custom_appid"));
        }
    }

    @Test
    void aDownReceiverKeepsTheBatchUntilItIsBack() throws Exception {
        int port;
        // Finds a free port and closes it again, so the first send attempts fail to connect.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        MemoryChannel channel = channel("{\"#distinct_id\":\"1\"}");
        HttpSink sink = sink(channel, "http://127.0.0.1:" + port + "/logbus", "compress", "gzip");
        // process runs on its own thread because it keeps retrying until a server appears on the
        // port.
        Thread sender = new Thread(sink::process);
        sender.start();
        Thread.sleep(1500);
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", port), 0);
        List<String> bodies = Collections.synchronizedList(new ArrayList<>());
        server.createContext("/", exchange -> {
            // Bodies are decoded according to the compress header the sink sent.
            bodies.add(PluginTestSupport.decode(exchange.getRequestBody().readAllBytes(), exchange.getRequestHeaders().getFirst("compress")));
            byte[] ok = "{\"code\":0}".getBytes();
            exchange.sendResponseHeaders(200, ok.length);
            exchange.getResponseBody().write(ok);
            exchange.close();
        });
        server.start();
        sender.join(30_000);
        server.stop(0);
        // Exactly one request with the batch, after which the channel is empty.
        assertEquals(List.of("[{\"#distinct_id\":\"1\"}]"), bodies);
        assertEquals(0, size(channel));
    }

    @Test
    void aStoppingSinkLeavesTheChannelAndReportsReadyToStop() throws Exception {
        try (Receiver receiver = new Receiver()) {
            MemoryChannel channel = channel("{\"#distinct_id\":\"1\"}", "{\"#distinct_id\":\"2\"}");
            // A tail-source sink told to stop sends nothing, leaves both events in the channel and
            // writes READYTOSTOP to the lock file.
            stop(sink(channel, receiver.url(), "sourceType", "tailDirSource"));
            assertEquals(2, size(channel));
            assertTrue(receiver.requests.isEmpty());
            assertTrue(FileUtils.readFileToString(new File(TaLogBusContents.LOCK_FILE), StandardCharsets.UTF_8).contains("READYTOSTOP"));
            PluginTestSupport.running();
        }
    }

    /**
     * An empty-body event carrying only the position headers, in the shape TaildirSource emits.
     */
    static Event line(File file, long begin, long end) throws IOException {
        Map<String, String> headers = new HashMap<>();
        headers.put("PATH", file.getPath());
        headers.put("INODE", String.valueOf(CommonUtil.getInode(file)));
        headers.put("BEGIN_POS", String.valueOf(begin));
        headers.put("END_POS", String.valueOf(end));
        return EventBuilder.withBody(new byte[0], headers);
    }

    @Test
    void successPositionsMergeOutOfOrderRangesAndKeepTheRestInTheTempFile() throws Exception {
        File dir = new File(WORK, "success");
        FileUtils.deleteQuietly(dir);
        String positionFile = new File(dir, "taildir_position.json").getPath();
        File f = new File(dir, "f");
        // 40 bytes, enough for the ranges 0-10, 10-20 and 30-40.
        FileUtils.writeStringToFile(f, "0123456789".repeat(4), StandardCharsets.UTF_8);
        Context context = new Context();
        context.put("appid", "w1");
        context.put("successPositionFile", positionFile);
        context.put("tempPositionFile", new File(dir, "temp_position.json").getPath());
        FileSuccessPositionWriter writer = FileSuccessPositionWriter.getSendSuccessTask(context);
        // Given out of order, 0-10 and 10-20 join to 20, while 30-40 lies past the gap 20-30 and
        // is kept in the temp file.
        writer.addList(List.of(line(f, 10, 20), line(f, 0, 10), line(f, 30, 40)));
        writer.close();
        assertEquals(Map.of(f.getPath(), 20L), CommonUtil.loadPositionFile(positionFile));
        assertTrue(FileUtils.readFileToString(new File(dir, "temp_position.json"), StandardCharsets.UTF_8).contains("30"));

        // On start the writer reads the temp file and deletes it.
        FileSuccessPositionWriter restarted = FileSuccessPositionWriter.getSendSuccessTask(context);
        assertFalse(new File(dir, "temp_position.json").exists());
        // 20-30 was never reported; 30-40 comes from the temp file and answers true only once.
        assertFalse(restarted.isSent(line(f, 20, 30)));
        assertTrue(restarted.isSent(line(f, 30, 40)));
        assertFalse(restarted.isSent(line(f, 30, 40)));
        // A directory at the temp path makes writing it fail, yet close must still return within
        // 20 seconds.
        new File(dir, "temp_position.json").mkdir();
        assertTimeoutPreemptively(Duration.ofSeconds(20), restarted::close, "a temp file that can't be written");
    }

    /** Stops the sink: its stop() waits for the process() call that sees the stop flag (a memory sink's, with its channel empty). */
    static void stop(HttpSink sink) throws Exception {
        // stop runs on another thread because it waits for a process call. The sleep lets it set
        // the stop flag before this thread calls process.
        Thread stopper = new Thread(sink::stop);
        stopper.start();
        Thread.sleep(300);
        sink.process();
        stopper.join(10_000);
        assertFalse(stopper.isAlive());
    }

    @Test
    void aSinkConfiguredBeforeTheOldOneStoppedSavesItsPositionsThroughANewWriter() throws Exception {
        File dir = new File(WORK, "restart");
        FileUtils.deleteQuietly(dir);
        File f = new File(dir, "f");
        FileUtils.writeStringToFile(f, "{}\n", StandardCharsets.UTF_8);
        String positionFile = new File(dir, "taildir_position.json").getPath();
        // A memory-mode tail sink with its own success and temp position files.
        String[] settings = {"appid", "r1", "sourceType", "tailDirSource", "isMemory", "true",
                "successPositionFile", positionFile, "tempPositionFile", new File(dir, "temp_position.json").getPath()};
        try (Receiver receiver = new Receiver()) {
            MemoryChannel channel = channel();
            // The second sink is configured while the first is still running, and is started only
            // after the first has stopped.
            HttpSink old = sink(channel, receiver.url(), settings);
            HttpSink renewed = configured(channel, receiver.url(), settings);
            stop(old);
            renewed.start();
            // Covers all of "{}\n" (0 to 3) and carries a JSON body so it can be sent.
            Event event = line(f, 0, 3);
            event.setBody("{\"#distinct_id\":\"1\"}".getBytes(StandardCharsets.UTF_8));
            Transaction txn = channel.getTransaction();
            txn.begin();
            channel.put(event);
            txn.commit();
            txn.close();
            renewed.process();
            stop(renewed);
        } finally {
            PluginTestSupport.running();
        }
        // After both sinks stop, the range sent through the second sink's writer must be saved.
        assertEquals(Map.of(f.getPath(), 3L), CommonUtil.loadPositionFile(positionFile));
    }

    /**
     * One filegroup, f0, feeds one channel through a replicating selector; the source is started
     * and ready to poll.
     */
    static TaildirSource source(MemoryChannel channel, String pattern, String positionFile, String channelType, String batchSize, String maxBatchCount) {
        Context context = new Context();
        context.put("filegroups", "f0");
        context.put("filegroups.f0", pattern);
        context.put("positionFile", positionFile);
        context.put("channelType", channelType);
        context.put("batchSize", batchSize);
        context.put("maxBatchCount", maxBatchCount);
        TaildirSource source = new TaildirSource();
        source.setName("r_t");
        Configurables.configure(source, context);
        ReplicatingChannelSelector selector = new ReplicatingChannelSelector();
        selector.setChannels(List.of(channel));
        source.setChannelProcessor(new ChannelProcessor(selector));
        source.start();
        return source;
    }

    /**
     * Commits the takes, so the returned events are removed from the channel.
     */
    static List<Event> drain(MemoryChannel channel) {
        List<Event> events = new ArrayList<>();
        Transaction txn = channel.getTransaction();
        txn.begin();
        Event event;
        while ((event = channel.take()) != null) {
            events.add(event);
        }
        txn.commit();
        txn.close();
        return events;
    }

    @Test
    void theTailSourceReadsWholeLinesAndKeepsItsPositions() throws Exception {
        File dir = new File(WORK, "tail");
        FileUtils.deleteQuietly(dir);
        File file = new File(dir, "logs/app.log");
        // 9 bytes: "a\n" is 0-2, "bb\r\n" is 2-6, and "ccc" has no line end yet.
        FileUtils.writeStringToFile(file, "a\nbb\r\nccc", StandardCharsets.UTF_8);
        String positionFile = new File(dir, "position.json").getPath();
        MemoryChannel channel = channel();
        // batchSize 1 and maxBatchCount 1 give at most one line per process call.
        TaildirSource source = source(channel, dir + "/lo.*/app\\.log", positionFile, "file", "1", "1");
        source.process();
        List<Event> events = drain(channel);
        assertEquals(1, events.size());
        assertEquals("a", body(events.get(0)));
        assertEquals(Map.of("sourceName", "r_t", "PATH", file.getPath(), "INODE", String.valueOf(CommonUtil.getInode(file)),
                "BEGIN_POS", "0", "END_POS", "2"), events.get(0).getHeaders());
        // The second call reads "bb"; the third finds only the unfinished "ccc" and sends nothing.
        source.process();
        source.process();
        events = drain(channel);
        assertEquals(1, events.size());
        assertEquals("bb", body(events.get(0)));
        assertEquals("6", events.get(0).getHeaders().get("END_POS"));
        // The added \n completes "ccc" as bytes 6 to 10.
        FileUtils.writeStringToFile(file, "\n", StandardCharsets.UTF_8, true);
        source.process();
        assertEquals("ccc", body(drain(channel).get(0)));
        source.stop();
        // On stop the file-channel source writes the final offset, 10, for the path.
        assertEquals(Map.of(file.getPath(), 10L), CommonUtil.loadPositionFile(positionFile));

        // The file now holds "new\n" (4 bytes), shorter than the saved 10, so it is read from 0.
        // The pattern does not match app.log.1.
        try (RandomAccessFile truncate = new RandomAccessFile(file, "rw")) {
            truncate.setLength(0);
        }
        FileUtils.writeStringToFile(file, "new\n", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(dir, "logs/app.log.1"), "other\n", StandardCharsets.UTF_8);
        source = source(channel, dir + "/lo.*/app\\.log", positionFile, "memory", "10", "10");
        source.process();
        assertEquals(List.of("new"), drain(channel).stream().map(PluginRulesTest::body).collect(java.util.stream.Collectors.toList()));
        source.stop();
        // A memory-channel source never writes the position file, so it still holds 10.
        assertEquals(Map.of(file.getPath(), 10L), CommonUtil.loadPositionFile(positionFile));

        // While the lock file says GOINGTOSTOP, process reads nothing and returns BACKOFF.
        PluginTestSupport.writeLock("GOINGTOSTOP");
        source = source(channel, dir + "/logs/app.*", positionFile, "memory", "10", "10");
        assertEquals(org.apache.flume.PollableSource.Status.BACKOFF, source.process());
        PluginTestSupport.running();
        source.process();
        // The broader pattern now also matches app.log.1. Its "other" and app.log's "new", read
        // again from 0 because 10 exceeds 4 bytes, give 2 events.
        assertEquals(2, drain(channel).size());
        source.stop();
    }

    @Test
    void aRenamedFileGoesOnFromItsPositionAndANewOneUnderItsNameStartsAtZero() throws Exception {
        File dir = new File(WORK, "rotate");
        FileUtils.deleteQuietly(dir);
        File log = new File(dir, "app.log");
        File rotated = new File(dir, "app.log.1");
        // 4 bytes, two whole lines.
        FileUtils.writeStringToFile(log, "a\nb\n", StandardCharsets.UTF_8);
        String positionFile = new File(dir, "position.json").getPath();
        MemoryChannel channel = channel();
        TaildirSource source = source(channel, dir + "/app.*", positionFile, "file", "10", "10");
        source.process();
        assertEquals(List.of("a", "b"), drain(channel).stream().map(PluginRulesTest::body).collect(java.util.stream.Collectors.toList()));
        // The rename keeps the inode, so "c" is read from offset 4. The new app.log has a new
        // inode and "d" is read from 0.
        assertTrue(log.renameTo(rotated));
        FileUtils.writeStringToFile(rotated, "c\n", StandardCharsets.UTF_8, true);
        FileUtils.writeStringToFile(log, "d\n", StandardCharsets.UTF_8);
        source.process();
        // Sorted because the order of the two files depends on their modification times.
        assertEquals(List.of("c", "d"), drain(channel).stream().map(PluginRulesTest::body).sorted().collect(java.util.stream.Collectors.toList()));
        source.stop();
        // Saved by current path: 6 for the rotated file and 2 for the new one.
        assertEquals(Map.of(rotated.getPath(), 6L, log.getPath(), 2L), CommonUtil.loadPositionFile(positionFile));
        // The restarted source loads offsets equal to both lengths, so it finds nothing to read.
        source = source(channel, dir + "/app.*", positionFile, "file", "10", "10");
        source.process();
        assertTrue(drain(channel).isEmpty());
        source.stop();
    }
}
