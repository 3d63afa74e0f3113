/*
 * Exercises the logbus commands against a settings file that pairs two appids with two tail globs
 * over freshly written sample logs. Commands that end the JVM are run in a child java process by
 * launch, and their output is checked together with the exit code. The rest run inside a Spring
 * context from LogBusTestSupport, and the text that run returns is checked. Each test starts with
 * no agent config and new data files, so any config present afterwards was written by that test.
 */
package cn.thinkingdata.ta.logbus;

import cn.thinkingdata.ta.logbus.config.TaLogBusContents;
import cn.thinkingdata.ta.logbus.main.LogBusApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static cn.thinkingdata.ta.logbus.LogBusTestSupport.WORK;
import static cn.thinkingdata.ta.logbus.LogBusTestSupport.context;
import static cn.thinkingdata.ta.logbus.LogBusTestSupport.receiverUrl;
import static cn.thinkingdata.ta.logbus.LogBusTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LogBusCommandLineTest {
    /**
     * The agent config that env writes; it is deleted before each test so its presence can be
     * checked.
     */
    final File flumeConf = new File(TaLogBusContents.TGA_FLUME_CONF_DIR);
    File data;

    @BeforeEach
    void files() throws Exception {
        FileUtils.deleteQuietly(flumeConf);
        data = new File(WORK, "data");
        FileUtils.deleteQuietly(data);
        // app1 gets three lines (a full track event, a line that is not JSON, and a user_set with
        // no other fields), while app2 gets one bare track line.
        FileUtils.writeLines(new File(data, "app1/log.1"), Arrays.asList(
                "{\"#type\":\"track\",\"#distinct_id\":\"d\",\"#event_name\":\"e\"}", "not json", "{\"#type\":\"user_set\"}"));
        FileUtils.writeLines(new File(data, "app2/log.1"), Arrays.asList("{\"#type\":\"track\"}"));
    }

    String conf(String... extra) {
        // APPID and TAIL_FILE are paired by position, so app1 tails data/app1/log.* and app2 tails
        // data/app2/log.*; extra lines are appended after these.
        return "APPID=app1,app2\nPUSH_URL=" + receiverUrl() + "\nTAIL_FILE=" + data + "/app1/log.*," + data + "/app2/log.*\n"
                + String.join("\n", extra) + "\n";
    }

    /** The launcher as bin/logbus starts it, for the paths that end the JVM. */
    static String launch(String... args) throws Exception {
        // The child gets the same work folder, log config and classpath as the test JVM, so it
        // sees the same files.
        List<String> command = new ArrayList<>(Arrays.asList("java", "-Dta.work.dir=" + WORK,
                "-Dta.log.conf=" + System.getProperty("ta.log.conf"), "-cp", System.getProperty("java.class.path"),
                LogBusApplication.class.getName()));
        command.addAll(Arrays.asList(args));
        // stderr is merged into stdout so error messages show in the checked text.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read to the end before waitFor, so the child cannot stall on a full pipe.
        String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        process.waitFor();
        // The exit code is appended as "rc=N", so tests can check it with endsWith.
        return output + "rc=" + process.exitValue();
    }

    @Test
    void usageVersionUnknownCommandAndMissingConf() throws Exception {
        // A valid settings file is written first, so only the final env call fails for a missing
        // file.
        FileUtils.writeStringToFile(LogBusTestSupport.CONF, conf(), StandardCharsets.UTF_8);
        String usage = launch();
        assertTrue(usage.contains("usage: logbus") && usage.contains("data_debug") && usage.contains("PUSH_URL"), usage);
        assertTrue(launch("-h").contains("usage: logbus"));
        String unknown = launch("nothing");
        assertTrue(unknown.contains("暂不支持该命令：nothing") && unknown.contains("usage: logbus"), unknown);
        assertTrue(launch("version").startsWith("logbus-1.5.17.4"));
        // repair_channel refuses to run because the child has no terminal attached.
        String noConsole = launch("repair_channel");
        assertTrue(noConsole.contains("repair_channel 需要在终端中运行"), noConsole);
        FileUtils.forceDelete(LogBusTestSupport.CONF);
        String missing = launch("env");
        // With the settings file deleted, env prints that it does not exist and exits with code 1.
        assertTrue(missing.contains("not exists.") && missing.endsWith("rc=1"), missing);
    }

    @Test
    void envPrintsEveryCheckAndWritesTheAgentConfig() throws Exception {
        try (AnnotationConfigApplicationContext context = context(conf())) {
            String output = run(context, "env");
            assertTrue(output.contains("[APPID]app1,app2") && output.contains("[PUSH_URL]") && output.contains("[COMPRESS]"), output);
            String written = FileUtils.readFileToString(flumeConf, StandardCharsets.UTF_8);
            // The app2 source's file group holds the app2 glob exactly as configured.
            assertTrue(written.contains("ta_agent.sources.r_app2.filegroups.f1 = " + data + "/app2/log.*"), written);
        }
    }

    @Test
    void envWithAWrongSettingPrintsItsFailureAndWritesNothing() throws Exception {
        // Each pair is a bad setting line and text that its failure message must contain.
        String[][] wrong = {
                {"PUSH_URL=", "PUSH_URL"},
                {"APPID=app1,app2,app3", "APPID的数量和TAIL_FILE对应的数量不匹配"},
                {"COMPRESS_FORMAT=zip", "不支持数据压缩格式:zip"}};
        for (String[] setting : wrong) {
            try (AnnotationConfigApplicationContext context = context(conf(setting[0]))) {
                String output = run(context, "env");
                assertTrue(output.contains(setting[1]), output);
                // Since one test runs all three cases, the config must stay absent after every
                // failed check, not just the first.
                assertFalse(flumeConf.exists(), setting[0]);
            }
        }
    }

    @Test
    void serverSaysWhetherTheChannelCanBeUsed() throws Exception {
        try (AnnotationConfigApplicationContext context = context(conf())) {
            // The same receiver accepts app1 but answers "-2" for an appid it does not know, and
            // port 1 on localhost gives a refused connection.
            assertTrue(run(context, "server", "url", receiverUrl(), "appid", "app1").contains("数据传输通道可以使用"));
            assertTrue(run(context, "server", "url", receiverUrl(), "appid", "other").contains("-2 appid 不合法"));
            assertTrue(run(context, "server", "url", "http://127.0.0.1:1/logbus", "appid", "app1").contains("Connection refused"));
        }
    }

    @Test
    void showConfPrintsTheSettings() throws Exception {
        try (AnnotationConfigApplicationContext context = context(conf("BATCH=5"))) {
            String output = run(context, "show_conf");
            // Settings are printed as name, tabs, " : ", then value, including the extra BATCH
            // line.
            assertTrue(output.contains("APPID\t\t : app1,app2") && output.contains("BATCH\t\t : 5"), output);
        }
    }

    @Test
    void dataDebugChecksTheTailedLinesPerFile() throws Exception {
        try (AnnotationConfigApplicationContext context = context(conf())) {
            String output = run(context, "data_debug");
            // app1's sample has one line that fails the check, app2's has none, and the summary
            // counts one faulty file.
            assertTrue(output.contains("app1/log.1，校验行数：5000，错误行数: 1"), output);
            assertTrue(output.contains("app2/log.1，校验行数：5000，错误行数: 0"), output);
            assertTrue(output.contains("出错文件数1"), output);
        }
    }

    @Test
    void dataDebugParsesTheLinesThroughTheCustomInterceptorJar() throws Exception {
        // The pipe-delimited lines are not JSON, so the zero-error count below holds only if the
        // interceptor from the example jar is loaded and used.
        FileUtils.writeLines(new File(data, "app1/log.1"), Arrays.asList("2024-01-01 00:00:00|buy|u1|price=3", "2024-01-01 00:00:01|view|u2|"));
        try (AnnotationConfigApplicationContext context = context(conf("CUSTOM_INTERCEPTOR=cn.thinkingdata.ta.example.PipeLineInterceptor",
                "INTERCEPTOR_PATH=" + System.getProperty("example.jar")))) {
            String output = run(context, "data_debug");
            assertTrue(output.contains("app1/log.1，校验行数：5000，错误行数: 0"), output);
        }
    }
}
