/*
 * Spring configuration bean for LogBus settings: each @Value field is filled from the key file
 * read by TaPropertySourceFactory, falling back to the default written after the colon. Most
 * getters derive a value on first call and keep it in a private field, so later changes to the
 * public fields are not seen by them. getAppIdList is the spine: getAppIdTopicsMap, getDateFormat,
 * getTaildirPositionMap and the sink and channel counts key or size their results by it, pairing
 * entry i of each list with app id i. The batch-size getters cap their values at
 * transactionCapacity.
 */
package cn.thinkingdata.ta.logbus.property;

import cn.thinkingdata.ta.logbus.config.TaLogBusContents;
import cn.thinkingdata.ta.logbus.utils.CommonUtil;
import cn.thinkingdata.ta.logbus.utils.StringUtil;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@PropertySource(value = "", factory = TaPropertySourceFactory.class)
public class LogBusProperties {

    @Value("${IMPORT_TOOL_ID:}")
    public String importToolId;

    @Value("${IS_OPEN_IMPORT_TOOL_ID:false}")
    public Boolean isOpenImportToolId;

    @Value("${UPDATE_TO_V2:false}")
    public boolean updateToV2;

    public boolean clearChannel;

    public boolean isUpdating;

    /**
     * appid
     */
    @Value("${APPID:}")
    public String appIds;

    /** appid 是否包含在数据中 */
    @Value("${APPID_IN_DATA:false}")
    public boolean appIdInData;

    private List<String> appIdList;

    /**
     * Resolved once and cached. A non-empty dataType makes PROJECT the source; otherwise
     * APPID_IN_DATA yields the fixed placeholder id; otherwise a non-blank APPID_MAP together with
     * DEFAULT_APPID yields just the default id; otherwise APPID is split on commas and trimmed, so
     * "a, b" gives [a, b]. An empty APPID still gives one empty entry, since splitting an empty
     * string returns one element.
     */
    public List<String> getAppIdList() {
        if (appIdList == null) {
            if (StringUtils.isNotEmpty(this.dataType)) {
                appIdList = Arrays.stream(this.project.split(",")).map(String::trim).collect(Collectors.toList());
            } else if (this.appIdInData) {
                appIdList = Collections.singletonList("logbus_default_appid");
            } else if (StringUtils.isNotBlank(appIdMap) && StringUtils.isNotBlank(defaultAppId)) {
                appIdList = Collections.singletonList(defaultAppId);
            } else {
                appIdList = Arrays.stream(this.appIds.trim().split(",")).map(String::trim).collect(Collectors.toList());
            }
        }
        return appIdList;
    }


    @Value("${LOGBUS_ID:}")
    public String logBusId;

    @Value("${TAIL_FILE:}")
    public String tailFiles;

    @Value("${TAIL_MAX_BATCH:9223372036854775807}")
    public Long maxBatchCount;

    @Value("${TAIL_BATCH_SIZE:6000}")
    public Long tailBatchSize;

    /**
     * Caps the batch at transactionCapacity and writes the cap back into the field: with defaults
     * 6000 stays 6000, but TRANSACTION_CAPACITY=5000 lowers it to 5000 on this and every later
     * call.
     */
    public Long getTailBatchSize() {
        if (tailBatchSize > transactionCapacity) {
            tailBatchSize = transactionCapacity;
        }
        return tailBatchSize;
    }

    @Value("${TAIL_MATCHER:regex}")
    public String tailMatcher;

    @Value("${KAFKA_SERVERS:}")
    public String kafkaServers;

    @Value("${KAFKA_TOPICS:}")
    public String kafkaTopics;

    @Value("${KAFKA_GROUPID:}")
    public String kafkaGroupId;


    @Value("${KAFKA_OFFSET_RESET:earliest}")
    public String kafkaOffsetReset;

    @Value("${KAFKA_BATCH_SIZE:1000}")
    public Integer kafkaBatchSize;

