/*
 * Validates the LogBus settings held in the injected LogBusProperties bean and reports each
 * problem as a CheckResult tagged with a bracketed key such as [APPID] or [TAIL_FILE]. The
 * single-result checks (appIdCheck, pushUrlCheck, checkCompressFormat) return at the first
 * failure. The list checks (tailFilesCheck, kafkaSourceCheck) gather every problem they find. The
 * push URL check goes through ReceiverConnectionDetector, and the remote APPID check calls a
 * check_appid endpoint built from the push URL. Some checks also write back into the properties:
 * they fill defaultAppId and set a Kafka cloud provider, so other readers of the bean see those
 * values only after the checks have run.
 */
package cn.thinkingdata.ta.logbus.check;

import cn.thinkingdata.ta.logbus.property.LogBusProperties;
import cn.thinkingdata.ta.logbus.sender.ReceiverConnectionDetector;
import cn.thinkingdata.ta.logbus.utils.CommonUtil;
import cn.thinkingdata.ta.logbus.utils.FileUtil;
import cn.thinkingdata.ta.logbus.utils.HttpRequestUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 校验设置的参数是否合法
 */
@Service
public class LogBusPropertiesCheckService {

    private static final Logger logger = LoggerFactory.getLogger(LogBusPropertiesCheckService.class);

    /**
     * Shared configuration that the checks read and, in checkAppId and kafkaSourceCheck, also
     * modify.
     */
    @Autowired
    LogBusProperties logBusProperties;
    /**
     * Used only by pushUrlCheck to test whether the receiver can be reached.
     */
    @Resource
    ReceiverConnectionDetector receiverConnectionDetector;


    /**
     * 校验配置的APPID是否有效
     *
     * @return 错误信息
     */
    public CheckResult appIdCheck() {
        // A non-empty dataType switches to project mode: only a project name is required, and no
        // APPID setting is examined at all.
        if (StringUtils.isNotEmpty(logBusProperties.dataType)) {
            if (StringUtils.isEmpty(logBusProperties.project)) {
                return CheckResult.fail("[PROJECT]", "必须配置project");
            }
            return CheckResult.success("[PROJECT]", logBusProperties.project);
        }
        // When each record carries its own APPID, nothing is checked locally or against the
        // receiver.
        if (logBusProperties.appIdInData) {
            return CheckResult.success("[APPID]", "使用数据中的APPID");
        } else {
            // On failure the detailed result from checkAppId is passed up unchanged, so the caller
            // sees its specific key, such as [APPID_MAP] or [APPID_MAP_ATTRIBUTE_NAME].
            CheckResult appIdCheckResult = checkAppId();
            if (appIdCheckResult.isOk()) {
                return CheckResult.success("[APPID]", logBusProperties.appIds + "校验完毕");
            } else {
                return appIdCheckResult;
            }
        }
    }

    public CheckResult pushUrlCheck() {
        if (StringUtils.isBlank(logBusProperties.pushUrl)) {
            return CheckResult.fail("[PUSH_URL]", "上传地址不能为空。");
        }
        // The detector's own result is returned as-is on failure, so its key and message reach the
        // caller rather than a [PUSH_URL] wrapper.
        CheckResult testResult = receiverConnectionDetector.testUrl(logBusProperties.getPushUrl(), "");
        if (testResult.isOk()) {
            return CheckResult.success("[PUSH_URL]", "数据传输通道可以使用，URL:" + logBusProperties.getPushUrl());
        }
        return testResult;
    }


