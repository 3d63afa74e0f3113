/*
 * Upgrades an installed LogBus v1 to v2 in place and then stops the process. updateToV2 first
 * turns each project's tail positions into v2 offset.json files. It then downloads and unpacks the
 * v2 binary for the host platform, writes a v2 conf/daemon.json from the v1 properties, and moves
 * the v1 directories under old/. The steps share no fields except the injected LogBusProperties;
 * they pass data only through files under TA_WORK_DIR, so their order matters. Positions are read
 * before position/ is moved, and daemon.json must exist in conf/ before removeOldFile carries
 * conf/ away and moves that one file back.
 */
package cn.thinkingdata.ta.logbus.service;

import cn.thinkingdata.ta.logbus.config.TaLogBusContents;
import cn.thinkingdata.ta.logbus.dto.v2.Daemon;
import cn.thinkingdata.ta.logbus.dto.v2.DataSource;
import cn.thinkingdata.ta.logbus.property.LogBusProperties;
import cn.thinkingdata.ta.logbus.utils.CommonUtil;
import cn.thinkingdata.ta.logbus.utils.FileUtil;
import cn.thinkingdata.ta.logbus.utils.HttpRequestUtil;
import cn.thinkingdata.ta.logbus.utils.LoggerUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class UpdateToV2Service {
    private static final Logger logger = LoggerFactory.getLogger(UpdateToV2Service.class);
    /**
     * Holds every v1 setting the migration reads: source type, app ids, tail files, Kafka options,
     * batch and interval values.
     */
    @Resource
    private LogBusProperties logBusProperties;

    /**
     * Runs the four steps in a fixed order; a failed download exits inside downloadV2, so config
     * is only written once the v2 binary is in place.
     */
    public void updateToV2() {
        migrationPosition();
        downloadV2();
        parseConfig();
        removeOldFile();
        LoggerUtil.info("\n== LogBus已升级到V2版本 ==");
        logger.info("\n== LogBus已升级到V2版本 ==");
        // Only a warning: the tail paths are copied as they are, so non-glob patterns from v1 may
        // not match anything under v2.
        if (!"glob".equals(logBusProperties.tailMatcher)) {
            LoggerUtil.warn("\n== LogBus v2仅支持通配符匹配文件路径 ==\n== 请确认配置的路径是否为通配符匹配：" + logBusProperties.tailFiles + " ==");
        }
        // The process always ends here with status -1, even after a successful upgrade, so this
        // method never returns to its caller.
        System.exit(-1);
    }

    /**
     * Picks the release archive for the current OS and CPU, downloads it into TA_WORK_DIR/temp,
     * and installs the binary it contains as TA_WORK_DIR/logbus.
     */
    private void downloadV2() {
        String remoteUrl = System.getProperty("logbus.release.url", "https://download.vendor.example/tools/release/");
        String osName;
        String arch;
        // Any OS whose name does not start with "mac" is treated as Linux; within each OS, arch
        // values that don't match the prefix test fall to arm64.
        if (System.getProperty("os.name").toLowerCase().startsWith("mac")) {
            osName = "darwin";
            if (System.getProperty("os.arch").toLowerCase().startsWith("x86")) {
                arch = "amd64";
            } else {
                arch = "arm64";
            }
        } else {
            osName = "linux";
            if (System.getProperty("os.arch").toLowerCase().startsWith("amd")) {
                arch = "amd64";
            } else {
                arch = "arm64";
            }
        }
        // For example, macOS with os.arch "x86_64" gives ta-logBus-v2-darwin-amd64.tar.gz.
        String fileName = "ta-logBus-v2-" + osName + "-" + arch + ".tar.gz";
        String path = TaLogBusContents.TA_WORK_DIR + "/temp/";
        try {
            HttpRequestUtil.downLoad(remoteUrl, fileName, path + fileName);
            Path downloadPath = Paths.get(path + fileName);
            TarArchiveInputStream tais = new TarArchiveInputStream(
                    new GzipCompressorInputStream(Files.newInputStream(downloadPath)));
            deTarFile(path, tais);
            tais.close();
            // The archive must hold a logbus/logbus entry; if it doesn't, the move throws and the
            // catch below exits.
            FileUtils.moveFile(new File(path + "/logbus/logbus"), new File(TaLogBusContents.TA_WORK_DIR + "/logbus"));
            FileUtil.setAsExecutable(TaLogBusContents.TA_WORK_DIR + "/logbus");
            // Removes the whole temp directory, including the downloaded archive and anything else
            // unpacked from it.
            FileUtil.forceDelete(path);
        } catch (Exception e) {
            logger.error("下载V2版本或解压失败！", e);
            LoggerUtil.info("\n== 下载V2版本或解压失败！ ==");
            System.exit(-1);
        }
    }

    /**
     * Builds the v2 Daemon from the v1 properties and writes it as pretty-printed JSON to
     * conf/daemon.json.
     */
    private void parseConfig() {
        Daemon daemon = new Daemon();
        daemon.setPushUrl(logBusProperties.pushUrl);
        List<DataSource> dataSourceList = new ArrayList<>();
        daemon.setDataSource(dataSourceList);
        // With the app id carried in each record, a single data source covers all data; its tail
        // patterns are split on single spaces only.
        if (logBusProperties.appIdInData) {
            DataSource dataSource = new DataSource();
            dataSourceList.add(dataSource);
            dataSource.setAppidInData(true);
            if ("tailDirSource".equals(logBusProperties.getSourceType())) {
                dataSource.setFilePatterns(Arrays.asList(logBusProperties.tailFiles.split(" ")));
            } else if ("kafkaSource".equals(logBusProperties.getSourceType())) {
                dataSource.setType("kafka");
                dataSource.setBrokers(Arrays.asList(logBusProperties.kafkaServers.split(",")));
                dataSource.setTopic(logBusProperties.kafkaTopics);
                generateKafkaSource(dataSource);
            } else {
                LoggerUtil.error("[SOURCE]数据源配置不正确，请检查KAFKA配置或TAIL_FILE！");
                System.exit(-1);
            }
            generateDataSource(dataSource);
        } else {
            // One data source per app id; group i of the tail files and topic i of the topic list
            // go to the i-th app id, so those lists need at least as many entries as there are app
            // ids.
            List<List<String>> tailFileDirList = getTailFileDirList();
            for (int i = 0; i < logBusProperties.getAppIdList().size(); i++) {
                String appid = logBusProperties.getAppIdList().get(i);
                DataSource dataSource = new DataSource();
                dataSourceList.add(dataSource);
                dataSource.setAppId(appid);
                if ("tailDirSource".equals(logBusProperties.getSourceType())) {
                    dataSource.setFilePatterns(tailFileDirList.get(i));
                } else if ("kafkaSource".equals(logBusProperties.getSourceType())) {
                    dataSource.setType("kafka");
                    dataSource.setBrokers(Arrays.asList(logBusProperties.kafkaServers.split(",")));
                    dataSource.setTopic(logBusProperties.getTopicsList().get(i));
                    generateKafkaSource(dataSource);
                } else {
                    LoggerUtil.error("[SOURCE]数据源配置不正确，请检查KAFKA配置或TAIL_FILE！");
                    System.exit(-1);
                }
                generateDataSource(dataSource);
            }
        }
        String json = JSONObject.toJSONString(daemon, SerializerFeature.PrettyFormat);
        try {
            FileUtils.writeStringToFile(new File(TaLogBusContents.TA_WORK_DIR + "/conf/daemon.json"), json, StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.error("更新V2配置文件失败！", e);
        }
    }

    /**
     * Copies the consumer group always, and each optional Kafka setting only when it is non-empty,
     * so absent values stay unset in the JSON.
     */
    private void generateKafkaSource(DataSource dataSource) {
        dataSource.setConsumerGroup(logBusProperties.kafkaGroupId);
        if (StringUtils.isNotEmpty(logBusProperties.kafkaCloudProvider)) {
            dataSource.setCloudProvider(logBusProperties.kafkaCloudProvider);
        }
        if (StringUtils.isNotEmpty(logBusProperties.kafkaUsername)) {
            dataSource.setUsername(logBusProperties.kafkaUsername);
        }
        if (StringUtils.isNotEmpty(logBusProperties.kafkaPassword)) {
            dataSource.setPassword(logBusProperties.kafkaPassword);
        }
        if (StringUtils.isNotEmpty(logBusProperties.kafkaInstance)) {
            dataSource.setInstance(logBusProperties.kafkaInstance);
        }
        if (StringUtils.isNotEmpty(logBusProperties.kafkaSecurityProtocol)) {
            dataSource.setProtocol(logBusProperties.kafkaSecurityProtocol);
        }
    }

    /**
     * Copies the sending settings shared by every data source; batch and intervalSeconds are
     * unboxed directly and must be non-null, while offsetRemove and a blank unitRemove are simply
     * left out.
     */
    private void generateDataSource(DataSource dataSource) {
        dataSource.setSpecifiedPushUrl(logBusProperties.specifiedPushUrl);
        dataSource.setAddUuid(logBusProperties.isAddUuid);
        if (StringUtils.isNotBlank(logBusProperties.unitRemove)) {
            dataSource.setUnitRemove(logBusProperties.unitRemove);
        }
        if (logBusProperties.offsetRemove != null) {
            dataSource.setOffsetRemove(logBusProperties.offsetRemove.intValue());
        }
        dataSource.setBatch(logBusProperties.batch.intValue());
        dataSource.setSendThreadNum(logBusProperties.getThreadNum());
        dataSource.setIntervalSeconds(logBusProperties.intervalSeconds.intValue());
        dataSource.setHttpCompress(logBusProperties.compressFormat);
    }


    /**
     * Converts each project's taildir_position.json into the offset.json format read by v2.
     */
    private void migrationPosition() {
        String positionPath = TaLogBusContents.POSITION_DIR;
        String baseMetaPath = TaLogBusContents.TA_WORK_DIR + "/runtime/meta/";

        List<String> appIdList = logBusProperties.getAppIdList();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        for (String appid : appIdList) {
            // Projects without a v1 position file are skipped and get no offset.json.
            String taildirPosition = positionPath + appid + "/taildir_position.json";
            File file = new File(taildirPosition);
            if (!file.exists()) {
                continue;
            }
            // Maps each tracked file path to the byte offset v1 had reached in it.
            Map<String, Long> positionMap = CommonUtil.loadPositionFile(taildirPosition);
            Map<String, JSONObject> offsetJson = new HashMap<>(positionMap.size());
            for (Map.Entry<String, Long> entry : positionMap.entrySet()) {
                String key = entry.getKey();
                try {
                    // Resolving the real path turns symlinked paths into their targets; a vanished
                    // file skips the entry, and any other IOException keeps the original path.
                    key = Paths.get(entry.getKey()).toRealPath().toString();
                } catch (IOException e) {
                    if (e instanceof NoSuchFileException) {
                        logger.error("文件不存在！", e);
                        continue;
                    }
                    logger.error("获取文件真实路径失败！", e);
                }
                Long offset = entry.getValue();
                File data = new File(key);
                if (!data.exists()) {
                    continue;
                }
                // For example, offset 1024 in a 4096-byte file gives Size 4096, CurrentMax and
                // Latest 1024, and one range from Start 0 to End 1024.
                JSONObject fileInfo = new JSONObject();
                long size = data.length();
                fileInfo.put("Size", size);
                fileInfo.put("CurrentMax", offset);
                fileInfo.put("Latest", offset);
                JSONArray offsets = new JSONArray();
                JSONObject json = new JSONObject();
                json.put("Start", 0);
                json.put("End", offset);
                offsets.add(json);
                fileInfo.put("Offsets", offsets);
                fileInfo.put("Fname", key);
                // The XXX pattern writes the zone offset, such as +08:00, after the local time.
                fileInfo.put("LastUpdated", dateFormat.format(new Date()));
                try {
                    // Inode is written as device_inode; if either lookup fails the key is left out
                    // and the entry is still kept.
                    fileInfo.put("Inode", CommonUtil.getDev(data) + "_" + CommonUtil.getInode(data));
                } catch (IOException e) {
                    logger.error("获取inode失败！", e);
                }
                offsetJson.put(key, fileInfo);
            }
            try {
                File offsetJsonFile = new File(baseMetaPath + appid + "/offset.json");
                // The map is keyed by the resolved path, and the second write appends a trailing
                // "fname" line after the JSON.
                FileUtils.write(offsetJsonFile, JSONObject.toJSONString(offsetJson), StandardCharsets.UTF_8);
                FileUtils.write(offsetJsonFile, "\nfname\n", StandardCharsets.UTF_8, true);
            } catch (IOException e) {
                logger.error("读取" + appid + "项目上传记录失败！", e);
            }

        }
    }
    /**
     * Writes every file entry of the tar stream under destPath, creating parent directories as
     * needed; directory entries themselves are skipped.
     */
    private void deTarFile(String destPath, TarArchiveInputStream tais) throws Exception {
        TarArchiveEntry tae = null;
        File destDir = new File(destPath).getCanonicalFile();
        while ((tae = tais.getNextTarEntry()) != null) {
            if (tae.isDirectory()) {
                continue;
            }
            // Canonical paths turn names such as "../x" into their real location, so any entry
            // that would land outside destDir stops the whole unpack.
            File entryFile = new File(destDir, tae.getName()).getCanonicalFile();
            if (!entryFile.toPath().startsWith(destDir.toPath())) {
                throw new IOException("Entry is outside of the target dir: " + tae.getName());
            }
            File parentFile = entryFile.getParentFile();
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
            // The tar stream only yields the current entry's bytes, so copying until its end
            // writes just this file.
            try (OutputStream out = Files.newOutputStream(entryFile.toPath())) {
                IOUtils.copy(tais, out);
            }
        }
    }

    /**
     * Moves bin, conf, position, log and lib, each only if present, into TA_WORK_DIR/old/,
     * creating it as needed.
     */
    private void removeOldFile() {
        String path = TaLogBusContents.TA_WORK_DIR + "/old/";
        try {
            File bin = new File(TaLogBusContents.TA_WORK_DIR + "/bin/");
            if (bin.exists()) {
                FileUtils.moveDirectoryToDirectory(bin, new File(path), true);
            }
            File conf = new File(TaLogBusContents.TA_WORK_DIR + "/conf/");
            if (conf.exists()) {
                FileUtils.moveDirectoryToDirectory(conf, new File(path), true);
            }
            File position = new File(TaLogBusContents.TA_WORK_DIR + "/position/");
            if (position.exists()) {
                FileUtils.moveDirectoryToDirectory(position, new File(path), true);
            }
            File log = new File(TaLogBusContents.TA_WORK_DIR + "/log/");
            if (log.exists()) {
                FileUtils.moveDirectoryToDirectory(log, new File(path), true);
            }
            File lib = new File(TaLogBusContents.TA_WORK_DIR + "/lib/");
            if (lib.exists()) {
                FileUtils.moveDirectoryToDirectory(lib, new File(path), true);
            }
            // Brings the freshly written daemon.json back into a newly created conf/, since conf/
            // itself has just been moved to old/.
            FileUtils.moveFileToDirectory(new File(path + "/conf/daemon.json"), conf, true);
        } catch (IOException e) {
            logger.error("移除文件失败！", e);
        }
    }

    public List<List<String>> getTailFileDirList() {
        return Arrays.stream(logBusProperties.tailFiles.split(","))
                .filter(Objects::nonNull)
                .map(x -> Arrays.stream(x.trim().split("\\s+")).map(String::trim).collect(Collectors.toList()))
                .collect(Collectors.toList());
    }

}
