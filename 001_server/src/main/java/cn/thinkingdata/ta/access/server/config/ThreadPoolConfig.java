/*
 * Defines the executor that runs data sync tasks, sized by sync.threads, where overflow blocks the
 * submitting thread instead of failing. Core and max size are equal and the queue holds one task,
 * so the rejection handler takes over once more than sync.threads + 1 tasks are pending. Spring
 * calls shutdown when the context closes.
 */
package cn.thinkingdata.ta.access.server.config;

import com.google.common.base.Throwables;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
@EnableAsync
public class ThreadPoolConfig {
    private final static Logger logger = LoggerFactory.getLogger(ThreadPoolConfig.class);

    @Value(value = "${sync.threads}")
    private Integer syncThreads;

    @Bean(destroyMethod="shutdown")
    public ThreadPoolTaskExecutor dataSyncExecutor(){
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // With core equal to max the pool never grows. With 4 threads, a fifth task waits in the
        // queue and a sixth goes to the rejection handler.
        executor.setCorePoolSize(syncThreads);
        executor.setMaxPoolSize(syncThreads);
        executor.setQueueCapacity(1);
        executor.setThreadNamePrefix("data-sync-thread-");
        // Keep-alive applies only to threads above the core size, and none can exist here.
        executor.setKeepAliveSeconds(0);
        // Because waiting for tasks is enabled, shutdown waits up to 5 seconds for running and
        // queued tasks before it returns.
        executor.setAwaitTerminationSeconds(5);
        executor.setWaitForTasksToCompleteOnShutdown(true);

        executor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                try {
                    // put() blocks the submitting thread until the queue has room, which slows
                    // callers down instead of dropping tasks. If the thread is interrupted, the
                    // task is rejected and the interrupt is kept.
                    executor.getQueue().put(r);
                } catch (InterruptedException e) {
                    logger.error(Throwables.getStackTraceAsString(e));
                    Thread.currentThread().interrupt();
                    throw new RejectedExecutionException("Interrupted while waiting for room in the queue", e);
                }
            }
        });
        // initialize() builds the underlying ThreadPoolExecutor from the settings above, and the
        // executor needs it before it can accept tasks.
        executor.initialize();
        return executor;
    }

}
