/*
 * A plain bean that fastjson fills from one data source entry of a v2 configuration, matching each
 * field to the snake_case key in its @JSONField. The group comments mark fields for kafka, socket
 * and log sources, and the fields after offset_remove carry no group comment. Every field uses a
 * wrapper or reference type, so a key that is absent from the JSON leaves the field null instead
 * of 0 or false. No field is checked or derived here: getters return exactly what was bound or
 * set.
 */
package cn.thinkingdata.ta.logbus.dto.v2;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * Describe: v2 配置中的数据来源
 */
public class DataSource {

    /**
     * fastjson matches on the name attribute for both parsing and serializing. Renaming the Java
     * field keeps the config format, but changing the name attribute changes the JSON key that
     * must be supplied.
     */
    @JSONField(name = "app_id")
    private String appId;
    /**
     * A Boolean rather than a boolean, so a missing key gives null, which differs from an explicit
     * false; callers must check for null before unboxing.
     */
    @JSONField(name = "appid_in_data")
    private Boolean appidInData;
    @JSONField(name = "specified_push_url")
    private Boolean specifiedPushUrl;
    @JSONField(name = "iops")
    private Integer iops; // 特定数据源 iops
    /**
     * Free-form string: nothing in this class ties it to the kafka, socket or log groups below,
     * and fields belonging to other groups are simply left null.
     */
    @JSONField(name = "type")
    private String type;
    // kafka
    @JSONField(name = "topic")
    private String topic;
    /**
     * Each entry is one broker string. The list is stored and returned by reference with no copy,
     * so changes made through the getter's result alter this bean.
     */
    @JSONField(name = "brokers")
    private List<String> brokers;
    @JSONField(name = "consumer_group")
    private String consumerGroup;
    @JSONField(name = "cloud_provider")
    private String cloudProvider;
    @JSONField(name = "username")
    private String username;
    /**
     * Held as plain text, and its getter returns it exactly as stored.
     */
    @JSONField(name = "password")
    private String password;
    @JSONField(name = "instance")
    private String instance;
    @JSONField(name = "protocol")
    private String protocol;
    @JSONField(name = "block_partitions_revoked")
    private Boolean blockPartitionsRevoked;
    // socket
    @JSONField(name = "read_byte_number")
    private Integer readByteNumber;

    // log
    @JSONField(name = "add_uuid")
    private Boolean addUuid;
    /**
     * Patterns and ignore entries are kept as raw strings; no matching or validation takes place
     * in this class.
     */
    @JSONField(name = "file_patterns")
    private List<String> filePatterns;
    @JSONField(name = "ignore_files")
    private List<String> ignoreFiles;
    @JSONField(name = "encoding")
    private String encoding;
    /**
     * unit_remove and offset_remove are bound independently, so one may be set while the other
     * stays null; this class does not require them to come as a pair.
     */
    @JSONField(name = "unit_remove")
    private String unitRemove;
    @JSONField(name = "offset_remove")
    private Integer offsetRemove;

    /**
     * capacity, batch, send_thread_num and interval_seconds are Integer, so an omitted key leaves
     * null rather than 0, and unboxing it would throw.
     */
    @JSONField(name = "capacity")
    private Integer capacity;
    @JSONField(name = "batch")
    private Integer batch;
    @JSONField(name = "send_thread_num")
    private Integer sendThreadNum;
    @JSONField(name = "interval_seconds")
    private Integer intervalSeconds;
    /**
     * Stored as strings, so whatever text the JSON holds is kept unchanged and no parse error can
     * arise while binding.
     */
    @JSONField(name = "http_timeout")
    private String httpTimeout;
    @JSONField(name = "http_compress")
    private String httpCompress;
    @JSONField(name = "traverse_dir_interval")
    private String traverseDirInterval;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * May return null when appid_in_data was absent from the configuration.
     */
    public Boolean getAppidInData() {
        return appidInData;
    }

    public void setAppidInData(Boolean appidInData) {
        this.appidInData = appidInData;
    }

    public Boolean getSpecifiedPushUrl() {
        return specifiedPushUrl;
    }

    public void setSpecifiedPushUrl(Boolean specifiedPushUrl) {
        this.specifiedPushUrl = specifiedPushUrl;
    }

    public Integer getIops() {
        return iops;
    }

    public void setIops(Integer iops) {
        this.iops = iops;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public List<String> getBrokers() {
        return brokers;
    }

    public void setBrokers(List<String> brokers) {
        this.brokers = brokers;
    }

    public String getConsumerGroup() {
        return consumerGroup;
    }

    public void setConsumerGroup(String consumerGroup) {
        this.consumerGroup = consumerGroup;
    }

    public String getCloudProvider() {
        return cloudProvider;
    }

    public void setCloudProvider(String cloudProvider) {
        this.cloudProvider = cloudProvider;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getInstance() {
        return instance;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public Boolean getBlockPartitionsRevoked() {
        return blockPartitionsRevoked;
    }

    public void setBlockPartitionsRevoked(Boolean blockPartitionsRevoked) {
        this.blockPartitionsRevoked = blockPartitionsRevoked;
    }

    public Integer getReadByteNumber() {
        return readByteNumber;
    }

    public void setReadByteNumber(Integer readByteNumber) {
        this.readByteNumber = readByteNumber;
    }

    public Boolean getAddUuid() {
        return addUuid;
    }

    public void setAddUuid(Boolean addUuid) {
        this.addUuid = addUuid;
    }

    public List<String> getFilePatterns() {
        return filePatterns;
    }

    public void setFilePatterns(List<String> filePatterns) {
        this.filePatterns = filePatterns;
    }

    public List<String> getIgnoreFiles() {
        return ignoreFiles;
    }

    public void setIgnoreFiles(List<String> ignoreFiles) {
        this.ignoreFiles = ignoreFiles;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getUnitRemove() {
        return unitRemove;
    }

    public void setUnitRemove(String unitRemove) {
        this.unitRemove = unitRemove;
    }

    public Integer getOffsetRemove() {
        return offsetRemove;
    }

    public void setOffsetRemove(Integer offsetRemove) {
        this.offsetRemove = offsetRemove;
    }

    public Integer getCapacity() {
        return capacity;
    }

    public void setCapacity(Integer capacity) {
        this.capacity = capacity;
    }

    public Integer getBatch() {
        return batch;
    }

    public void setBatch(Integer batch) {
        this.batch = batch;
    }

    public Integer getSendThreadNum() {
        return sendThreadNum;
    }

    public void setSendThreadNum(Integer sendThreadNum) {
        this.sendThreadNum = sendThreadNum;
    }

    public Integer getIntervalSeconds() {
        return intervalSeconds;
    }

    public void setIntervalSeconds(Integer intervalSeconds) {
        this.intervalSeconds = intervalSeconds;
    }

    public String getHttpTimeout() {
        return httpTimeout;
    }

    public void setHttpTimeout(String httpTimeout) {
        this.httpTimeout = httpTimeout;
    }

    public String getHttpCompress() {
        return httpCompress;
    }

    public void setHttpCompress(String httpCompress) {
        this.httpCompress = httpCompress;
    }

    public String getTraverseDirInterval() {
        return traverseDirInterval;
    }

    public void setTraverseDirInterval(String traverseDirInterval) {
        this.traverseDirInterval = traverseDirInterval;
    }
}
