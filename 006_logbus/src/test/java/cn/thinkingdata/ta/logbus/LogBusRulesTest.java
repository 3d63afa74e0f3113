/*
 * Checks how logbus turns a written conf text into a Flume agent config file, which settings
 * checks reject bad input, how tail paths with regex, glob and date parts resolve, and how tail
 * positions are stored by inode. The config tests share one flow: generate() writes the conf,
 * builds a context, runs FlumeConfigGenerateService and returns the file it wrote. Each test opens
 * and closes its own context, but the conf file and the generated config path are shared by all
 * tests.
 */
package cn.thinkingdata.ta.logbus;

import cn.thinkingdata.ta.logbus.check.CheckResult;
import cn.thinkingdata.ta.logbus.check.LogBusPropertiesCheckService;
import cn.thinkingdata.ta.logbus.config.TaLogBusContents;
import cn.thinkingdata.ta.logbus.configure.FlumeConfigGenerateService;
import cn.thinkingdata.ta.logbus.service.FlumeProgressOperationService;
import cn.thinkingdata.ta.logbus.utils.CommonUtil;
import cn.thinkingdata.ta.logbus.utils.FileUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static cn.thinkingdata.ta.logbus.LogBusTestSupport.WORK;
import static cn.thinkingdata.ta.logbus.LogBusTestSupport.context;
import static cn.thinkingdata.ta.logbus.LogBusTestSupport.receiverUrl;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LogBusRulesTest {

    /**
     * Writes conf as the settings, runs the generator inside a context that is closed before the
     * output is read, and returns the whole config text; any non-empty return of generate() fails
     * the test.
     */
    static String generate(String conf) throws Exception {
        try (AnnotationConfigApplicationContext context = context(conf)) {
            assertEquals("", context.getBean(FlumeConfigGenerateService.class).generate());
        }
        // TGA_FLUME_CONF_DIR names the generated config file itself, read here as one UTF-8
        // string.
        return FileUtils.readFileToString(new File(TaLogBusContents.TGA_FLUME_CONF_DIR), StandardCharsets.UTF_8);
    }

    @Test
    void tailSourcesFileChannelsSinksInterceptorsAndSelectors() throws Exception {
        // Two appids split TAIL_FILE by comma: a1 gets two space-separated patterns and a2 gets
        // one, and NUMTHREAD=2 is expected to give three channels per appid.
        String written = generate("APPID=a1,a2\nPUSH_URL=http://h:1/x\nTAIL_FILE=/d/a/log.* /d/b/log,/d/c/x*\nNUMTHREAD=2\n"
                + "COMPRESS_FORMAT=gzip\nCUSTOM_INTERCEPTOR=my.Parser\nINTERCEPTOR_PATH=/p.jar\n");
        String positions = TaLogBusContents.POSITION_DIR;
        // Each list entry is written with a leading space, hence the double space after the equals
        // sign; passing written as the message prints the whole config when this fails.
        assertTrue(written.contains("ta_agent.sources =  r_a1 r_a2\n"), written);
        // Channel names are c_<appid>_<n> with n running from 0 to NUMTHREAD, so NUMTHREAD=2 gives
        // 0, 1 and 2 for each appid.
        assertTrue(written.contains("ta_agent.channels =  c_a1_0 c_a1_1 c_a1_2 c_a2_0 c_a2_1 c_a2_2\n"));
        assertTrue(written.contains("ta_agent.sources.r_a1.type = cn.thinkingdata.ta.customsource.taildir.TaildirSource\n"));
        assertTrue(written.contains("ta_agent.sources.r_a1.filegroups =  f0 f1\n"));
        // Group numbers run on across appids, so a2's only pattern is f2, and the bare * in x* is
        // written as the regex .*.
        assertTrue(written.contains("ta_agent.sources.r_a2.filegroups.f2 = /d/c/x.*\n"));
        // Position files and file-channel data dirs sit under POSITION_DIR in one folder per
        // appid.
        assertTrue(written.contains("ta_agent.sources.r_a1.positionFile = " + positions + "a1/taildir_position.json\n"));
        assertTrue(written.contains("ta_agent.channels.c_a2_1.dataDirs = " + positions + "a2/filechannel_1/data\n"));
        assertTrue(written.contains("ta_agent.sinks.s_a2_2.channel = c_a2_2\n"));
        assertTrue(written.contains("ta_agent.sinks.s_a1_0.posturl = http://h:1/logbus\n"));
        assertTrue(written.contains("ta_agent.sinks.s_a1_0.compress = gzip\n"));
        // channelNum equals the channel count, 3 here, matching the hash selector mappings that
        // run up to index 2.
        assertTrue(written.contains("ta_agent.sources.r_a1.interceptors.i_a1.channelNum = 3\n"));
        assertTrue(written.contains("ta_agent.sources.r_a1.interceptors.i_a1.customInterceptor = my.Parser\n"));
        assertTrue(written.contains("ta_agent.sources.r_a1.interceptors.i_a1.interceptorPath = /p.jar\n"));
        assertTrue(written.contains("ta_agent.sources.r_a2.selector.header = hash\n"));
        assertTrue(written.contains("ta_agent.sources.r_a2.selector.mapping.2 = c_a2_2\n"));
        // isMemory appears only with memory channels, as the kafka test shows.
        assertFalse(written.contains("isMemory"));
    }

    @Test
    void kafkaSourcesWithMemoryChannels() throws Exception {
        // KAFKA_TOPICS is split by comma per appid and spaces within a group become commas, so k1
        // reads t1,t2 and k2 reads t3; the group id and username go to both sources.
        String written = generate("APPID=k1,k2\nPUSH_URL=http://h:1/x\nKAFKA_SERVERS=127.0.0.1:9092\nKAFKA_TOPICS=t1 t2,t3\n"
                + "KAFKA_GROUPID=g\nCHANNEL_TYPE=memory\nKAFKA_USERNAME=u\n");
        assertTrue(written.contains("ta_agent.sources.r_k1.type = cn.thinkingdata.ta.customsource.kafka.KafkaSource\n"), written);
        assertTrue(written.contains("ta_agent.sources.r_k1.kafka.topics = t1,t2\n"));
        assertTrue(written.contains("ta_agent.sources.r_k2.kafka.topics = t3\n"));
        assertTrue(written.contains("ta_agent.sources.r_k2.kafka.consumer.group.id = g\n"));
        assertTrue(written.contains("ta_agent.sources.r_k1.kafka.consumer.username = u\n"));
        // Kafka sources keep their offsets in kafka_position.json in the appid's position folder,
        // beside where tail sources keep theirs.
        assertTrue(written.contains("ta_agent.sources.r_k1.successPositionFile = " + TaLogBusContents.POSITION_DIR + "k1/kafka_position.json\n"));
        // CHANNEL_TYPE=memory sets the channel type to memory and adds isMemory = true to the
        // sinks.
        assertTrue(written.contains("ta_agent.channels.c_k1_1.type = memory\n"));
        assertTrue(written.contains("ta_agent.sinks.s_k1_0.isMemory = true\n"));
    }

    @Test
    void aResetWritesOnlyTheResetFlag() throws Exception {
        // APPID_IN_DATA=true with the single appid a1; the exported TGA_APPID checked below is the
        // default appid, not a1.
        try (AnnotationConfigApplicationContext context = context("APPID=a1\nPUSH_URL=http://h:1/x\nTAIL_FILE=/d/a/log\nAPPID_IN_DATA=true\n")) {
            // Deleting this folder clears the stored reset flag, as the last two asserts show, so
            // a flag read below can only come from this generate() call.
            FileUtils.deleteQuietly(new File(TaLogBusContents.TGA_FLUME_LIB_DIR + "conf"));
            context.getBean(cn.thinkingdata.ta.logbus.property.LogBusProperties.class).setResetFlag(true);
            assertEquals("", context.getBean(FlumeConfigGenerateService.class).generate());
            // With the reset flag set, generate() still returns success, and the test expects no
            // Flume config file at this point.
            assertFalse(new File(TaLogBusContents.TGA_FLUME_CONF_DIR).exists());
            String exports = context.getBean(FlumeProgressOperationService.class).getFlumeAndParam().toString();
            assertTrue(exports.contains("export TGA_APPID=logbus_default_appid \n"), exports);
            // The flag is kept on disk under TGA_FLUME_LIB_DIR + conf and read back from there.
            assertTrue(CommonUtil.getResetFlagByFile());
            FileUtils.deleteQuietly(new File(TaLogBusContents.TGA_FLUME_LIB_DIR + "conf"));
            assertFalse(CommonUtil.getResetFlagByFile());
        }
    }

    @Test
    void settingsChecks() throws Exception {
        // Every context below sends PUSH_URL to the local receiver, so any check that calls it
        // gets an answer from LogBusTestSupport's handler.
        String base = "PUSH_URL=" + receiverUrl() + "\n";
        try (AnnotationConfigApplicationContext context = context(base + "KAFKA_SERVERS=s:1\nKAFKA_TOPICS=t\nKAFKA_OFFSET_RESET=middle\nAPPID=k1\n")) {
            // Messages of the failed results are joined with | so one contains() can look for
            // several of them.
            String failures = context.getBean(LogBusPropertiesCheckService.class).kafkaSourceCheck().stream()
                    .filter(r -> !r.isOk()).map(CheckResult::getMessage).collect(Collectors.joining("|"));
            // Without KAFKA_GROUPID the empty-group message must appear, and the offset-reset
            // value middle must be named in some failure.
            assertTrue(failures.contains("KAFKA_GROUPID不能为空") && failures.contains("middle"), failures);
        }
        try (AnnotationConfigApplicationContext context = context(base + "KAFKA_SERVERS=s:1\nKAFKA_TOPICS=t\nKAFKA_GROUPID=g\nAPPID=k1,k2\n")) {
            // Two appids against a single topic group: at least one kafka check must fail.
            assertTrue(context.getBean(LogBusPropertiesCheckService.class).kafkaSourceCheck().stream().anyMatch(r -> !r.isOk()));
        }
        try (AnnotationConfigApplicationContext context = context(base + "APPID=a1\nTAIL_FILE=/d/x\nAPPID_MAP=[1]\nAPPID_MAP_ATTRIBUTE_NAME=k\nDEFAULT_APPID=a1\n")) {
            // An APPID_MAP of [1] with attribute name k and default appid a1 must not pass the
            // appid check.
            assertFalse(context.getBean(LogBusPropertiesCheckService.class).appIdCheck().isOk());
        }
        try (AnnotationConfigApplicationContext context = context(base + "APPID=a1\nTAIL_FILE=/d/x\nCOMPRESS_FORMAT=LZ4\n")) {
            // An upper-case LZ4 compress format must be rejected.
            assertFalse(context.getBean(LogBusPropertiesCheckService.class).checkCompressFormat().isOk());
        }
    }

    @Test
    void regexGlobAndDatePaths() throws Exception {
        File root = new File(WORK, "paths");
        FileUtils.deleteQuietly(root);
        // Two date folders, one folder that is no date, and three web folders holding differently
        // named files.
        for (String file : new String[]{"app/20240101/a.log", "app/20240102/b.log", "app/notadate/c.log", "web1/x.log", "web2/y.log", "web3/z.txt"}) {
            FileUtils.touch(new File(root, file));
        }
        // Only the folder parts are resolved: DATE{YYYYmmDD} matches 20240101 and 20240102 but not
        // notadate, and the file part .*\.log stays a pattern.
        assertEquals(List.of(new File(root, "app/20240101/.*\\.log"), new File(root, "app/20240102/.*\\.log")),
                sorted(FileUtil.analysisRegexPath(root + "/app/DATE{YYYYmmDD}/.*\\.log", "regex")));
        // The [12] class matches web1 and web2 but not web3, and x.log is appended to both
        // although web2 holds only y.log, so the file name is not checked in regex mode.
        assertEquals(List.of(new File(root, "web1/x.log"), new File(root, "web2/x.log")),
                sorted(FileUtil.analysisRegexPath(root + "/web[12]/x.log", "regex")));
        // A path whose folders match nothing comes back unchanged as a one-element list.
        assertEquals(List.of(new File(root, "missing/x.log")), FileUtil.analysisRegexPath(root + "/missing/x.log", "regex"));
        assertEquals(List.of(new File(root, "web1/x.log"), new File(root, "web2/y.log")),
                sorted(FileUtil.analysisRegexPath(root + "/web*/*.log", "glob")));
        // A * that already follows a dot is kept and a bare * becomes .*, so a*b.* turns into
        // a.*b.*.
        assertEquals("log.*", CommonUtil.fixFilePattern("log.*"));
        assertEquals("a.*b.*", CommonUtil.fixFilePattern("a*b.*"));
    }

    /**
     * Sorts by path so the comparison does not depend on the order the resolved lists come in.
     */
    static List<File> sorted(List<File> files) {
        return files.stream().sorted().collect(Collectors.toList());
    }

    @Test
    void positionsAreSavedUnderTheNamesTheirFilesHaveNowAndReadBackByInode() throws Exception {
        FileUtils.deleteQuietly(new File(WORK, "positions"));
        File tailed = new File(WORK, "positions/log.1");
        File gone = new File(WORK, "positions/log.0");
        FileUtils.writeStringToFile(tailed, "abc\n", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(gone, "abc\n", StandardCharsets.UTF_8);
        // The folder p does not exist yet; loading then gives an empty map and adds nothing to
        // files.
        String positionFile = new File(WORK, "positions/p/taildir_position.json").getPath();
        Map<Long, String> files = new LinkedHashMap<>();
        assertTrue(CommonUtil.loadPositionFile(positionFile, files).isEmpty());
        long inode = CommonUtil.getInode(tailed);
        // Positions and names are both keyed by inode: log.1 at offset 4, log.0 at 9.
        Map<Long, Long> positions = new LinkedHashMap<>(Map.of(inode, 4L, CommonUtil.getInode(gone), 9L));
        files.put(inode, tailed.getPath());
        files.put(CommonUtil.getInode(gone), gone.getPath());
        File renamed = new File(WORK, "positions/log.2");
        // log.1 is renamed to log.2 and a new log.1 is written while log.0 still exists, so the
        // new file cannot share an inode with either tracked file; only then is log.0 deleted.
        tailed.renameTo(renamed);
        FileUtils.writeStringToFile(tailed, "new\n", StandardCharsets.UTF_8);
        gone.delete();
        // Saving looks up each inode's current path: the renamed file is stored as log.2 with 4,
        // log.0's inode no longer exists so its entry is dropped, and the new log.1 is not listed.
        CommonUtil.savePositionFile(positionFile, positions, files);
        // The one-argument load maps path to position.
        assertEquals(Map.of(renamed.getPath(), 4L), CommonUtil.loadPositionFile(positionFile));
        files.clear();
        // The two-argument load maps inode to position and fills the given map with inode to path
        // from the same file.
        assertEquals(Map.of(inode, 4L), CommonUtil.loadPositionFile(positionFile, files));
        assertEquals(Map.of(inode, renamed.getPath()), files);
    }
}
