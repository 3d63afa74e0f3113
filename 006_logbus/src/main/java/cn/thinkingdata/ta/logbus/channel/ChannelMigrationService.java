/*
 * Moves per-app position data from an older flat layout under POSITION_DIR into per-appId
 * locations: filechannel directories in one method, taildir position files in the other. Each
 * method walks the configured appId list in order, so an app's old data is matched only by its
 * index in that list. Both return the collected IO failure messages, which is empty when every
 * attempted move succeeded or nothing needed moving.
 */
package cn.thinkingdata.ta.logbus.channel;

import cn.thinkingdata.ta.logbus.config.TaLogBusContents;
import cn.thinkingdata.ta.logbus.property.LogBusProperties;
import cn.thinkingdata.ta.logbus.utils.Hex26;
import cn.thinkingdata.ta.logbus.utils.LoggerUtil;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ChannelMigrationService {

    private static final Logger logger = LoggerFactory.getLogger(ChannelMigrationService.class);

    @Autowired
    LogBusProperties logBusProperties;

    /**
     * 将旧版原来的filechannel文件夹迁移到新版本
     *
     */
    public String migrationChannel() {

        StringBuilder checkResult = new StringBuilder();

        // oldChannelIndex counts across every appId and channel, while newChannelIndex starts at
        // 26 and advances once per appId. With two appIds and threadNum 3, the second app's
        // channel 1 first looks for filechannel_ plus Hex26(27) plus "1", then falls back to
        // filechannel_4.
        int oldChannelIndex = 0;
        int newChannelIndex = 26;

        for (String appId : logBusProperties.getAppIdList()) {
            for (int channelIndex = 0; channelIndex < logBusProperties.getThreadNum(); channelIndex++) {

                // The Hex26-named directory is tried first, and the flat numbered directory only
                // when it is absent.
                File oldChannel = new File(TaLogBusContents.POSITION_DIR + "/filechannel_" + Hex26.toHex26(newChannelIndex) + channelIndex);
                if (!oldChannel.exists()) {
                    oldChannel = new File(TaLogBusContents.POSITION_DIR + "/filechannel_" + oldChannelIndex);
                }

                File newChannel = new File(TaLogBusContents.POSITION_DIR + appId + "/filechannel_" + channelIndex);

                // When neither old directory exists, nothing happens for this channel. An existing
                // target is logged and left untouched rather than overwritten, and the loop moves
                // on.
                if(oldChannel.exists()){
                    try{
                        if (!newChannel.exists()) {
                            logger.info("== 触发新旧版本channel 文件夹迁移动作 ==");
                            logger.info(oldChannel.getName() + " =>> /position/" + appId + "/filechannel_" + channelIndex);
                            FileUtils.moveDirectory(oldChannel, newChannel);
                        } else {
                            LoggerUtil.error("fileChannel 迁移失败，目标目录已经存在！");
                        }
                    } catch (IOException e) {
                        // Failures are collected instead of thrown, so the remaining channels are
                        // still attempted.
                        checkResult.append("filechannel 迁移失败，异常信息：").append(e.getMessage());
                    }
                }

                oldChannelIndex++;
            }
            // This advances only after all threadNum channels of the current appId, so each app
            // gets its own Hex26 prefix.
            newChannelIndex++;
        }

        return checkResult.toString();
    }

    /**
     * 迁移旧版本taildir_position文件
     *
     */
    public String migrationTaildirPosition(){

        StringBuilder checkResult = new StringBuilder();

        int appIdNum = logBusProperties.getAppIdList().size();

        for (int i = 0; i < appIdNum; i++){
            String appId = logBusProperties.getAppIdList().get(i);

            File oldChannel;
            // The first appId owns the unsuffixed file, and the app at any other index i uses
            // suffix i+1. Index 1 therefore maps to taildir_position_2.json.
            if(i==0){
                oldChannel = new File(TaLogBusContents.POSITION_DIR + "taildir_position.json");
            } else {
                oldChannel = new File(TaLogBusContents.POSITION_DIR + "taildir_position_" + (i+1) + ".json");
            }

            if(oldChannel.exists()) {
                File newChannel = new File(logBusProperties.getPositionFile(appId));

                if (!newChannel.exists()) {
                    try {
                        logger.info("== 触发新旧版本channel 文件夹迁移动作 ==");
                        logger.info(oldChannel.getName() + " =>> /position/" + appId + "/taildir_position.json");
                        FileUtils.moveFile(oldChannel, newChannel);
                    } catch (IOException e) {
                        logger.error("taildir_position 迁移失败！", e);
                        checkResult.append("taildir_position 迁移失败，异常信息：").append(e.getMessage());
                    }
                } else {
                    LoggerUtil.error("taildir_position 迁移失败，目标目录已经存在！");
                    // Unlike the channel migration, an existing target position file stops the
                    // whole process with status -1.
                    System.exit(-1);
                }
            }

        }

        return checkResult.toString();
    }

}
