/*
 * Runs an interactive health check from a terminal. When the LogBus log file exists it runs the
 * environment check, and when the Flume error log exists it scans that log's last lines for known
 * failure patterns. Each check prints its own findings and returns true on a problem; the results
 * are OR-ed so that the "nothing found" line appears only when neither check found anything. The
 * user may then archive the log directory with tar through ShellService. Any exception inside the
 * run is logged and reported as a generic error rather than thrown.
 */
package cn.thinkingdata.ta.logbus.command.impl;

import cn.thinkingdata.ta.logbus.check.CheckResult;
import cn.thinkingdata.ta.logbus.check.EnvironmentCheckResult;
import cn.thinkingdata.ta.logbus.check.EnvironmentCheckService;
import cn.thinkingdata.ta.logbus.command.InnerCommand;
import cn.thinkingdata.ta.logbus.config.TaLogBusContents;
import cn.thinkingdata.ta.logbus.property.LogBusProperties;
import cn.thinkingdata.ta.logbus.service.ShellService;
import cn.thinkingdata.ta.logbus.utils.LoggerUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import jline.console.ConsoleReader;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 进行项目的排错
 *
 */

@Component("doctor")
public class DoctorCommand implements InnerCommand {

    public static final Logger logger = LoggerFactory.getLogger(DoctorCommand.class);
    /**
     * Recreated on every process call and used only for the archive prompt.
     */
    private ConsoleReader consoleReader;

    @Resource
    EnvironmentCheckService environmentCheckService;

    @Resource
    LogBusProperties logBusProperties;

    @Resource
    ShellService shellService;

    @Override
    public void process(HashMap<String, String> commandMap) {

        // Without an attached console the command does nothing and prints nothing, since the
        // archive prompt needs interactive input.
        if (System.console() != null){
            try {
                consoleReader = new ConsoleReader();
                LoggerUtil.info("== 健康检查任务开始 ==");
                logger.info("== 健康检查任务开始 ==");
                boolean hasError = false;

                File logBusLogFile = new File(TaLogBusContents.LOG_BUS_LOG_FILE);
                if (logBusLogFile.exists()){
                    hasError = logBusLogCheck(logBusLogFile);
                }
                File flumeErrorFile = new File(TaLogBusContents.FLUME_ERROR_LOG_FILE);
                if (flumeErrorFile.exists()){
                    // The check is placed before "||" so it still runs and prints its findings
                    // when the environment check has already failed.
                    hasError = flumeErrorLogCheck(flumeErrorFile) || hasError;
                }

                if (!hasError){
                    LoggerUtil.info("== 暂无排查出异常 ==");
                    logger.info("== 暂无排查出异常 ==");
                }
                // The escape sequences color the prompt green on ANSI terminals; only an exact
                // lowercase "y" triggers the archive.
                String input = consoleReader.readLine("\u001b[32m是否需要压缩日志文件？（需要请输入'y'）\u001b[0m");
                if ("y".equals(input)) {
                    // Any earlier archive is removed first. The success line is printed only when tar
                    // could be run.
                    new File("log.tar.gz").delete();
                    String cmd = "tar -zcvf log.tar.gz " + TaLogBusContents.LOG_PATH;
                    try {
                        shellService.process(cmd);
                        LoggerUtil.info("在当前目录下已生成log.tar.gz文件");
                    } catch (IOException e) {
                        logger.error("压缩日志文件错误！", e);
                    }
                }

                logger.info("== 健康检查任务结束 ==");
                LoggerUtil.info("== 健康检查任务结束 ==");
                logger.info("== 健康检查任务结束 ==");
            }
            catch (Exception e){
                logger.error("执行doctor命令出错！", e);
                LoggerUtil.error("执行doctor命令出错，请联系开发人员！");
            }
        }
    }

    private boolean logBusLogCheck(File logBusLogFile){
        // Runs the environment check, prints its errors and returns true when any item failed.
        EnvironmentCheckResult environmentCheckResult = environmentCheckService.check();
        if (!environmentCheckResult.isAllOk()){
            environmentCheckResult.printError();
            return true;
        }
        return false;
    }

    private boolean flumeErrorLogCheck(File flumeErrorFile){
        // null means the file was too short or could not be read, which counts as no error found.
        List<String> errList = getLastHundredList(flumeErrorFile);
        if (errList == null){
            return false;
        }
        // Keyed by error kind so that a kind seen on many lines is printed once; putIfAbsent keeps
        // the first result.
        Map<String, CheckResult> map = new HashMap<>();
        for (String err : errList){
            // A line that matches a JSON pattern is not also tested for OutOfMemoryError.
            if (err.contains("JSONException: unclosed string") || err.contains("JSONException: syntax error")){
                map.putIfAbsent("JSON", CheckResult.fail("", "源数据格式有误，请检查"));
            }
            else if (err.contains("OutOfMemoryError")){
                map.putIfAbsent("OOM", CheckResult.fail("", "发现内存溢出，请调大MAX_MEMORY字段"));
            }
        }
        if (map.size() > 0){
            map.values().forEach(CheckResult::print);
            return true;
        }
        return false;
    }

    private List<String> getLastHundredList(File errorFile) {
        // Reads the file backwards from its last byte. Each time a newline or carriage-return byte
        // is found, readLine returns the line that follows it, so lines are collected newest
        // first.
        try (RandomAccessFile r = new RandomAccessFile(errorFile, "r")) {

            long nextEnd = r.length() - 1;
            // A file of zero or one byte returns null.
            if (nextEnd <= 0) {
                return null;
            }
            r.seek(nextEnd);
            List<String> list = new ArrayList<String>(100);
            // Stops at the start of the file or once the list holds more than 100 lines.
            while (nextEnd >= 0 && list.size() <= 100) {
                int c = r.read();
                if (c == '\n' || c == '\r') {
                    String result = r.readLine();
                    if (StringUtils.isNotBlank(result)) save(result, list);
                    // Together with the decrement below, this steps back two bytes past a line
                    // break.
                    nextEnd--;
                }
                nextEnd--;
                if (nextEnd >= 0) {
                    r.seek(nextEnd);
                    // At offset 0 there is no preceding break, so the first line of the file is
                    // read directly.
                    if (nextEnd == 0) {
                        save(r.readLine(), list);
                    }
                }
            }
            return list;
        } catch (IOException e) {
            logger.error("读取日志失败：", e);
        }
        return null;
    }

    /**
     * Appends a line unless it is blank or indented. Indented lines, such as the tab-led frames of
     * a stack trace, are dropped so that only message lines are matched.
     */
    private void save(String result, List<String> errList){

        if (StringUtils.isBlank(result)){
            return;
        }
        if (result.startsWith(" ") || result.startsWith("\t")){
            return;
        }
        errList.add(result);
    }
}
