/*
 * Tests the upgrade steps: UpdateLogbusCommand's static backup and rollback of four library
 * folders, FileUtil.replaceFolder merging a new tree into an installed one, and UpdateToV2Service
 * turning logbus settings and tail positions into a v2 daemon.json and offset.json. The v2 test
 * first stores a position the way the tail source does, then calls the service's private steps by
 * reflection in a context built from a conf, and reads the written files after closing it.
 */
package cn.thinkingdata.ta.logbus;

import cn.thinkingdata.ta.logbus.command.impl.UpdateLogbusCommand;
import cn.thinkingdata.ta.logbus.config.TaLogBusContents;
import cn.thinkingdata.ta.logbus.service.UpdateToV2Service;
import cn.thinkingdata.ta.logbus.utils.CommonUtil;
import cn.thinkingdata.ta.logbus.utils.FileUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

import static cn.thinkingdata.ta.logbus.LogBusTestSupport.WORK;
import static cn.thinkingdata.ta.logbus.LogBusTestSupport.context;
import static cn.thinkingdata.ta.logbus.LogBusTestSupport.receiverUrl;
import static cn.thinkingdata.ta.logbus.LogBusTestSupport.savePositions;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LogBusUpdateTest {
    /**
     * Library folders relative to an install root, in the argument order that backup() and
     * rollback() take.
     */
    static final String[] LIBS = {"/lib/tga-flume-lib/lib/", "/lib/tga-flume-lib/plugins.d/custom-interceptors/lib/",
            "/lib/tga-flume-lib/plugins.d/custom-interceptors/libext/", "/lib/tga-logBus-lib/"};

    static String read(File file) throws Exception {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    @Test
    void aBackupIsWhereRollbackRestoresItFrom() throws Exception {
        String path = new File(WORK, "install").getPath();
        FileUtils.deleteQuietly(new File(path));
        for (String lib : LIBS) {
            FileUtils.writeStringToFile(new File(path + lib + "old.jar"), "old", StandardCharsets.UTF_8);
        }
        // Backs the four folders up under path/tmp; the returned list must be handed to rollback()
        // with the same paths.
        ArrayList<String> libPath = UpdateLogbusCommand.backup(path, path + "/tmp", LIBS[0], LIBS[1], LIBS[2], LIBS[3]);
        for (String lib : LIBS) {
            // Each folder then gets a changed old.jar and an extra new.jar, the state a failed
            // update could leave.
            FileUtils.writeStringToFile(new File(path + lib + "old.jar"), "broken", StandardCharsets.UTF_8);
            FileUtils.writeStringToFile(new File(path + lib + "new.jar"), "new", StandardCharsets.UTF_8);
        }
        UpdateLogbusCommand.rollback(path, path + "/tmp", LIBS[0], LIBS[1], LIBS[2], LIBS[3], libPath);
        for (String lib : LIBS) {
            // Rollback must restore the old content and remove new.jar, leaving one file per
            // folder, and then delete the tmp folder.
            assertEquals("old", read(new File(path + lib + "old.jar")), lib);
            assertEquals(1, new File(path + lib).list().length, lib);
        }
        assertFalse(new File(path, "tmp").exists());
    }

    @Test
    void replaceFolderReplacesCommonFilesAndKeepsTheOthers() throws Exception {
        File src = new File(WORK, "replace/src");
        File dest = new File(WORK, "replace/dest");
        FileUtils.deleteQuietly(src.getParentFile());
        FileUtils.writeStringToFile(new File(src, "lib/a.jar"), "new a", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(src, "bin/logbus"), "new script", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(dest, "lib/a.jar"), "old a", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(dest, "conf/logBus.conf"), "APPID=x", StandardCharsets.UTF_8);
        // Files in both trees are overwritten from src, files only in src are added, and files
        // only in dest, such as the conf, stay.
        FileUtil.replaceFolder(src.getPath(), dest.getPath());
        assertEquals("new a", read(new File(dest, "lib/a.jar")));
        assertEquals("new script", read(new File(dest, "bin/logbus")));
        assertEquals("APPID=x", read(new File(dest, "conf/logBus.conf")));
    }

    @Test
    void theV2ConfigAndOffsetsComeFromTheSettingsAndPositions() throws Exception {
        File data = new File(WORK, "v2/a.log");
        // Eleven bytes, the Size expected in offset.json.
        FileUtils.writeStringToFile(data, "0123456789\n", StandardCharsets.UTF_8);
        // Removing runtime ensures the offset.json read below was written by this test.
        FileUtils.deleteQuietly(new File(TaLogBusContents.TA_WORK_DIR + "/runtime"));
        // Stores position 4 for the file by inode in the v2app position folder, the layout the
        // tail source uses and that the migration reads.
        savePositions(TaLogBusContents.POSITION_DIR + "v2app/taildir_position.json", Map.of(data.getPath(), 4L));
        // Two space-separated patterns should give two file_patterns, and NUMTHREAD=2 should come
        // out as send_thread_num 3.
        try (AnnotationConfigApplicationContext context = context("APPID=v2app\nPUSH_URL=" + receiverUrl() + "\nTAIL_FILE=" + data.getParent()
                + "/a.* " + data.getParent() + "/b.*\nBATCH=5\nINTERVAL_SECONDS=7\nUNIT_REMOVE=DAY\nOFFSET_REMOVE=3\nNUMTHREAD=2\n")) {
            UpdateToV2Service service = context.getBean(UpdateToV2Service.class);
            // Both steps are private, so they are called by name through ReflectionTestUtils,
            // position migration first.
            ReflectionTestUtils.invokeMethod(service, "migrationPosition");
            ReflectionTestUtils.invokeMethod(service, "parseConfig");
        }
        // Read after the context is closed; each setting maps onto one field of the first
        // datasource.
        JSONObject daemon = JSON.parseObject(read(new File(TaLogBusContents.TA_WORK_DIR + "/conf/daemon.json")));
        assertEquals(receiverUrl(), daemon.getString("push_url"));
        JSONObject source = daemon.getJSONArray("datasource").getJSONObject(0);
        assertEquals("v2app", source.getString("app_id"));
        assertEquals(2, source.getJSONArray("file_patterns").size());
        assertEquals(5, source.getIntValue("batch"));
        assertEquals(7, source.getIntValue("interval_seconds"));
        // NUMTHREAD plus one, the same count as the channels per appid in the Flume config.
        assertEquals(3, source.getIntValue("send_thread_num"));
        assertEquals("DAY", source.getString("unit_remove"));
        assertEquals(3, source.getIntValue("offset_remove"));
        String offsets = read(new File(TaLogBusContents.TA_WORK_DIR + "/runtime/meta/v2app/offset.json"));
        // Only the first line is parsed, a JSON object keyed by the file's path; a file with no
        // newline would make indexOf return -1 and substring throw.
        JSONObject file = JSON.parseObject(offsets.substring(0, offsets.indexOf('\n'))).getJSONObject(data.getPath());
        // Latest carries the saved position 4, Size the file length 11, and Inode ends with _ and
        // the file's inode.
        assertEquals(4, file.getIntValue("Latest"));
        assertEquals(11, file.getIntValue("Size"));
        assertTrue(file.getString("Inode").endsWith("_" + CommonUtil.getInode(data)));
    }
}
