/*
 * Prints the progress command's report in two parts. First, FileService lists tail positions,
 * where each cell's column key is a file path and its value the offset reached. The command sums
 * file sizes and offsets into one progress bar and lists unfinished files up to printCount.
 * Second, it reads the speed file, a JSON object of sources whose values hold one object per sink
 * with a count, and prints the summed count for each source.
 */
package cn.thinkingdata.ta.logbus.command.impl;

import cn.thinkingdata.ta.logbus.command.InnerCommand;
import cn.thinkingdata.ta.logbus.config.TaLogBusContents;
import cn.thinkingdata.ta.logbus.property.LogBusProperties;
import cn.thinkingdata.ta.logbus.service.FileService;
import cn.thinkingdata.ta.logbus.utils.LoggerUtil;
import cn.thinkingdata.ta.logbus.utils.ProgressBar;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Table;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * @desc 显示文件传输进度、未完成的文件和各数据源的上传速度
 */
@Component("progress")
public class ProgressCommand implements InnerCommand {
    private static final Logger logger = LoggerFactory.getLogger(ProgressCommand.class);

    @Resource
    FileService fileService;

    @Resource
    LogBusProperties logBusProperties;

    @Override
    public void process(HashMap<String, String> commandMap) {
        LoggerUtil.info("== 文件传输进度 ==");
        long totalSize = 0;
        long sentSize = 0;
        int fileCount = 0;
        List<String> unfinished = new ArrayList<>();
        for (Table.Cell<String, String, Long> cell : fileService.listTailFile().cellSet()) {
            File file = new File(cell.getColumnKey());
            // Deleted files and files with no recorded offset are left out of every total.
            if (!file.exists() || cell.getValue() == null) {
                continue;
            }
            long size = file.length();
            // Clamped to the file's length, so a file that shrank below its offset counts as done
            // instead of passing 100%.
            long pos = Math.min(cell.getValue(), size);
            fileCount++;
            totalSize += size;
            sentSize += pos;
            if (pos < size) {
                unfinished.add(String.format("文件:%s ,总共:%.2fk ,已传输:%.2fk ,当前进度:%d%%", file.getPath(),
                        size / 1024.0, pos / 1024.0, pos * 100 / size));
            }
        }
        ProgressBar progressBar = new ProgressBar();
        progressBar.initProgress();
        try {
            progressBar.printProgress(sentSize, totalSize);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so a caller can still see it.
            Thread.currentThread().interrupt();
        }
        LoggerUtil.info("");
        LoggerUtil.info("当前文件总数: " + fileCount + ",未完成文件数: " + unfinished.size());
        // printCount caps how many unfinished files are listed; the count above still covers all
        // of them.
        unfinished.stream().limit(logBusProperties.printCount).forEach(LoggerUtil::info);

        LoggerUtil.info("== 上传速度 ==");
        File speedFile = new File(TaLogBusContents.SPEED_FILE);
        if (!speedFile.exists()) {
            LoggerUtil.info("暂无上传速度统计");
            return;
        }
        try {
            JSONObject speed = JSONObject.parseObject(FileUtils.readFileToString(speedFile, StandardCharsets.UTF_8));
            for (Map.Entry<String, Object> source : speed.entrySet()) {
                int count = 0;
                // E.g. {"r_a":{"s_a_0":{"count":5},"s_a_1":{"count":3}}} prints source r_a at 8/s;
                // a missing count adds 0.
                for (Object sink : ((JSONObject) source.getValue()).values()) {
                    count += ((JSONObject) sink).getIntValue("count");
                }
                LoggerUtil.info("source: " + source.getKey() + ", 上传速度: " + count + "/s");
            }
        } catch (Exception e) {
            // A malformed file or a value that is not an object lands here; sources printed before
            // the failure stay printed.
            logger.error("读取上传速度失败：", e);
            LoggerUtil.error("读取上传速度失败：" + e.getMessage());
        }
    }
}
