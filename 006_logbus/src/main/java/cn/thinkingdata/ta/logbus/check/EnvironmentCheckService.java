/*
 * Runs the startup environment checks for the log bus and collects their outcomes into one
 * EnvironmentCheckResult. check() is the entry point: it stops the process on Windows, runs
 * channel migration, and sets the file-channel reset flag from the flume-conf and position
 * directories. It then runs the import-tool-id, disk space, memory, push-url, app-id, source,
 * channel and sink checks in that order. LogBusProperties is shared state: it is read throughout
 * and written here for the reset flag and a defaulted import tool id. For tail-dir input, the
 * source check counts monitored files by expanding each configured path pattern and listing
 * matching names in the parent directory.
 */
package cn.thinkingdata.ta.logbus.check;

import cn.thinkingdata.ta.logbus.channel.ChannelMigrationService;
import cn.thinkingdata.ta.logbus.config.TaLogBusContents;
import cn.thinkingdata.ta.logbus.property.LogBusProperties;
import cn.thinkingdata.ta.logbus.schedule.UsableSpaceMonitor;
import cn.thinkingdata.ta.logbus.utils.CommonUtil;
import cn.thinkingdata.ta.logbus.utils.FileUtil;
import cn.thinkingdata.ta.logbus.utils.LoggerUtil;
import cn.thinkingdata.ta.logbus.utils.StringUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 环境检查服务，主要内容：文件通道一致性检查、硬盘空间检查
 *
 */
@Service
public class EnvironmentCheckService {

    private static final Logger logger = LoggerFactory.getLogger(EnvironmentCheckService.class);

    /**
     * Shared configuration object; this class writes back into it (resetFlag, importToolId), so
     * later readers see the values decided here.
     */
    @Resource
    LogBusProperties logBusProperties;

    @Resource
    LogBusPropertiesCheckService logBusPropertiesCheckService;

    @Resource
    UsableSpaceMonitor usableSpaceMonitor;

    @Resource
    ChannelMigrationService channelMigrationService;

    /**
     * Order matters: migration runs before the reset decision, so checkResetFileChannel reads the
     * position directory only after both migration calls have returned. The import tool id is
     * filled in before any later check could read it.
     */
    public EnvironmentCheckResult check() {

        // Any os.name starting with "window", such as "Windows 10", ends the JVM with status -1
        // before any check runs; no result is returned in that case.
        if (System.getProperty("os.name").toLowerCase().startsWith("window")) {
            String errorInfo = "Logbus暂不支持Windows系统！";
            LoggerUtil.error(errorInfo);
            logger.error(errorInfo);

            LoggerUtil.info("== 配置文件参数环境检查结束 ==");
            logger.info("== 配置文件参数环境检查结束 ==");

            // 强制结束程序
            System.exit(-1);
        }

        EnvironmentCheckResult result = new EnvironmentCheckResult();
        //此处完成APPID_MAP模式迁移
        result.setMigrationCheck(migration());

        //在可以进行版本升级下检测监控进度文件是否存在并且重置文件通道
        if(logBusProperties.clearChannel
            ||(logBusProperties.isUpdating && logBusProperties.updateToV2) ){
            //清理通道或更新到v2的情况下无需判断重置标志，直接设置为要重置
            logBusProperties.setResetFlag(true);
        }
        else {
            // Only reached when neither clearChannel nor an update to v2 forces a reset, so the
            // on-disk layout decides.
            logBusProperties.setResetFlag(checkResetFileChannel());
        }

        logger.info("resetFlag:"+logBusProperties.getResetFlag());

        result.setImportToolIdCheck(importToolIdCheck());

        result.setSpaceCheck(spaceCheck());

        result.setMemoryCheck(memoryCheck());

        result.setPushUrlCheck(logBusPropertiesCheckService.pushUrlCheck());

        result.setAppIdCheck(logBusPropertiesCheckService.appIdCheck());

        result.setSourceCheck(sourceCheck());

        result.setChannelCheck(channelCheck());

        result.setSinkCheck(sinkCheck());

        return result;

    }

