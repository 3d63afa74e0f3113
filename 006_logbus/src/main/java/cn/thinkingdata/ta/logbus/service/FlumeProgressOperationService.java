/*
 * Starts, checks and stops an external Flume agent by running shell commands through ShellService,
 * with settings taken from LogBusProperties. To start, it optionally copies an interceptor into
 * the agent's lib directory and writes RUNNING to the lock file if that file is missing. It then
 * runs a script that changes into the Flume directory, exports environment variables and launches
 * flume-ng in the background. The lock file is a JSON handshake: securityStopFlume writes
 * GOINGTOSTOP and waits up to three minutes for READYTOSTOP before sending SIGTERM. forceStopFlume
 * sends SIGKILL straight away. Both stop paths then delete the pid file, the lock file and
 * reset.flag.
 */
package cn.thinkingdata.ta.logbus.service;

import cn.thinkingdata.ta.logbus.config.FlumeComponentState;
import cn.thinkingdata.ta.logbus.config.TaLogBusContents;
import cn.thinkingdata.ta.logbus.property.LogBusProperties;
import cn.thinkingdata.ta.logbus.utils.FlumeUtils;
import cn.thinkingdata.ta.logbus.utils.LoggerUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class FlumeProgressOperationService {

    private static final Logger logger = LoggerFactory.getLogger(FlumeProgressOperationService.class);

    @Resource
    LogBusProperties logBusProperties;
    @Resource
    ShellService shellService;

    /**
     * Nothing is launched when os.name starts with "window" in any letter case. Every failure on
     * this path is logged and swallowed, so callers must probe with flumeProgressState to learn
     * whether the agent started.
     */
    public void startFlumeProcess() {
        logger.info("== 开始启动数据传输进程 ==");
        if (System.getProperty("os.name").toLowerCase().startsWith("window")) {
            logger.error("Not support windows");
            return;
        }
        try {
            if (StringUtils.isNotBlank(logBusProperties.interceptorPath)) {
                String cpCMD = "cp " + logBusProperties.interceptorPath +
                        " " + TaLogBusContents.TGA_FLUME_LIB_DIR + "/lib/";
                // Any non-blank output from the copy command counts as a failure and aborts before
                // the lock file is written or the agent is launched.
                String result = shellService.process(cpCMD);
                if (StringUtils.isNotBlank(result)) {
                    logger.error("copy " + logBusProperties.interceptorPath + " error,message:" + result);
                    return;
                }
            }

            // 锁文件不存在时，写入运行状态
            File lockFile = new File(TaLogBusContents.LOCK_FILE);
            // An existing lock file keeps whatever state it already holds. Only a missing file is
            // seeded with {"component": RUNNING}, and the write replaces content rather than
            // appending.
            if (!lockFile.exists()) {
                Map<String, String> status = new HashMap<String, String>(1);
                status.put("component", FlumeComponentState.RUNNING.getValue());
                String jsonStr = JSON.toJSONString(status);
                try {
                    FileUtils.write(lockFile, jsonStr, "UTF-8", false);
                } catch (IOException e) {
                    // A failed write is only logged, and the launch still goes ahead.
                    logger.error("write file with IOException", e);
                }
            }

            String flumeStartCmd = getCompleteCMD();
            try {
                // A launch failure is logged here and not rethrown, so the command is still logged
                // afterwards and the method returns normally.
                shellService.processLongShellWithoutReturnCodeException(flumeStartCmd);
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("获取数据启动flume的数据流失败", e);
            }
            logger.info("启动flume的命令:{}", flumeStartCmd);
        } catch (Exception e) {
            logger.error("launching flume with error " + e.getMessage(), e);
        }
    }

    private String getCompleteCMD() {
        String startCmd = getBootstrap();

        // The source type only changes the log message here; the command from getBootstrap is the
        // same for both sources.
        if ("kafkaSource".equalsIgnoreCase(logBusProperties.getSourceType())) {
            logger.info("== 启动数据传输进程使用KafkaSource ==");
        } else {
            logger.info("== 启动数据传输进程使用TailDirSource ==");
        }
        return startCmd;
    }

    private String getBootstrap() {
        int appIdSize = logBusProperties.getAppIdList().size();
        // The heap is sized from the total worker threads, threadNum multiplied by the number of
        // app ids. For example, threadNum 1 with 2 ids gives 2, which is below 3, so the heap is
        // 1024 MB. threadNum 2 with 2 ids gives 4, so the heap is 2048 MB.
        int numThread = logBusProperties.getThreadNum() * appIdSize;
        Integer maxMemory = logBusProperties.maxMemory;
        if (maxMemory == null) {
            if (numThread < 3) {
                maxMemory = 1024;
            } else {
                maxMemory = 2048;
            }
        } else if (maxMemory < 1024) {
            maxMemory = 1024;
        }
        String cmd = " bin/flume-ng agent -n ta_agent -c conf -f conf/flume-conf.properties -Xms200m -Xmx" + maxMemory
                + "m -DpropertiesImplementation=org.apache.flume.node.EnvVarResolverProperties"
                + " -Dflume.monitoring.type=cn.thinkingdata.ta.customsink.monitor.CustomMonitor"
                + " -Dta.work.dir=" + TaLogBusContents.TA_WORK_DIR;

        // The launcher is made executable for all users, not just the owner, when it is not
        // already executable. The boolean returned by setExecutable is not checked.
        File file = new File(TaLogBusContents.TGA_FLUME_LIB_DIR + "/bin/flume-ng");
        if (!file.canExecute()) {
            file.setExecutable(true, false);
        }

        // The relative bin/ and conf/ paths in cmd depend on this cd. The export lines come next
        // so the agent inherits them. Redirecting all three standard streams with nohup and &
        // detaches the agent from this shell.
        return "cd " + TaLogBusContents.TGA_FLUME_LIB_DIR + " \n" +
                getFlumeAndParam() +
                "nohup " + cmd + " > /dev/null 2>&1 < /dev/null" + " &";
    }

    public StringBuilder getFlumeAndParam() {
        StringBuilder cmdBuffer = new StringBuilder();
        String appIds;
        // The app id value follows a fixed order of precedence. With appIdInData set, a fixed
        // placeholder is used. Otherwise, if appIdMap and defaultAppId are both non-blank,
        // defaultAppId is used. Otherwise a non-empty dataType selects project, and failing that
        // appIds is used.
        if (logBusProperties.appIdInData) {
            appIds = "logbus_default_appid";
        } else if (StringUtils.isNotBlank(logBusProperties.appIdMap) && StringUtils.isNotBlank(logBusProperties.defaultAppId)) {
            appIds = logBusProperties.defaultAppId;
        } else {
            if (StringUtils.isNotEmpty(logBusProperties.dataType)) {
                appIds = logBusProperties.project;
            } else {
                appIds = logBusProperties.appIds;
            }
        }

        // With the reset flag set, the full configuration is exported and the method returns
        // early.
        if (logBusProperties.getResetFlag()) {
            long batchSize = logBusProperties.batch;
            long transactionCapacity = logBusProperties.transactionCapacity;
            // The batch size is capped at the transaction capacity, so batch 5000 with
            // transactionCapacity 1000 exports TGA_BATCH=1000. TGA_TRANS_CAPA still exports the
            // uncapped transactionCapacity.
            if (batchSize > transactionCapacity) {
                batchSize = transactionCapacity;
            }
            // ta.work.dir is read from this JVM's system properties, not from
            // TaLogBusContents.TA_WORK_DIR. If the property is unset, string concatenation makes
            // the path start with "null".
            String workPath = System.getProperty("ta.work.dir");
            String interceptorPath = workPath + "/interceptor/interceptor.json";
            cmdBuffer.append(String.format("export TGA_CAPACITY=%s \n", logBusProperties.capacity));
            cmdBuffer.append(String.format("export TGA_TRANS_CAPA=%s \n", logBusProperties.transactionCapacity));
            cmdBuffer.append(String.format("export TGA_APPID=%s \n", appIds));
            cmdBuffer.append(String.format("export TGA_POST_URL=%s \n", logBusProperties.pushUrl));
            cmdBuffer.append(String.format("export TGA_INTERVALDATETIME=%s \n", logBusProperties.intervalSeconds));
            cmdBuffer.append(String.format("export TGA_BATCH=%s  \n", batchSize));
            cmdBuffer.append(String.format("export TGA_THREAD=%s \n", logBusProperties.getThreadNum()));
            cmdBuffer.append(String.format("export COMPRESS=%s \n", logBusProperties.compressFormat));
            cmdBuffer.append(String.format("export INTERCEPTOR_PATH=%s \n", interceptorPath));
            cmdBuffer.append(String.format("export INTER_PORT=%s \n", 1086));

            if ("kafkaSource".equalsIgnoreCase(logBusProperties.getSourceType())) {
                cmdBuffer.append(String.format("export TGA_SERVERS=%s  \n", logBusProperties.kafkaServers));
                cmdBuffer.append(String.format("export TGA_GROUP_ID=%s \n", logBusProperties.kafkaGroupId));
                cmdBuffer.append(String.format("export TGA_OFFSET_RESET=%s \n", logBusProperties.kafkaOffsetReset));
            } else {
                // Single quotes keep the shell from expanding glob patterns or variables in the
                // tail file list before Flume reads it.
                cmdBuffer.append(String.format("export TAIL_FILES='%s' \n", logBusProperties.tailFiles));
            }
            return cmdBuffer;
        }

        // Without the reset flag, only the app id and the thread count are exported.
        cmdBuffer.append(String.format("export TGA_APPID=%s \n", appIds));
        cmdBuffer.append(String.format("export TGA_THREAD=%s \n", logBusProperties.getThreadNum()));
        return cmdBuffer;
    }

    /**
     * 检测 flume 进程是否存在
     */
    public boolean flumeProgressState(boolean isStart) {
        String flumePid = FlumeUtils.getFlumePid();
        // A blank pid returns false without running any probe.
        if (StringUtils.isBlank(flumePid)) {
            logger.error("logBus 数据传输进程异常，flume pid 不存在！");
            return false;
        }
        // There are up to five attempts, but only an IOException leads to a retry, after a
        // one-second pause whose interruption is ignored. When isStart is true, the first
        // IOException returns false at once. Any command output ends the loop straight away.
        for (int i = 0; i < 5; i++) {
            try {
                // ps up lists only the given pid. The greps keep lines containing both the pid and
                // "flume" and drop the grep and ps lines themselves, and wc -l counts what is
                // left. For example, an output of "1\n" trims to 1, which means alive.
                String flumeProgressStateCmd = String.format("ps up %s | grep %s | grep %s | grep -v \" grep \" | grep -v \" ps \" | wc -l",
                        flumePid, flumePid, "flume");
                logger.info("校验传输进程状态命令：" + flumeProgressStateCmd);
                String result = shellService.process(flumeProgressStateCmd);
                try {
                    return 0 != Integer.parseInt(result.trim());
                } catch (NumberFormatException e) {
                    logger.error("校验传输进程状态命令执行结果错误：" + result);
                    return false;
                }
            } catch (IOException e) {
                LoggerUtil.error("logBus校验数据传输进程时出现异常，异常信息：" + e.getMessage());
                logger.error("logBus校验数据传输进程时出现异常，异常信息：", e);
                if (isStart) {
                    return false;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                }
            }
        }
        return false;
    }


    public boolean callBackStopSignal(FlumeComponentState flumeComponentState) {
        try {
            // The result is true when the stored component equals the given state, or when the
            // content parses to null. A missing file raises FileNotFoundException from commons-io,
            // which also yields true. Any other read error yields false, so a caller that is
            // polling keeps waiting.
            String jsonStr = FileUtils.readFileToString(new File(TaLogBusContents.LOCK_FILE), "UTF-8");
            HashMap<String, String> stateMap = JSON.parseObject(jsonStr, new TypeReference<HashMap<String, String>>() {
            });
            if (stateMap == null) {
                return true;
            }
            String componentFlag = stateMap.get("component");
            return flumeComponentState.getValue().equals(componentFlag);
        } catch (IOException e) {
            LoggerUtil.error("获取安全退出信号异常，异常信息：" + e.getMessage());
            logger.error("获取安全退出信号异常，异常信息：", e);
            return e instanceof FileNotFoundException;
        }
    }

    /**
     * The class-level lock serializes writers across all instances in this JVM. The whole file is
     * replaced by the given map. A false result tells securityStopFlume to skip the wait.
     */
    public static synchronized boolean sendStopSignal(Map<String, String> status) {
        File lockFile = new File(TaLogBusContents.LOCK_FILE);
        String jsonStr = JSON.toJSONString(status);
        try {
            FileUtils.write(lockFile, jsonStr, "UTF-8", false);
            return true;
        } catch (IOException e) {
            logger.error("发送安全退出信息失败：异常信息：", e);
            return false;
        }
    }

    public void stopFlumeProcess() {
        String flumePid = FlumeUtils.getFlumePid();
        if (Strings.isBlank(flumePid)) {
            LoggerUtil.error("执行数据传输进程停止命令异常：flume pid 为空！");
            logger.error("执行数据传输进程停止命令异常：flume pid 为空！");
            return;
        }
        // Sends SIGTERM once and ignores the command's output. stop(true) repeats this until the
        // probe reports the process gone.
        String flumeStopcmd = String.format("kill -15 %s", flumePid);
        logger.info("停止数据传输进程命令：" + flumeStopcmd);
        try {
            shellService.process(flumeStopcmd);
        } catch (IOException e) {
            LoggerUtil.error("执行数据传输进程停止命令异常：" + e.getMessage());
            logger.error("执行数据传输进程停止命令异常：", e);
        }
    }

    public void forceStopFlumeProcess() {
        String flumePid = FlumeUtils.getFlumePid();
        if (Strings.isBlank(flumePid)) {
            LoggerUtil.error("执行数据传输进程停止命令异常：flume pid 为空！");
            logger.error("执行数据传输进程停止命令异常：flume pid 为空！");
            return;
        }
        // Sends SIGKILL once. stop(false) repeats this until the probe reports the process gone.
        String flumeStopcmd = String.format("kill -9 %s", flumePid);
        logger.info("停止数据传输进程命令：" + flumeStopcmd);
        try {
            shellService.process(flumeStopcmd);
        } catch (IOException e) {
            LoggerUtil.error("执行数据传输进程停止命令异常：" + e.getMessage());
            logger.error("执行数据传输进程停止命令异常：", e);
        }
    }

    /**
     * 强制停止进程
     */
    public void forceStopFlume() {
        // The three files are removed whether or not a pid was found.
        String flumePid = FlumeUtils.getFlumePid();
        if (StringUtils.isBlank(flumePid)) {
            LoggerUtil.info("== logBus 数据传输进程没有被启动 ==");
            logger.info("== logBus 数据传输进程没有被启动 == ");
        } else {
            LoggerUtil.info("== 开始停止 数据传输进程 ==");
            logger.info("== 开始停止 数据传输进程 ==");
            // stop(false) returns only after the probe stops reporting the process as alive.
            stop(false);
            LoggerUtil.info("== 成功停止 数据传输进程 ==");
            logger.info("== 成功停止 数据传输进程 ==");
        }
        removeFlumePidFile();
        removeFlumeStateFile();
        removeResetFlag();
    }

    public void securityStopFlume() {
        Map<String, String> status = new HashMap<String, String>(1);
        String flumePid = FlumeUtils.getFlumePid();
        // With no pid, only cleanup runs, and no signal is sent.
        if (StringUtils.isBlank(flumePid)) {
            LoggerUtil.info("== logBus 数据传输进程没有被启动 ==");
            logger.info("== logBus 数据传输进程没有被启动 == ");
            removeFlumePidFile();
            removeFlumeStateFile();
            removeResetFlag();
            return;
        } else {
            LoggerUtil.info("== 开始停止 数据传输进程 ==");
            logger.info("== 开始停止 数据传输进程 ==");
            //1. 判断 进程是否正常, 不正常 直接停止，正常 执行以下流程
            boolean flumePidFlag = flumeProgressState(false);
            //2. 发送安全退出信息，最多等待 3 分钟
            if (flumePidFlag) {
                // The handshake is attempted only when the probe reports the process alive. If
                // writing GOINGTOSTOP fails, there is no wait and SIGTERM follows at once.
                status.put("component", FlumeComponentState.GOINGTOSTOP.getValue());
                if (sendStopSignal(status)) {
                    long startSendStopSignalTime = System.currentTimeMillis();
                    boolean callBackStatus = false;
                    // The lock file is polled every two seconds. The loop ends when it reads
                    // READYTOSTOP, is missing, or parses to null. The timeout of 180000 ms is
                    // checked after each sleep, so the wait can run slightly past three minutes.
                    do {
                        callBackStatus = callBackStopSignal(FlumeComponentState.READYTOSTOP);
                        if (!callBackStatus) {
                            try {
                                TimeUnit.SECONDS.sleep(2);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        if (!callBackStatus && System.currentTimeMillis() - startSendStopSignalTime >= 1000 * 60 * 3) {
                            logger.error("== 程序停止发生异常超时，主动跳出 ==");
                            break;
                        }
                    } while (!callBackStatus);
                }
            }
        }
        // This runs after the handshake, after a timeout, or after a failed probe. If the process
        // is already gone, the loop inside stop makes no iterations.
        stop(true);
        removeFlumePidFile();
        removeFlumeStateFile();
        removeResetFlag();
        LoggerUtil.info("== 成功停止 数据传输进程 ==");
        logger.info("== 成功停止 数据传输进程 ==");
    }

    private void stop(boolean safetyFlag) {
        // Each pass probes, which can mean up to five tries on IOException, then sends one signal
        // and sleeps two seconds. The loop also ends when the probe returns false because the pid
        // is blank or the output cannot be parsed.
        while (flumeProgressState(false)) {
            if (safetyFlag) {
                stopFlumeProcess();
            } else {
                forceStopFlumeProcess();
            }
            try {
                TimeUnit.SECONDS.sleep(2);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void removeFlumePidFile() {
        try {
            File flumePidFile = new File(TaLogBusContents.FLUME_PID_FILE);
            // A missing pid file is skipped, and a failed deletion is only logged.
            if (flumePidFile.exists()) {
                FileUtils.forceDelete(flumePidFile);
            }
        } catch (IOException e) {
            logger.error("删除flume.pid文件失败： ", e);
        }
    }

    private void removeFlumeStateFile() {
        try {
            File lockFile = new File(TaLogBusContents.LOCK_FILE);
            // Deleting the lock file removes any GOINGTOSTOP or READYTOSTOP state, so the next
            // start writes RUNNING again.
            if (lockFile.exists()) {
                FileUtils.forceDelete(lockFile);
            }
        } catch (IOException e) {
            logger.error("删除 state.lock文件失败： ", e);
        }
    }

    private void removeResetFlag() {
        File resetFlagFile = new File(TaLogBusContents.TGA_FLUME_LIB_DIR + "/conf/reset.flag");
        // A failure to delete reset.flag is ignored without logging.
        if (resetFlagFile.exists()) {
            try {
                FileUtils.forceDelete(resetFlagFile);
            } catch (IOException e) {
            }
        }
    }
}
