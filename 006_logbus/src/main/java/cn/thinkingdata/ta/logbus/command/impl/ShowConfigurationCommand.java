/*
 * Prints the loaded configuration file to both loggers, grouped by key length. It reads the file
 * named by the ta.log.conf system property as properties, formats each entry as a padded "key :
 * value" line, and collects the lines in a map ordered by key length. Any failure while reading or
 * parsing is logged as an error instead of the listing. A closing star banner is logged in every
 * case.
 */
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
    /**
     * Read once when the bean is created. If the property is unset, the value is null and new
     * File(null) throws, which the catch block logs.
     */
    String tgaConfPath = System.getProperty("ta.log.conf");

    @Override
    public void process(HashMap<String, String> commandMap) {
        try (InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(new File(tgaConfPath)))) {
            Properties properties = new Properties();
            properties.load(inputStreamReader);
            Iterator<Map.Entry<Object, Object>> entryIterator = properties.entrySet().iterator();
            // 容器准备  keyLength --> Key + Value .....
            SortedMap<Integer, StringBuilder> sortedMap = new TreeMap<>();

            while (entryIterator.hasNext()) {
                Map.Entry<Object, Object> propertyEntry = entryIterator.next();
                String key = String.valueOf(propertyEntry.getKey());
                int keyLength = key.length();
                // A fresh builder is used only when no key of this length has been seen yet; the
                // put below stores it so later keys of the same length append to it.
                StringBuilder lines = sortedMap.getOrDefault(keyLength, new StringBuilder());
                // Keys of up to 6 characters get two tabs, 7–15 get one, and 16 or more get none.
                // For example, "port" becomes "port\t\t".
                String paddedKey = keyLength <= 6 ? key + "\t\t" : keyLength < 16 ? key + "\t" : key;
                lines.append(paddedKey).append(" : ").append(propertyEntry.getValue()).append("\n");// key:value\n
                sortedMap.put(keyLength, lines);
            }
            // 整理输出信息，合并输出
            StringBuilder output = new StringBuilder("      \t***Profile information(配置文件信息)***\n");
            // TreeMap iterates keys in ascending order, so groups for shorter keys print first.
            // Within one group, lines keep the order of the Properties iteration.
            for (Map.Entry<Integer, StringBuilder> linesByKeyLength : sortedMap.entrySet()) {
                output.append(linesByKeyLength.getValue());
            }
            logger.info(output.toString());
            LoggerUtil.info(output.toString());
        } catch (Exception e) {
            logger.error("Configure file(conf/logBus.conf) with error " + e.getMessage());
            LoggerUtil.error("Configure file(conf/logBus.conf) with error " + e.getMessage());
        }
        // Logged after both success and failure, so the listing or error is always followed by
        // this banner.
        logger.info("************************************************************");
        LoggerUtil.info("************************************************************");
    }
}
