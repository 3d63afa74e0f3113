/*
 * Deletes tailed log files that have been fully read and are old enough, then removes their dated
 * parent directory once it is empty. Each run reads a table of appId, file path and consumed
 * position from FileService. It compares each existing file's length with that position and asks
 * DateUtil.isDelete whether the modification time has passed the configured unit and offset. A
 * deleted file's parent directory goes too, but only if its name matches a date format configured
 * for that appId and nothing is left in it.
 */
package cn.thinkingdata.ta.logbus.schedule;

import cn.thinkingdata.ta.logbus.property.LogBusProperties;
import cn.thinkingdata.ta.logbus.service.FileService;
import cn.thinkingdata.ta.logbus.utils.DateUtil;

import com.google.common.collect.Table;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 删除传输完成的文件
 *
 */
@Component
public class RemoveFinishedFile implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(RemoveFinishedFile.class);

    @Autowired
    FileService fileService;
    @Autowired
    LogBusProperties logBusProperties;

    @Override
    public void run() {
        try {
            logger.info("== 删除传输完成的文件定时任务开始 ==");
            String unit = logBusProperties.unitRemove;
            long offset = logBusProperties.offsetRemove;
            // Taken once per run, so every file in this pass is judged against the same instant.
            long now = System.currentTimeMillis();
            //获取文件 path名 path所对应的文件消费位置
            Table<String, String, Long> tailJson = fileService.listTailFile();
            Set<Table.Cell<String, String, Long>> tableSet = tailJson.cellSet();
            //循环判断每个文件的消费完成状态
            for (Table.Cell<String, String, Long> data : tableSet) {
                String appId = data.getRowKey();
                String fileName = data.getColumnKey();
                Long pos = data.getValue();
                // Table cells with a missing path or position are skipped, as are files already
                // gone from disk.
                if (fileName == null || pos == null) continue;
                File fileProperty = new File(fileName);
                if (!fileProperty.exists()) {
                    continue;
                }

                long fileSize = fileProperty.length();
                long lastModified = fileProperty.lastModified();
                boolean flag = DateUtil.isDelete(unit, offset, lastModified, now);
                logger.info("==file Name " + fileProperty + "===unit =" + unit + "===offset =" + offset + "===lastModified =" + lastModified + "===now =" + now);
                // A file counts as finished only when its consumed position equals its current
                // length (for example pos 2048 and length 2048). A file still being written to, or
                // read, stays in place.
                if (fileSize == pos && flag) {
                    //删除文件
                    if (fileProperty.delete()) {
                        //如果文件和目录文件URL格式相同(xxx/${YYYYMMdd}/文件) 目录文件没有消费文件存在就删除目录文件
                        File file = new File(fileName);
                        File parentFile = file.getParentFile();
                        String parentFileName = parentFile.getName();
                        //获取各appId配置的所有日期格式
                        Map<String, List<String>> allFormat = logBusProperties.getDateFormat();
                        // Counts how many of this appId's configured date formats the directory
                        // name matches. Any match is enough to treat the directory as a dated
                        // folder that may be removed.
                        int i = 0;
                        for (String format : allFormat.get(appId)) {
                            if (DateUtil.isDate(parentFileName, format))
                                i++;
                        }
                        File[] files = parentFile.listFiles();
                        // listFiles runs after the file is deleted, so an empty result means this
                        // was the last file in the folder.
                        if ((files == null || files.length == 0) && i > 0) {
                            if (parentFile.delete()) {
                                logger.info("删除文件夹:" + parentFile.getAbsolutePath());
                            }
                        }
                        logger.info("删除文件:" + fileProperty.getAbsolutePath());
                    }
                }
            }
            logger.info("== 删除传输完成的文件定时任务结束 ==");
        } catch (Exception e) {
            // Any exception ends the whole pass, including files not yet checked. It is logged and
            // not rethrown, so the next scheduled run starts fresh.
            logger.error("delete file with error ", e);
        }
    }
}
