/*
 * Tracks which named components are running in two synchronized sets, and acts when a set empties.
 * Start calls add a name and stop calls remove it. When the main set empties, a JSON map marking
 * the component ready to stop is written to the lock file, and checkStateFile later reads that
 * file to report whether the component has stopped. When the reset set empties, a reset flag file
 * is removed and a shell command is launched to reset the file channel; after one successful
 * launch this does not happen again while the class stays loaded.
 */
package cn.thinkingdata.ta.logbus.utils;

import cn.thinkingdata.ta.logbus.config.FlumeComponentState;
import cn.thinkingdata.ta.logbus.config.TaLogBusContents;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonLock {

  private static final Logger logger = LoggerFactory.getLogger(CommonLock.class);

    /**
     * Names that have called recordStartCounter but not yet recordStopCounter; because it is a
     * set, repeated starts of one name count once.
     */
    static HashSet<String> counter = new HashSet<>();
    /**
     * Same bookkeeping for the reset pair of methods, kept apart so the two lifecycles empty
     * independently.
     */
    static HashSet<String> resetCounter = new HashSet<>();

    /**
     * Cleared after the reset command launches, so later emptyings of resetCounter run nothing.
     */
    static boolean resetFlag = true;

    /*
        flume的静止状态会进入state.lock标识文件，查找到状态锁表示停止
     */
    public static boolean checkStateFile() {
        boolean flag = true;
        try {
            String jsonStr = null;
            try {
                File file = new File(TaLogBusContents.LOCK_FILE);
                jsonStr = FileUtils.readFileToString(file, "UTF-8");
            } catch (IOException e) {
                logger.error("state.lock with exception ", e);
            }
            HashMap<String, String> stateMap = JSON.parseObject(jsonStr, new TypeReference<HashMap<String, String>>() {
            });
            if (stateMap == null) {
                return true;
            }
            String componentFlag = stateMap.get("component");
            if (FlumeComponentState.RUNNING.getValue().equals(componentFlag)) {
                flag = true;
            } else {
                flag = false;
            }
        } catch (Exception e) {
            logger.info("check state File with exception", e);
        }
        // A read failure leaves jsonStr null and is handled by the parse step. If an exception
        // escapes, flag stays true and the method returns false. Otherwise RUNNING gives false and
        // any other or missing value gives true.
        return !flag;
    }

    public static synchronized void recordStartCounter(String name) {
        if (!counter.contains(name)) {
            counter.add(name);
            logger.info("== " + name + " Started! Set Json : " + JSON.toJSONString(counter) + " ==");
        }
    }

    public static synchronized void recordStopCounter(String name) {
        if (counter.contains(name)) {
            counter.remove(name);
            logger.info("== " + name + " ready to stop! Set Json : " + JSON.toJSONString(counter) + " ==");
        }
        // Runs on every call that finds the set empty, including a stop for a name never started,
        // so the file is rewritten each time.
        if (counter.size() == 0) {
            //标记componet standby
            HashMap<String, String> status = new HashMap<>(1);
            status.put("component", FlumeComponentState.READYTOSTOP.getValue());
            File lockFile = new File(TaLogBusContents.LOCK_FILE);
            String jsonStr = JSON.toJSONString(status);
            try {
                // false overwrites rather than appends, leaving the file holding exactly one JSON
                // object.
                FileUtils.write(lockFile, jsonStr, "UTF-8", false);
            } catch (IOException e) {
                logger.error("state.lock with exception ", e);
            }
        }
    }

    public static synchronized void recordStartResetCounter(String name) {
        if (!resetCounter.contains(name)) {
            resetCounter.add(name);
            logger.info("== " + name + " Started! ResetSet Json : " + JSON.toJSONString(resetCounter) + " ==");
        }
    }

    public static synchronized boolean recordStopResetCounter(String name) {
        if (resetCounter.contains(name)) {
            resetCounter.remove(name);
            logger.info("== " + name + "ready to stop! ResetSet Json : " + JSON.toJSONString(resetCounter) + " ==");
        }
        if (resetCounter.size() == 0 && resetFlag) {
            String cmd = System.getProperty("user.dir") + "/../../bin/logbus reset_file_channel";
            String[] command = {"/bin/sh", "-c", cmd};

            File resetFlagFile = new File(TaLogBusContents.TGA_FLUME_LIB_DIR + "conf/reset.flag");
            // Deleted before launching; a failed delete is ignored and the launch still goes
            // ahead.
            if (resetFlagFile.exists()) {
                try {
                    FileUtils.forceDelete(resetFlagFile);
                } catch (IOException e) {
                }
            }
            try {
                // Only starts the shell and does not wait; its output goes where the agent's does. The
                // exit status is never checked, so reaching the next line means the process was launched.
                new ProcessBuilder(command).inheritIO().start();
            } catch (IOException e) {
                logger.error("执行重置file channel命令失败！", e);
                // resetFlag stays true here, so the next call that finds the set empty tries
                // again.
                return false;
            }
            logger.info("已重置file channel");
            resetFlag = false;
        }
        return true;
    }

}
