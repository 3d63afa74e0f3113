/*
 * Updates an installed LogBus in one of two ways: by migrating it to version 2, or by downloading
 * a release package and swapping it in. process first runs the graceful Flume shutdown, then picks
 * a path from the updateToV2 flag on the shared LogBusProperties bean. The version 2 path refuses
 * configurations that use settings it rejects, may restart Flume so its channels drain, and then
 * hands off to UpdateToV2Service. The release path downloads and unzips into a tmp folder under
 * the work directory, backs up four lib folders, replaces the files, and rolls back from the
 * backup if replacement throws. Fatal conditions end the JVM with System.exit(-1) after logging to
 * both LoggerUtil and SLF4J.
 */
package cn.thinkingdata.ta.logbus.command.impl;

import cn.thinkingdata.ta.logbus.check.EnvironmentCheckResult;
import cn.thinkingdata.ta.logbus.check.EnvironmentCheckService;
import cn.thinkingdata.ta.logbus.command.InnerCommand;
import cn.thinkingdata.ta.logbus.config.TaLogBusContents;
import cn.thinkingdata.ta.logbus.configure.FlumeConfigGenerateService;
import cn.thinkingdata.ta.logbus.property.LogBusProperties;
import cn.thinkingdata.ta.logbus.service.FlumeProgressOperationService;
import cn.thinkingdata.ta.logbus.service.UpdateToV2Service;
import cn.thinkingdata.ta.logbus.utils.FileUtil;
import cn.thinkingdata.ta.logbus.utils.HttpRequestUtil;
import cn.thinkingdata.ta.logbus.utils.LoggerUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("update")
public class UpdateLogbusCommand implements InnerCommand {
    private static final Logger logger = LoggerFactory.getLogger(UpdateLogbusCommand.class);

    @Resource
    GracefulaShutdownFlume gracefulaShutdownFlume;

    @Resource
    LogBusProperties logBusProperties;

    @Resource
    UpdateToV2Service updateToV2Service;

    @Resource
    FlumeProgressOperationService flumeProgressOperationService;

    @Resource
    EnvironmentCheckService environmentCheckService;

    @Resource
    FlumeConfigGenerateService flumeConfigGenerateService;

    /**
     * The shutdown gets the same command map and runs first, so Flume is stopped before any config
     * or file is touched. Neither branch reports failure back to the caller; both exit the JVM
     * instead.
     */
    @Override
    public void process(HashMap<String, String> commandMap) {
        //1.执行关闭flume流程
        gracefulaShutdownFlume.process(commandMap);

        if (logBusProperties.updateToV2) {
            //2.v2版本更新流程
            updateV2();
        } else {
            //2.原更新流程
            updateV1();
        }

    }

    /**
     * v2版本更新流程
     */
    private void updateV2() {
        //判断原版是否使用到V2版本未支持的功能，如果有则报错
        if (StringUtils.isNotEmpty(logBusProperties.appIdMap)) {
            // Each check exits with -1 at the first rejected setting, so at most one of these
            // messages is logged.
            String errMsg = "V2版本暂不支持APPID_MAP功能，无法升级！";
            LoggerUtil.error(errMsg);
            logger.error(errMsg);
            System.exit(-1);
        }
        // interceptorClass must equal the default builder class name exactly. A null value also
        // fails this equals call and exits.
        if (!"cn.thinkingdata.ta.customsink.interceptor.impl.DefaultInterceptor$Builder".equals(logBusProperties.interceptorClass)) {
            String errMsg = "V2版本暂不支持自定义转换器功能，无法升级！";
            LoggerUtil.error(errMsg);
            logger.error(errMsg);
            System.exit(-1);
        }
        if (StringUtils.isNotEmpty(logBusProperties.customInterceptor)) {
            String errMsg = "V2版本暂不支持自定义转换器功能，无法升级！";
            LoggerUtil.error(errMsg);
            logger.error(errMsg);
            System.exit(-1);
        }
        if (StringUtils.isNotEmpty(logBusProperties.dataType)) {
            String errMsg = "V2版本暂不支持非TA格式上传功能，无法升级！";
            LoggerUtil.error(errMsg);
            logger.error(errMsg);
            System.exit(-1);
        }

        //需要先清空缓冲池，再更新
        logger.info("== LogBus将更新到2.0版本，此过程大概需要5分钟，请耐心等待！ ==");
        LoggerUtil.info("== LogBus将更新到2.0版本，此过程大概需要5分钟，请耐心等待！ ==");
        // The flag is set on the shared properties bean before the restart, so it is already true
        // while the config is generated and Flume is started.
        logBusProperties.isUpdating = true;
        // Restart only when a channel folder exists under the position directory; otherwise go
        // straight to migration.
        if (isNeedRestart()) {
            restartAndClearChannel();
        }

        //升级到V2版本
        updateToV2Service.updateToV2();
    }

