/*
 * Applies a hotfix update. It first shuts Flume down through the injected shutdown command, then
 * hands the release URL and the fixed hotfix archive name to the shared update routine, logging
 * start and completion.
 */
package cn.thinkingdata.ta.logbus.command.impl;

import cn.thinkingdata.ta.logbus.command.InnerCommand;
import cn.thinkingdata.ta.logbus.utils.LoggerUtil;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("update_hotfix")
public class UpdateHotFixLogbusCommand implements InnerCommand {
    private static final Logger logger = LoggerFactory.getLogger(UpdateHotFixLogbusCommand.class);
    @Autowired
    PromptlyShutdownFlume promptlyShutdownFlume;

    @Override
    public void process(HashMap<String, String> commandMap) {
        // Flume is stopped before any download or replacement begins, and the same command map is
        // passed through.
        promptlyShutdownFlume.process(commandMap);
        logger.info("== 开始 更新logBus == ");
        LoggerUtil.info("== 开始 更新logBus == ");
        // The logbus.release.url system property overrides the default release location.
        String remoteUrl = System.getProperty("logbus.release.url", "https://download.example/tools/release/");
        String remoteFilename = "ta-logBus-hotfix.zip";
        // The completion message below is logged once this call returns, with no check of its
        // outcome.
        UpdateLogbusCommand.updateLogbus(remoteUrl, remoteFilename);
        logger.info("== 完成 更新logBus == ");
        LoggerUtil.info("== 完成 更新logBus == ");
    }

    /**
     * Creates the command directly rather than through Spring and runs it with an empty command
     * map.
     */
    public static void main(String[] args) {
        HashMap<String, String> commandMap = new HashMap<>();
        UpdateHotFixLogbusCommand updateLogbusCommand = new UpdateHotFixLogbusCommand();
        updateLogbusCommand.process(commandMap);
    }
}
