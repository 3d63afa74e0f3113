/*
 * Flume monitor service that, once started, runs a health check on one daemon thread right away
 * and then every three minutes. Each check polls all component MBeans through JMX and logs their
 * attributes. It calls FlumeUtils.stopFlume on the first component whose StopTime is after its
 * StartTime or whose Open attribute is "false".
 */
package cn.thinkingdata.ta.customsink.monitor;

import cn.thinkingdata.ta.logbus.utils.FlumeUtils;

import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.apache.flume.Context;
import org.apache.flume.instrumentation.MonitorService;
import org.apache.flume.instrumentation.util.JMXPollUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 监控
 */
public class CustomMonitor implements MonitorService {

    private static final Logger logger = LoggerFactory.getLogger(CustomMonitor.class);

    @Override
    public void configure(Context context) {

    }

    private ScheduledExecutorService healthCheckService;

    @Override
    public void start() {
        logger.info("Starting CustomMonitor");
        // A new executor is built only when none exists or the previous one was shut down, so
        // start after stop works; calling start twice on a live executor adds a second schedule.
        boolean createNewExecutor = healthCheckService == null;
        createNewExecutor = createNewExecutor || healthCheckService.isShutdown();
        createNewExecutor = createNewExecutor || healthCheckService.isTerminated();

        if (createNewExecutor) {
            healthCheckService = new ScheduledThreadPoolExecutor(1,
                    new BasicThreadFactory.Builder().namingPattern("HealthCheck-%d").daemon(true).build());
        }

        healthCheckService.scheduleAtFixedRate(new HealthCheck(), 0, 3, TimeUnit.MINUTES);
        logger.info("CustomMonitor Started");
    }

    @Override
    public void stop() {
        logger.info("Stopping CustomMonitor");
        // healthCheckService is only assigned in start, so stop must follow a start.
        if (!healthCheckService.isShutdown()) {
            healthCheckService.shutdownNow();
        }
    }

    private static class HealthCheck implements Runnable {

        @Override
        public void run() {
            Map<String, Map<String, String>> metricsMap = JMXPollUtil.getAllMBeans();

            StringBuilder stringBuilder = new StringBuilder("============flume状态查询开始==============\n");
            for (Map.Entry<String, Map<String, String>> entry : metricsMap.entrySet()) {
                stringBuilder.append("name:").append(entry.getKey()).append("\n");
                stringBuilder.append(entry.getValue().toString()).append("\n");
                // StartTime and StopTime must be present and numeric in every MBean map; a parse
                // failure escapes run, and a periodic task that throws is not run again.
                if (Long.parseLong(entry.getValue().get("StartTime")) < Long.parseLong(entry.getValue().get("StopTime"))) {
                    logger.info(entry.getKey() + " exit, flume need to stop!");
                    FlumeUtils.stopFlume();
                    // Stopping at the first failing component also leaves the remaining ones out
                    // of this log.
                    break;
                }

                if ("false".equals(entry.getValue().get("Open"))) {
                    logger.info(entry.getKey() + " exit, flume need to stop!");
                    FlumeUtils.stopFlume();
                    break;
                }
            }
            stringBuilder.append("============flume状态查询结束==============");
            logger.info(stringBuilder.toString());
        }
    }
}
