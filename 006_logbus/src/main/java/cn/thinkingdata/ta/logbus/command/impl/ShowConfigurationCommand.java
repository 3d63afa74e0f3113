package cn.thinkingdata.ta.logbus.command.impl;

import cn.thinkingdata.ta.logbus.command.InnerCommand;
import cn.thinkingdata.ta.logbus.utils.LoggerUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * @desc 显示 "TA-LogBus配置文本" 信息
 */
@Component("show_conf")
public class ShowConfigurationCommand implements InnerCommand {
    private static final Logger logger = LoggerFactory.getLogger(ShowConfigurationCommand.class);
    String tgaConfPath = System.getProperty("ta.log.conf");

    @Override
    public void process(HashMap<String, String> commandMap) {
        try (InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(new File(tgaConfPath)))) {
            Properties properties = new Properties();
            properties.load(inputStreamReader);
            Iterator<Map.Entry<Object, Object>> entrySet = properties.entrySet().iterator();
            // 容器准备  keyLength --> Key + Value .....
            SortedMap<Integer, StringBuilder> sortedMap = new TreeMap<>();

            while (entrySet.hasNext()) {
                Map.Entry<Object, Object> tempSet = entrySet.next();
                String key = String.valueOf(tempSet.getKey());
                int keyLength = key.length();
                StringBuilder temp = sortedMap.getOrDefault(keyLength, new StringBuilder());
                String key2 = keyLength <= 6 ? key + "\t\t" : keyLength < 16 ? key + "\t" : key;
                temp.append(key2).append(" : ").append(tempSet.getValue()).append("\n");// key:value\n
                sortedMap.put(keyLength, temp);
            }
            // 整理输出信息，合并输出
            StringBuilder stringBuffer = new StringBuilder("      \t***Profile information(配置文件信息)***\n");
            Set<Map.Entry<Integer, StringBuilder>> entry = sortedMap.entrySet();
            for (Map.Entry<Integer, StringBuilder> temp : entry) {
                stringBuffer.append(temp.getValue());
            }
            logger.info(stringBuffer.toString());
            LoggerUtil.info(stringBuffer.toString());
        } catch (Exception e) {
            logger.error("Configure file(conf/logBus.conf) with error " + e.getMessage());
            LoggerUtil.error("Configure file(conf/logBus.conf) with error " + e.getMessage());
        }
        logger.info("************************************************************");
        LoggerUtil.info("************************************************************");
    }
}