    /**
     * 校验APPID
     */
    private CheckResult checkAppId() {
        // Mapping mode routes records to APPIDs by an attribute, so at most one APPID may be
        // configured, and it acts as the default.
        if (StringUtils.isNotBlank(logBusProperties.appIdMap)) {
            if (logBusProperties.getAppIdList().size() > 1) {
                return CheckResult.fail("[APPID_MAP]", "APPID_MAP功能最多配置单个APPID。");
            }
            if (StringUtils.isBlank(logBusProperties.defaultAppId)) {
                if (StringUtils.isBlank(logBusProperties.appIds)) {
                    return CheckResult.fail("[APPID_MAP]", "DEFAULT_APPID和APPID不能同时为空。");
                }
                // Side effect on the shared bean: with appIds holding a single APPID and no
                // DEFAULT_APPID, that APPID becomes defaultAppId for later use.
                logBusProperties.defaultAppId = logBusProperties.getAppIdList().get(0);
            }
            if (StringUtils.isBlank(logBusProperties.appidMapAttributeName)) {
                return CheckResult.fail("[APPID_MAP_ATTRIBUTE_NAME]", "APPID_MAP_ATTRIBUTE_NAME不能为空。");
            }
            // Each map value is converted to a string list only to prove the shape; the converted
            // lists are discarded, and any exception becomes a single format error.
            try {
                JSONObject appIdMap = logBusProperties.getAppIdMapJson();

                for (String appId : appIdMap.keySet()) {
                    appIdMap.getJSONArray(appId).toJavaList(String.class);
                }
            } catch (Exception e) {
                logger.error("校验APPID_MAP错误！", e);
                return CheckResult.fail("[APPID_MAP]",
                        "配置错误。请参照这种格式：{\"APPID_1\":[\"attribute_1\",\"attribute_2\"],\"APPID_2\":[\"attribute_3\"]}。");
            }
            // In mapping mode only the default APPID is checked remotely, and only when remote
            // checking is enabled and a push URL is set.
            if (logBusProperties.isCheckAppId && StringUtils.isNotBlank(logBusProperties.pushUrl)) {
                CloseableHttpClient httpClient = HttpRequestUtil.getConnection();
                CheckResult checkResult = remoteCheckAppId(httpClient, logBusProperties.defaultAppId);
                if (!checkResult.isOk()) {
                    return checkResult;
                }
            }
            return CheckResult.success();
        } else {
            // Duplicates are found by comparing the list size with the set size: a list of [a, b,
            // a] gives 3 against 2 and fails.
            if (!logBusProperties.appIdInData && StringUtils.isBlank(logBusProperties.appIds)) {
                return CheckResult.fail("[APPID]", "项目id不能为空。");
            }
            Set<String> appIdSet = new HashSet<>(logBusProperties.getAppIdList());
            if (logBusProperties.getAppIdList().size() != appIdSet.size()) {
                return CheckResult.fail("[APPID]", "不能同时配置相同的APPID。");
            }
            if (logBusProperties.isCheckAppId && StringUtils.isNotBlank(logBusProperties.pushUrl)) {
                CloseableHttpClient httpClient = HttpRequestUtil.getConnection();
                List<String> appIdList = logBusProperties.getAppIdList();
                // When map JSON is still available, its keys replace the plain list as the APPIDs
                // to verify; the first APPID that fails ends the loop.
                if (logBusProperties.getAppIdMapJson() != null) {
                    appIdList = logBusProperties.getAppIdMapKeyList();
                }
                for (String appId : appIdList) {
                    CheckResult message = remoteCheckAppId(httpClient, appId);
                    if (!message.isOk()) {
                        return message;
                    }
                }
            }
            return CheckResult.success();
        }
    }

