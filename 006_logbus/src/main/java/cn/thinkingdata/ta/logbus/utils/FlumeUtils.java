/*
 * Answers questions about the channels behind a Flume source by pairing channel names with the
 * fill metrics Flume publishes over JMX, and builds the r_, c_ and s_ names used for per-app
 * components. Channel lookup has two schemes: plain source names map to a numbered block of
 * channels sized by the configured thread count, while r_ names come from the configured channel
 * map. The balance check, the report and the single-channel query all read the
 * ChannelFillPercentage attribute under CHANNEL.<name>. stopFlume launches the stop script once
 * per process unless the launch fails.
 */
package cn.thinkingdata.ta.logbus.utils;

import cn.thinkingdata.ta.logbus.config.Configure;
import cn.thinkingdata.ta.logbus.config.TaLogBusContents;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.flume.instrumentation.util.JMXPollUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * flume监控工具类
 */
public class FlumeUtils {
    private static final Logger logger = LoggerFactory.getLogger(FlumeUtils.class);

    /**
     * Guards stopFlume: set before the launch so a second call returns early, and cleared again
     * only when the launch throws.
     */
    private static Boolean CLOSE_FLAG = false;

    /**
     * 获取指定Source的所有关联的字节点channel列表
     *
     * @param sourceName Source名称
     * @return List<String> Channel列表
     */
    public static List<String> getChannelNameListBySourceName(String sourceName) {
        Configure logBusConf = Configure.getInstance();
        List<String> channels;
        // 判断sourceName是否以r_开头，不是则为主source
        if (!sourceName.startsWith("r_")) {
            // 启动flume时，系统自动命名的source
            int threadCount = logBusConf.getNumThread();
            channels = new ArrayList<>();
            // The characters after the first are read as a 1-based source number, and each source
            // owns threadCount consecutive channels. For a source named r3 with 4 threads, base is
            // (3 - 1) * 4 = 8, giving c8 to c11.
            int base = (Integer.parseInt(sourceName.substring(1)) - 1) * threadCount;
            for (int j = 0; j < threadCount; j++) {
                channels.add("c" + (base + j));
            }
        } else {
            // logbus系统自动创建的source
            channels = logBusConf.getChannelMap().get(sourceName);
        }
        return channels;
    }

    /**
     * 获取指定Source下的所有channel的使用率，如果最大的超过15%，或者总的超过45%，返回true
     *
     * @param sourceName Source名称
     * @return boolean channel是否需要均衡
     */
    public static boolean whetherNeedChannelBalance(String sourceName) {
        // Snapshot of all MBean attributes, keyed by component type and name, taken once per call.
        Map<String, Map<String, String>> metricsMap = JMXPollUtil.getAllMBeans();

        boolean singleChannelOverflowFlag = false;

        // There are two triggers: any one channel above 15 percent, or the sum above 45 percent.
        // With three channels at 10 each, neither fires (the total is 30). With four channels at
        // 12 each, none exceeds 15 but the total is 48, so the result is true.
        double maxPercentage = 15.0;
        double totalMaxPercentage = 45.0;
        double totalPercentage = 0.0;

        //获取指定Source的channels
        List<String> channelNames = getChannelNameListBySourceName(sourceName);
        for (String channel : channelNames) {
            Map<String, String> channelMap = metricsMap.get("CHANNEL." + channel);
            // Every listed channel needs a parseable fill value here; unlike
            // getChannelConsumerInfo, nothing is skipped.
            double channelPercentage = Double.parseDouble(channelMap.get("ChannelFillPercentage"));

            totalPercentage += channelPercentage;
            if (channelPercentage > maxPercentage) {
                singleChannelOverflowFlag = true;
            }
        }
        if (totalPercentage > totalMaxPercentage) {
            singleChannelOverflowFlag = true;
        }
        return singleChannelOverflowFlag;
    }

