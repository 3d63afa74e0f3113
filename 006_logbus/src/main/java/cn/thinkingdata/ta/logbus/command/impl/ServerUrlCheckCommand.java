/*
 * Handles "server". It takes "url" and "appid" from the command arguments and asks
 * ReceiverConnectionDetector to test the receiver at that URL. It then reports either the
 * detector's error message or a success line, on both the console and the log, between start and
 * end markers.
 */
package cn.thinkingdata.ta.logbus.command.impl;

import cn.thinkingdata.ta.logbus.check.CheckResult;
import cn.thinkingdata.ta.logbus.command.InnerCommand;
import cn.thinkingdata.ta.logbus.sender.ReceiverConnectionDetector;
import cn.thinkingdata.ta.logbus.utils.LoggerUtil;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Description :
 *
 *  对接收端网络链接状况进行检测
 */



@Component("server")
public class ServerUrlCheckCommand implements InnerCommand {

    private final Logger logger = LoggerFactory.getLogger(ServerUrlCheckCommand.class);

    @Autowired
    ReceiverConnectionDetector receiverConnectionDetector;

    @Override
    public void process(HashMap<String, String> commandMap) {

        LoggerUtil.info("== 接收端网络情况检测 开始 ==");
        logger.info("== 接收端网络情况检测 开始 ==");

        // Either value is null when its argument was not given; both are passed to the detector
        // unchanged.
        String serverUrl = commandMap.get("url");
        String appid = commandMap.get("appid");

        CheckResult testResult = receiverConnectionDetector.testUrl(serverUrl , appid);

        if (!testResult.isOk()){

            LoggerUtil.error("== 错误信息： ==");
            logger.error("== 错误信息： ==");
            LoggerUtil.error(testResult.getMessage());
            logger.error(testResult.getMessage());

        }else{
            String message = "数据传输通道可以使用，URL:" + serverUrl;
            // The APPID is appended only when it is not blank. For example, with no appid argument
            // the message ends right after the URL.
            if (StringUtils.isNotBlank(appid)){
                message += "，APPID:" + appid;
            }

            LoggerUtil.info(message);
            logger.info(message);
        }

        LoggerUtil.info("== 接收端网络情况检测 结束 ==");
        logger.info("== 接收端网络情况检测 结束 ==");
    }
}
