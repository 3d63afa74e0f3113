/*
 * Drains an input stream on its own thread, writing each line to the log. It stops when the stream
 * ends or after another thread calls setStop(true), and then closes the stream. Any exception
 * while reading or closing is logged, not rethrown.
 */
package cn.thinkingdata.ta.logbus.utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @program: logbus
 * @description: 用于输出输入流中的信息
 **/
public class StreamDrainer implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(StreamDrainer.class);

    private InputStream ins;
    /**
     * Marked volatile so that a stop set from another thread is seen by the reading thread.
     */
    private volatile boolean isStop = false; //作为线程结束的标识

    public StreamDrainer(InputStream ins) {
        this.ins = ins;
    }

    @Override
    public void run() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(ins));
            String line = null;
            logger.info("开始streaming");
            while ((line = reader.readLine()) != null) {
                logger.info(line);
                // The flag is checked only after a line arrives, so a readLine that is blocking is
                // not ended by setStop.
                if(isStop) {
                    //要关闭线程，线程会关闭流
                    break;
                }
            }
            logger.info("结束streaming");
            ins.close();
        } catch (Exception e) {
            logger.error("streaming with exception ", e);
        }
    }

    public void setStop(boolean stop) {
        isStop = stop;
    }

    @Override
    public String toString() {
        return "StreamDrainer{" +
                "ins=" + ins +
                ", isStop=" + isStop +
                '}';
    }
}
