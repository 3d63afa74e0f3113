/*
 * Builds a Flume agent properties text from the injected LogBusProperties and writes it over one
 * config file, returning an empty string on success or the collected error messages otherwise.
 * generate drives the flow: a header listing every source, channel and sink name, then source,
 * channel and sink blocks chosen by the configured types, then the interceptor and selector
 * blocks. Each appId gets one source plus threadNum channels and threadNum sinks, with channel i
 * feeding sink i. The channel builders write defaults back into the shared properties object, so
 * those values persist after a call. When the reset flag is set, only a flag file is written and
 * no Flume config is produced.
 */
package cn.thinkingdata.ta.logbus.configure;

import cn.thinkingdata.ta.logbus.config.TaLogBusContents;
import cn.thinkingdata.ta.logbus.property.LogBusProperties;
import cn.thinkingdata.ta.logbus.utils.FlumeUtils;
import cn.thinkingdata.ta.logbus.utils.LoggerUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FlumeConfigGenerateService implements ConfigGenerate {
    private static final Logger logger = LoggerFactory.getLogger(FlumeConfigGenerateService.class);

    /**
     * Read by every builder below; generateNewFileChannelsByAppid and generateMemoryChannels also
     * write fields back into it.
     */
    @Autowired
    LogBusProperties logBusProperties;

    /**
     * An unsupported source, channel or sink type does not stop generation: its message is added
     * to the error text and the file is still written without that section.
     */
    @Override
    public String generate() {
        // resetFlag为true时仅生成reset.flag文件
        if (logBusProperties.getResetFlag()) {
            try {
                // Reset mode writes the text "true" under the lib dir's conf folder, overwriting
                // any existing flag (append is false), and returns before any Flume config is
                // built.
                File resetFlagFile = new File(TaLogBusContents.TGA_FLUME_LIB_DIR + "/conf/reset.flag");
                FileUtils.write(resetFlagFile, "true", "UTF-8", false);
            } catch (IOException e) {
                String errMsg = "resetFlag文件生成失败!";
                LoggerUtil.error(errMsg);
                logger.error(errMsg, e);
                // Returning the message rather than throwing lets the caller tell failure
                // (non-empty) from success (empty string on the next return).
                return errMsg;
            }
            return "";
        }
        StringBuffer flumeConfPropertiesBuffer = new StringBuffer();
        StringBuffer errBuffer = new StringBuffer();

        flumeConfPropertiesBuffer.append(generateHeader());
        // The type is compared case-insensitively, so "KAFKASOURCE" and "kafkaSource" both select
        // the Kafka branch.
        String sourceType = logBusProperties.getSourceType();
        if ("kafkaSource".equalsIgnoreCase(sourceType)) {
            flumeConfPropertiesBuffer.append(generateKafkaSources());
        } else if ("tailDirSource".equalsIgnoreCase(sourceType)) {
            flumeConfPropertiesBuffer.append(generateTailDirSources());
        } else {
            LoggerUtil.error("配置文件中没有支持的Source类型.");
            logger.error("配置文件中没有支持的Source类型.");
            errBuffer.append("配置文件中没有支持的Source类型.\n");
        }
        // The channel type also changes other sections: memory mode adds position-file keys to
        // sinks and Kafka sources and tightens the sink batch limits.
        if ("file".equalsIgnoreCase(logBusProperties.channelType)) {
            flumeConfPropertiesBuffer.append(generateNewFileChannelsByAppid());
        } else if ("memory".equalsIgnoreCase(logBusProperties.channelType)) {
            flumeConfPropertiesBuffer.append(generateMemoryChannels());
        } else {
            LoggerUtil.error("配置文件中没有支持的Channel类型.");
            logger.error("配置文件中没有支持的Channel类型.");
            errBuffer.append("配置文件中没有支持的Channel类型.\n");
        }
        // Sink只支持Http 方式启动
        if ("http".equalsIgnoreCase(logBusProperties.getSinkType())){
            flumeConfPropertiesBuffer.append(generateSinks());
        }else {
            LoggerUtil.error("配置文件中没有支持的Sink类型.");
            logger.error("配置文件中没有支持的Sink类型.");
            errBuffer.append("配置文件中没有支持的Sink类型.\n");
        }
        // Interceptors and selectors are appended even when an earlier type check failed, because
        // they depend only on the appId list and thread count.
        flumeConfPropertiesBuffer.append(generateIntercept());
        flumeConfPropertiesBuffer.append(generateSelector());

        try {
            // The conf-dir constant is used directly as the target file path, and the file is
            // overwritten rather than appended to.
            File flumeConfigFile = new File(TaLogBusContents.TGA_FLUME_CONF_DIR);
            FileUtils.write(flumeConfigFile, flumeConfPropertiesBuffer, "UTF-8", false);
        } catch (IOException e) {
            e.printStackTrace();
            // A write failure adds its message after any type errors, so a single returned string
            // can report several problems.
            errBuffer.append("配置文件生成异常，errMessage is ").append(e.getMessage());
        }
        // StringBuffer is a CharSequence, so isBlank works on it directly; success is logged only
        // when no error text was gathered.
        if(StringUtils.isBlank(errBuffer)){
            LoggerUtil.info("Flume 配置文件生成成功。");
            logger.info("Flume 配置文件生成成功。");
        }
        return errBuffer.toString();
    }

    /**
     * Each source uses a multiplexing selector keyed on the event header "hash": values 0 to
     * threadNum-1 map to the appId's channel with that index, and unmatched values fall back to
     * channel 0. For example, with threadNum 3 the mappings are 0, 1 and 2, and the default is the
     * channel with index 0.
     */
    private StringBuilder generateSelector() {
        StringBuilder selectorBuffer = new StringBuilder();
        selectorBuffer.append("#selector\n");
        for (String appId : logBusProperties.getAppIdList()) {
            String sourceName = FlumeUtils.getSourceName(appId);
            String sourcePrefix = getSourcePrefix(sourceName);
            selectorBuffer.append(sourcePrefix).append(".selector.type = multiplexing\n");
            selectorBuffer.append(sourcePrefix).append(".selector.header = hash\n");
            for (int j = 0; j < logBusProperties.getThreadNum(); j++) {
                selectorBuffer.append(sourcePrefix).append(".selector.mapping.").append(j).append(" = ").append(FlumeUtils.getChannelName(appId, j)).append("\n");
            }
            selectorBuffer.append(sourcePrefix).append(".selector.default = ").append(FlumeUtils.getChannelName(appId, 0)).append("\n");
            selectorBuffer.append("\n");
        }
        return selectorBuffer;
    }

    /**
     * Each source gets one interceptor named "i_" plus the appId, and its channelNum equals
     * threadNum, the same range as the selector mappings. Keys guarded by isNotBlank are skipped
     * when empty; the other values are appended as they stand, so a null String field is written
     * as the text "null".
     */
    private StringBuilder generateIntercept() {
        StringBuilder interceptBuffer = new StringBuilder();
        String interceptorConfigPath = TaLogBusContents.TA_WORK_DIR + "/interceptor/interceptor.json";
        interceptBuffer.append("#interceptors\n");
        for (String appId : logBusProperties.getAppIdList()) {
            String interceptName = "i_" + appId;
            String sourceName = FlumeUtils.getSourceName(appId);
            String sourcePrefix = getSourcePrefix(sourceName);
            interceptBuffer.append(sourcePrefix).append(".interceptors = ").append(interceptName).append("\n");
            interceptBuffer.append(sourcePrefix).append(".interceptors.").append(interceptName).append(".type = ").append(logBusProperties.interceptorClass).append("\n");
            interceptBuffer.append(sourcePrefix).append(".interceptors.").append(interceptName).append(".channelNum = ").append(logBusProperties.getThreadNum()).append("\n");
            interceptBuffer.append(sourcePrefix).append(".interceptors.").append(interceptName).append(".interceptorConfigPath = ").append(interceptorConfigPath).append("\n");
            // isOneToMore is written only together with a custom interceptor, so it is absent
            // whenever customInterceptor is blank.
            if (StringUtils.isNotBlank(logBusProperties.customInterceptor)) {
                interceptBuffer.append(sourcePrefix).append(".interceptors.").append(interceptName).append(".customInterceptor = ").append(logBusProperties.customInterceptor).append("\n");
                interceptBuffer.append(sourcePrefix).append(".interceptors.").append(interceptName).append(".isOneToMore = ").append(logBusProperties.interceptorOneToMore).append("\n");
            }
            interceptBuffer.append(sourcePrefix).append(".interceptors.").append(interceptName).append(".appidMapAttributeName = ").append(logBusProperties.appidMapAttributeName).append("\n");
            interceptBuffer.append(sourcePrefix).append(".interceptors.").append(interceptName).append(".appidMap = ").append(logBusProperties.appIdMap).append("\n");
            interceptBuffer.append(sourcePrefix).append(".interceptors.").append(interceptName).append(".defaultAppId = ").append(logBusProperties.defaultAppId).append("\n");
            interceptBuffer.append(sourcePrefix).append(".interceptors.").append(interceptName).append(".sendSequenceAttributeName = ").append(logBusProperties.sendSequenceAttributeName).append("\n");
            if (StringUtils.isNotBlank(logBusProperties.interceptorPath)) {
                interceptBuffer.append(sourcePrefix).append(".interceptors.").append(interceptName).append(".interceptorPath = ").append(logBusProperties.interceptorPath).append("\n");
            }

            if (StringUtils.isNotBlank(logBusProperties.dataType)) {
                interceptBuffer.append(sourcePrefix).append(".interceptors.").append(interceptName).append(".dataType = ").append(logBusProperties.dataType).append("\n");
            }
            interceptBuffer.append("\n");
        }
        return interceptBuffer;
    }

    /**
     * The sink batch size is clamped in two steps. In memory mode it is capped at 3000 when more
     * than 15 channels exist, otherwise at 5000. In every mode it is then capped at
     * transactionCapacity. Example: memory, 20 channels, batch 8000 gives 3000, and a
     * transactionCapacity of 2000 then lowers it to 2000.
     */
    private StringBuilder generateSinks() {
        StringBuilder sinkBuilder = new StringBuilder();
        long batchSize = logBusProperties.batch;

        if ("memory".equalsIgnoreCase(logBusProperties.channelType)) {
            if (logBusProperties.getTotalChannelNum() > 15) {
                if (batchSize > 3000) {
                    batchSize = 3000;
                }
            } else {
                if (batchSize > 5000) {
                    batchSize = 5000;
                }
            }
        }
        long transactionCapacity = logBusProperties.transactionCapacity;
        if(batchSize > transactionCapacity){
            batchSize = transactionCapacity;
        }
        sinkBuilder.append("#sinks\n");
        // One sink per appId and thread index, in the same appId-then-index order as the header's
        // sink list.
        for(String appIdFromAppIds : logBusProperties.getAppIdList()){
            for (int i = 0; i < logBusProperties.getThreadNum(); i++) {
                // The same appId is passed as both the source appId (used for position files) and
                // the actual appId (used for names and the appid key).
                sinkBuilder.append(getSinkBuilder(batchSize,appIdFromAppIds, i, appIdFromAppIds));
            }
        }
        sinkBuilder.append("\n");
        return sinkBuilder;
    }

    /**
     * Binds the sink to the channel with the same appId and index, so each channel is drained by
     * exactly one sink.
     */
    private StringBuilder getSinkBuilder(long batchSize,String sourceAppId, int i, String actualAppId) {
        StringBuilder sinkBuilder = new StringBuilder();
        String sinkName = FlumeUtils.getSinkName(actualAppId, i);
        String sinkPrefix = getSinkPrefix(sinkName);
        sinkBuilder.append("#sinks-").append(sinkName).append("\n");
        sinkBuilder.append(sinkPrefix).append(".type = cn.thinkingdata.ta.customsink.sink.http.HttpSink\n");
        sinkBuilder.append(sinkPrefix).append(".channel = ").append(FlumeUtils.getChannelName(actualAppId, i)).append("\n");
        sinkBuilder.append(sinkPrefix).append(".appid = ").append(actualAppId).append("\n");
        // appid_in_data is true when the flag is set or when an appId map is configured, even if
        // the flag itself is false.
        boolean isAppidInData = logBusProperties.appIdInData || StringUtils.isNotBlank(logBusProperties.appIdMap);
        sinkBuilder.append(sinkPrefix).append(".appid_in_data = ").append(isAppidInData).append("\n");
        sinkBuilder.append(sinkPrefix).append(".posturl = ").append(logBusProperties.getPushUrl()).append("\n");
        sinkBuilder.append(sinkPrefix).append(".intervalDatetime = ").append(logBusProperties.intervalSeconds).append("\n");
        sinkBuilder.append(sinkPrefix).append(".batchSize = ").append(batchSize).append("\n");
        sinkBuilder.append(sinkPrefix).append(".compress = ").append(logBusProperties.compressFormat).append("\n");
        sinkBuilder.append(sinkPrefix).append(".retrytimes = ").append(logBusProperties.retryTimes).append("\n");
        sinkBuilder.append(sinkPrefix).append(".isAddUuid = ").append(logBusProperties.isAddUuid).append("\n");
        sinkBuilder.append(sinkPrefix).append(".importToolId = ").append(logBusProperties.importToolId).append("\n");
        sinkBuilder.append(sinkPrefix).append(".sourceType = ").append(logBusProperties.getSourceType()).append("\n");
        sinkBuilder.append(sinkPrefix).append(".dataType = ").append(logBusProperties.dataType).append("\n");
        // In memory mode the sink also receives position file paths under the source appId's
        // directory, the same directory the tail and Kafka sources use for their positions.
        if ("memory".equalsIgnoreCase(logBusProperties.channelType)) {
            sinkBuilder.append(sinkPrefix).append(".successPositionFile = ").append(TaLogBusContents.POSITION_DIR).append(sourceAppId).append("/taildir_position.json\n");
            sinkBuilder.append(sinkPrefix).append(".tempPositionFile = ").append(TaLogBusContents.POSITION_DIR).append(sourceAppId).append("/temp_position.json/\n");
            sinkBuilder.append(sinkPrefix).append(".isMemory = true\n");
        }
        return sinkBuilder;
    }

    /**
     * File channels get one directory per appId and index under the position dir, for example
     * appId "abc" and index 2 gives the position dir followed by "abc/filechannel_2"; the pieces
     * are joined with no separator added.
     */
    private StringBuilder generateNewFileChannelsByAppid() {
        StringBuilder fileChannelsBuilder = new StringBuilder();
        fileChannelsBuilder.append("#new channels\n");
        // The raised minimum is stored back into logBusProperties, so later reads of capacity,
        // including repeated generate calls, see at least 500000.
        if (logBusProperties.capacity < 500000) {
            // capacity 最小为 500,000
            logBusProperties.capacity = 500000L;
        }

        for(String appIdFromAppIds : logBusProperties.getAppIdList()){
            for (int i = 0; i < logBusProperties.getThreadNum(); i++) {
                String channelName = FlumeUtils.getChannelName(appIdFromAppIds, i);
                String fileChannelPath = TaLogBusContents.POSITION_DIR + appIdFromAppIds + "/filechannel_" + i;
                fileChannelsBuilder.append(getFileChannelBuilder(channelName, fileChannelPath));
            }
        }
        fileChannelsBuilder.append("\n");
        return fileChannelsBuilder;
    }


    /**
     * Checkpoint, data and backup checkpoint folders all sit under the channel's own path, so no
     * two channels share storage; transactionCapacity is written uncapped here, unlike in memory
     * mode.
     */
    private StringBuilder getFileChannelBuilder(String channelName, String fileChannelPath) {
        StringBuilder channelBuilder = new StringBuilder();
        String channelPrefix = getChannelPrefix(channelName);
        channelBuilder.append("#channels-").append(channelName).append("\n");
        channelBuilder.append(channelPrefix).append(".type = file\n");
        channelBuilder.append(channelPrefix).append(".capacity = ").append(logBusProperties.capacity).append("\n");
        channelBuilder.append(channelPrefix).append(".checkpointDir = ").append(fileChannelPath).append("/checkpoint\n");
        channelBuilder.append(channelPrefix).append(".dataDirs = ").append(fileChannelPath).append("/data\n");
        channelBuilder.append(channelPrefix).append(".useDualCheckpoints = true\n");
        channelBuilder.append(channelPrefix).append(".backupCheckpointDir = ").append(fileChannelPath).append("/backCheckpoint\n");
        channelBuilder.append(channelPrefix).append(".transactionCapacity = ").append(logBusProperties.transactionCapacity).append("\n");
        return channelBuilder;
    }

    /**
     * Memory channels cap capacity at 300000 when more than 24 channels exist, otherwise at
     * 500000, and cap transactionCapacity at 10000. Unlike the file path, these caps are kept in
     * locals and not written back. Example: 30 channels and capacity 800000 give 300000.
     */
    private StringBuilder generateMemoryChannels() {
        StringBuilder memoryChannelBuilder = new StringBuilder();
        int totalChannelNum = logBusProperties.getTotalChannelNum();
        Long capacity = logBusProperties.capacity;

        // A missing maxMemory is defaulted to 2048 and stored on the shared properties object.
        if (logBusProperties.maxMemory == null) {
            logBusProperties.maxMemory = 2048;
        }
        if (totalChannelNum > 24) {
            if (capacity > 300000) {
                capacity = 300000L;
            }
        } else {
            if (capacity > 500000) {
                capacity = 500000L;
            }
        }
        // The sink batch cap in generateSinks reads the uncapped property, so a
        // transactionCapacity above 10000 can leave sink batches larger than this channel's
        // transaction capacity.
        Long transactionCapacity = logBusProperties.transactionCapacity;
        if (transactionCapacity > 10000) {
            transactionCapacity = 10000L;
        }
        memoryChannelBuilder.append("#channels\n");
        for(String appIdFromAppIds : logBusProperties.getAppIdList()){
            for (int i = 0; i < logBusProperties.getThreadNum(); i++) {
                String channelName = FlumeUtils.getChannelName(appIdFromAppIds, i);
                memoryChannelBuilder.append(getMemoryChannelBuilder(channelName, capacity, transactionCapacity));
            }
        }
        memoryChannelBuilder.append("\n");
        return memoryChannelBuilder;
    }

    private StringBuilder getMemoryChannelBuilder(String channelName, Long capacity, Long transactionCapacity) {
        StringBuilder channelBuilder = new StringBuilder();
        String channelPrefix = getChannelPrefix(channelName);
        channelBuilder.append("#channels-").append(channelName).append("\n");
        channelBuilder.append(channelPrefix).append(".type = memory\n");
        channelBuilder.append(channelPrefix).append(".capacity = ").append(capacity).append("\n");
        channelBuilder.append(channelPrefix).append(".transactionCapacity = ").append(transactionCapacity).append("\n");
        return channelBuilder;
    }

    /**
     * Tail directory lists are paired with appIds by list position, so index i of the tail list
     * must belong to index i of the appId list. The loop runs over the tail list's size.
     */
    private StringBuilder generateTailDirSources() {
        List<List<String>> tailFilesList = logBusProperties.getTailFileDirList();
        List<String> appIdList = logBusProperties.getAppIdList();
        StringBuilder tailDirSourceBuffer = new StringBuilder();
        // fileNum is shared across all appIds, so filegroup names are unique in the whole file: if
        // the first appId has two dirs (f0, f1), the next one starts at f2.
        int fileNum = 0;
        for (int i = 0; i < tailFilesList.size(); i++) {
            String appId = appIdList.get(i);
            List<String> tailFilesListPerAppId = tailFilesList.get(i);
            String sourceName = FlumeUtils.getSourceName(appId);
            String sourcePrefix = getSourcePrefix(sourceName);
            tailDirSourceBuffer.append("#sources-").append(sourceName).append("\n");
            tailDirSourceBuffer.append(sourcePrefix).append(".type = cn.thinkingdata.ta.customsource.taildir.TaildirSource\n");
            tailDirSourceBuffer.append(sourcePrefix).append(".matcher = ").append(logBusProperties.tailMatcher).append("\n");
            // The channel list always has threadNum entries for this appId, matching the channels
            // the selector maps to.
            tailDirSourceBuffer.append(sourcePrefix).append(".channels = ").append(getChannelsBuilder(appId)).append("\n");
            tailDirSourceBuffer.append(sourcePrefix).append(".channelType = ").append(logBusProperties.channelType).append("\n");
            tailDirSourceBuffer.append(sourcePrefix).append(".positionFile = ").append(TaLogBusContents.POSITION_DIR).append(appId).append("/taildir_position.json\n");
            StringBuilder filegroupBuffer = new StringBuilder();
            for (String s : tailFilesListPerAppId) {
                filegroupBuffer.append(" f").append(fileNum);
                tailDirSourceBuffer.append(sourcePrefix).append(".filegroups.f").append(fileNum).append(" = ").append(s).append("\n");
                fileNum++;
            }
            // The filegroup list is built with a leading space before each name, for example " f0
            // f1".
            tailDirSourceBuffer.append(sourcePrefix).append(".filegroups = ").append(filegroupBuffer).append("\n");
            tailDirSourceBuffer.append(sourcePrefix).append(".batchSize = ").append(logBusProperties.getTailBatchSize()).append("\n");
            tailDirSourceBuffer.append(sourcePrefix).append(".maxBatchCount = ").append(logBusProperties.maxBatchCount).append("\n");
            tailDirSourceBuffer.append("\n");
        }
        return tailDirSourceBuffer;
    }

    /**
     * One Kafka source per appId; its topics are looked up in the appId-to-topics map, and an
     * appId with no entry gets the text "null".
     */
    private StringBuilder generateKafkaSources() {
        List<String> appidList = logBusProperties.getAppIdList();
        Map<String, String> map = logBusProperties.getAppIdTopicsMap();
        StringBuilder kafkaSourceBuffer = new StringBuilder();
        for (String appid : appidList) {
            String sourceName = FlumeUtils.getSourceName(appid);
            String sourcePrefix = getSourcePrefix(sourceName);
            kafkaSourceBuffer.append("#sources-").append(sourceName).append("\n");
            kafkaSourceBuffer.append(sourcePrefix).append(".type = cn.thinkingdata.ta.customsource.kafka.KafkaSource\n");
            kafkaSourceBuffer.append(sourcePrefix).append(".channels =").append(getChannelsBuilder(appid)).append("\n");
            kafkaSourceBuffer.append(sourcePrefix).append(".batchSize = ").append(logBusProperties.getKafkaBatchSize()).append("\n");
            kafkaSourceBuffer.append(sourcePrefix).append(".kafka.bootstrap.servers = ").append(logBusProperties.kafkaServers).append("\n");
            kafkaSourceBuffer.append(sourcePrefix).append(".kafka.topics = ").append(map.get(appid)).append("\n");
            kafkaSourceBuffer.append(sourcePrefix).append(".kafka.consumer.group.id = ").append(logBusProperties.kafkaGroupId).append("\n");
            kafkaSourceBuffer.append(sourcePrefix).append(".kafka.consumer.auto.offset.reset = ").append(logBusProperties.kafkaOffsetReset).append("\n");
            // Auto commit is always enabled, whatever the other consumer settings are.
            kafkaSourceBuffer.append(sourcePrefix).append(".kafka.consumer.enable.auto.commit = true\n");
            kafkaSourceBuffer.append(sourcePrefix).append(".kafka.consumer.session.timeout.ms = ").append(logBusProperties.kafkaConsumerSessionTimeOut).append("\n");
            kafkaSourceBuffer.append(sourcePrefix).append(".kafka.consumer.cloudProvider = ").append(logBusProperties.kafkaCloudProvider).append("\n");
            kafkaSourceBuffer.append(sourcePrefix).append(".kafka.consumer.instance = ").append(logBusProperties.kafkaInstance).append("\n");
            kafkaSourceBuffer.append(sourcePrefix).append(".kafka.consumer.username = ").append(logBusProperties.kafkaUsername).append("\n");
            kafkaSourceBuffer.append(sourcePrefix).append(".kafka.consumer.password = ").append(logBusProperties.kafkaPassword).append("\n");
            kafkaSourceBuffer.append(sourcePrefix).append(".kafka.consumer.jaas.path = ").append(logBusProperties.kafkaJaasPath).append("\n");
            kafkaSourceBuffer.append(sourcePrefix).append(".kafka.consumer.security.protocol = ").append(logBusProperties.kafkaSecurityProtocol).append("\n");
            kafkaSourceBuffer.append(sourcePrefix).append(".kafka.consumer.sasl.mechanism = ").append(logBusProperties.kafkaSaslMechanism).append("\n");
            kafkaSourceBuffer.append(sourcePrefix).append(".kafkaThreadNum = ").append(logBusProperties.kafkaThreadNum).append("\n");
            // Only memory mode adds a Kafka position file under the appId's position directory.
            if ("memory".equalsIgnoreCase(logBusProperties.channelType)) {
                kafkaSourceBuffer.append(sourcePrefix).append(".successPositionFile = ").append(TaLogBusContents.POSITION_DIR).append(appid).append("/kafka_position.json\n");
            }
            kafkaSourceBuffer.append("\n");
        }
        return kafkaSourceBuffer;
    }

    /**
     * Returns the appId's channel names for indexes 0 to threadNum-1, each preceded by a space;
     * with threadNum 0 the result is empty.
     */
    private StringBuilder getChannelsBuilder(String appid) {
        StringBuilder channelsBuffer = new StringBuilder();
        for (int j = 0; j < logBusProperties.getThreadNum(); j++) {
            channelsBuffer.append(" ").append(FlumeUtils.getChannelName(appid, j));
        }
        return channelsBuffer;
    }

    /**
     * The header declares every component once: one source per appId, then channels and sinks in
     * appId-major, index-minor order, the same order the block builders use.
     */
    private StringBuilder generateHeader() {
        StringBuilder headerBuffer = new StringBuilder();
        headerBuffer.append("#headers\n");
        StringBuilder sources = new StringBuilder();
        StringBuilder channels = new StringBuilder();
        StringBuilder sinks = new StringBuilder();
        for (String appId : logBusProperties.getAppIdList()) {
            sources.append(" ").append(FlumeUtils.getSourceName(appId));
        }
        for(String appIdFromAppIds : logBusProperties.getAppIdList()){
            for (int i = 0; i < logBusProperties.getThreadNum(); i++) {
                channels.append(" ").append(FlumeUtils.getChannelName(appIdFromAppIds, i));
                sinks.append(" ").append(FlumeUtils.getSinkName(appIdFromAppIds, i));
            }
        }

        // The agent name here must match the "ta_agent" prefix produced by the helpers below, or
        // the declared components would not line up with their property blocks.
        headerBuffer.append("ta_agent.sources = ").append(sources).append("\n");
        headerBuffer.append("ta_agent.channels = ").append(channels).append("\n");
        headerBuffer.append("ta_agent.sinks = ").append(sinks).append("\n");
        headerBuffer.append("\n");
        return headerBuffer;
    }


    /**
     * All source, channel and sink keys are built through these three helpers, so the agent name
     * and section names come from one place.
     */
    private String getSourcePrefix(String sourceName) {
        return "ta_agent.sources." + sourceName;
    }

    private String getChannelPrefix(String channelName) {
        return "ta_agent.channels." + channelName;
    }

    private String getSinkPrefix(String sinkName) {
        return "ta_agent.sinks." + sinkName;
    }
}