    /**
     * Works in two phases. First it starts Flume with freshly generated config and waits until
     * flumeProgressState(true) reports true. Then it waits until flumeProgressState(false) reports
     * false. A failed environment check or a non-blank generator message exits before Flume is
     * started.
     */
    private void restartAndClearChannel() {
        EnvironmentCheckResult check = environmentCheckService.check();
        if (check.isAllOk()) {
            String errorMessage = flumeConfigGenerateService.generate();
            if (StringUtils.isNotBlank(errorMessage)) {
                LoggerUtil.error("== Flume配置生成错误信息： ==");
                logger.error("== Flume配置生成错误信息： ==");
                LoggerUtil.error(errorMessage);
                logger.error(errorMessage);
                LoggerUtil.info("LogBus 配置错误，无法升级!");
                logger.info("LogBus 配置错误，无法升级!");
                System.exit(-1);
            } else {
                flumeProgressOperationService.startFlumeProcess();
                long startLogBusTime = System.currentTimeMillis();
                while (true) {
                    if (flumeProgressOperationService.flumeProgressState(true)) {
                        break;
                    }

                    long currentTimeMillis = System.currentTimeMillis();
                    // With 1000 ms sleeps this allows about 60 polls. The check comes before the
                    // sleep, so the exit happens on the first poll at or past 60 000 ms.
                    if (currentTimeMillis - startLogBusTime >= 60 * 1000) {
                        logger.error("== 程序升级时发生异常超时，主动跳出 ==");
                        LoggerUtil.error("== 程序升级时发生异常超时，主动跳出 ==");
                        System.exit(-1);
                    }

                    try {
                        TimeUnit.MILLISECONDS.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            check.printError();
            LoggerUtil.info("LogBus 配置错误，无法升级!");
            logger.info("LogBus 配置错误，无法升级!");
            System.exit(-1);
        }

        // The clock restarts here, so the 10 minute limit counts from the end of the first wait,
        // not from the Flume start.
        long startLogBusTime = System.currentTimeMillis();
        while (true) {
            if (!flumeProgressOperationService.flumeProgressState(false)) {
                break;
            }
            LoggerUtil.info("== LogBus 升级中，请等待。。。==");
            logger.info("== LogBus 升级中，请等待。。。==");

            long currentTimeMillis = System.currentTimeMillis();
            // 10 * 60 * 1000 = 600 000 ms. With 30 000 ms sleeps that is about 20 polls, and each
            // one logs a progress line before the limit is checked.
            if (currentTimeMillis - startLogBusTime >= 10 * 60 * 1000) {
                logger.error("== 程序升级时发生异常超时，主动跳出 ==");
                LoggerUtil.error("== 程序升级时发生异常超时，主动跳出 ==");
                System.exit(-1);
            }

            try {
                TimeUnit.MILLISECONDS.sleep(30 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 原更新流程
     */
    private void updateV1() {
        logger.info("== 开始 更新logBus == ");
        LoggerUtil.info("== 开始 更新logBus == ");
        //远程ta-logBus文件路径
        String remoteUrl = System.getProperty("logbus.release.url", "https://download.vendor.example/tools/release/");
        String remoteFileName = "ta-logBus.zip";
        updateLogbus(remoteUrl, remoteFileName);
        logger.info("== 完成 更新logBus == ");
        LoggerUtil.info("== 完成 更新logBus == ");
    }

    /**
     * Everything is staged under TA_WORK_DIR + "/tmp". For example, with a work dir of
     * /data/logbus the zip lands at /data/logbus/tmp/ta-logBus.zip and unpacks to
     * /data/logbus/tmp/ta-logBus. tmp is deleted first so nothing left from an earlier run mixes
     * in. It is deleted again only after a successful replacement; on failure, rollback deletes
     * it.
     */
    public static void updateLogbus(String remoteUrl, String remoteFileName) {
        //本地ta-logBus文件路径
        String path = TaLogBusContents.TA_WORK_DIR;
        //本地临时文件夹
        String tmpFilePath = path + "/tmp";
        //删除临时文件夹
        FileUtil.forceDelete(tmpFilePath);
        //本地ta-logBus.zip文件路径
        String localFileName = path + "/tmp/ta-logBus.zip";

        //1.下载对应版本的ta-logBus文件
        downLoadUpdateFile(remoteUrl, remoteFileName, tmpFilePath, localFileName);

        // These relative paths start and end with a slash, so they can be appended to either the
        // work dir or the tmp dir.
        String tgaFlumeLib = "/lib/tga-flume-lib/lib/";
        String tgaInterceptorsLib = "/lib/tga-flume-lib/plugins.d/custom-interceptors/lib/";
        String tgaInterceptorsLibext = "/lib/tga-flume-lib/plugins.d/custom-interceptors/libext/";
        String tgaLogBusLib = "/lib/tga-logBus-lib/";

        //1.备份lib包
        ArrayList<String> libPath = backup(path, tmpFilePath, tgaFlumeLib, tgaInterceptorsLib, tgaInterceptorsLibext, tgaLogBusLib);
        // The backup runs before any replacement, and a backup failure exits inside backup, so
        // replacement never starts without a completed backup call. The returned list holds the
        // absolute folders that rollback will empty.
        try {
            //2.替换ta-logBus到Logbus
            FileUtil.replaceFolder(tmpFilePath + "/ta-logBus", path);
            //单独替换以下lib包
            FileUtil.replaceFolder(tmpFilePath + tgaInterceptorsLib, path + tgaInterceptorsLib);
            // This copy and the one above read from tmp plus the relative lib path, not from the
            // unpacked ta-logBus folder. These are the same locations rollback copies back from.
            FileUtil.replaceFolder(tmpFilePath + tgaInterceptorsLibext, path + tgaInterceptorsLibext);
        } catch (Exception e) {
            logger.error("== 更新安装包异常 ==", e);
            LoggerUtil.error("== 更新安装包异常 ==");
            //3.执行文件回滚
            logger.info("== 执行文件回滚 ==");
            LoggerUtil.info("== 执行文件回滚 ==");
            // Rollback ends by deleting tmp itself, and the exit follows, so the caller never
            // continues with a half-replaced install.
            rollback(path, tmpFilePath, tgaFlumeLib, tgaInterceptorsLib, tgaInterceptorsLibext, tgaLogBusLib, libPath);
            System.exit(-1);
        }
        //删除临时文件夹
        FileUtil.forceDelete(tmpFilePath);
    }

    /**
     * Joins path with the four relative folders in a fixed order: flume lib, interceptor lib,
     * interceptor libext, logBus lib. It hands that list and the tmp folder to
     * FileUtil.backUpFolder. Any exception exits with -1, so the list is returned only after a
     * backup call that did not throw.
     */
    public static ArrayList<String> backup(String path, String localFilePath, String tgaFlumeLib, String tgaInterceptorsLib, String tgaInterceptorsLibext, String tgaLogBusLib) {
        //更新前备份lib包
        ArrayList<String> libPath = new ArrayList<>();
        libPath.add(path + tgaFlumeLib);
        libPath.add(path + tgaInterceptorsLib);
        libPath.add(path + tgaInterceptorsLibext);
        libPath.add(path + tgaLogBusLib);
        try {
            FileUtil.backUpFolder(localFilePath, libPath);
        } catch (Exception e) {
            logger.error("== 备份Lib包异常 ==", e);
            LoggerUtil.error("== 备份Lib包异常 ==");
            System.exit(-1);
        }
        return libPath;
    }

    /**
     * First empties every folder in libPath, then copies localFilePath plus each relative path
     * back to path plus the same relative path, in the same order backup used. Each loop exits
     * with -1 at the first IOException, so later folders stay as they are and tmp is not deleted.
     */
    public static void rollback(String path, String localFilePath, String tgaFlumeLib, String tgaInterceptorsLib, String tgaInterceptorsLibext, String tgaLogBusLib, ArrayList<String> libPath) {
        //1.删除替换后的libPath文件夹下的内容
        for (String currentLib : libPath) {
            try {
                FileUtils.cleanDirectory(new File(currentLib));
            } catch (IOException e1) {
                e1.printStackTrace();
                logger.error("== 回滚失败.NO.1，请手动操作 ==");
                LoggerUtil.error("== 回滚失败.NO.1，请手动操作 ==");
                System.exit(-1);
            }
        }

        //2.将之前备份的libPath文件夹复制回原来的地方
        ArrayList<String> backUpLibPath = new ArrayList<>();
        backUpLibPath.add(tgaFlumeLib);
        backUpLibPath.add(tgaInterceptorsLib);
        backUpLibPath.add(tgaInterceptorsLibext);
        backUpLibPath.add(tgaLogBusLib);
        for (String backupLib : backUpLibPath) {
            try {
                FileUtils.copyDirectory(new File(localFilePath + backupLib), new File(path + backupLib));
            } catch (IOException e) {
                e.printStackTrace();
                logger.error("== 回滚失败.NO.2，请手动操作 ==");
                LoggerUtil.error("== 回滚失败.NO.2，请手动操作 ==");
                System.exit(-1);
            }
        }

        //3.删除临时文件夹
        FileUtil.forceDelete(localFilePath);
    }

    /**
     * Downloads to localFileName, unpacks into localFilePath, then marks each entry directly
     * inside the package's bin folder and its Flume bin folder as executable; subfolders are not
     * walked. listFiles returns null when a folder is missing or not a directory, and that null is
     * turned into an exception so the shared catch exits with -1. An existing empty folder gives
     * an empty array and passes.
     */
    public static void downLoadUpdateFile(String remoteUrl, String remoteFileName, String localFilePath, String localFileName) {
        try {
            //1.下载文件
            HttpRequestUtil.downLoad(remoteUrl, remoteFileName, localFileName);

            //2.解压文件
            FileUtil.unzip(Paths.get(localFileName), Paths.get(localFilePath));
            //更改logbus文件夹下所有文件权限
            String logbusExecuteDir = localFilePath + "/ta-logBus/bin/";
            File logbusExecuteFiles = new File(logbusExecuteDir);
            File[] logbusFiles = logbusExecuteFiles.listFiles();
            if (logbusFiles == null) {
                throw new Exception(logbusExecuteDir + "目录下文件为空");
            }
            for (File file : logbusFiles) {
                FileUtil.setAsExecutable(file.getAbsolutePath());
            }

            //更改TGA-Flume文件夹下所有文件权限
            String flumeExecuteDir = localFilePath + "/ta-logBus/lib/tga-flume-lib/bin/";
            File flumeExecuteDirFiles = new File(flumeExecuteDir);
            File[] flumeFiles = flumeExecuteDirFiles.listFiles();
            if (flumeFiles == null) {
                throw new Exception(flumeExecuteDir + "目录下文件为空");
            }
            for (File file : flumeFiles) {
                FileUtil.setAsExecutable(file.getAbsolutePath());
            }
        } catch (Exception e) {
            logger.error("== logBus安装包下载异常 ==", e);
            LoggerUtil.error("== logBus安装包下载异常 ==");
            System.exit(-1);
        }
    }

    /**
     * Looks two levels deep: any folder inside a first-level folder of POSITION_DIR counts as a
     * channel. Returns true at the first one found. Plain files at either level are skipped, and a
     * missing or unlistable position directory gives false.
     */
    private boolean isNeedRestart() {
        // 判断position目录下是否存在channel目录，存在则需要重启以清空缓冲池
        File position = new File(TaLogBusContents.POSITION_DIR);
        if (!position.exists()) {
            return false;
        }
        File[] appidFiles = position.listFiles();
        if (appidFiles == null) {
            return false;
        }
        for (File appIdDir : appidFiles) {
            if (!appIdDir.isDirectory()) {
                continue;
            }

            File[] channelFiles = appIdDir.listFiles();
            if (channelFiles != null) {
                for (File channelFile : channelFiles) {
                    if (!channelFile.isDirectory()) {
                        continue;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs process with an empty command map on an instance created with new, outside the Spring
     * container.
     */
    public static void main(String[] args) {
        HashMap<String, String> commandMap = new HashMap<>();
        UpdateLogbusCommand updateLogbusCommand = new UpdateLogbusCommand();
        updateLogbusCommand.process(commandMap);
    }
}
