/*
 * Checks the maintenance paths of logbus: the channel-reset decision, the reset_file_channel
 * command, show_progress output, the removal-age rule, and the task that removes finished files.
 * Position files and the speed file are written directly, so each command works from known
 * numbers. Every test starts with the position folder, the data folder and the lib folder deleted,
 * and tails data/DATE{YYYYmmDD}/log.* for the single appid r1.
 */
package cn.thinkingdata.ta.logbus;

import cn.thinkingdata.ta.logbus.check.EnvironmentCheckService;
import cn.thinkingdata.ta.logbus.config.TaLogBusContents;
import cn.thinkingdata.ta.logbus.property.LogBusProperties;
import cn.thinkingdata.ta.logbus.schedule.RemoveFinishedFile;
import cn.thinkingdata.ta.logbus.utils.CommonUtil;
import cn.thinkingdata.ta.logbus.utils.DateUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static cn.thinkingdata.ta.logbus.LogBusTestSupport.WORK;
import static cn.thinkingdata.ta.logbus.LogBusTestSupport.context;
import static cn.thinkingdata.ta.logbus.LogBusTestSupport.receiverUrl;
import static cn.thinkingdata.ta.logbus.LogBusTestSupport.run;
import static cn.thinkingdata.ta.logbus.LogBusTestSupport.savePositions;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LogBusMaintenanceTest {
    final File position = new File(TaLogBusContents.POSITION_DIR);
    final File data = new File(WORK, "maintenance");

    @BeforeEach
    void clean() {
        FileUtils.deleteQuietly(position);
        FileUtils.deleteQuietly(data);
        // Clearing the lib folder also removes conf/reset.flag, which
        // CommonUtil.getResetFlagByFile reads.
        FileUtils.deleteQuietly(new File(TaLogBusContents.TGA_FLUME_LIB_DIR));
    }

    String conf(String... extra) {
        return "APPID=r1\nPUSH_URL=" + receiverUrl() + "\nTAIL_FILE=" + data + "/DATE{YYYYmmDD}/log.*\n" + String.join("\n", extra) + "\n";
    }

    boolean resetFlag(AnnotationConfigApplicationContext context) {
        // The flag is read only after the environment check has run, since this test expects the
        // check to be what sets it.
        context.getBean(EnvironmentCheckService.class).check();
        return context.getBean(LogBusProperties.class).getResetFlag();
    }

    @Test
    void channelsAreResetWhenTheThreadCountOrTheChannelTypeChanged() throws Exception {
        new File(position, "r1/filechannel_0/data").mkdirs();
        new File(position, "r1/filechannel_1/data").mkdirs();
        new File(position, "r1/data").mkdirs();
        try (AnnotationConfigApplicationContext context = context(conf("NUMTHREAD=1"))) {
            // Without a written agent config there is nothing to compare against, so no reset is
            // flagged; an empty config also flags none.
            assertFalse(resetFlag(context), "no agent config written yet");
            FileUtils.touch(new File(TaLogBusContents.TGA_FLUME_CONF_DIR));
            assertFalse(resetFlag(context));
        }
        try (AnnotationConfigApplicationContext context = context(conf("NUMTHREAD=2"))) {
            // Changing NUMTHREAD from 1 to 2 flags a reset, and so does switching CHANNEL_TYPE to
            // memory.
            assertTrue(resetFlag(context));
        }
        try (AnnotationConfigApplicationContext context = context(conf("NUMTHREAD=1", "CHANNEL_TYPE=memory"))) {
            assertTrue(resetFlag(context));
        }
    }

    @Test
    void resetFileChannelRemovesTheChannelsAndTheFoldersOfRemovedAppids() throws Exception {
        for (String folder : new String[]{"r1/filechannel_0/data", "r1/filechannel_1/data", "gone/filechannel_0"}) {
            new File(position, folder).mkdirs();
        }
        FileUtils.touch(new File(position, "r1/taildir_position.json"));
        try (AnnotationConfigApplicationContext context = context(conf())) {
            run(context, "reset_file_channel");
        }
        // Only the position file is left under r1; both channel folders are gone, and so is the
        // folder of "gone", which is not in the settings.
        assertEquals(1, new File(position, "r1").list().length);
        assertTrue(new File(position, "r1/taildir_position.json").exists());
        assertFalse(new File(position, "gone").exists());
    }

    @Test
    void progressShowsThePositionsAndTheUploadSpeed() throws Exception {
        File done = new File(data, "20240101/log.1");
        File half = new File(data, "20240101/log.2");
        FileUtils.writeStringToFile(done, "1234\n", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(half, "1234\n1234\n", StandardCharsets.UTF_8);
        // log.1 is 5 bytes and fully read, while log.2 is 10 bytes with only 5 read.
        savePositions(position + "/r1/taildir_position.json", Map.of(done.getPath(), 5L, half.getPath(), 5L));
        FileUtils.writeStringToFile(new File(TaLogBusContents.SPEED_FILE),
                "{\"r_r1\":{\"s_r1_0\":{\"count\":7,\"networkLatency\":3},\"s_r1_1\":{\"count\":5,\"networkLatency\":1}}}", StandardCharsets.UTF_8);
        try (AnnotationConfigApplicationContext context = context(conf())) {
            String output = run(context, "show_progress");
            // 5 + 5 bytes read out of 5 + 10 in total is 10/15, shown as 66%.
            assertTrue(output.contains(" 66%├"), output);
            assertTrue(output.contains("当前文件总数: 2,未完成文件数: 1"), output);
            // log.2 shows 10 bytes as 0.01k and 5 bytes as 0.00k, at 50%.
            assertTrue(output.contains("文件:" + half.getPath() + " ,总共:0.01k ,已传输:0.00k ,当前进度:50%"), output);
            // The speed adds the counts of the source's two sinks: 7 + 5 = 12.
            assertTrue(output.contains("source: r_r1, 上传速度: 12/s"), output);
        }
    }

    @Test
    void removalAgeInEitherCaseOfEitherUnit() {
        long hour = 3600_000L;
        // The age limit is inclusive and the unit is case-insensitive: 24 h reaches a 1-day limit,
        // while 1 ms less does not.
        assertTrue(DateUtil.isDelete("DAY", 1, 0L, 24 * hour));
        assertFalse(DateUtil.isDelete("day", 1, 0L, 24 * hour - 1));
        assertTrue(DateUtil.isDelete("HOUR", 2, 0L, 2 * hour));
        assertFalse(DateUtil.isDelete("hour", 2, 0L, 2 * hour - 1));
        // A MINUTE limit with offset 0 never deletes, even after an hour.
        assertFalse(DateUtil.isDelete("MINUTE", 0, 0L, hour));
    }

    @Test
    void theRemovalTaskDeletesOnlyFinishedOldFilesAndTheirEmptiedDateFolder() throws Exception {
        File finished = new File(data, "20240101/log.1");
        File unfinished = new File(data, "20240102/log.1");
        FileUtils.writeStringToFile(finished, "1234\n", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(unfinished, "1234\n", StandardCharsets.UTF_8);
        long old = System.currentTimeMillis() - 3 * 3600_000L;
        finished.setLastModified(old);
        unfinished.setLastModified(old);
        // Both files are 5 bytes and 3 h old, beyond the 2 h limit, but only the first has
        // position 5, so only it is finished.
        savePositions(position + "/r1/taildir_position.json", Map.of(finished.getPath(), 5L, unfinished.getPath(), 4L));
        try (AnnotationConfigApplicationContext context = context(conf("UNIT_REMOVE=HOUR", "OFFSET_REMOVE=2"))) {
            context.getBean(RemoveFinishedFile.class).run();
        }
        assertFalse(finished.getParentFile().exists());
        // The finished file's date folder is removed once it is empty, while the unfinished file
        // stays.
        assertTrue(unfinished.exists());
    }
}
