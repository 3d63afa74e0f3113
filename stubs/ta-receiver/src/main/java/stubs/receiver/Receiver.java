// Stand-in for the analytics platform's receiver (/logbus, /sync_server, SDK routes, /data_debug, /sa), its appid
// check, bind service, alert route and release download server, which cannot be had here.
package stubs.receiver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import net.jpountz.lz4.LZ4FrameInputStream;
import org.anarres.lzo.LzoAlgorithm;
import org.anarres.lzo.LzoDecompressor;
import org.anarres.lzo.LzoInputStream;
import org.anarres.lzo.LzoLibrary;
import org.xerial.snappy.Snappy;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Options: --port N (8992), --appids a,b (none: every appid is known), --out FILE (received.jsonl), --serve DIR.
 */
public class Receiver {
    private static final Set<String> TYPES = new HashSet<>(Arrays.asList("track", "track_update", "track_overwrite",
            "user_set", "user_setOnce", "user_add", "user_unset", "user_append", "user_uniq_append", "user_del"));
    private static final Pattern PROPERTY_NAME = Pattern.compile("[a-zA-Z][a-zA-Z0-9_]{0,49}");

    private final Set<String> appids = new HashSet<>();
    private final Set<String> bound = ConcurrentHashMap.newKeySet();
    private final File out;
    private final File served;

    Receiver(String appids, File out, File served) {
        if (appids != null && !appids.isEmpty()) {
            this.appids.addAll(Arrays.asList(appids.split(",")));
        }
        this.out = out;
        this.served = served;
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        int port = Integer.parseInt(options.getOrDefault("port", "8992"));
        String serve = options.get("serve");
        Receiver receiver = new Receiver(options.get("appids"), new File(options.getOrDefault("out", "received.jsonl")),
                serve == null ? null : new File(serve));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.createContext("/", receiver::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("receiver stand-in listening on 127.0.0.1:" + port);
    }

    private boolean known(String appid) {
        return appid != null && (appids.isEmpty() || appids.contains(appid));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body = exchange.getRequestBody().readAllBytes();
        try {
            if (path.startsWith("/tools/release/")) {
                File file = served == null ? null : new File(served, path.substring("/tools/release/".length()));
                if (file == null || !file.isFile()) {
                    send(exchange, 404, "not found".getBytes());
                } else {
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                }
                return;
            }
            String answer;
            switch (path) {
                case "/logbus":
                case "/sync_server": {
                    String appid = exchange.getRequestHeaders().getFirst("appid");
                    boolean customAppid = "true".equals(exchange.getRequestHeaders().getFirst("custom_appid"));
                    answer = !customAppid && !known(appid) ? "{\"code\":-2}" : receiveRecords(path.substring(1), appid,
                            customAppid, decode(body, exchange.getRequestHeaders().getFirst("compress")));
                    break;
                }
                case "/sa": {
                    Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
                    byte[] data = Base64.getDecoder().decode(form.getOrDefault("data_list", ""));
                    answer = receiveRecords("sa", form.get("project"), false,
                            decode(data, "1".equals(form.get("gzip")) ? "gzip" : "none"));
                    break;
                }
                case "/sync":
                case "/sync_xcx":
                case "/logagent":
                case "/sync_json":
                    record(path.substring(1), exchange.getRequestHeaders().getFirst("appid"),
                            new String(decode(body, exchange.getRequestHeaders().getFirst("compress")), StandardCharsets.UTF_8));
                    answer = "{\"code\":0}";
                    break;
                case "/sync_js":
                    record("sync_js", null, parseForm(query).get("data"));
                    answer = "{\"code\":0}";
                    break;
                case "/sync_data": {
                    Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
                    record("sync_data", form.get("appid"), JSON.toJSONString(form));
                    answer = "{\"code\":0}";
                    break;
                }
                case "/access_server_alert":
                    record("access_server_alert", null, parseForm(new String(body, StandardCharsets.UTF_8)).get("delay_num"));
                    answer = "ok";
                    break;
                case "/data_debug": {
                    Map<String, String> form = parseForm(query);
                    form.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
                    answer = debug(form.get("appid"), form.get("data")).toJSONString();
                    break;
                }
                case "/check_appid":
                    answer = known(parseForm(query).get("appid")) ? "{\"code\":0}" : "{\"code\":-2}";
                    break;
                case "/bind_server":
                    answer = String.valueOf(idOf(query) != null && bound.add(idOf(query)));
                    break;
                case "/unbind_server":
                    answer = String.valueOf(idOf(query) != null && bound.remove(idOf(query)));
                    break;
                case "/bind_check":
                    answer = String.valueOf(idOf(query) != null && bound.contains(idOf(query)));
                    break;
                default:
                    send(exchange, 404, "not found".getBytes());
                    return;
            }
            send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 200, "{\"code\":-1}".getBytes());
        }
    }