    /**
     * Same cap as getTailBatchSize, narrowed to int; the default 1000 is below the default
     * capacity of 10000 and so is unchanged.
     */
    public Integer getKafkaBatchSize() {
        if (kafkaBatchSize > transactionCapacity) {
            kafkaBatchSize = transactionCapacity.intValue();
        }
        return kafkaBatchSize;
    }


    @Value("${KAFKA_CLOUD_PROVIDER:}")
    public String kafkaCloudProvider;

    @Value("${KAFKA_INSTANCE:}")
    public String kafkaInstance;

    @Value("${KAFKA_USERNAME:}")
    public String kafkaUsername;

    @Value("${KAFKA_PASSWORD:}")
    public String kafkaPassword;

    @Value("${KAFKA_JAAS_PATH:}")
    public String kafkaJaasPath;

    @Value("${KAFKA_SECURITY_PROTOCOL:}")
    public String kafkaSecurityProtocol;

    @Value("${KAFKA_SASL_MECHANISM:}")
    public String kafkaSaslMechanism;

    @Value("${KAFKA_THREAD_NUM:1}")
    public Integer kafkaThreadNum;

    @Value("${KAFKA_SESSION_TIMEOUT:60000}")
    public String kafkaConsumerSessionTimeOut;

    @Value("${DATA_TYPE:}")
    public String dataType;

    @Value("${PROJECT:}")
    public String project;

    @Value("${MIN_REQUIRE_SPACE:5368709120}")
    public Long minimumRequiredSpace;

    @Value("${MAX_MEMORY:}")
    public Integer maxMemory;

    @Value("${COMPRESS_FORMAT:none}")
    public String compressFormat;

    @Value("${RETRY_TIMES:-1}")
    public Integer retryTimes;

    @Value("${PUSH_URL:}")
    public String pushUrl;

    @Value("${SPECIFIED_PUSH_URL:false}")
    public boolean specifiedPushUrl;

    private String logbusPushUrl;

    public String getPushUrl() {
        if (StringUtils.isNotBlank(logbusPushUrl)) {
            return logbusPushUrl;
        }
        if (specifiedPushUrl) {
            logbusPushUrl = pushUrl;
            return logbusPushUrl;
        }
        // URI.create throws IllegalArgumentException when PUSH_URL is not a valid URI.
        URI uri = URI.create(pushUrl);
        if (StringUtils.isNotBlank(dataType) && dataType.equals("sensors")) {
            logbusPushUrl = uri.getScheme() + "://" + uri.getAuthority() + "/sa";
            return logbusPushUrl;
        } else {
            logbusPushUrl = uri.getScheme() + "://" + uri.getAuthority() + "/logbus";
            return logbusPushUrl;
        }
    }

    @Value("${IS_CHECK_APPID:false}")
    public boolean isCheckAppId;

    @Value("${BATCH:1000}")
    public Long batch;

    @Value("${INTERVAL_SECONDS:60}")
    public Long intervalSeconds;

    @Value("${CHANNEL_TYPE:file}")
    public String channelType;

    @Value("${CAPACITY:1000000}")
    public Long capacity;

    @Value("${TRANSACTION_CAPACITY:10000}")
    public Long transactionCapacity;

    @Value("${IS_ADD_UUID:false}")
    public boolean isAddUuid;

    @Value("${SEND_SEQUENCE_ATTRIBUTE_NAME:}")
    public String sendSequenceAttributeName;

    @Value("${APPID_MAP_ATTRIBUTE_NAME:}")
    public String appidMapAttributeName;

    @Value("${APPID_MAP:}")
    public String appIdMap;

    @Value("${DEFAULT_APPID:}")
    public String defaultAppId;

    private JSONObject appIdMapJson;

    private List<String> appIdMapKeyList;

    @Value("${UNIT_REMOVE:}")
    public String unitRemove;

    @Value("${OFFSET_REMOVE:}")
    public Long offsetRemove;

