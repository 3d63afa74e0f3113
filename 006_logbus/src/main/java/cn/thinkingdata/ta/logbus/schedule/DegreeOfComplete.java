/*
 * Periodically logs how far each tailed file has been read. run() takes a table from FileService
 * whose column key is a file path and whose value is the read position. It compares each position
 * with the file's current size and logs finished files, untouched files and per-file percentages.
 * finishedList lives across runs on the same instance, so a finished file is reported once, until
 * a change within the last three minutes, checked by isRemove, makes it eligible again.
 */
package cn.thinkingdata.ta.logbus.schedule;

import cn.thinkingdata.ta.logbus.property.LogBusProperties;
import cn.thinkingdata.ta.logbus.service.FileService;

import com.google.common.collect.Table;

import java.io.File;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 传输文件进度统计
 */

@Component
public class DegreeOfComplete implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(DegreeOfComplete.class);

    /**
     * A CopyOnWriteArraySet, so iteration and updates from different threads do not throw
     * ConcurrentModificationException.
     */
    private final CopyOnWriteArraySet<String> finishedList = new CopyOnWriteArraySet<>();

    @Autowired
    FileService fileService;

    @Autowired
    LogBusProperties logBusProperties;

    @Override
    public void run() {
            logger.info("== 文件传输进度统计任务开始 ==");
            try {
                // With the file-count limit switched off, the whole report is skipped.
                if (!logBusProperties.isLimitFile) {
                    logger.info("== 由于关闭了文件数量检查，文件传输进度不再统计 ==");
                    logger.info("== 文件传输进度统计任务结束 ==");
                    return;
                }
                Table<String, String, Long> tailNows = fileService.listTailFile();
                if (tailNows == null || tailNows.size() == 0) {
                    logger.info("== 文件传输进度统计任务结束 ==");
                    return;
                }
                StringBuilder finishedCollection = new StringBuilder();
                StringBuilder zeroCollection = new StringBuilder();
                Set<Table.Cell<String, String, Long>> cellSet = tailNows.cellSet();
                int fileCount = cellSet.size();
                if (fileCount == 0) {
                    logger.info("== 文件传输进度统计任务结束 ==");
                    return;
                }
                for (Table.Cell<String, String, Long> data : cellSet) {
                    String fileName = data.getColumnKey();
                    Long pos = data.getValue();
                    if (fileName == null || pos == null) {
                        continue;
                    }
                    File fileProperty = new File(fileName);
                    if (!fileProperty.exists()) {
                        continue;
                    }

                    long lastModified = fileProperty.lastModified();
                    // A finished file is skipped unless it changed within the last three minutes;
                    // in that case it is dropped from the set and measured again.
                    if (finishedList.contains(fileName)) {
                        if (!isRemove(lastModified)) {
                            continue;
                        }
                        finishedList.remove(fileName);
                    }

                    long fileSize = fileProperty.length();
                    // Empty files appear in no list and get no percentage, which also avoids a
                    // division by zero below.
                    if (fileSize == 0) {
                        continue;
                    }

                    if (pos == 0) {
                        zeroCollection.append(fileName).append("\n");
                    } else if (fileSize == pos && !finishedList.contains(fileName)) {
                        finishedCollection.append(fileName).append("\n");
                        finishedList.add(fileName);
                    } else {
                        // Sizes are shown in KiB with two decimals, and the percentage uses
                        // integer division, e.g. 512 bytes read of 2048 gives 25%. A position
                        // beyond the current size also lands here.
                        String format = String.format("文件:%s ,总共:%.2fk ,已传输:%.2fk ,当前进度:%d%%", fileName,
                                (fileSize / 1024.0), (pos / 1024.0), (pos * 100 / fileSize));
                        logger.info(format);
                    }
                }

                String finishedTemp = finishedCollection.toString();

                if (finishedTemp.length() > 0) {
                    // The substring drops the trailing newline left by the last append.
                    String content = "已完成传输: \n" + finishedTemp.substring(0, finishedTemp.length() - 1);
                    logger.info(content);
                }

                String zeroTemp = zeroCollection.toString();
                if (zeroTemp.length() > 0) {
                    String content = "待传输: \n" + zeroTemp.substring(0, zeroTemp.length() - 1);
                    logger.info(content);
                }

                // Drops paths no longer in the table before counting; the percentage uses integer
                // division, e.g. 3 finished of 8 files logs 37%.
                finishedList.retainAll(tailNows.columnKeySet());
                int finishedCount = finishedList.size();
                String content = "当前文件总数: " + fileCount + ",已传输文件数: " + finishedCount + ",完成进度: " + finishedCount * 100 / fileCount + "%";
                logger.info(content);

            } catch (Exception e) {
                logger.error("文件传输进度统计任务异常，异常信息：", e);
            }

            logger.info("== 文件传输进度统计任务结束 ==");

    }

    private boolean isRemove(long modified) {
        long now = System.currentTimeMillis();
        long diff = now - modified;
        // True when the file changed at most 180000 ms (three minutes) ago.
        return diff <= 3 * 60 * 1000;
    }
}
