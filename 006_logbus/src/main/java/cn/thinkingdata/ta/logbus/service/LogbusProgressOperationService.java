/*
 * Controls the lifecycle of the LogBus daemon process through its PID file: it reads the PID,
 * checks whether a matching process is alive, starts the daemon with a bundled shell script and
 * stops it. Every check and stop reads the PID file again through getLogBusPid, so that file is
 * the only state shared between calls. Shell commands run through ShellService.process, which
 * returns stdout with its line breaks removed. Stopping sends SIGTERM repeatedly until the
 * liveness check fails, then unbinds from the check service and deletes the PID file.
 */
package cn.thinkingdata.ta.logbus.service;

import cn.thinkingdata.ta.logbus.command.impl.StartLogBusCommand;
import cn.thinkingdata.ta.logbus.config.TaLogBusContents;
import cn.thinkingdata.ta.logbus.property.LogBusProperties;
import cn.thinkingdata.ta.logbus.utils.FileUtil;
import cn.thinkingdata.ta.logbus.utils.HttpRequestUtil;
import cn.thinkingdata.ta.logbus.utils.LoggerUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Service;

/**
 * 被守护进程进程操作服务
 */
@Service
public class LogbusProgressOperationService {

    private static final Logger logger = LoggerFactory.getLogger(StartLogBusCommand.class);

    @Resource
    ShellService shellService;
    @Resource
    LogBusProperties logBusProperties;

    /**
     * 获取守护进程的PID字符串
     */
    public String getLogBusPid() {
        // Returns null when the file is missing or cannot be read. Otherwise it returns the
        // contents with every tab, CR and LF removed, so "1234\n" becomes "1234". Callers test the
        // result with StringUtils.isBlank, so null and blank are handled the same way.
        File logBusPidFile = new File(TaLogBusContents.LOG_BUS_PID_FILE);
        if (!logBusPidFile.exists()) {
            logger.error(TaLogBusContents.LOG_BUS_PID_FILE + "文件不存在！");
            return null;
        }

        try {
            return FileUtils
                    .readFileToString(logBusPidFile, "UTF-8").replaceAll("[\\t\\n\\r]", "");
        } catch (IOException e) {
            logger.error("读取logbus.pid文件失败，错误信息：", e);
            return null;
        }
    }

    /**
     * 检测logBus进程是否已启动
     */
    public boolean logBusPIDCheck() {
        // True means a start is allowed. That is the case when no PID is recorded, or when the
        // recorded PID has no live LogBusApplication process behind it (a stale file). It returns
        // false only when logbusProgressState confirms a live process, and that check reads the
        // PID file a second time.
        String logBusPid = getLogBusPid();
        if (StringUtils.isBlank(logBusPid)) {
            return true;
        }

        if (logbusProgressState()) {
            LoggerUtil.error("LogBus正确运行,不要重复启动logBus进程，pid:" + logBusPid);
            logger.error("LogBus正确运行,不要重复启动logBus进程，pid:" + logBusPid);
            return false;
        }

        LoggerUtil.info("LogBus PID不存在运行进程，可以启动，pid:" + logBusPid);
        logger.info("LogBus PID不存在运行进程，可以启动，pid:" + logBusPid);
        return true;
    }

    /**
     * 启动logbus进程
     */
    public boolean start() {
        try {
            ResourceLoader resourceLoader = new DefaultResourceLoader();
            // The script is read from the classpath and written under TA_WORK_DIR/bin so that the
            // shell can run it from the file system.
            InputStream logbusServiceStartShell = resourceLoader.getResource("logbus_service_start.sh").getInputStream();
            String logbusServiceStart = TaLogBusContents.TA_WORK_DIR + "/bin" + "/logbus_service_start.sh";
            File logBusServiceStartFile = new File(logbusServiceStart);
            FileUtils.copyInputStreamToFile(logbusServiceStartShell, logBusServiceStartFile);

            TimeUnit.SECONDS.sleep(2);

            // The file must be executable before the next line runs it as
            // "./logbus_service_start.sh start_service" from the bin directory.
            FileUtil.setAsExecutable(logbusServiceStart);

            shellService.process("cd " + TaLogBusContents.TA_WORK_DIR + "/bin" + " && " + "." + "/logbus_service_start.sh " + "start_service");

            TimeUnit.SECONDS.sleep(3);

            // The script is deleted only after the shell command returns and a further 3-second
            // pause. An exception at any step, including the copy or the delete, makes start
            // return false. True only means that no step threw; it does not show that the daemon
            // is running.
            FileUtils.forceDelete(logBusServiceStartFile);

            return true;
        } catch (Exception e) {
            logger.error("logbus_service_start.sh with exception", e);
            return false;
        }
    }