    private static String idOf(String query) {
        return parseForm(query).get("id");
    }

    private String receiveRecords(String route, String appid, boolean customAppid, byte[] data) throws IOException {
        Object parsed = JSON.parse(new String(data, StandardCharsets.UTF_8));
        JSONArray records = parsed instanceof JSONArray ? (JSONArray) parsed : new JSONArray();
        if (parsed instanceof JSONObject) {
            records.add(parsed);
        } else if (!(parsed instanceof JSONArray)) {
            return "{\"code\":-1}";
        }
        for (Object record : records) {
            String recordAppid = customAppid ? ((JSONObject) record).getString("#app_id") : appid;
            if (!known(recordAppid)) {
                return "{\"code\":-2}";
            }
        }
        for (Object record : records) {
            record(route, customAppid ? ((JSONObject) record).getString("#app_id") : appid, record);
        }
        return "{\"code\":0}";
    }

    private synchronized void record(String route, String appid, Object payload) throws IOException {
        JSONObject line = new JSONObject(true);
        line.put("route", route);
        line.put("appid", appid);
        line.put("data", payload);
        try (Writer writer = new FileWriter(out, StandardCharsets.UTF_8, true)) {
            writer.write(line.toJSONString() + "\n");
        }
    }

    private JSONObject debug(String appid, String data) {
        JSONObject result = new JSONObject(true);
        JSONArray reasons = new JSONArray();
        JSONArray properties = new JSONArray();
        if (!known(appid)) {
            reasons.add("appid is not valid: " + appid);
        }
        JSONObject record = null;
        try {
            Object parsed = JSON.parse(data);
            if (parsed instanceof JSONObject) {
                record = (JSONObject) parsed;
            }
        } catch (Exception ignored) {
            // reported below
        }
        if (record == null) {
            reasons.add("data is not a JSON object");
        } else {
            String type = record.getString("#type");
            if (type == null || !TYPES.contains(type)) {
                reasons.add("#type is missing or unknown: " + type);
            }
            if (!isTime(record.getString("#time"))) {
                reasons.add("#time is not yyyy-MM-dd HH:mm:ss[.SSS]: " + record.getString("#time"));
            }
            if (record.get("#distinct_id") == null && record.get("#account_id") == null) {
                reasons.add("neither #distinct_id nor #account_id is given");
            }
            if ("track".equals(type) && record.get("#event_name") == null) {
                reasons.add("track record without #event_name");
            }
            JSONObject props = record.getJSONObject("properties");
            if (props != null) {
                for (String name : props.keySet()) {
                    if (!PROPERTY_NAME.matcher(name).matches()) {
                        JSONObject property = new JSONObject(true);
                        property.put("propertyName", name);
                        property.put("errorReason", "property name is not valid");
                        properties.add(property);
                    }
                }
            }
        }
        result.put("errorLevel", !reasons.isEmpty() ? 2 : properties.isEmpty() ? 0 : 1);
        if (!properties.isEmpty()) {
            result.put("errorProperties", properties);
        }
        if (!reasons.isEmpty()) {
            result.put("errorReasons", reasons);
        }
        return result;
    }

    private static boolean isTime(String time) {
        if (time == null) {
            return false;
        }
        String format = time.length() == 19 ? "yyyy-MM-dd HH:mm:ss" : time.length() == 23 ? "yyyy-MM-dd HH:mm:ss.SSS" : null;
        if (format == null) {
            return false;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        dateFormat.setLenient(false);
        try {
            dateFormat.parse(time);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    static byte[] decode(byte[] data, String compress) throws IOException {
        if (compress == null || "none".equalsIgnoreCase(compress)) {
            return data;
        }
        switch (compress.toLowerCase()) {
            case "gzip":
                return readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
            case "lzo":
                LzoDecompressor decompressor = LzoLibrary.getInstance().newDecompressor(LzoAlgorithm.LZO1X, null);
                return readAll(new LzoInputStream(new ByteArrayInputStream(data), decompressor));
            case "lz4":
                return readAll(new LZ4FrameInputStream(new ByteArrayInputStream(data)));
            case "snappy":
                return Snappy.uncompress(data);
            default:
                throw new IOException("unknown compress " + compress);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> fields = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return fields;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static void send(HttpExchange exchange, int status, byte[] answer) throws IOException {
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(answer);
        }
    }
}
