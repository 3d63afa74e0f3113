/*
 * Collects per-sink upload samples and every 30 seconds turns them into per-sink rate and latency
 * figures, rolled up per source and written as JSON to the speed file. Sinks call addSinkStatus on
 * the shared singleton, and each sample goes into that sink's bounded, lock-guarded list. The
 * timer thread works on copies of those lists, keeps only samples from the last minute, and looks
 * up which sinks belong to which source through Configure.
 */
package cn.thinkingdata.ta.customsink.monitor;

import cn.thinkingdata.ta.logbus.config.Configure;
import cn.thinkingdata.ta.logbus.config.TaLogBusContents;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SinkStatistics {

    private static final Logger logger = LoggerFactory.getLogger(SinkStatistics.class);

    private static final Configure conf = Configure.getInstance();

    /**
     * Keyed by sink name; entries are created on the first sample and never removed.
     */
    private final ConcurrentHashMap<String, SinkStatusList> map;

    private static volatile SinkStatistics sinkStatistics = null;

    private final Timer timer = new Timer();

    /**
     * Double-checked locking: the volatile field makes the constructed instance, and the timer it
     * starts, visible to other threads once assigned.
     */
    public static SinkStatistics getInstance() {
        if (sinkStatistics == null) {
            synchronized (SinkStatistics.class) {
                if (sinkStatistics == null) {
                    sinkStatistics = new SinkStatistics();
                    logger.info("Created instance of SinkStatistics.");
                }
            }
        }
        return sinkStatistics;
    }

    /**
     * Cancels the timer only; getInstance keeps returning this instance, which then no longer
     * reports.
     */
    public void stop() {
        if (timer != null) {
            timer.cancel();
        }
    }

    private SinkStatistics() {
        map = new ConcurrentHashMap<>();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    statistics();
                } catch (Throwable t) {
                    //防止timer退出统计
                    logger.error("统计上传速度错误!", t);
                }
            }
        }, 1000, 30 * 1000); //延迟1s,间隔30s
    }

    /**
     * Keeps each list at 100 samples by dropping the oldest before appending the new one, stamped
     * with the current time.
     */
    public void addSinkStatus(String sinkName, Integer count, Integer networkLatency) {
        SinkStatusList sinkStatusList = map.computeIfAbsent(sinkName, k -> new SinkStatusList());
        if (sinkStatusList.size() >= 100) { //值队列对象固定长度
            sinkStatusList.removeFirst();
        } //FIFO
        sinkStatusList.add(new SinkStatus(System.currentTimeMillis(), count, networkLatency));
    }

    public void statistics() {
        HashMap<String, Integer> sinkCount = new HashMap<>();
        HashMap<String, Integer> sinkNetworkLatency = new HashMap<>();
        for (ConcurrentHashMap.Entry<String, SinkStatusList> entry : map.entrySet()) {
            String sinkName = entry.getKey();
            SinkStatusList sinkStatusList = entry.getValue();

            // Works on a snapshot so adders are blocked only during the copy; removals below
            // affect the copy, not the stored list.
            LinkedList<SinkStatus> list = sinkStatusList.cloneList();
            int listSize = list.size();
            // At least two samples are needed to span a time interval.
            if (listSize == 0 || listSize == 1) {
                sinkCount.put(sinkName, 0);
                sinkNetworkLatency.put(sinkName, 0);
                continue;
            }
            long lastTime = list.getLast().time;
            long currentTime = System.currentTimeMillis();
            // A sink whose newest sample is more than a minute old reports zero.
            if (currentTime - lastTime > 1000 * 60) { //无上传
                sinkCount.put(sinkName, 0);
                sinkNetworkLatency.put(sinkName, 0);
                continue;
            }

            int networkLatencySum = 0;
            int countSum = 0;
            ListIterator<SinkStatus> it = list.listIterator(0);
            while (it.hasNext()) {
                SinkStatus next = it.next();
                if (currentTime - next.time > 1000 * 60) { //value外层超时，移除
                    it.remove();
                    continue;
                }
                networkLatencySum += next.networkLatency;
                countSum += next.count;
            }

            // Rate is the count sum over the whole seconds between the oldest kept sample and the
            // newest. Example: counts 100, 200, 300 at 0 s, 10 s and 20 s give 600 / 20 = 30/s,
            // and latencies 10, 20, 30 average to 20 ms. Samples less than a second apart give 0.
            int timeDifferenceSecond = (int) (lastTime - list.getFirst().time) / 1000;
            if (timeDifferenceSecond == 0) {
                sinkCount.put(sinkName, 0);
                sinkNetworkLatency.put(sinkName, 0);
                continue;
            }
            //计算result
            int countAverage = countSum / timeDifferenceSecond;
            sinkCount.put(sinkName, countAverage);

            // Latency is a per-sample mean, unlike count, which is divided by elapsed seconds.
            int networkLatencyAverage = networkLatencySum / list.size();
            sinkNetworkLatency.put(sinkName, networkLatencyAverage);
        }

        // Both maps are filled together, so nothing is written until at least one sink has sent
        // samples.
        if (sinkCount.size() == 0 || sinkNetworkLatency.size() == 0) {
            return;
        }

        JSONObject json = new JSONObject();
        List<String> sourceList = conf.getSourceList();
        for (String sourceName : sourceList) {
            JSONObject sourceJSON = new JSONObject();
            // Sinks listed for a source but with no samples count as 0; the source's count is the
            // sum over its sinks, and its latency is the plain mean over its sink list, zeros
            // included.
            List<String> sinkNameList = conf.getSinkMap().get(sourceName);
            AtomicInteger countSum = new AtomicInteger();
            AtomicInteger networkLatencySum = new AtomicInteger();
            for (String sinkName : sinkNameList) {
                JSONObject sinkJSON = new JSONObject();
                int count = sinkCount.getOrDefault(sinkName, 0);
                sinkJSON.put("count", count); //上传速度
                countSum.addAndGet(count);
                int networkLatency = sinkNetworkLatency.getOrDefault(sinkName, 0);
                sinkJSON.put("networkLatency", networkLatency); //网络延时
                networkLatencySum.addAndGet(networkLatency);
                logger.info(String.format("sink: %s, 平均上传速度: %d/s, 平均网络延时: %dms", sinkName, count, networkLatency));
                sourceJSON.put(sinkName, sinkJSON);
            }
            logger.info(String.format("source: %s, 上传速度: %d/s, 平均网络延时: %dms", 
                    sourceName, countSum.intValue(), networkLatencySum.intValue() / sinkNameList.size()));
            json.put(sourceName, sourceJSON);
        }
        File speedFile = new File(TaLogBusContents.SPEED_FILE);
        try {
            // Overwrites the file each cycle rather than appending.
            FileUtils.write(speedFile, json.toJSONString(), "UTF-8", false);
        } catch (IOException e) {
            logger.error("写文件错误！", e);
        }
    }

    /**
     * Guards one sink's sample list with a private lock shared by the sink threads and the timer
     * thread.
     */
    private static final class SinkStatusList {
        LinkedList<SinkStatus> list;

        final Object lock = new Object();

        public SinkStatusList() {
            list = new LinkedList<>();
        }

        int size() {
            synchronized (lock) {
                return list.size();
            }
        }

        void removeFirst() {
            synchronized (lock) {
                list.removeFirst();
            }
        }

        void add(SinkStatus o) {
            synchronized (lock) {
                list.addLast(o);
            }
        }

        LinkedList<SinkStatus> cloneList() {
            LinkedList<SinkStatus> clone;
            synchronized (lock) {
                clone = new LinkedList<>();
                ListIterator<SinkStatus> it = list.listIterator(0);
                while (it.hasNext()) {
                    SinkStatus next = it.next();
                    clone.add(next);
                }
            }
            return clone;
        }
    }

    /**
     * One sample: wall-clock time in milliseconds when recorded, the events sent, and the network
     * latency as passed to addSinkStatus.
     */
    private static class SinkStatus {

        final Long time;
        final Integer count;
        final Integer networkLatency;

        SinkStatus(Long time, Integer count, Integer networkLatency) {
            this.time = time;
            this.count = count;
            this.networkLatency = networkLatency;
        }
    }
}