    /**
     * The id is defaulted only when it is blank and isOpenImportToolId is set; the local IP is
     * then stored in the properties as well. A blank id with the option off yields a plain success
     * without a tag.
     */
    private CheckResult importToolIdCheck() {
        String importToolId = logBusProperties.importToolId;
        if (StringUtils.isBlank(importToolId) && logBusProperties.isOpenImportToolId) {
            logBusProperties.importToolId = CommonUtil.getIp();
            importToolId = logBusProperties.importToolId;
        }
        if (StringUtils.isNotBlank(importToolId)) {
            return CheckResult.success("[IMPORT_TOOL_ID]", importToolId);
        }
        return CheckResult.success();
    }

    private CheckResult migration() {
        // Both migration steps always run. A non-blank message from either one makes the result a
        // failure, and the two messages are joined into one text.
        String migrationErrorMessage = channelMigrationService.migrationChannel();
        String migrationPositionErrorMessage = channelMigrationService.migrationTaildirPosition();
        if (StringUtils.isNotBlank(migrationErrorMessage) || StringUtils.isNotBlank(migrationPositionErrorMessage)) {
            return CheckResult.fail("[MIGRATION]", migrationErrorMessage + migrationPositionErrorMessage);
        }
        return CheckResult.success();
    }

    private CheckResult spaceCheck() {
        //硬盘空间是否满足的检查
        if (usableSpaceMonitor.hasNotEnoughSpace()) {
            //获取要求的下限
            double requireSpaceG = (double) logBusProperties.minimumRequiredSpace / 1024 / 1024 / 1024;
            return CheckResult.fail("[MIN_REQUIRE_SPACE]", "所需空间不足，请至少留取" + requireSpaceG + "G空间！");
        }
        return CheckResult.success();
    }

    /**
     * 获取所有目录下的文件数进行对比，超过LIMIT要报错
     */
    public CheckResult checkFileCount() {
        if (!logBusProperties.isLimitFile) {
            return CheckResult.success();
        }
        logger.info("系统设置的最大文件数为：" + logBusProperties.fileLimit);
        int allFilesCount = getAllFilesCount();
        logger.info("目前监控目录下文件的数量为：" + allFilesCount);
        // The limit is exclusive, so a count equal to fileLimit still passes.
        if (allFilesCount > logBusProperties.fileLimit) {
            return CheckResult.fail("[FILE_LIMIT]", "目前监控目录的总文件数：" + allFilesCount + "，大于设置的最大文件数：" + logBusProperties.fileLimit + "。");
        }
        return CheckResult.success();
    }

    /**
     * 获取Tail File目录内所有满足正则匹配的文件的数量。
     */
    public int getAllFilesCount() {
        // Each configured path expression is expanded with the configured matcher into candidate
        // files, across all inner lists of the tail-file directory list.
        final Stream<File> fileStream = logBusProperties.getTailFileDirList().stream()
            .flatMap(Collection::stream)
            // 1. 分析正则式
            .map(file -> FileUtil.analysisRegexPath(file, logBusProperties.tailMatcher))
            .flatMap(Collection::stream);

        // In glob mode the expanded files are counted directly after removing duplicates.
        // Otherwise each match only supplies a parent directory and a name pattern. The directory
        // is listed again, and listFiles returning null (for a directory that no longer exists) is
        // filtered out. The stream is consumed once in either branch, and the long count is
        // narrowed to int.
        if ("glob".equals(logBusProperties.tailMatcher)) {
            return (int) fileStream.distinct().count();
        } else {
            // 2. 根据正则式分析父目录
            return (int) fileStream.map(matchFile -> {
                // 3. 根据正则式过滤已匹配到的父目录 子文件名称，因为某些目录可能已被删除
                return matchFile.getParentFile()
                    .listFiles(new CustomFilenameFilter(matchFile.getName()));
            })
                .filter(Objects::nonNull)
                .flatMap(Arrays::stream)
                .distinct()
                .count();
        }
    }