    @Value("${FREQUENCY_REMOVE:60}")
    public Long frequencyRemove;

    @Value("${NUMTHREAD:1}")
    public Integer numThread;

    /**
     * Parsed with fastjson on first call. It stays null while APPID_MAP is blank, and parsing is
     * then retried on each call.
     */
    public JSONObject getAppIdMapJson() {
        if (appIdMapJson == null && StringUtils.isNotBlank(appIdMap)) {
            appIdMapJson = JSONObject.parseObject(appIdMap);
        }
        return appIdMapJson;
    }

    /**
     * Holds the top-level keys of APPID_MAP, or an empty list when the map is absent; the list is
     * built once.
     */
    public List<String> getAppIdMapKeyList() {
        if (appIdMapKeyList == null) {
            if (getAppIdMapJson() != null) {
                appIdMapKeyList = new ArrayList<>(getAppIdMapJson().keySet());
            } else {
                appIdMapKeyList = new ArrayList<>();
            }
        }
        return appIdMapKeyList;
    }

    private boolean resetFlag = false;
    public void setResetFlag(boolean resetFlag) {
        this.resetFlag = resetFlag;
    }
    public boolean getResetFlag() {
        return this.resetFlag;
    }

    @Value("${FILE_LIMIT:10000}")
    public Long fileLimit;

    @Value("${IS_LIMIT_FILE:true}")
    public Boolean isLimitFile;

    @Value("${FREQUENCY_MONITOR:10}")
    public Long frequencyMonitor;

    /***  cn.thinkingdata.ta.customsink.interceptor.impl.DefaultInterceptor.Builder ***/
    @Value("${INTERCEPTOR_CLASS:cn.thinkingdata.ta.customsink.interceptor.impl.DefaultInterceptor$Builder}")
    public String interceptorClass;

    @Value("${CUSTOM_INTERCEPTOR:}")
    public String customInterceptor;

    @Value("${INTERCEPTOR_PATH:}")
    public String interceptorPath;

    @Value("${INTERCEPTOR_ONE_TO_MORE:false}")
    public Boolean interceptorOneToMore;


    @Value("${CHECK_LIMIT:10000}")
    public int checkLimit;

    @Value("${PRINT_COUNT:100}")
    public int printCount;

    /**
     * One more than NUMTHREAD, so the default of 1 gives 2.
     */
    public int getThreadNum(){
       return this.numThread + 1;
    }

    private List<String> topicsList;

    /**
     * Each comma-separated entry of KAFKA_TOPICS is split on whitespace, and its pieces are passed
     * to StringUtil.concat with a comma. This gives one entry per app id in list order, and
     * getAppIdTopicsMap pairs them by index.
     */
    public List<String> getTopicsList() {
        if (topicsList == null) {
            topicsList = Arrays.stream(this.kafkaTopics.trim().split(",")).map(s -> StringUtil.concat(s.split("\\s+"), ",")).collect(Collectors.toList());
        }
        return topicsList;
    }

    private String sourceType;


    /**
     * TAIL_FILE takes precedence: a non-blank value selects the tail directory source even when
     * Kafka keys are also set. Any one of the three Kafka keys being non-blank selects Kafka; with
     * none set, the marker errorType is returned. The result is cached after the first call.
     */
    public String getSourceType() {
        if (sourceType != null) {
            return sourceType;
        }
        if (StringUtils.isNotBlank(this.tailFiles)) {
            sourceType = "tailDirSource";
        } else if (!StringUtils.isAllBlank(this.kafkaServers, this.kafkaTopics, this.kafkaGroupId)) {
            sourceType = "kafkaSource";
        } else {
            sourceType = "errorType";
        }
        return sourceType;
    }

    public String getSinkType() {
        return "http";
    }

    private int totalSinkNum;

