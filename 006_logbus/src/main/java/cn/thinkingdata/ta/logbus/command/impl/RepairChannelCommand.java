/*
 * Interactively repairs one file channel at a time from a terminal. It asks for an APPID and a
 * channel number and checks that POSITION_DIR/<appid>/filechannel_<n> exists. It then stops LogBus
 * and Flume through GracefulaShutdownFlume, runs Flume's FCINTEGRITYTOOL on the channel's data
 * directory, and deletes the channel's checkpoint and backCheckpoint. The loop repeats while the
 * user answers "y", and I/O failures end the command with a logged error.
 */
package cn.thinkingdata.ta.logbus.command.impl;

import cn.thinkingdata.ta.logbus.command.InnerCommand;
import cn.thinkingdata.ta.logbus.config.TaLogBusContents;
import cn.thinkingdata.ta.logbus.service.ShellService;
import cn.thinkingdata.ta.logbus.utils.LoggerUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.annotation.Resource;

import jline.console.ConsoleReader;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * @Description :
 *      检查意外退出导致的position数据丢失问题，对其进行恢复
 */

@Component("repair_channel")
public class RepairChannelCommand implements InnerCommand {

    private static final Logger logger = LoggerFactory.getLogger(RepairChannelCommand.class);
    private ConsoleReader consoleReader;

    @Resource
    private GracefulaShutdownFlume gracefulaShutdownFlume;
    @Resource
    private ShellService shellService;
    @Override
    public void process(HashMap<String, String> commandMap) {

        try{
            if (System.console() == null) {
                LoggerUtil.error("repair_channel 需要在终端中运行");
                return;
            }
            consoleReader = new ConsoleReader();
            while(true){
                String appId;
                String channelName;
                // The path is rebuilt from POSITION_DIR on every pass, so a wrong entry never
                // carries over into the next attempt.
                String path = TaLogBusContents.POSITION_DIR;
                //输入需要修复channel的appid
                appId = consoleReader.readLine("请输入将要修复的channel所属的APPID：");
                path += "/" + appId;
                File f = new File(path);
                if (!f.exists()){
                    consoleReader.println("APPID不存在，请输入position目录中已存在的APPID");
                    // An unknown APPID restarts the prompt from the APPID question.
                    continue;
                }
                //输入需要修复的channel编号
                channelName = consoleReader.readLine("请输入将要修复的channel编号：");
                path += "/filechannel_" + channelName;
                f = new File(path);
                if (!f.exists()){
                    consoleReader.println("channel编号不存在，请重新输入：");
                    // An unknown channel number also returns to the APPID question, not just the
                    // channel one.
                    continue;
                }
                //关闭flume进程
                gracefulaShutdownFlume.process(commandMap);
                //恢复数据文件
                String cmd = TaLogBusContents.TGA_FLUME_LIB_DIR + "/bin/flume-ng tool --conf ./conf FCINTEGRITYTOOL -l " + path + "/data";
                // The returned string is echoed to the console as is.
                String result = shellService.processWithoutReplace(cmd);
                LoggerUtil.info(result);
                //删除备份文件和检查点文件
                File backCheckpoint = new File(path + "/backCheckpoint");
                if(backCheckpoint.exists()){
                    FileUtils.forceDelete(backCheckpoint);
                }
                File checkpoint = new File(path + "/checkpoint");
                if(checkpoint.exists()){
                    FileUtils.forceDelete(checkpoint);
                }
                String isContinue = consoleReader.readLine("channel：" + channelName + " 已修复完毕，如果需要继续修复，请输入y，其他输入将会退出：");
                // Any answer other than exactly "y", including empty input, ends the command.
                if (!"y".equals(isContinue)){
                    return;
                }
            }
        }catch (IOException e){
            logger.error("执行repair_channel命令错误！", e);
        }
    }
}