    /**
     * Turns a file-name regex into a pattern that must match the whole name.
     */
    public static class CustomFilenameFilter implements FilenameFilter {

        private final Pattern pattern;

        public CustomFilenameFilter(String regex) {
            if (!regex.startsWith(".") || !regex.startsWith("^")) {
                // With both anchors added, for example "app.*\.log" becomes "^app.*\.log$".
                regex = "^" + regex;
            }
            if (!regex.endsWith("$")) {
                regex = regex + "$";
            }
            this.pattern = Pattern.compile(regex);
        }

        @Override
        public boolean accept(File dir, String name) {
            // Because the pattern is anchored at both ends, find() here succeeds only when the
            // entire name matches.
            return this.pattern.matcher(name).find();
        }
    }

    public static void main(String[] args) {
        new EnvironmentCheckService().test();
    }

    public void test() {
        // With an empty string the split yields one empty entry, which passes through the mapping
        // unchanged as a single empty path.
        final String tailFiles = "";

        // 解析路径表达式
        final List<List<String>> tailFileLists = Arrays.stream(tailFiles.split(","))
            .filter(Objects::nonNull)
            .map(x -> {
                // 按空白拆分出多个路径表达式
                final List<String> fileList = Arrays.stream(x.trim().split("\\s+"))
                    .map(s -> {
                        s = s.trim();
                        // A path with no "/" is used as is. Otherwise each segment between slashes
                        // goes through fixFilePattern, and the segments are rejoined with the
                        // platform separator.
                        final int index = s.lastIndexOf("/");
                        if (index == -1) {
                            return s;
                        } else {
                            // 逐级修正路径中的文件模式
                            String[] pathDirArr = s.split("/");
                            for (int i = 0; i < pathDirArr.length; i++) {
                                pathDirArr[i] = CommonUtil.fixFilePattern(pathDirArr[i]);
                            }

                            return StringUtil.concat(pathDirArr, File.separator);
                        }
                    }).collect(Collectors.toList());
                return fileList;
            }).collect(Collectors.toList());

        // Repeats the non-glob counting of getAllFilesCount with the matcher fixed to "regex", so
        // the listing and filtering steps can be run by hand.
        final Stream<File> fileStream = tailFileLists.stream()
            .flatMap(Collection::stream)
            // 1. 分析正则式
            .map(file -> FileUtil.analysisRegexPath(file, "regex"))
            .flatMap(Collection::stream);

        // 2. 根据正则式分析父目录
        final List<File> collect = fileStream
            .map(matchFile -> {
                // 3. 根据正则式过滤已匹配到的父目录 子文件名称，因为某些目录可能已被删除
                return matchFile.getParentFile()
                    .listFiles(new CustomFilenameFilter(matchFile.getName()));
            })
            .filter(Objects::nonNull)
            .flatMap(Arrays::stream)
            .distinct()
            .collect(Collectors.toList());

        int count = collect.size();
        System.out.println(count);
    }

