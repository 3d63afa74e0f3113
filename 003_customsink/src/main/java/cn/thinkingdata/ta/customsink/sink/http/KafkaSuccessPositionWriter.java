/*
 * Tracks, per Kafka topic and partition, the highest offset up to which every event has been
 * reported as sent, and keeps that position on disk. Producers hand sent events to addList, and a
 * scheduled thread drains them every millisecond into handleCurrentPosition, which advances each
 * position only across an unbroken run of offsets and holds later offsets back until the gap
 * fills. A second thread writes the positions to the success file every ten seconds. On close,
 * offsets still held back go to a temp file; the next writer restores them and isSent reports
 * matching events.
 */
package cn.thinkingdata.ta.customsink.sink.http;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.FlumeException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaSuccessPositionWriter extends SuccessPositionWriter {

    private final static Logger logger = LoggerFactory.getLogger(KafkaSuccessPositionWriter.class);

    /**
     * One shared writer per appid, built lazily by getSendSuccessTask and dropped again by close.
     */
    private static final Map<String, KafkaSuccessPositionWriter> TASK_MAP = new ConcurrentHashMap<>();


    private final String successPositionFilePath;
    private final String tempPositionFilePath;
    /**
     * Offsets seen for a "topic_partition" key that are not yet contiguous with its position; also
     * seeded from the temp file so restored offsets can close gaps later.
     */
    private final Map<String, List<Long>> filePositionMap = new ConcurrentHashMap<>();
    /**
     * Offsets restored from the temp file, kept only so isSent can match them; a key is removed
     * once all of its offsets have matched.
     */
    private final Map<String, Set<Long>> sentBeginOffsetMap = new ConcurrentHashMap<>();
    /**
     * Per-key count of isSent matches, compared against the size of that key's restored set.
     */
    private final Map<String, AtomicInteger> markMap = new ConcurrentHashMap<>();
    /**
     * Last contiguous offset per key, loaded from the success file and advanced by
     * handleCurrentPosition.
     */
    private final Map<String, Long> positionMap = new ConcurrentHashMap<>();
    /**
     * First startOffset header seen per key, used only while positionMap has no entry; plain
     * HashMap because it is touched only by the position thread and by close after that thread
     * stops.
     */
    private final Map<String, Long> startOffsetMap = new HashMap<>();

    /**
     * Number of restored keys whose offsets have not all been matched; isSentFlag is cleared when
     * it reaches zero.
     */
    private AtomicInteger sentOffsetSize = new AtomicInteger();
    private boolean isSentFlag = false;

    private final Object sentEventLock = new Object();
    private final List<Event> sentEventList = new ArrayList<>();
    private boolean isClosed = false;

    private final ScheduledThreadPoolExecutor positionWriter;
    private final ScheduledThreadPoolExecutor savePosition;

    private KafkaSuccessPositionWriter(Context context) {
        String appid = context.getString("appid");
        // 成功position文件位置
        this.successPositionFilePath = context.getString("successPositionFile");
        Path successPositionFile = Paths.get(this.successPositionFilePath);
        try {
            // The parent directory must exist before savePositionFile can write there.
            Files.createDirectories(successPositionFile.getParent());
        } catch (IOException e) {
            throw new FlumeException("Error creating successPositionFile parent directories", e);
        }
        // 读取已存的position
        this.loadPositionFile(this.successPositionFilePath);

        // 缓存的临时文件
        this.tempPositionFilePath = context.getString("tempPositionFile");
        File tempPath = new File(this.tempPositionFilePath);
        // 恢复上次未处理完的offset
        if (tempPath.exists()) {
            try {
                String s = FileUtils.readFileToString(tempPath, StandardCharsets.UTF_8);
                JSONObject json = JSONObject.parseObject(s);
                for (Map.Entry<String, Object> entry : json.entrySet()) {
                    String key = entry.getKey();
                    List<Long> sentOffsets = ((JSONArray) entry.getValue()).toJavaList(Long.class);
                    sentOffsets = new LinkedList<>(sentOffsets);
                    filePositionMap.put(key, sentOffsets);
                    sentBeginOffsetMap.put(key, new HashSet<>(sentOffsets));
                }
                // Counts keys, not offsets: a file with "t_0":[5,7] and "t_1":[3] gives 2.
                this.sentOffsetSize = new AtomicInteger(this.sentBeginOffsetMap.size());
                // The file is deleted only after a successful parse; on failure it stays in place
                // and is only logged.
                tempPath.delete();
            } catch (Exception e) {
                logger.error("Failed reading successPositionFile", e);
            }
            if (this.sentBeginOffsetMap.size() > 0) {
                this.isSentFlag = true;
            }
        }

        this.positionWriter = new ScheduledThreadPoolExecutor(1,
                new ThreadFactoryBuilder().setNameFormat("SuccessPositionWriter-" + appid).build());
        // First run after 1000 ms, then 1 ms between the end of one run and the start of the next.
        this.positionWriter.scheduleWithFixedDelay(new PositionWriterRunnable(), 1000, 1, TimeUnit.MILLISECONDS);
        this.savePosition = new ScheduledThreadPoolExecutor(1,
                new ThreadFactoryBuilder().setNameFormat("SavePosition-" + appid).build());
        // First save after 3 seconds, then every 10 seconds after the previous save ends.
        this.savePosition.scheduleWithFixedDelay(new SavePositionRunnable(), 3, 10, TimeUnit.SECONDS);
        logger.info("Created SuccessPositionWriter appid:" + appid);
    }

    /**
     * Double-checked lookup, so only the first caller's Context for an appid decides the file
     * paths and thread names.
     */
    public static KafkaSuccessPositionWriter getSendSuccessTask(Context context) {
        String appid = context.getString("appid");
        KafkaSuccessPositionWriter kafkaSuccessPositionWriter = TASK_MAP.get(appid);
        if (kafkaSuccessPositionWriter == null) {
            synchronized (TASK_MAP) {
                kafkaSuccessPositionWriter = TASK_MAP.get(appid);
                if (kafkaSuccessPositionWriter == null) {
                    kafkaSuccessPositionWriter = TASK_MAP.computeIfAbsent(appid,
                            k -> new KafkaSuccessPositionWriter(context));
                }
            }
        }
        return kafkaSuccessPositionWriter;
    }

    public void addList(List<Event> eventList) {
        // 将发送成功的消息加入缓存
        synchronized (sentEventLock) {
            // Producers block while more than 100,000 events are buffered. handleCurrentPosition
            // drains the list and wakes them with notifyAll; an interrupted producer adds its
            // events at once and keeps its interrupt.
            while (sentEventList.size() > 10_000_0) {
                try {
                    // 防止缓存无限增长, 阻塞一下
                    logger.info("数据缓存有积压，暂缓传输！");
                    sentEventLock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // The whole list is added even if this pushes the buffer well past the limit; the
            // limit only decides whether a caller must wait first.
            sentEventList.addAll(eventList);
        }
    }

    /**
     * 每1毫秒更新一次position
     */
    private void handleCurrentPosition() {
        List<Event> eventList;
        synchronized (sentEventLock) {
            if (sentEventList.size() == 0) {
                return;
            }
            // Copies and clears under the lock so that header parsing and position work run
            // without blocking producers.
            eventList = new ArrayList<>(sentEventList);
            sentEventList.clear();
            // 通知blocked线程
            sentEventLock.notifyAll();
        }

        // 添加所有event到filePosition
        for (Event event : eventList) {
            String topic = event.getHeaders().get("topic");
            String partition = event.getHeaders().get("partition");
            String key = topic + "_" + partition;
            // Only the first startOffset seen per key is kept; later events for the same key do
            // not change it.
            startOffsetMap.putIfAbsent(key, Long.parseLong(event.getHeaders().get("startOffset")));
            List<Long> offsets = filePositionMap.computeIfAbsent(key, k -> new LinkedList<>());
            offsets.add(Long.parseLong(event.getHeaders().get("offset")));
        }

        // 处理每个filePosition, 把连续的offset推进到pos中
        for (Map.Entry<String, List<Long>> entry : filePositionMap.entrySet()) {
            String key = entry.getKey();
            List<Long> list = entry.getValue();
            // 将所有非空pos拿出， 排序
            list = list.stream().filter(Objects::nonNull)
                    .sorted()
                    .collect(Collectors.toCollection(LinkedList::new));
            // 获取最新pos值
            Long currentOffset = this.positionMap.get(key);
            if (currentOffset == null) {
                currentOffset = this.startOffsetMap.get(key);
            }
            // Neither is known yet: the offsets wait for an event that brings its startOffset.
            if (currentOffset == null) {
                continue;
            }

            Iterator<Long> iterator = list.iterator();
            while (iterator.hasNext()) {
                Long offset = iterator.next();
                // The next expected offset is position + 1. With position 10 and sorted
                // [9,11,12,13,15]: 9 is dropped, 11 to 13 advance the position to 13, and 15 stops
                // the pass and stays pending.
                if (offset == currentOffset + 1L) {
                    currentOffset = offset;
                    iterator.remove();
                } else if (offset > currentOffset) {
                    break;
                } else {
                    // Offsets at or below the position, including duplicates, are already covered
                    // and are discarded.
                    iterator.remove();
                }
            }
            this.positionMap.put(key, currentOffset);
            // 如果处理后仍有未连续的offset则保留, 没有的话从filePositionMap中删除该key
            if (list.size() == 0) {
                // Removing during iteration is allowed on a ConcurrentHashMap entry set.
                this.filePositionMap.remove(key);
            } else {
                // Stores the sorted copy, so the next pass starts from an ordered list plus any
                // new offsets.
                this.filePositionMap.put(key, list);
            }
        }
        logger.info("save event size:" + eventList.size());
    }

    @Override
    public boolean isSent(Event event) {
        // Fast path once every restored key has been fully matched, or when nothing was restored.
        if (!this.isSentFlag) {
            return false;
        }

        String partition = event.getHeaders().get("partition");
        String topic = event.getHeaders().get("topic");
        String key = topic + "_" + partition;

        Set<Long> sentOffsets = this.sentBeginOffsetMap.get(key);
        if (sentOffsets == null || sentOffsets.size() == 0) {
            return false;
        } else {
            // 判断offset是否存在于上次未完成的集合中
            Long offset = Long.parseLong(event.getHeaders().get("offset"));
            if (sentOffsets.contains(offset)) {
                AtomicInteger atomicInteger = this.markMap.computeIfAbsent(key, k -> new AtomicInteger());
                atomicInteger.getAndIncrement();
                // Restored "t_0" = {5,7}: an event with offset 5 gives count 1 and returns true;
                // offset 7 gives count 2, equal to the set size, so the key is retired.
                if (atomicInteger.intValue() == sentOffsets.size()) {
                    this.sentBeginOffsetMap.remove(key);
                    this.markMap.remove(key);
                    // 如果已经映射了全部的原未完成的set
                    if (this.sentOffsetSize.decrementAndGet() <= 0) {
                        this.isSentFlag = false;
                    }
                }
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Synchronized and guarded by isClosed, so repeated calls do nothing after the first.
     */
    public synchronized void close() {
        if (this.isClosed) {
            logger.info("SuccessPositionWriter had Closed!");
            return;
        }
        ExecutorService[] services = new ExecutorService[]{
                positionWriter,
                savePosition
        };

        for (ExecutorService service : services) {
            // Stopping both executors first means the final drain and saves below cannot overlap a
            // scheduled run.
            service.shutdown();
            try {
                if (!service.awaitTermination(1, TimeUnit.SECONDS))
                    service.shutdownNow();
            } catch (InterruptedException e) {
                // The executor is stopped at once and the interrupt is kept for the caller.
                logger.info("Interrupted while awaiting termination", e);
                service.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }

        // Drains events added since the last scheduled run, so the final position and temp file
        // include them.
        this.handleCurrentPosition();
        this.savePositionFile();
        // Offsets still held back by gaps are written last, in the key-to-array JSON form the
        // constructor reads back.
        this.saveTempPosition();
        this.isClosed = true;
        // A later getSendSuccessTask for this appid builds a new writer.
        TASK_MAP.values().remove(this);
        logger.info("SuccessPositionWriter Closed!");
    }

    // 定时更新position
    private class PositionWriterRunnable implements Runnable {
        @Override
        public void run() {
            try {
                // Catching Throwable keeps the schedule alive, because a fixed-delay task that
                // throws is not run again.
                handleCurrentPosition();
            } catch (Throwable t) {
                logger.error("更新position失败！", t);
            }
        }
    }

    private class SavePositionRunnable implements Runnable {
        @Override
        public void run() {
            savePositionFile();
        }
    }

    private void saveTempPosition() {
        File file = new File(this.tempPositionFilePath);
        // Nothing is written when no gaps remain; the previous temp file was already deleted at
        // startup.
        if (this.filePositionMap.size() != 0) {
            try {
                FileUtils.write(file, JSONObject.toJSONString(this.filePositionMap), "UTF-8", false);
            } catch (IOException e) {
                logger.error("Failed writing tempPositionFile", e);
            }
        }
    }

    private void savePositionFile() {
        try {
            List<KafkaInfo> kafkaInfoList = new ArrayList<>();
            for (Map.Entry<String, Long> entry : this.positionMap.entrySet()) {
                KafkaInfo kafkaInfo = new KafkaInfo();
                kafkaInfoList.add(kafkaInfo);
                String key = entry.getKey();
                // Splitting on the last underscore keeps topics that contain underscores intact;
                // the part after it must parse as an integer.
                int index = key.lastIndexOf("_");
                kafkaInfo.setTopic(key.substring(0, index));
                kafkaInfo.setPartition(Integer.valueOf(key.substring(index + 1)));
                kafkaInfo.setOffset(entry.getValue());
            }
            String data = JSONArray.toJSONString(kafkaInfoList);
            File positionFile = new File(this.successPositionFilePath);
            FileUtils.write(positionFile, data, "UTF-8", false);
        } catch (Throwable e) {
            logger.error("Failed writing successPositionFile", e);
        }
    }



    public void loadPositionFile(String filePath) {
        try (FileReader fr = new FileReader(filePath)) {
            // ready() is false for an empty file, which is logged and leaves positions unchanged.
            if (fr.ready()) {
                try (JsonReader jr = new JsonReader(fr)){
                    jr.beginArray();
                    while (jr.hasNext()) {
                        Integer partition = null;
                        Long offset = null;
                        String topic = null;
                        jr.beginObject();

                        while (jr.hasNext()) {
                            switch (jr.nextName()) {
                                case "partition":
                                    partition = jr.nextInt();
                                    break;
                                case "offset":
                                    offset = jr.nextLong();
                                    break;
                                case "topic":
                                    topic = jr.nextString();
                                    break;
                            }
                        }
                        jr.endObject();

                        // Each entry must carry all three fields; a missing one throws and is
                        // logged below, and entries read before it stay in positionMap.
                        for (Object v : Arrays.asList(partition, offset, topic)) {
                            Preconditions.checkNotNull(v, "Detected missing value in position file. "
                                    + "partition: " + partition + ", "
                                    + "offset: " + offset + ", "
                                    + "topic: " + topic);
                        }
                        String key = topic + "_" + partition;
                        // Loaded positions overwrite any existing value for the same key.
                        this.positionMap.put(key, offset);
                    }
                    jr.endArray();
                }
            } else {
                logger.warn("File is empty: " + filePath + ", not updating position");
            }
        } catch (FileNotFoundException e) {
            logger.info("File not found: " + filePath + ", not updating position");
        } catch (Exception e) {
            logger.error("Failed loading positionFile: " + filePath, e);
        }
    }
}