    /**
     * Only the scheme and authority of the push URL are kept and its path is dropped: a push URL
     * at authority host:8991 with path /sync is checked at host:8991 with path /check_appid.
     */
    private CheckResult remoteCheckAppId(CloseableHttpClient httpClient, String appId) {
        URI uri = URI.create(logBusProperties.getPushUrl());
        String checkAppIdUrl = uri.getScheme() + "://" + uri.getAuthority() + "/check_appid?appid=" + appId;
        HttpGet httpGet = new HttpGet(checkAppIdUrl);
        // A non-200 status fails and reports the status code. A 200 body must be JSON whose code
        // field is 0. Any exception thrown inside this block is logged and reported as a
        // connection failure.
        try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                String message = "连接receiver失败，请检查PUSH_URL:" + logBusProperties.pushUrl + ",APPID :" + appId
                        + ",return code is " + response.getStatusLine().getStatusCode();
                return CheckResult.fail("[APPID]", message);
            }
            // The whole body is buffered before it is converted to a string for JSON parsing.
            HttpEntity entity = new BufferedHttpEntity(response.getEntity());
            String item = EntityUtils.toString(entity);
            JSONObject obj = JSONObject.parseObject(item);
            Integer status = obj.getInteger("code");
            if (status != 0) {
                String message = "APPID校验失败，请检查PUSH_URL和APPID对应关系！PUSH_URL:" + logBusProperties.pushUrl + " APPID:" + appId;
                return CheckResult.fail("[APPID]", message);
            }
        } catch (Exception e) {
            logger.error("校验APPID：" + appId + "失败：", e);
            String message = "连接receiver失败，请检查PUSH_URL:" + logBusProperties.pushUrl + ",APPID :" + appId +
                    "，错误信息:" + e.getMessage();
            return CheckResult.fail("[APPID]", message);
        }
        return CheckResult.success();
    }

    /**
     * 校验监控的日志文件
     *
     * @return 错误信息
     */
    public List<CheckResult> tailFilesCheck() {
        // A blank TAIL_FILE returns one failure at once and skips the path, count and directory
        // checks.
        if (StringUtils.isBlank(logBusProperties.tailFiles)) {
            return Collections.singletonList(CheckResult.fail("[TAIL_FILE]", "不能为空。"));
        }

        // checkTailFiles returns a fresh ArrayList, so the failures below can be appended to it.
        List<CheckResult> resultList = checkTailFiles();

        List<String> tgaAppIdList = logBusProperties.getAppIdList();
        List<List<String>> tailFilesList = logBusProperties.getTailFileDirList();

        //使用数据中的APPID或APPID映射时，TAIL_FILE只能对应一个项目
        if ((logBusProperties.appIdInData || StringUtils.isNotBlank(logBusProperties.appIdMap)) && tailFilesList.size() > 1) {
            resultList.add(CheckResult.fail("[TAIL_FILE]", "当前模式下，TAIL_FILE对应的项目数仅能为一个！"));
        }

        // One group of tail paths is expected per APPID: two APPIDs with a single group fails.
        if (tgaAppIdList.size() != tailFilesList.size()) {
            resultList.add(CheckResult.fail("[TAIL_FILE]", "APPID的数量和TAIL_FILE对应的数量不匹配！"));
        }

        // Directory results come last. They are warnings only, and the list is empty when file
        // limiting is off.
        resultList.addAll(monitorDirectory());

        return resultList;
    }

    /**
     * Splits TAIL_FILE into individual paths and checks that each one names a directory plus a
     * file, collecting every failure rather than stopping at the first.
     */
    public List<CheckResult> checkTailFiles() {
        List<CheckResult> resultList = new ArrayList<>();
        //先按逗号拆分，再按空白拆分出每个路径
        for (String x : logBusProperties.tailFiles.split(",")) {
            // Each comma part is split again on whitespace, so "a b,c" yields three paths.
            for (String s : x.trim().split("\\s+")) {
                s = s.trim();
                int index = s.lastIndexOf("/");
                // A path with no slash, such as "app.log", has no directory part.
                if (index == -1) {
                    resultList.add(CheckResult.fail("[TAIL_FILE]", "必须配置目录，不能只配到文件:" + s));
                } else {
                    // Splitting on slash tells the cases apart. "/app.log" gives ["", "app.log"],
                    // length 2, which means a root file. "/data//x.log" gives ["", "data", "",
                    // "x.log"], and the blank second-last segment reports an empty directory.
                    String[] pathDirArr = s.split("/");

                    if (pathDirArr.length == 2) {
                        resultList.add(CheckResult.fail("[TAIL_FILE]", "日志文件不能放在根目录:" + s));
                    } else {
                        //容错，判断是否有其他空变量
                        if (StringUtils.isBlank(pathDirArr[pathDirArr.length - 2]) || StringUtils.isBlank(pathDirArr[pathDirArr.length - 1])) {
                            resultList.add(CheckResult.fail("[TAIL_FILE]", "存在空目录:" + s));
                        }
                    }
                }
            }
        }

        return resultList;
    }

    /**
     * 查找需要监控的目录是否存在，且文件名是否合法
     */
    private List<CheckResult> monitorDirectory() {
        List<CheckResult> resultList = new ArrayList<>();

        //未开启文件限制时不进行检测
        if (!logBusProperties.isLimitFile) {
            // Returns an empty list when isLimitFile is off, so the directory checks and the
            // zero-count warning are skipped entirely.
            return resultList;
        }

        List<List<String>> tailFileDirList = logBusProperties.getTailFileDirList();

        //开始校验
        AtomicInteger folderCount = new AtomicInteger();
        for (List<String> tailFileList : tailFileDirList) {
            for (String tailFiles : tailFileList) {
                // FileUtil.analysisRegexPath expands each configured path with tailMatcher. Each
                // resulting entry needs an existing parent directory and a name that compiles as a
                // regex.
                List<File> fileList = FileUtil.analysisRegexPath(tailFiles, logBusProperties.tailMatcher);
                for (File file : fileList) {
                    //检测文件夹是否正确
                    File directoryParent = file.getParentFile();
                    String filename = file.getName();
                    if (directoryParent.exists() && directoryParent.isDirectory()) {
                        try {
                            Pattern.compile(filename);
                            // The counter counts entries that passed, not distinct directories:
                            // two files in one existing directory count as 2.
                            folderCount.getAndIncrement();
                        } catch (Exception e) {
                            resultList.add(CheckResult.warn("[TAIL_FILE]", "文件名（" + filename + "） 配置错误。"));
                        }
                    } else {
                        resultList.add(CheckResult.warn("[TAIL_FILE]", "目录" + directoryParent + " 不存在。"));
                    }
                }
            }
        }

        logger.info("目前监控的目录数量为：" + folderCount.get());

        // This warning is raised only when no entry passed, and it quotes the whole TAIL_FILE
        // value.
        if (folderCount.get() == 0) {
            resultList.add(CheckResult.warn("[TAIL_FILE]", "监控的目录都不存在，TAIL_FILE:" + logBusProperties.tailFiles));
        }

        return resultList;
    }

    /**
     * 校验kafka配置
     *
     * @return 错误信息
     */
    public List<CheckResult> kafkaSourceCheck() {
        // Every Kafka problem is collected rather than returned at the first failure.
        List<CheckResult> resultList = new ArrayList<>();

        if (StringUtils.isBlank(logBusProperties.kafkaGroupId)) {
            resultList.add(CheckResult.fail("[KAFKA]", "KAFKA_GROUPID不能为空。"));
        }

        if (StringUtils.isBlank(logBusProperties.kafkaServers)) {
            resultList.add(CheckResult.fail("[KAFKA]", "KAFKA_SERVERS不能为空。"));
        }

        if (StringUtils.isBlank(logBusProperties.kafkaTopics)) {
            resultList.add(CheckResult.fail("[KAFKA]", "KAFKA_TOPICS不能为空。"));
        }

        // Accepts earliest, latest or none in any letter case; a null value fails, because
        // equalsIgnoreCase(null) returns false.
        if (!"earliest".equalsIgnoreCase(logBusProperties.kafkaOffsetReset)
                && !"latest".equalsIgnoreCase(logBusProperties.kafkaOffsetReset)
                && !"none".equalsIgnoreCase(logBusProperties.kafkaOffsetReset)) {
            resultList.add(CheckResult.fail("[KAFKA]", "KAFKA_OFFSET_RESET 类型不支持:" + logBusProperties.kafkaOffsetReset));
        }

        // With no provider set, supplying instance, username and password (all non-blank) sets a
        // default provider on the shared bean. With a provider set, username and password are
        // required, and that default provider also needs an instance.
        if (StringUtils.isBlank(logBusProperties.kafkaCloudProvider)) {
            if (StringUtils.isNoneBlank(logBusProperties.kafkaInstance,
                    logBusProperties.kafkaUsername, logBusProperties.kafkaPassword)) {
                logBusProperties.kafkaCloudProvider = "tencent";
            }
        } else {
            if (StringUtils.isBlank(logBusProperties.kafkaUsername)) {
                resultList.add(CheckResult.fail("[KAFKA]", "使用云厂商Kafka的SASL服务，KAFKA_USERNAME不能为空。"));
            }
            if (StringUtils.isBlank(logBusProperties.kafkaPassword)) {
                resultList.add(CheckResult.fail("[KAFKA]", "使用云厂商Kafka的SASL服务，KAFKA_PASSWORD不能为空。"));
            }
            if (logBusProperties.kafkaCloudProvider.equals("tencent") && StringUtils.isBlank(logBusProperties.kafkaInstance)) {
                resultList.add(CheckResult.fail("[KAFKA]", "使用腾讯云CKafka的SASL服务，KAFKA_INSTANCE不能为空。"));
            }
        }

        List<String> tgaAppIdList = logBusProperties.getAppIdList();
        List<String> topicsList = logBusProperties.getTopicsList();

        // One topic entry is expected per APPID, just as TAIL_FILE groups are in tailFilesCheck.
        if (tgaAppIdList.size() != topicsList.size()) {
            resultList.add(CheckResult.fail("[KAFKA]", "APPID的数量和topic对应的数量不匹配！"));
        }
        return resultList;
    }


    /**
     * The format must match one of five fixed names exactly, including letter case; a null format
     * is not in the set and fails.
     */
    public CheckResult checkCompressFormat() {
        HashSet<String> set = new HashSet<>();
        set.add("gzip");
        set.add("lzo");
        set.add("lz4");
        set.add("snappy");
        set.add("none");
        if (set.contains(logBusProperties.compressFormat)) {
            logger.info("数据传输端的压缩格式为：" + logBusProperties.compressFormat);
            return CheckResult.success("[COMPRESS]", "数据传输端的压缩格式为:" + logBusProperties.compressFormat);
        }
        return CheckResult.fail("[COMPRESS]", "不支持数据压缩格式:" + logBusProperties.compressFormat);
    }


    /**
     * Runs the path-splitting logic on a fixed sample path and prints any error text.
     * "/data/txt.*" splits into ["", "data", "txt.*"], length 3, so the else branch runs. There
     * the assignments sit inside the condition, so when the second-last segment is blank the last
     * one is never passed through fixFilePattern.
     */
    public static void main(String[] args) {
        String s = "/data/txt.*";
        String[] pathDirArr = s.split("/");
        StringBuilder errorBuffer = new StringBuilder();
        if (pathDirArr.length == 2) {
            //根目录
            if (StringUtils.isBlank(pathDirArr[pathDirArr.length - 1])) {
                errorBuffer.append("TAIL_FILE配置错误:日志文件不能放在根目录" + "\n");
            }
            //校验文件名称
            pathDirArr[pathDirArr.length - 1] = CommonUtil.fixFilePattern(pathDirArr[pathDirArr.length - 1]);
        } else if (StringUtils.isBlank(pathDirArr[pathDirArr.length - 2] = CommonUtil.fixFilePattern(pathDirArr[pathDirArr.length - 2]))
                || StringUtils.isBlank(pathDirArr[pathDirArr.length - 1] = CommonUtil.fixFilePattern(pathDirArr[pathDirArr.length - 1]))) {
            errorBuffer.append("TAIL_FILE配置错误:存在空目录" + "\n");
        }
        System.out.println(errorBuffer.toString());
    }

}