    /**
     * Zero marks "not yet computed". The count is app ids times getThreadNum, so 3 app ids with
     * NUMTHREAD 1 give 3 × 2 = 6.
     */
    public int getTotalSinkNum() {
        if (this.totalSinkNum != 0) {
            return this.totalSinkNum;
        } else {
            int totalSinkNum = getAppIdList().size() * getThreadNum();
            this.totalSinkNum = totalSinkNum;
            return totalSinkNum;
        }
    }

    private int totalChannelNum;

    /**
     * Uses the same product and zero sentinel as getTotalSinkNum.
     */
    public int getTotalChannelNum() {
        if (this.totalChannelNum != 0) {
            return this.totalChannelNum;
        } else {
            int totalChannelNum = getAppIdList().size() * getThreadNum();
            this.totalChannelNum = totalChannelNum;
            return totalChannelNum;
        }
    }

    private Map<String, String> appIdTopicsMap;

    /**
     * Pairs app id i with topics entry i. The topics list must have at least as many entries as
     * there are app ids, or get throws IndexOutOfBoundsException. Extra topic entries are ignored,
     * and a repeated app id keeps its last entry.
     */
    public Map<String, String> getAppIdTopicsMap() {
        if (this.appIdTopicsMap != null) {
            return this.appIdTopicsMap;
        } else {
            List<String> tgaAppIdList = getAppIdList();
            List<String> topicsList = getTopicsList();
            Map<String, String> appIdTopicsMap = new HashMap<>(tgaAppIdList.size());
            for (int i = 0; i < tgaAppIdList.size(); i++) {
                appIdTopicsMap.put(tgaAppIdList.get(i), topicsList.get(i));
            }
            this.appIdTopicsMap = appIdTopicsMap;
            return appIdTopicsMap;
        }
    }

    private List<List<String>> tailFileList;

    /**
     * TAIL_FILE is split on commas into groups, one per app id in list order, and each group is
     * split on whitespace into paths; getDateFormat relies on this index pairing.
     */
    public List<List<String>> getTailFileDirList() {
        if (this.tailFileList != null) {
            return this.tailFileList;
        }
        tailFileList = Arrays.stream(tailFiles.split(",")).filter(Objects::nonNull)
                .map(x -> Arrays.stream(x.trim().split("\\s+")).map(s -> {
                    s = s.trim();
                    int index = s.lastIndexOf("/");
                    // Under any matcher other than glob, a path containing a slash is split into
                    // segments, and each segment is passed through CommonUtil.fixFilePattern
                    // before they are rejoined with the platform separator. Glob paths and bare
                    // names are kept as trimmed.
                    if(index != -1 && !"glob".equals(tailMatcher)){
                   /**
                    * 逐级修正路径中的文件匹配模式，避免正则搜索错误
                    */
                    String[] pathDirArr = s.split("/");
                    for (int i = 0; i < pathDirArr.length; i++) {
                        pathDirArr[i] = CommonUtil.fixFilePattern(pathDirArr[i]);
                    }
                    return  StringUtil.concat(pathDirArr, File.separator);
                    }
                    return s;
                }).collect(Collectors.toList())
        ).collect(Collectors.toList());

        return tailFileList;
    }
    private Map<String, String> taildirPositionMap;
    /**
     * Maps each app id to POSITION_DIR + id + "/taildir_position.json", so id a gets POSITION_DIR
     * + "a/taildir_position.json". The map is built once.
     */
    public Map<String, String> getTaildirPositionMap(){
        if(this.taildirPositionMap != null){
            return this.taildirPositionMap;
        }
        Map<String, String> taildirPositionMap = new HashMap<>();
        String positionPath = TaLogBusContents.POSITION_DIR;
        List<String> appIdList = getAppIdList();
        for(String appId : appIdList){
            taildirPositionMap.put(appId, positionPath + appId +"/taildir_position.json");
        }
        this.taildirPositionMap = taildirPositionMap;
        return taildirPositionMap;
    }

