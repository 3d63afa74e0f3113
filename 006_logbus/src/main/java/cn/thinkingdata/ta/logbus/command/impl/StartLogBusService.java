/*
 * Records in the lock file that the component is running. It does this by serialising a one-entry
 * map to JSON and writing it to the fixed lock-file path.
 */
package cn.thinkingdata.ta.logbus.command.impl;

import cn.thinkingdata.ta.logbus.command.InnerCommand;
import cn.thinkingdata.ta.logbus.config.FlumeComponentState;
import cn.thinkingdata.ta.logbus.config.TaLogBusContents;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * @desc 将组件状态 RUNNING 以 JSON 形式写入锁文件
 */
@Component("start_service")
public class StartLogBusService implements InnerCommand {

    private final Logger logger = LoggerFactory.getLogger(StartLogBusService.class);

    @Override
    public void process(HashMap<String, String> commandMap) {

        Map<String, String> status = new HashMap<>(1);
        status.put("component", FlumeComponentState.RUNNING.getValue());
        File lockFile = new File(TaLogBusContents.LOCK_FILE);
        // Produces a single-field object {"component": <RUNNING value>}.
        String jsonStr = JSON.toJSONString(status);
        try {
            // The false flag overwrites any previous content instead of appending. A write failure
            // is only logged, so the command still returns normally.
            FileUtils.write(lockFile, jsonStr, "UTF-8", false);
        } catch (IOException e) {
            logger.error("write file with IOException", e);
        }
    }
}