    /**
     * 判断守护进程是否存活
     *
     * @return true 已启动；false 没有启动
     */
    public boolean logbusProgressState() {
        String logBusPid = getLogBusPid();
        if (StringUtils.isBlank(logBusPid)) {
            return false;
        }

        try {
            // "ps up PID" lists that single process. The greps keep lines that contain both the
            // PID and "LogBusApplication" and drop the grep and ps lines themselves, and wc -l
            // counts what is left. For example, PID 1234 running LogBusApplication gives "1", so
            // the result is true. If the PID now belongs to another program, the output is "0" and
            // the result is false. Output that is not a number also gives false.
            String logbusProgressStateCmd = String.format("ps up %s | grep %s | grep %s | grep -v \" grep \" | grep -v \" ps \" | wc -l", logBusPid, logBusPid, "LogBusApplication");
            logger.info("校验守护进程状态命令：" + logbusProgressStateCmd);
            String result = shellService.process(logbusProgressStateCmd);
            try {
                return 0 != Integer.parseInt(result.trim());
            } catch (NumberFormatException e) {
                logger.error("校验守护进程状态命令执行结果错误：" + result);
                return false;
            }
        } catch (IOException e) {
            LoggerUtil.error("logbus 守护进程异常，异常信息：" + e.getMessage());
            logger.error("logbus 守护进程异常，异常信息：", e);
            return false;
        }
    }

    /**
     * 停止守护进程
     */
    public void stopLogBusProcess() {
        String logBusPid = getLogBusPid();
        if (StringUtils.isBlank(logBusPid)) {
            logger.info("守护进程PID不存在！");
            return;
        }

        // SIGTERM asks the process to shut down. The call returns without waiting for the process
        // to exit.
        String logBusStopcmd = String.format("kill -15 %s", logBusPid);
        logger.info("停止守护进程命令：" + logBusStopcmd);

        try {
            shellService.process(logBusStopcmd);
        } catch (IOException e) {
            LoggerUtil.error("执行守护进程停止命令异常：" + e.getMessage());
            logger.error("执行守护进程停止命令异常：", e);
        }
    }

    /**
     * 停止守护进程
     */
    public void stopLogbus() {
        String logBusPid = getLogBusPid();
        if (StringUtils.isBlank(logBusPid)) {
            LoggerUtil.info("== logBus 守护进程没有被启动 ==");
            logger.info("== logBus 守护进程没有被启动 == ");
            return;
        }
        LoggerUtil.info("== 开始停止 守护进程 ==");
        logger.info("== 开始停止 守护进程 ==");

        // SIGTERM is re-sent every 2 seconds until the liveness check returns false. There is no
        // limit on attempts. If the PID file disappears, the check also returns false and the loop
        // ends. Unbinding and deleting the PID file happen only after this loop.
        while (logbusProgressState()) {
            stopLogBusProcess();

            try {
                TimeUnit.SECONDS.sleep(2);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        //解绑检查服务
        unbindServer();

        //删除PID文件
        removeLogBusPidFile();

        LoggerUtil.info("== 成功停止 守护进程 ==");
        logger.info("== 成功停止 守护进程 ==");

    }

    /**
     * 删除守护进程 PID文件
     */
    private void removeLogBusPidFile() {
        try {
            // A failed delete is logged, not thrown, so stopLogbus still logs a successful stop.
            File logbusPidFile = new File(TaLogBusContents.LOG_BUS_PID_FILE);
            if (logbusPidFile.exists()) {
                FileUtils.forceDelete(logbusPidFile);
            }
        } catch (IOException e) {
            e.printStackTrace();
            LoggerUtil.error("删除logbus.pid文件失败： " + e.getMessage());
            logger.error("删除logbus.pid文件失败： " + e.getMessage());
        }
    }

    /**
     * 解绑检查服务，失败不抛出异常
     */
    private void unbindServer() {
        // Unbinding is skipped when no logBusId is configured.
        if (StringUtils.isBlank(logBusProperties.logBusId)) {
            return;
        }

        URI uri = URI.create(logBusProperties.getPushUrl());
        String url = uri.getScheme() + "://" + uri.getAuthority() + "/unbind_server?id=" + logBusProperties.logBusId;

        try {
            String result = HttpRequestUtil.httpGet(url);

            // Only a response body of exactly "true" counts as success. Any other body, or an
            // exception from the request, is only logged.
            if (!"true".equals(result)) {
                logger.error("解绑检查服务失败:" + result);
            }

        } catch (Exception e) {
            logger.error("解绑检查服务失败！", e);
        }
    }
}
