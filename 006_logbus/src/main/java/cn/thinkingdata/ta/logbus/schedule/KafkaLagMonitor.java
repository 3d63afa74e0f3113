/*
 * Declares a Runnable task whose run() body is empty, so running it has no effect.
 */
package cn.thinkingdata.ta.logbus.schedule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * kafka堆积量监控
 */
public class KafkaLagMonitor implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(KafkaLagMonitor.class);

    @Override
    public void run() {
    }


}
