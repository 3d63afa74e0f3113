/*
 * Registers the LogBus background jobs with Spring's scheduler, only when logbus.server.start is
 * true. All six fixed-rate tasks are built up front, but only some are registered, depending on
 * configuration. The completion tracker, file-limit check and finished-file removal run only in
 * tailDirSource mode, and removal also needs the source remove switch. Disk-space and
 * transfer-process checks are always registered. The LogBus health check is registered only when a
 * logBusId is set. Each registration is logged both through LoggerUtil and the SLF4J logger.
 */
package cn.thinkingdata.ta.logbus.schedule;

import cn.thinkingdata.ta.logbus.config.TaLogBusContents;
import cn.thinkingdata.ta.logbus.property.LogBusProperties;
import cn.thinkingdata.ta.logbus.utils.LoggerUtil;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.FixedRateTask;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.stereotype.Component;

/**
 * 部分自动装配的定时任务管理器
 */
@ConditionalOnProperty(name = "logbus.server.start", havingValue = "true")
@Component
@EnableScheduling
public class SchedulerTaskManagerService implements SchedulingConfigurer {
    private static final Logger logger = LoggerFactory.getLogger(SchedulerTaskManagerService.class);
    @Resource
    LogBusProperties logBusProperties;
    @Resource
    DegreeOfComplete degreeOfComplete;
    @Resource
    RemoveFinishedFile removeFinishedFile;
    @Resource
    DetectionFileLimitNumber detectionFileLimitNumber;
    @Resource
    UsableSpaceMonitor usableSpaceMonitor;
    @Resource
    FlumeDaemonProcess flumeDaemonProcess;
    @Resource
    HealthCheck healthCheck;


    /**
     * Most periods are a minute count from TaLogBusContents multiplied into milliseconds. The
     * second argument is the initial delay in milliseconds: 1 s for most tasks, 500 ms for the
     * process check and 30 s for the health check.
     */
    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        // 传输完成文件定时计算任务
        FixedRateTask degreeOfCompleteTask = new FixedRateTask(degreeOfComplete, 1000 * 60 * TaLogBusContents.DEGREE_SPEED_INTERVAL, 1000 * 1);
        // 删除传输完成的文件任务
        FixedRateTask removeFinishedFileTask = new FixedRateTask(removeFinishedFile, logBusProperties.frequencyRemove * (1000 * 60L), 1000 * 1);
        // 检测文件上限个数任务
        FixedRateTask detectionFileLimitNumberTask = new FixedRateTask(detectionFileLimitNumber, 1000 * 60 * TaLogBusContents.DETECTION_FILE_LIMIT_NUMBER_INTERVAL, 1000 * 1);
        // 监控磁盘空闲空间任务
        FixedRateTask usableSpaceMonitorTask = new FixedRateTask(usableSpaceMonitor, 1000 * 60 * 1, 1000 * 1);
        // 数据传输进程健康检查
        FixedRateTask flumeDaemonProcessTask = new FixedRateTask(flumeDaemonProcess, 1000 * 60 * TaLogBusContents.CHECK_STATUS_INTERVAL, 500);
        // Logbus自身健康检查
        FixedRateTask healthCheckTask = new FixedRateTask(healthCheck, 1000 * 60 * TaLogBusContents.LOGBUS_CHECK_INTERVAL, 1000 * 30);

        // The source type is compared ignoring case, so "TailDirSource" also enables the
        // file-based tasks.
        if ("tailDirSource".equalsIgnoreCase(logBusProperties.getSourceType())){
            //====日志传输模式====
            //注册传输完成文件统计定时任务 DegreeOfComplete
            LoggerUtil.info("注册传输完成文件统计定时任务 DegreeOfComplete");
            logger.info("注册传输完成文件统计定时任务 DegreeOfComplete");
            taskRegistrar.scheduleFixedRateTask(degreeOfCompleteTask);


            LoggerUtil.info("注册定时检测文件上限数任务");
            logger.info("注册定时检测文件上限数任务");
            taskRegistrar.scheduleFixedRateTask(detectionFileLimitNumberTask);


            //注册定时删除传输完成的文件定时任务 RemoveFinishedFile
            if (logBusProperties.getSourceRemoveSwitch()){
                LoggerUtil.info("注册定时删除传输完成的文件定时任务 RemoveFinishedFile");
                logger.info("注册定时删除传输完成的文件定时任务 RemoveFinishedFile");
                taskRegistrar.scheduleFixedRateTask(removeFinishedFileTask);
            }
        }

        LoggerUtil.info("注册Logbus所在磁盘剩余空间监控定时任务");
        logger.info("注册Logbus所在磁盘剩余空间监控定时任务");
        taskRegistrar.scheduleFixedRateTask(usableSpaceMonitorTask);

        LoggerUtil.info("注册数据传输进程健康检查定时任务");
        logger.info("注册数据传输进程健康检查定时任务");
        taskRegistrar.scheduleFixedRateTask(flumeDaemonProcessTask);

        // A null, empty or whitespace-only logBusId leaves the health check unregistered.
        if (StringUtils.isNotBlank(logBusProperties.logBusId)) {
            LoggerUtil.info("注册Logbus健康检测定时任务");
            logger.info("注册Logbus健康检测定时任务");
            taskRegistrar.scheduleFixedRateTask(healthCheckTask);
        }
    }
}