    /*
    获取指定Source下各channel的消费比例
     */
    public static StringBuilder getChannelConsumerInfo(String sourceName) {
        Map<String, Map<String, String>> metricsMap = JMXPollUtil.getAllMBeans();

        double totalPercentage = 0.0;
        List<String> channelNames = getChannelNameListBySourceName(sourceName);
        StringBuilder stringBuilder = new StringBuilder(sourceName + " 消费比例统计开始:\n");
        for (String channel : channelNames) {
            Map<String, String> channelMap = metricsMap.get("CHANNEL." + channel);
            String channelFillPercentage = channelMap.get("ChannelFillPercentage");
            // Channels with an empty or absent fill value are left out of both the per-channel
            // lines and the total.
            if (StringUtils.isEmpty(channelFillPercentage)) {
                continue;
            }
            double channelPercentage = Double.parseDouble(channelFillPercentage);

            totalPercentage += channelPercentage;
            stringBuilder.append("Channel:").append(channel).append(" 未消费比例：").append(channelPercentage).append("%\n");
        }
        // The source figure is the plain sum of the channel percentages, so with several channels
        // it can go above 100.
        stringBuilder.append("Source:").append(sourceName).append(" 未消费比例：").append(totalPercentage).append("%\n");
        stringBuilder.append(sourceName).append(" 消费比例统计结束!");
        return stringBuilder;
    }

    /**
     * 获取指定channel的使用率
     *
     * @param channelName channel名
     * @return double channel的使用率
     */
    public static double getChannelFillPercentageByName(String channelName) {
        Map<String, Map<String, String>> metricsMap = JMXPollUtil.getAllMBeans();

        Map<String, String> channelMap = metricsMap.get("CHANNEL." + channelName);
        return Double.parseDouble(channelMap.get("ChannelFillPercentage"));
    }

    /**
     * 根据appId获取sourceName
     *
     * @param appId app id
     * @return String sourceName
     */
    public static String getSourceName(String appId) {
        // Pairs with getChannelName and getSinkName. getAppIdFromSourceName reverses this by
        // taking the text between the first and second underscore, so r_app1 gives app1.
        return "r_" + appId;
    }

    /**
     * 根据appId和序号获取channelName
     *
     * @param appId app id
     * @param no    channel序号
     * @return String channel name
     */
    public static String getChannelName(String appId, int no) {
        return "c_" + appId + "_" + no;
    }

    /**
     * 根据appId和序号获取sinkName
     *
     * @param appId app id
     * @param no    sink的序号
     * @return String sink name
     */
    public static String getSinkName(String appId, int no) {
        return "s_" + appId + "_" + no;
    }

    /**
     * 根据sourceName获取appId
     *
     * @param sourceName sourceName
     * @return String appId
     */
    public static String getAppIdFromSourceName(String sourceName) {
        //获取appId
        return sourceName.split("_")[1];
    }

    /**
     * 获取flume的pid
     *
     * @return String
     */
    public static String getFlumePid() {
        File flumePidFile = new File(TaLogBusContents.FLUME_PID_FILE);
        if (!flumePidFile.exists()) {
            logger.error(TaLogBusContents.FLUME_PID_FILE + "文件不存在！");
            return null;
        }
        try {
            // Tabs, newlines and carriage returns are stripped so the pid comes back as a bare
            // token; null is returned when the file is missing or unreadable.
            return FileUtils.readFileToString(flumePidFile, "UTF-8").replaceAll("[\\t\\n\\r]", "");
        } catch (IOException e) {
            logger.error("读取flume.pid文件失败，错误信息：", e);
        }
        return null;
    }

    public static void stopFlume() {
        if (CLOSE_FLAG) {
            return;
        }
        logger.info("执行关闭flume命令");
        CLOSE_FLAG = true;
        // 执行停止命令
        String cmd = System.getProperty("user.dir") + "/../../bin/logbus stop_flume";
        String[] command = {"/bin/sh", "-c", cmd};
        try {
            // The command is launched without waiting for it to finish; its output goes where the agent's does.
            new ProcessBuilder(command).inheritIO().start();
        } catch (IOException e) {
            logger.error("重启logbus失败！", e);
            // Cleared so a later call can retry the launch.
            CLOSE_FLAG = false;
        }
    }
}