    @Override
    public String toString() {
        return "LogBusProperties{" +
                "appids='" + appIds + '\'' +
                ", tailFiles='" + tailFiles + '\'' +
                ", tailMatcher='" + tailMatcher + '\'' +
                ", kafkaServers='" + kafkaServers + '\'' +
                ", kafkaTopics='" + kafkaTopics + '\'' +
                ", kafkaGroupid='" + kafkaGroupId + '\'' +
                ", kafkaOffsetReset='" + kafkaOffsetReset + '\'' +
                ", compressFormat='" + compressFormat + '\'' +
                ", pushUrl='" + pushUrl + '\'' +
                ", batch=" + batch +
                ", intervalSeconds=" + intervalSeconds +
                ", channelType='" + channelType + '\'' +
                ", capacity=" + capacity +
                ", transactionCapacity=" + transactionCapacity +
                ", unitRemove='" + unitRemove + '\'' +
                ", offsetRemove=" + offsetRemove +
                ", numThread='" + numThread + '\'' +
                ", fileLimit=" + fileLimit +
                ", frequencyRemove=" + frequencyRemove +
                ", frequencyMonitor="+ frequencyMonitor +
                '}';
    }

    @PostConstruct
    private void validation() {
    }

    private Map<String, List<String>> dateFormat;

    // 日期目录格式为 DATE{日期格式}，取文件上一级目录名解析
    public Map<String, List<String>> getDateFormat() {
        // The path logs/DATE{yyyyMMdd}/app.log contributes yyyyMMdd. Paths with no parent, or with
        // another parent name, contribute nothing, yet group i still gets a list, possibly empty,
        // under app id i. Having more groups than app ids makes get(i) throw
        // IndexOutOfBoundsException.
        if (dateFormat != null) {
            return dateFormat;
        }
        Map<String, List<String>> dateFormatMap = Maps.newHashMap();
        List<List<String>> allFiles = getTailFileDirList();
        for (int i = 0; i < allFiles.size(); i++) {
            List<String> formats = Lists.newArrayList();
            for (String path : allFiles.get(i)) {
                File f = new File(path);
                if (f.getParentFile() == null) {
                    continue;
                }
                String lastDirectoryRegex = f.getParentFile().getName();
                if (lastDirectoryRegex.startsWith("DATE{") && lastDirectoryRegex.endsWith("}")) {
                    // indexOf finds the first closing brace, so the pattern itself cannot contain
                    // a }.
                    formats.add(lastDirectoryRegex.substring("DATE{".length(), lastDirectoryRegex.indexOf("}")));
                }
            }
            String appId = getAppIdList().get(i);
            dateFormatMap.put(appId, formats);
        }
        dateFormat = dateFormatMap;
        return dateFormat;
    }

    /**
     * Same layout as getTaildirPositionMap, but computed on every call.
     */
    public String getPositionFile(String appId) {
        return TaLogBusContents.POSITION_DIR + appId + "/taildir_position.json";
    }

    private Boolean sourceRemoveSwitch;

    /**
     * The switch is on only when OFFSET_REMOVE is set and UNIT_REMOVE is DAY or HOUR in any letter
     * case, so day with 7 gives true and MINUTE gives false. The result is cached.
     */
    public boolean getSourceRemoveSwitch() {
        if (this.sourceRemoveSwitch != null) return this.sourceRemoveSwitch;

        if (StringUtils.isNotBlank(this.unitRemove) && this.offsetRemove != null) {
            this.sourceRemoveSwitch = "DAY".equalsIgnoreCase(this.unitRemove) || "HOUR".equalsIgnoreCase(this.unitRemove);
        } else {
            this.sourceRemoveSwitch = false;
        }

        return this.sourceRemoveSwitch;
    }

    /**
     * True when the id is a configured app id or a top-level key of APPID_MAP.
     */
    public boolean containsAppId(String appId){
        if(getAppIdList().contains(appId) || getAppIdMapKeyList().contains(appId)){
            return true;
        }
        return false;
    }
}
