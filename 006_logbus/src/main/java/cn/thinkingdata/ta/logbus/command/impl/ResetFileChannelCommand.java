/*
 * Handles "reset_file_channel". It stops Flume, then walks POSITION_DIR and queues for deletion
 * three kinds of entries: old top-level filechannel directories, APPID directories whose APPID is
 * no longer in the LogBusProperties APPID list, and the filechannel* subdirectories of APPID
 * directories that are still configured. Each queued file gets up to three delete attempts, and
 * failures are logged by name. The command exits early when the position directory is missing or
 * empty, or when nothing is queued.
 */
package cn.thinkingdata.ta.logbus.command.impl;

import cn.thinkingdata.ta.logbus.command.InnerCommand;
import cn.thinkingdata.ta.logbus.config.TaLogBusContents;
import cn.thinkingdata.ta.logbus.property.LogBusProperties;
import cn.thinkingdata.ta.logbus.service.FlumeProgressOperationService;
import cn.thinkingdata.ta.logbus.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("reset_file_channel")
public class ResetFileChannelCommand implements InnerCommand {

    private final Logger logger = LoggerFactory.getLogger(ResetFileChannelCommand.class);
    @Resource
    FlumeProgressOperationService flumeProgressOperationService;
    @Resource
    LogBusProperties logBusProperties;

    @Override
    public void process(HashMap<String, String> commandMap) {

        logger.info("清理file channel里的filechannel");
        // Flume is stopped before anything is scanned or removed, and it stays stopped even when
        // the method returns early.
        flumeProgressOperationService.securityStopFlume();
        File position = new File(TaLogBusContents.POSITION_DIR);
        if (!position.exists()){
            logger.info("position文件不存在！");
            return;
        }
        File[] appIdFileList = position.listFiles();
        if (appIdFileList == null || appIdFileList.length == 0){
            logger.info("position目录为空！");
            return;
        }
        List<File> deleteList = new ArrayList<>();

        for (File appIdFile : appIdFileList) {
            String appId = appIdFile.getName();
            // Plain files directly under POSITION_DIR are ignored. Top-level directories named
            // filechannel* are from an old version and are removed.
            if (appIdFile.isDirectory()){
                if (appId.startsWith("filechannel")){
                    logger.info("老版本的filechannel,待删除：" + appId);
                    deleteList.add(appIdFile);
                    continue;
                }
                // A removed APPID loses its whole directory, not just its channels.
                if (!logBusProperties.getAppIdList().contains(appId)){
                    logger.info("appid:" + appId + "项目配置已删除，删去相应的position");
                    deleteList.add(appIdFile);
                    continue;
                }
                File[] files = appIdFile.listFiles();
                // Directories with fewer than two entries are left alone. For example,
                // position/app1 holding only filechannel_0 keeps it, while one holding
                // filechannel_0 and filechannel_1 loses both.
                if (files == null || files.length < 2){
                    continue;
                }
                for (File fileChannelFile : files){
                    // Other entries in an APPID directory, such as plain files or directories not
                    // starting with "filechannel", are kept.
                    if (!fileChannelFile.isDirectory()){
                        continue;
                    }
                    if (!fileChannelFile.getName().startsWith("filechannel")){
                        continue;
                    }
                    deleteList.add(fileChannelFile);
                }
            }
        }

        if (deleteList.size() == 0){
            logger.info("没有待删除文件");
            return;
        }

        logger.info("flume进程已关闭，待删除文件数量：" + deleteList.size());
        for (File file : deleteList){
            // Each pass re-checks existence, so a file that is gone after the first attempt is not
            // deleted again.
            for (int i = 0;file.exists() && i < 3; i++){
                FileUtil.forceDelete(file);
            }
            if (file.exists()){
                logger.error(file.getName() + "文件删除失败！");
            }
        }

        logger.info("已删除文件数量：" + deleteList.size());
    }
}
