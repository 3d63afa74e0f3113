/*
 * End-to-end tests that start a whole agent from a logbus-style configuration text, append JSON
 * lines to tailed files and check what a local HTTP receiver gets. Each test creates its own data
 * directory and removes the position state it depends on, so it starts from offset 0. The
 * file-channel test checks that every line arrives exactly once across a stop and restart, and
 * that positions are saved. The memory-channel test checks that saved positions follow only the
 * batches the receiver accepted.
 */
package cn.thinkingdata.ta.customsink;

import cn.thinkingdata.ta.customsink.PluginTestSupport.Receiver;
import cn.thinkingdata.ta.customsink.PluginTestSupport.Request;
import cn.thinkingdata.ta.customsink.monitor.SinkStatistics;
import cn.thinkingdata.ta.logbus.config.TaLogBusContents;
import cn.thinkingdata.ta.logbus.utils.CommonUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.flume.node.Application;
import org.junit.jupiter.api.Test;

import static cn.thinkingdata.ta.customsink.PluginTestSupport.WORK;
import static cn.thinkingdata.ta.customsink.PluginTestSupport.await;
import static cn.thinkingdata.ta.customsink.PluginTestSupport.startAgent;
import static cn.thinkingdata.ta.customsink.PluginTestSupport.stopAgent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The agent as logbus starts it: the tail source, DefaultInterceptor's routing over the channels and HttpSink.
 */
class AgentRunTest {

    /**
     * Appends in UTF-8, creating the file and its parent directories on the first call.
     */
    static void append(File file, String text) throws Exception {
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8, true);
    }

    /**
     * One track record with the given #distinct_id, ending in a line break so the tail source
     * treats it as a whole line.
     */
    static String track(String id) {
        return "{\"#type\":\"track\",\"#distinct_id\":\"" + id + "\",\"#event_name\":\"e\"}\n";
    }

    /** Each record received, as "appid record". */
    static List<String> records(Receiver receiver, int count) throws Exception {
        List<String> records = new ArrayList<>();
        // Whole requests are taken until count is reached, so a request that crosses the count can
        // return more than count records.
        while (records.size() < count) {
            Request request = receiver.next();
            for (Object record : JSONArray.parseArray(request.body)) {
                records.add(request.headers.getFirst("appid") + " " + record);
            }
        }
        return records;
    }

    @Test
    void fileChannelSendsEveryLineOnceAndResumesAfterTheStopHandshake() throws Exception {
        File data = new File(WORK, "agent-file");
        FileUtils.deleteQuietly(data);
        // Positions from earlier runs are removed so the agent reads both files from the start.
        FileUtils.deleteQuietly(new File(TaLogBusContents.POSITION_DIR));
        File a = new File(data, "a/log.1");
        File b = new File(data, "b/log.1");
        // Ends with an unfinished record and no line break; it is held back until the append below
        // completes it.
        append(a, track("a1") + track("a2") + "{\"#type\":\"user_set\",\"#distinct_id\":\"a3\"}\n{\"#type\":\"track\",");
        append(b, track("b1") + track("b2"));
        try (Receiver receiver = new Receiver()) {
            // The two APPID values pair with the two TAIL_FILE patterns in order, as the count of
            // 3 fa records from a's three whole lines shows.
            String conf = "APPID=fa,fb\nPUSH_URL=" + receiver.url() + "\nTAIL_FILE=" + data + "/a/log.*," + data + "/b/log.*\n"
                    + "NUMTHREAD=1\nBATCH=2\nINTERVAL_SECONDS=1\nCOMPRESS_FORMAT=lz4\nIS_ADD_UUID=true\nIMPORT_TOOL_ID=tool\n";
            Application agent = startAgent(conf);
            List<String> got = records(receiver, 5);
            assertEquals(3, got.stream().filter(r -> r.startsWith("fa ")).count(), got.toString());
            for (String record : got) {
                JSONObject json = JSONObject.parseObject(record.substring(3));
                // The 36 characters fit a UUID string; #import_tool_id is expected on track
                // records only.
                assertEquals(36, json.getString("#uuid").length());
                assertEquals("track".equals(json.getString("#type")) ? "tool" : null, json.getString("#import_tool_id"));
            }
            // Completes the held-back line as a4 and adds a5, so two more records are expected.
            append(a, "\"#distinct_id\":\"a4\"}\n" + track("a5"));
            got.addAll(records(receiver, 2));
            String positionFile = TaLogBusContents.POSITION_DIR + "fa/taildir_position.json";
            // Waits until fa's saved position for a equals the file's length, meaning everything
            // read so far has been recorded.
            await(() -> Long.valueOf(a.length()).equals(CommonUtil.loadPositionFile(positionFile).get(a.getPath())), "saved position");
            SinkStatistics.getInstance().statistics();
            // The statistics run must write an entry for the sink named s_fa_0 into the speed
            // file.
            assertTrue(FileUtils.readFileToString(new File(TaLogBusContents.SPEED_FILE), StandardCharsets.UTF_8).contains("\"s_fa_0\":{"));
            stopAgent(agent);

            // Written while the agent is down; after the restart only this line should arrive.
            append(a, track("a6"));
            agent = startAgent(conf);
            got.addAll(records(receiver, 1));
            // No further request within 3 seconds shows that nothing read before the stop is sent
            // again.
            assertNull(receiver.requests.poll(3, java.util.concurrent.TimeUnit.SECONDS));
            stopAgent(agent);
            Set<String> ids = new HashSet<>();
            for (String record : got) {
                ids.add(JSONObject.parseObject(record.substring(3)).getString("#distinct_id"));
            }
            // Eight distinct ids and eight records mean each line arrived exactly once.
            assertEquals(Set.of("a1", "a2", "a3", "a4", "a5", "a6", "b1", "b2"), ids);
            assertEquals(8, got.size());
        }
    }

    @Test
    void memoryChannelPositionsFollowOnlyWhatTheReceiverTook() throws Exception {
        File data = new File(WORK, "agent-memory");
        FileUtils.deleteQuietly(data);
        File a = new File(data, "log.1");
        append(a, track("m1") + track("m2"));
        String positionFile = TaLogBusContents.POSITION_DIR + "ma/taildir_position.json";
        FileUtils.deleteQuietly(new File(positionFile));
        try (Receiver receiver = new Receiver()) {
            // Every request fails until the answer changes, so nothing counts as accepted yet.
            receiver.answer = () -> "500";
            Application agent = startAgent("APPID=ma\nPUSH_URL=" + receiver.url() + "\nTAIL_FILE=" + data + "/log.*\n"
                    + "CHANNEL_TYPE=memory\nBATCH=10\nINTERVAL_SECONDS=1\n");
            receiver.next();
            // Allows several send attempts; the saved position must still fall short of the file's
            // end.
            Thread.sleep(4000);
            assertFalse(Long.valueOf(a.length()).equals(CommonUtil.loadPositionFile(positionFile).get(a.getPath())));
            // Once the receiver accepts, the position must catch up to the file length.
            receiver.answer = () -> "{\"code\":0}";
            await(() -> Long.valueOf(a.length()).equals(CommonUtil.loadPositionFile(positionFile).get(a.getPath())), "position after the receiver took it");
            stopAgent(agent);
        }
    }
}
