/*
 * Handles a process termination signal by stopping the data sync service and then exiting the JVM.
 * The handler only runs once the application registers it for a signal. An exception from the
 * shutdown is logged as a warning and does not stop the exit.
 */
package cn.thinkingdata.ta.access.server;

import cn.thinkingdata.ta.access.server.service.DataSyncToTAService;

import com.google.common.base.Throwables;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import sun.misc.Signal;
import sun.misc.SignalHandler;

@Component
public class ProcessorKillHandler implements SignalHandler {
    private static Logger logger = LoggerFactory.getLogger(ProcessorKillHandler.class);

    @Autowired
    private DataSyncToTAService dataSyncToTAService;

    @Override
    public void handle(Signal signal) {
        logger.info("------------------捕获程序终止信号量： " + signal +
                "，thread: " + Thread.currentThread().getName() + "-----------------------");

        //处理回调
        try {
            dataSyncToTAService.shutdown();
        } catch (Exception e) {
            logger.warn(Throwables.getStackTraceAsString(e));
        }
        logger.info("-----------------------程序终止成功，thread: " + Thread.currentThread().getName()
                + "------------------------");
        // Exit status 0 is reported even when the shutdown above threw, because that exception is
        // caught and only logged.
        System.exit(0);
    }
}
