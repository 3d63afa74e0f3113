/*
 * Collects the files being tailed, with the Long values recorded for them, from per-appid position
 * files into a Guava table keyed by appid and then file name. The configured map from appid to
 * position location drives the lookup: a blank appid reads every entry, otherwise only the given
 * one is read.
 */
package cn.thinkingdata.ta.logbus.service;

import cn.thinkingdata.ta.logbus.property.LogBusProperties;
import cn.thinkingdata.ta.logbus.utils.CommonUtil;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FileService {

    private static final Logger logger = LoggerFactory.getLogger(FileService.class);

    @Autowired
    LogBusProperties logBusProperties;

    public Table<String, String, Long> listTailFile() {
        // An empty appid selects the read-all branch of the overload below.
        return listTailFile("");
    }

    /**
     * 获取所有AppId或指定AppId下的正在tail文件名称列表
     */
    public Table<String, String, Long> listTailFile(String appId) {
        // Rows are appids, columns are file names; an empty table is returned when nothing is
        // found.
        Table<String, String, Long> tailFiles = HashBasedTable.create();
        // 从Position文件中获取各APPID下的所有tail文件名称
        Map<String, String> taildirPositionMap = logBusProperties.getTaildirPositionMap();
        // 读取所有APPID下的position文件
        if(StringUtils.isBlank(appId)) {
            for (Map.Entry<String, String> entry : taildirPositionMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                readPositionFile(tailFiles, key, value);
            }
            return tailFiles;
        }
        // 读取指定APPID下的position文件
        String taildirPosition = taildirPositionMap.get(appId);
        // An appid with no mapping, or a blank one, is logged and yields an empty table rather
        // than an error.
        if(StringUtils.isBlank(taildirPosition)) {
            logger.info("指定APPID的position目录不存在！");
            return tailFiles;
        }
        readPositionFile(tailFiles, appId, taildirPosition);
        return tailFiles;
    }

    /**
     * Loads the position map through CommonUtil and copies every entry into the row for appId; put
     * replaces any existing cell with the same file name.
     */
    private void readPositionFile(Table<String, String, Long> tailFiles, String appId, String taildirPosition) {
        Map<String, Long> map = CommonUtil.loadPositionFile(taildirPosition);
        for (Map.Entry<String, Long> entry : map.entrySet()) {
            tailFiles.put(appId, entry.getKey(), entry.getValue());
        }
    }

}
