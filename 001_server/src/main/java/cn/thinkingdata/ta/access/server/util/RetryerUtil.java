/*
 * Builds the retry policy for calls that may fail, making a fresh Retryer on each call.
 */
package cn.thinkingdata.ta.access.server.util;

import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;

import java.util.concurrent.TimeUnit;

public class RetryerUtil {

    /**
     * Retries on any exception, 1 s apart, and gives up after 3 attempts.
     */
    public static Retryer initRetryer() {
        // Three attempts mean two waits, so a call that keeps failing spends about 2 s waiting
        // before the retryer gives up with a RetryException.
        return RetryerBuilder.newBuilder()
                .retryIfException()
                .withWaitStrategy(WaitStrategies.fixedWait(1, TimeUnit.SECONDS))
                .withStopStrategy(StopStrategies.stopAfterAttempt(3))
                .build();
    }
}