    /**
     * 1.判断文件目录是否存在，不存在，无需重置
     * 2.判断是否为使用APPIDMAP模式，是需要重置
     * 3.判断线程数是否与当前保存的一致，否=需要重置
     */
    private boolean checkResetFileChannel() {
        //flume-conf文件不存在，无需重置
        File flumeConfig = new File(TaLogBusContents.TGA_FLUME_CONF_DIR);
        // No flume-conf directory means no earlier run left a channel, so there is nothing to
        // reset.
        if (!flumeConfig.exists()) {
            logger.info("flume-conf文件不存在！");
            return false;
        }

        File position = new File(TaLogBusContents.POSITION_DIR);
        //position不存在，无需重置
        if (!position.exists()) {
            logger.info("position不存在");
            return false;
        } else {
            File[] positionListFiles = position.listFiles();
            if (positionListFiles == null || positionListFiles.length == 0) {
                logger.info("position目录为空");
                return false;
            }

            File appIdDirectory = null;

            // A directory whose name contains "filechannel" at the top of the position directory
            // marks the old layout and forces a reset at once. Among the directories named after
            // configured app ids, the last one in listing order is kept.
            for (File positionListFile : positionListFiles) {
                if (positionListFile.isDirectory()) {
                    String name = positionListFile.getName();
                    if (name.contains("filechannel")) {
                        logger.info("旧版本Position，需重置！");
                        return true;
                    }
                    // AppId 空间记录
                    else if (logBusProperties.getAppIdList().contains(name)) {
                        appIdDirectory = positionListFile;
                    }
                }
            }

            if (appIdDirectory == null) {
                logger.info("position目录下不存在或还有效的filechannel和APPID目录");
                return false;
            }

            logger.info("positionListFiles:" + appIdDirectory.getAbsolutePath());

            // The count includes plain files and a "data" directory, so an app-id directory with
            // one entry is treated as empty.
            File[] fileChannels = appIdDirectory.listFiles();
            //appid目录下少于两个文件时视为空
            if (fileChannels == null || fileChannels.length < 2) {
                logger.info("appid目录下为空");
                return false;
            } else {
                File fileChannel = null;
                // The first subdirectory not named "data" is taken as the channel directory whose
                // name decides the mode.
                for (File channel : fileChannels) {
                    if (channel.isDirectory() && !channel.getName().equals("data")) {
                        fileChannel = channel;
                        break;
                    }
                }
                if (fileChannel == null) {
                    logger.info("filechannel不存在");
                    return false;
                }

                // A channel directory name without "filechannel" is read as the earlier AppIdMap
                // layout, which forces a reset.
                boolean isAppIdMap = !fileChannel.getName().contains("filechannel");
                if (isAppIdMap) {
                    logger.info("之前使用的AppIdMap模式，需变更！");
                    return true;
                }
                // memory 模式：删除 filechannel
                else if ("memory".equalsIgnoreCase(logBusProperties.channelType)) {
                    logger.info("使用 memory 模式");
                    return true;
                } else {
                    //根据position文件夹的非APPID_MAP数量，和配置的线程数，对比有没有新增线程
                    int nowThreadNum = logBusProperties.getThreadNum();
                    int oldThreadNum = 0;
                    // Counts every subdirectory of the appId directory but "data". For example, 3
                    // directories against a configured threadNum of 2 gives true, so the channel is reset.
                    for (File file : fileChannels) {
                        if (file.isDirectory() && !file.getName().equals("data")) {
                            oldThreadNum += 1;
                        }
                    }
                    logger.info("根据position的非APPID_MAP数量oldThreadNum:" + oldThreadNum + ",nowThreadNum:" + nowThreadNum);

                    return oldThreadNum != nowThreadNum;
                }
            }
        }
    }

    /**
     * Sink 检查主流程
     */
    private SinkCheckResult sinkCheck(){
        SinkCheckResult.SinkCheckResultBuilder builder = SinkCheckResult.builder();

        //HTTP SINK TYPE Check（当前暂时只有一种）
        if( "http".equalsIgnoreCase(logBusProperties.getSinkType()) ){
            //HTTP Sink 有压缩格式
            builder.compressCheck(logBusPropertiesCheckService.checkCompressFormat());
        }
        else {
            builder.error(CheckResult.warn("[Sink]", "不支持的Sink类型：" + logBusProperties.getSinkType() + "。"));
        }

        return builder.build();
    }

