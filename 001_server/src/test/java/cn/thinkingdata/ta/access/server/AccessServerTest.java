/*
 * Runs end-to-end tests that start the whole Spring Boot application on a random port and point
 * its outgoing traffic at an in-process JDK HttpServer. Each test drives the application over real
 * HTTP or calls its beans directly. It then checks the files in the working folder or the requests
 * the fake receiver recorded in RECEIVED. The static properties method runs before the context
 * starts, so the receiver's port and a temporary data folder can feed sync.url, ta.alert-url and
 * ta.data-path. reset clears the recorded requests, the hook and the data folder before each test,
 * so no test sees another's files or requests.
 */
package cn.thinkingdata.ta.access.server;

import cn.thinkingdata.ta.access.server.dao.DataErrorInfoDo;
import cn.thinkingdata.ta.access.server.schedule.task.SyncDataTask;
import cn.thinkingdata.ta.access.server.service.AsyncTransDataService;
import cn.thinkingdata.ta.access.server.service.DataDebugService;
import cn.thinkingdata.ta.access.server.service.DataSyncToTAService;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The access server as the program joins it, with a local HTTP server standing for the receiver.
 * Tests run in target/ (surefire's working folder), where ./log, ./ta_active and sync_breakpoint.data land.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AccessServerTest {
    /** path, then the headers, then the body, of each request the receiver got */
    static final BlockingQueue<Object[]> RECEIVED = new LinkedBlockingQueue<>();
    /**
     * Runs on the receiver's thread for each request, after the request is recorded and before the
     * answer goes out. The shutdown test uses it to stop the sync service in the middle of a
     * replay. It is volatile because the test thread sets it while receiver threads read it.
     */
    static volatile Consumer<String> onRequest = path -> { };
    /**
     * The body returned for paths that start with /data_debug; every other path gets {"code":0}.
     * reset does not restore it.
     */
    static volatile String debugAnswer = "{\"errorLevel\":0}";
    static HttpServer receiver;
    /**
     * The temporary folder handed to the application as ta.data-path. Tests place rolled ta.log
     * files here for replay.
     */
    static File dataDir;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) throws IOException {
        // Port 0 lets the OS pick a free port, which is read back below to build the base URL.
        receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString();
            // The whole request is recorded before the hook runs, so a test polling RECEIVED sees
            // it even while the hook is still busy.
            RECEIVED.add(new Object[]{path, exchange.getRequestHeaders(), new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
            onRequest.accept(path);
            byte[] answer = (path.startsWith("/data_debug") ? debugAnswer : "{\"code\":0}").getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        receiver.start();
        dataDir = Files.createTempDirectory("ta_data").toFile();
        String base = "http://127.0.0.1:" + receiver.getAddress().getPort() + "/";
        registry.add("sync.url", () -> base);
        // The shutdown test depends on there being only one sync thread.
        registry.add("sync.threads", () -> "1");
        registry.add("ta.alert-url", () -> base + "access_server_alert");
        registry.add("ta.data-path", dataDir::getAbsolutePath);
    }

    @AfterAll
    static void stopReceiver() {
        // A delay of 0 closes the receiver at once instead of waiting for open exchanges to
        // finish.
        receiver.stop(0);
    }

    @LocalServerPort
    int port;
    @Autowired
    DataSyncToTAService dataSyncToTAService;
    @Autowired
    AsyncTransDataService asyncTransDataService;
    @Autowired
    SyncDataTask syncDataTask;
    @Autowired
    DataDebugService dataDebugService;

    /**
     * JUnit makes a new test instance for each method by default, so each test gets its own
     * client.
     */
    final CloseableHttpClient client = HttpClients.createDefault();

    @BeforeEach
    void reset() throws IOException {
        RECEIVED.clear();
        onRequest = path -> { };
        // cleanDirectory empties the folder but keeps it, because the application still points at
        // this path.
        FileUtils.cleanDirectory(dataDir);
    }

    String call(HttpUriRequest request) throws IOException {
        // Returns only the body and never checks the status code, so tests compare bodies.
        return EntityUtils.toString(client.execute(request).getEntity());
    }

    /**
     * Headers come as name, value pairs. An odd count fails on the last name with an index error.
     */
    HttpPost post(String route, String body, String... headers) {
        HttpPost post = new HttpPost("http://127.0.0.1:" + port + route);
        post.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
        for (int i = 0; i < headers.length; i += 2) {
            post.setHeader(headers[i], headers[i + 1]);
        }
        return post;
    }

    /** The active ta-log file and those it rolled into ./ta_data (the replay in these tests reads another folder). */
    List<String> taLogLines() throws IOException {
        // Reading ta_active/ta.log throws if the application has not created it yet. listFiles
        // returns null when ./ta_data does not exist, hence the empty array.
        List<String> lines = new ArrayList<>(FileUtils.readLines(new File("ta_active/ta.log"), StandardCharsets.UTF_8));
        File[] rolled = new File("ta_data").listFiles();
        for (File file : rolled == null ? new File[0] : rolled) {
            lines.addAll(FileUtils.readLines(file, StandardCharsets.UTF_8));
        }
        return lines;
    }

    /**
     * Hits each receiving route once with its own payload and checks the log line it expects.
     * Lines are tab-separated: the route name, then the address or appid, then the payload, with
     * extra fields on some routes.
     */
    @Test
    void receivingRoutesWriteOneCleanedRecordAndAnswerTheResultCode() throws Exception {
        String ok = "{\"code\":0,\"msg\":\"success\"}";
        // The tab and newline inside the JSON string are expected to come out as spaces, and only
        // the first X-Forwarded-For address is logged.
        assertEquals(ok, call(post("/sync", "{\"a\":\"x\ty\nz\"}", "X-Forwarded-For", "10.0.0.1, 10.0.0.2")));
        assertEquals(ok, call(post("/sync_xcx", "[1]", "X-Real-IP", "10.0.0.3")));
        assertEquals(ok, call(post("/logagent", "[2]", "Appid", "app1")));
        // The compressed routes are expected to store the body as Base64, followed by the compress
        // header's value.
        assertEquals(ok, call(post("/logbus", "[3]", "appid", "app2", "compress", "gzip")));
        assertEquals(ok, call(post("/sync_server", "[4]", "appid", "app3", "Compress", "lz4")));
        assertEquals(ok, call(post("/sync_json", "[5]")));
        assertEquals(ok, call(new HttpGet("http://127.0.0.1:" + port + "/sync_js?data=js6")));
        HttpPost form = new HttpPost("http://127.0.0.1:" + port + "/sync_data");
        form.setEntity(new StringEntity("appid=app4&data_list=%5B7%5D", ContentType.APPLICATION_FORM_URLENCODED));
        assertEquals(ok, call(form));
        HttpPost alipay = new HttpPost("http://127.0.0.1:" + port + "/sync_alipay");
        alipay.setEntity(new StringEntity("data=alipay8", ContentType.APPLICATION_FORM_URLENCODED));
        assertEquals(ok, call(alipay));
        String invalid = "{\"code\":-2,\"msg\":\"appid invalid\"}";
        // These three calls are expected to get code -2 and write no log line; the final assertion
        // checks that no [9] payload was logged.
        assertEquals(invalid, call(post("/logagent", "[9]", "APPID", "app1")));
        assertEquals(invalid, call(post("/logbus", "[9]")));
        assertEquals(invalid, call(post("/sync_server", "[9]")));

        List<String> lines = taLogLines();
        assertTrue(lines.contains("sync\t10.0.0.1\t{\"a\":\"x y z\"}"), lines.toString());
        assertTrue(lines.contains("sync_xcx\t10.0.0.3\t[1]"));
        assertTrue(lines.contains("logagent\tapp1\t[2]"));
        assertTrue(lines.contains("logbus\tapp2\t" + b64("[3]") + "\tgzip"));
        assertTrue(lines.contains("sync_server\tapp3\t" + b64("[4]") + "\tlz4"));
        // sync_json is expected to log no address, only the Base64 body, then none and 0.
        assertTrue(lines.contains("sync_json\t" + b64("[5]") + "\tnone\t0"));
        assertTrue(lines.contains("sync_js\t127.0.0.1\tjs6"));
        // sync_data is expected to log an empty field between the appid and the data list, then a
        // client value of 0.
        assertTrue(lines.contains("sync_data\tapp4\t\t[7]\t0"));
        // sync_alipay is expected to log under the sync_xcx name, with the peer address because no
        // forwarding header was sent.
        assertTrue(lines.contains("sync_xcx\t127.0.0.1\talipay8"));
        assertFalse(lines.stream().anyMatch(l -> l.contains("[9]")));
    }

    /**
     * Uses the platform charset. The inputs are ASCII, so the result is the same everywhere.
     */
    static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes());
    }

    /**
     * Writes one rolled file of six lines, one of them blank, and expects five requests, one for
     * each non-blank line, each sent to the path named by its first field.
     */
    @Test
    void theSyncTaskReplaysEachRolledLineToItsRouteAndDeletesTheFile() throws Exception {
        String b64 = b64("[3]");
        File rolled = new File(dataDir, "ta.log.1");
        FileUtils.writeLines(rolled, Arrays.asList("sync\t10.0.0.1\t[1]", "", "sync_data\tapp4\t\t[7]\t0",
                "logbus\tapp2\t" + b64 + "\tgzip", "sync_js\t10.0.0.2\ta b", "sync_json\t" + b64 + "\tnone\t1"));
        syncDataTask.syncDataTask();

        Map<String, Object[]> byPath = new HashMap<>();
        // Requests may arrive in any order, so they are keyed by path with the query removed. The
        // blank line yields no request, hence five polls.
        for (int i = 0; i < 5; i++) {
            Object[] request = RECEIVED.poll(10, TimeUnit.SECONDS);
            assertNotNull(request);
            byPath.put(((String) request[0]).replaceAll("\\?.*", ""), request);
        }
        assertEquals("[1]", byPath.get("/sync")[2]);
        assertEquals("10.0.0.1", header(byPath.get("/sync"), "X-Forwarded-For"));
        // The sync_data line is expected to come back as a form body, with client taken from its
        // last field.
        assertEquals("appid=app4&data_list=%5B7%5D&client=0", byPath.get("/sync_data")[2]);
        // The Base64 field is expected to be decoded back to the raw body, with appid and compress
        // sent as headers.
        assertEquals("[3]", byPath.get("/logbus")[2]);
        assertEquals("app2", header(byPath.get("/logbus"), "appid"));
        assertEquals("gzip", header(byPath.get("/logbus"), "compress"));
        // The space in the sync_js data is expected to come back form-encoded as + in the query.
        assertEquals("/sync_js?data=a+b", byPath.get("/sync_js")[0]);
        assertEquals("1", header(byPath.get("/sync_json"), "client"));
        // After a full replay the rolled file is expected to be gone.
        assertFalse(rolled.exists());
    }

    static String header(Object[] request, String name) {
        return ((com.sun.net.httpserver.Headers) request[1]).getFirst(name);
    }

    @Test
    @DirtiesContext
    void aShutdownDuringAReplayRecordsTheSentLinesAndTheNextStartResumesAfterThem() throws Exception {
        List<String> lines = new ArrayList<>();
        // Eight lines to one route, so the bodies [1] to [8] show which lines were sent.
        for (int i = 1; i <= 8; i++) {
            lines.add("logagent\tapp\t[" + i + "]");
        }
        File rolled = new File(dataDir, "ta.log.2");
        FileUtils.writeLines(rolled, lines);
        // the first request holds the only sync thread; the third line then waits for room in its queue
        onRequest = path -> dataSyncToTAService.shutdown();
        dataSyncToTAService.syncDataToTa();
        assertTrue(rolled.exists());
        // The breakpoint file is expected to hold the rolled file's name and 3, the number of
        // lines taken before the stop, and the rolled file stays in place.
        assertEquals("ta.log.2\t3", FileUtils.readFileToString(new File("sync_breakpoint.data"), StandardCharsets.UTF_8).trim());

        onRequest = path -> { };
        // Those three lines still reach the receiver, in order, once the hook no longer stops
        // anything.
        for (int i = 1; i <= 3; i++) {
            assertEquals("[" + i + "]", RECEIVED.poll(10, TimeUnit.SECONDS)[2]);
        }
        // A new service built outside Spring stands for the next start: its fields are set by
        // reflection and init is called by hand.
        DataSyncToTAService restarted = new DataSyncToTAService();
        ReflectionTestUtils.setField(restarted, "taDataPath", dataDir.getAbsolutePath());
        ReflectionTestUtils.setField(restarted, "asyncTransDataService", asyncTransDataService);
        restarted.init();
        // init is expected to use up the breakpoint file and delete it.
        assertFalse(new File("sync_breakpoint.data").exists());
        restarted.syncDataToTa();
        List<String> bodies = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            bodies.add((String) RECEIVED.poll(10, TimeUnit.SECONDS)[2]);
        }
        bodies.sort(null);
        assertEquals(Arrays.asList("[4]", "[5]", "[6]", "[7]", "[8]"), bodies);
        assertNull(RECEIVED.poll(1, TimeUnit.SECONDS));
        assertFalse(rolled.exists());
    }

    @Test
    void configAndHealthCheckAnswer() throws Exception {
        JSONObject config = JSON.parseObject(call(new HttpGet("http://127.0.0.1:" + port + "/config?appid=a")));
        assertEquals(0, config.getIntValue("code"));
        // /config is expected to answer an interval of 60 and a batch size of 100 under data.
        assertEquals(60, config.getJSONObject("data").getIntValue("sync_interval"));
        assertEquals(100, config.getJSONObject("data").getIntValue("sync_batch_size"));
        assertEquals("ok", call(new HttpGet("http://127.0.0.1:" + port + "/health-check")));
    }

    @Test
    void dataDebugIsRelayedAndADownReceiverGivesLevelTwo() throws Exception {
        // Sets the receiver's debug answer so the relayed result can be compared with it.
        debugAnswer = "{\"errorLevel\":1,\"errorProperties\":[{\"propertyName\":\"1a\",\"errorReason\":\"bad\"}]}";
        HttpPost debug = new HttpPost("http://127.0.0.1:" + port + "/data_debug");
        debug.setEntity(new StringEntity("appid=a1&source=client&data=%7B%7D", ContentType.APPLICATION_FORM_URLENCODED));
        JSONObject answer = JSON.parseObject(call(debug));
        assertEquals(1, answer.getIntValue("errorLevel"));
        assertEquals("1a", answer.getJSONArray("errorProperties").getJSONObject(0).getString("propertyName"));
        Object[] relayed = RECEIVED.poll(5, TimeUnit.SECONDS);
        assertEquals("/data_debug", relayed[0]);
        // The relayed form is expected to add an empty deviceId and dryRun=0 to the fields that
        // were submitted.
        assertEquals("appid=a1&source=client&deviceId=&data=%7B%7D&dryRun=0", relayed[2]);

        Object syncUrl = ReflectionTestUtils.getField(dataDebugService, "syncUrl");
        // Points syncUrl at port 1 on loopback, where nothing is expected to listen. The finally
        // block puts the real receiver back for later tests.
        ReflectionTestUtils.setField(dataDebugService, "syncUrl", "http://127.0.0.1:1/");
        try {
            answer = JSON.parseObject(call(debug));
        } finally {
            ReflectionTestUtils.setField(dataDebugService, "syncUrl", syncUrl);
        }
        // An unreachable receiver is expected to give errorLevel 2, with the connection error's
        // text among errorReasons.
        assertEquals(2, answer.getIntValue("errorLevel"));
        assertTrue(answer.getJSONArray("errorReasons").getString(0).contains("Connection refused"));
    }

    @Test
    void theBacklogCheckAlertsPastTenFilesAndOldLogsAreDeleted() throws Exception {
        // holding the sync service keeps the scheduled replay (every 30 s) from deleting the files meanwhile
        synchronized (dataSyncToTAService) {
            // Ten files, ta.log.0 to ta.log.9, are expected to send no alert, and a 500 ms poll
            // confirms that none came.
            for (int i = 0; i < 10; i++) {
                new File(dataDir, "ta.log." + i).createNewFile();
            }
            syncDataTask.checkIsDelayTask();
            assertNull(RECEIVED.poll(500, TimeUnit.MILLISECONDS));
            // An eleventh file is expected to send one alert carrying delay_num=11.
            new File(dataDir, "ta.log.10").createNewFile();
            syncDataTask.checkIsDelayTask();
        }
        Object[] alert = RECEIVED.poll(5, TimeUnit.SECONDS);
        assertEquals("/access_server_alert", alert[0]);
        assertEquals("delay_num=11", alert[2]);

        // Files in ./log are judged by their last-modified time: one dated 31 days back is
        // expected to be deleted, and a new one to stay.
        File old = new File("log/old.log");
        File recent = new File("log/recent.log");
        old.createNewFile();
        recent.createNewFile();
        // 31L forces long arithmetic. In int, 31 * 24 * 3600 * 1000 = 2,678,400,000 would overflow
        // past 2,147,483,647.
        old.setLastModified(System.currentTimeMillis() - 31L * 24 * 3600 * 1000);
        syncDataTask.deleteHistoryLog();
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }

    @Test
    void errorLevelsNeverFallBack() {
        // Expects one bad property to give level 1 and an added error reason to raise it to 2.
        // After debugFallback the level is expected to stay at -1 even when more reasons follow.
        DataErrorInfoDo info = new DataErrorInfoDo();
        info.addErrorProperty("p", "bad");
        assertEquals(1, info.getErrorLevel());
        info.addErrorReason("no type");
        info.addErrorProperty("q", "bad");
        assertEquals(2, info.getErrorLevel());
        info.debugFallback("debug");
        info.addErrorReason("again");
        assertEquals(-1, info.getErrorLevel());
    }
}
