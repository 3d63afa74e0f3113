/*
 * Test fixtures for running the Flume plugins in-process. A static block marks the lock file
 * RUNNING as soon as the class loads. startAgent writes logBus.conf, has the Spring context
 * generate the agent config, and starts a Flume Application on it. stopAgent writes GOINGTOSTOP,
 * waits for READYTOSTOP to appear in the same lock file, then stops the agent and restores
 * RUNNING. Receiver is a loopback HTTP server that records every request, with its body
 * decompressed according to its compress header, and replies with whatever its answer supplier
 * returns.
 */
package cn.thinkingdata.ta.customsink;

import cn.thinkingdata.ta.logbus.config.TaLogBusContents;
import cn.thinkingdata.ta.logbus.configure.FlumeConfigGenerateService;
import cn.thinkingdata.ta.logbus.main.LogBusApplication;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.zip.GZIPInputStream;

import net.jpountz.lz4.LZ4FrameInputStream;
import org.anarres.lzo.LzoAlgorithm;
import org.anarres.lzo.LzoInputStream;
import org.anarres.lzo.LzoLibrary;
import org.apache.commons.io.FileUtils;
import org.apache.flume.node.Application;
import org.apache.flume.node.PropertiesFileConfigurationProvider;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.xerial.snappy.Snappy;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The work folder that surefire names (ta.work.dir) with state.lock RUNNING, a local receiver, and the Flume agent
 * started in-process from the config that FlumeConfigGenerateService writes.
 */
public class PluginTestSupport {
    /**
     * Path comes from the ta.work.dir system property; when the property is absent, new File gets
     * null and throws NullPointerException, so the class fails to load.
     */
    public static final File WORK = new File(System.getProperty("ta.work.dir"));

    static {
        // Runs on first use of the class, so the lock reads RUNNING before any agent starts.
        running();
    }

    public static void running() {
        writeLock("RUNNING");
    }

    public static void writeLock(String state) {
        try {
            // Overwrites the whole lock file with one JSON object, e.g. state GOINGTOSTOP gives
            // {"component":"GOINGTOSTOP"}; state is inserted unescaped, so it must hold no quotes.
            FileUtils.writeStringToFile(new File(TaLogBusContents.LOCK_FILE), "{\"component\":\"" + state + "\"}", StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Wrapped unchecked so that callers, including the static initializer, need no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Polls condition every 100 ms; once 30 s pass with it still false, assertTrue fails the test
     * with "timed out waiting for " plus what.
     */
    public static void await(BooleanSupplier condition, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            Thread.sleep(100);
        }
    }

    /** A receiver that answers each request with the next answer of its supplier and keeps what it got. */
    public static class Receiver implements AutoCloseable {
        public final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
        /**
         * Volatile because tests swap it from the test thread while the server thread reads it;
         * the default reply is a 200 with {"code":0}.
         */
        public volatile Supplier<String> answer = () -> "{\"code\":0}";
        final HttpServer server;

        public Receiver() throws IOException {
            // Port 0 lets the system pick a free loopback port, which url() reads back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                Headers headers = exchange.getRequestHeaders();
                byte[] body = exchange.getRequestBody().readAllBytes();
                // The answer is fetched before the request is queued, so a supplier that clears
                // requests removes only earlier ones, and the current request is still added after
                // it; KafkaSourceTest relies on this order.
                String text = answer.get();
                // Text starting with "{" is sent as a 200 body; anything else must parse as a
                // number and becomes the status, e.g. "500" answers 500 with body "500".
                int status = text.startsWith("{") ? 200 : Integer.parseInt(text);
                // A missing compress header gives null, which decode treats as plain UTF-8.
                requests.add(new Request(exchange.getRequestURI().getPath(), headers, decode(body, headers.getFirst("compress"))));
                byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(status, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            server.start();
        }

        public String url() {
            // The context "/" catches every path, so /logbus is only what the sinks are told to
            // post to; Request.path shows the path they actually used.
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/logbus";
        }

        public Request next() throws InterruptedException {
            // Returns null when nothing arrives within 30 s.
            return requests.poll(30, TimeUnit.SECONDS);
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }

    public static class Request {
        public final String path;
        public final Headers headers;
        public final String body;

        Request(String path, Headers headers, String body) {
            this.path = path;
            this.headers = headers;
            this.body = body;
        }
    }

    /**
     * Stream formats (gzip, LZO1X, LZ4 frame) are read through a wrapping stream, while snappy is
     * a single raw block decompressed in one call; any other value, null included, is taken as
     * uncompressed.
     */
    static String decode(byte[] data, String compress) throws IOException {
        InputStream in;
        if ("gzip".equals(compress)) {
            in = new GZIPInputStream(new ByteArrayInputStream(data));
        } else if ("lzo".equals(compress)) {
            in = new LzoInputStream(new ByteArrayInputStream(data), LzoLibrary.getInstance().newDecompressor(LzoAlgorithm.LZO1X, null));
        } else if ("lz4".equals(compress)) {
            in = new LZ4FrameInputStream(new ByteArrayInputStream(data));
        } else if ("snappy".equals(compress)) {
            return new String(Snappy.uncompress(data), StandardCharsets.UTF_8);
        } else {
            return new String(data, StandardCharsets.UTF_8);
        }
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Writes logBus.conf, lets FlumeConfigGenerateService write the agent config, and starts the agent on it. */
    public static Application startAgent(String conf) throws IOException {
        // conf is in logBus.conf's key=value form, as the Kafka tests pass it, and goes to the
        // path in the ta.log.conf system property.
        FileUtils.writeStringToFile(new File(System.getProperty("ta.log.conf")), conf, StandardCharsets.UTF_8);
        // The Spring context is needed only to generate the config and is closed before the agent
        // starts.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(LogBusApplication.class)) {
            String error = context.getBean(FlumeConfigGenerateService.class).generate();
            // An empty string means generation succeeded; any other text becomes the failure
            // message.
            assertTrue(error.isEmpty(), error);
        }
        Application agent = new Application();
        // Only components declared under the agent name ta_agent are loaded from the generated
        // properties.
        agent.handleConfigurationEvent(new PropertiesFileConfigurationProvider("ta_agent",
                new File(TaLogBusContents.TGA_FLUME_CONF_DIR)).getConfiguration());
        agent.start();
        return agent;
    }

    /** The stop handshake: GOINGTOSTOP, the sinks answer READYTOSTOP, then the agent stops. */
    public static void stopAgent(Application agent) throws Exception {
        // Sinks are expected to see GOINGTOSTOP and write READYTOSTOP into the lock file; await
        // fails the test after 30 s otherwise.
        writeLock("GOINGTOSTOP");
        File lock = new File(TaLogBusContents.LOCK_FILE);
        await(() -> {
            try {
                return FileUtils.readFileToString(lock, StandardCharsets.UTF_8).contains("READYTOSTOP");
            } catch (IOException e) {
                // A read that fails, e.g. while the file is being rewritten, counts as not ready
                // yet and is polled again.
                return false;
            }
        }, "READYTOSTOP");
        agent.stop();
        // Restores RUNNING so the next startAgent in the same test begins from the normal state.
        running();
    }
}