    /**
     * 输入源检查主类
     */
    private SourceCheckResult sourceCheck() {
        SourceCheckResult.Builder builder = SourceCheckResult.builder();

        //判断是单机版本还是kafa 版本
        if ("kafkaSource".equalsIgnoreCase(logBusProperties.getSourceType())) {
            //kafka check
            return builder.kafkaCheckList(logBusPropertiesCheckService.kafkaSourceCheck()).build();

        } else if ("tailDirSource".equalsIgnoreCase(logBusProperties.getSourceType())) {
            //TailDir 文件路径检查、删除配置检查、文件数量检查
            builder.tailDirCheckList(logBusPropertiesCheckService.tailFilesCheck())
                .removeCheckList(monitorRemoveCheck())
                .fileCountCheck(checkFileCount());
        } else {
            builder.error(CheckResult.fail("[SOURCE]", "数据源配置不正确，请检查KAFKA配置或TAIL_FILE！"));
        }

        return builder.build();
    }

    /**
     * Channel 检查主流程
     */
    private ChannelCheckResult channelCheck() {
        ChannelCheckResult.ChannelCheckResultBuilder builder = ChannelCheckResult.builder();

        // A null or unsupported channel type only warns, and the message says a file channel will
        // be used.
        if (!StringUtils.equalsAnyIgnoreCase(logBusProperties.channelType, "file", "memory")) {
            builder.error(CheckResult.warn("[CHANNEL_TYPE]", "不支持的Channel类型：" + logBusProperties.channelType + "，将使用file channel"));
        }

        return builder.build();
    }

    /**
     * JVM Memory 检测，用于部分内存消耗较大的情况判断是否需要设置内存
     */
    private CheckResult memoryCheck() {
        //判断内存参数是否也要调整，设置拉取线程数后有可能JVM的内存占用会很大
        if (logBusProperties.maxMemory != null) {

            int tgaFlumeJvmMemoryMust = 2048;
            // The total is threads per app times the number of configured app ids. For example, 1
            // thread and 3 app ids gives 3, so a maxMemory of 1024 produces the warning, while 2
            // app ids would pass.
            int totalThread = logBusProperties.getThreadNum() * logBusProperties.getAppIdList().size();

            //拉取线程数较多，建议至少配置2G的内存
            if (logBusProperties.maxMemory.intValue() < tgaFlumeJvmMemoryMust && totalThread >= 3) {
                return CheckResult.warn("[MAX_MEMORY]", "建议至少设置为" + tgaFlumeJvmMemoryMust);
            }
        }
        return CheckResult.success();
    }

    /**
     * 监控文件删除设置判断结果
     */
    private List<CheckResult> monitorRemoveCheck() {

        String unitRemove = logBusProperties.unitRemove;
        Long offsetRemove = logBusProperties.offsetRemove;

        // Leaving both settings unset means auto-removal is off, which counts as success.
        if (StringUtils.isBlank(unitRemove) && offsetRemove == null) {
            return Collections.singletonList(CheckResult.success("[REMOVE]", "监控文件删除功能未开启"));
        }

        // A blank unit returns its single failure at once, so the offset is not examined in that
        // case.
        if (StringUtils.isBlank(unitRemove)) {
            return Collections.singletonList(CheckResult.fail("[REMOVE]", "UNIT_REMOVE 不能为空！"));
        }

        List<CheckResult> resultList = new ArrayList<>();

        // DAY and HOUR are accepted in any case. A bad unit and a missing offset are both reported
        // together in the list.
        if (!StringUtils.equalsAnyIgnoreCase(unitRemove, "DAY", "HOUR")) {
            resultList.add(CheckResult.fail("[REMOVE]", "UNIT_REMOVE 配置错误，不支持的UNIT_REMOVE:" + unitRemove));
        }

        if (offsetRemove == null) {
            resultList.add(CheckResult.fail("[REMOVE]", "OFFSET_REMOVE 不能为空！"));
        }

        if (resultList.size() != 0) {
            return resultList;
        }

        // On success the list holds one entry that echoes the accepted unit and offset.
        resultList.add(CheckResult.success("[REMOVE]", "监控文件自动删除功能已开启：UNIT_REMOVE:" + unitRemove + "，OFFSET_REMOVE:" + offsetRemove));

        return resultList;
    }

}
