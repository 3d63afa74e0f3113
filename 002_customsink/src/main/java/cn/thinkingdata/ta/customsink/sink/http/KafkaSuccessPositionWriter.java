/*
 * Tracks, for each Kafka topic and partition, the offset up to which every event has been reported
 * as sent, and keeps it across restarts. One instance per appid is shared through a static map.
 * Callers hand batches to addList. A scheduler thread drains them every millisecond into
 * per-partition offset lists and advances each position only over a gap-free run. A second thread
 * writes the positions to the success file every ten seconds. On close, offsets stuck behind a gap
 * go to a temp file, which the next instance loads so isSent can skip those events.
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
import java.io.Serializable;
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

/**
 * 记录成功发送的Position
 */
public class KafkaSuccessPositionWriter extends SuccessPositionWriter {

    private static final Logger logger = LoggerFactory.getLogger(KafkaSuccessPositionWriter.class);

    /**
     * Writers keyed by appid; getSendSuccessTask fills it and close removes the closing instance.
     */
    private static final Map<String, KafkaSuccessPositionWriter> TASK_MAP = new ConcurrentHashMap<>();

    private final String successPositionFilePath;
    private final String tempPositionFilePath;

    /**
     * 文件请求成功后Position的存储
     */
    private final Map<String, List<Long>> filePositionMap = new ConcurrentHashMap<>();

    /**
     * 启动时从临时文件加载的已发送offset，用于跳过重复发送的数据
     */
    private final Map<String, Set<Long>> sentBeginOffsetMap = new ConcurrentHashMap<>();
    /**
     * 标记Partition数据跳过的数量
     */
    private final Map<String, AtomicInteger> markMap = new ConcurrentHashMap<>();

    /**
     * Last confirmed offset per topic_partition key, loaded from and written to the success file;
     * the save thread reads it while the drain thread updates it.
     */
    private final Map<String, Long> positionMap = new ConcurrentHashMap<>();

    /**
     * First startOffset header seen per key, used as the position when positionMap has none; a
     * plain HashMap, touched only inside saveCurrentPosition.
     */
    private final Map<String, Long> startOffsetMap = new HashMap<>();
    /**
     * Counts partitions, not offsets, loaded from the temp file; isSent decrements it as
     * partitions finish.
     */
    private AtomicInteger sentOffsetSize = new AtomicInteger();


    /**
     * Lets isSent return at once when nothing from the temp file is waiting to be skipped.
     */
    private boolean isSentFlag = false;


    private final Object sentEventLock = new Object();
    /**
     * Events waiting to be drained, guarded by sentEventLock, which also carries the back-pressure
     * wait and notify.
     */
    private final List<Event> sentEventList = new ArrayList<>();

    private boolean isClosed = false;

    /**
     * Single-thread schedulers: one drains events into positions, the other persists positions;
     * close stops both.
     */
    private final ScheduledThreadPoolExecutor positionWriter;
    private final ScheduledThreadPoolExecutor savePosition;


    private KafkaSuccessPositionWriter(Context context) {

        String appid = context.getString("appid");

        this.successPositionFilePath = context.getString("successPositionFile");
        Path successPositionFile = Paths.get(successPositionFilePath);
        try {
            // getParent is null for a bare file name, so the configured path must include a
            // directory.
            Files.createDirectories(successPositionFile.getParent());
        } catch (IOException e) {
            throw new FlumeException("Error creating successPositionFile parent directories", e);
        }

        // Positions are restored before the schedulers start, so the first drain continues from
        // them instead of from startOffset headers.
        loadPositionFile(this.successPositionFilePath);

        this.tempPositionFilePath = context.getString("tempPositionFile");
        File tempPath = new File(tempPositionFilePath);

        if (tempPath.exists()) {
            try {
                String s = FileUtils.readFileToString(tempPath, StandardCharsets.UTF_8);
                JSONObject json = JSONObject.parseObject(s);
                for (Map.Entry<String, Object> entry : json.entrySet()) {

                    String key = entry.getKey();

                    // Each value must be a JSON array of offsets; anything else throws and is
                    // logged below, the keys read so far are kept, and the file is not deleted.
                    List<Long> sentOffsets = ((JSONArray) entry.getValue()).toJavaList(Long.class);

                    // Copied into a LinkedList because saveCurrentPosition appends to these lists.
                    sentOffsets = new LinkedList<>(sentOffsets);
                    filePositionMap.put(key, sentOffsets);

                    // The same offsets are kept as a set for isSent lookups; for example, key
                    // orders_3 with [15, 17] marks both offsets as already sent.
                    sentBeginOffsetMap.put(key, new HashSet<>(sentOffsets));
                }

                sentOffsetSize = new AtomicInteger(sentBeginOffsetMap.size());

                //加载完毕，文件无用了
                tempPath.delete();
            } catch (Exception e) {
                logger.error("Failed reading successPositionFile", e);
            }

            // Set even when parsing failed partway, as long as at least one key loaded.
            if (sentBeginOffsetMap.size() > 0) {
                isSentFlag = true;
            }
        }

        positionWriter = new ScheduledThreadPoolExecutor(1,
                new ThreadFactoryBuilder()
                        .setNameFormat("SuccessPositionWriter-" + appid)
                        .build());

        // First run after 1 s, then 1 ms between the end of one run and the start of the next.
        positionWriter.scheduleWithFixedDelay(new PositionWriterRunnable(), 1000, 1, TimeUnit.MILLISECONDS);

        savePosition = new ScheduledThreadPoolExecutor(1,
                new ThreadFactoryBuilder()
                        .setNameFormat("SavePosition-" + appid)
                        .build());

        // Writes the success file 3 s after start, then 10 s after each write ends.
        savePosition.scheduleWithFixedDelay(new SavePositionRunnable(), 3, 10, TimeUnit.SECONDS);

        logger.info("Created " + "SuccessPositionWriter" + " appid:" + appid);
    }


    /**
     * Returns the shared writer for the context's appid, building it on first use; the lock plus
     * computeIfAbsent run the constructor, which starts threads and deletes the temp file, once
     * per appid. Later contexts with the same appid get the existing writer, and their other
     * settings are ignored.
     */
    public static KafkaSuccessPositionWriter getSendSuccessTask(Context context) {

        String appid = context.getString("appid");

        KafkaSuccessPositionWriter kafkaSuccessPositionWriter = TASK_MAP.get(appid);
        if (null == kafkaSuccessPositionWriter) {
            synchronized (TASK_MAP) {
                kafkaSuccessPositionWriter = TASK_MAP.get(appid);
                if (kafkaSuccessPositionWriter == null) {
                    kafkaSuccessPositionWriter = TASK_MAP.computeIfAbsent(appid, k -> {
                        return new KafkaSuccessPositionWriter(context);
                    });
                }
            }
        }

        return kafkaSuccessPositionWriter;
    }


    @Override
    public void addList(List<Event> eventList) {
        synchronized (sentEventLock) {
            // Back-pressure: callers block while more than 100000 events wait. They are woken by
            // the notifyAll in saveCurrentPosition; an interrupted caller adds its events at once
            // and keeps its interrupt.
            while (sentEventList.size() > 1e5) {
                try {
                    logger.info("数据缓存有积压，暂缓传输！");
                    sentEventLock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            sentEventList.addAll(eventList);
        }
    }

    /**
     * Drains the buffer under the lock, then merges offsets outside it so addList callers are not
     * held up. It runs on the writer thread, and from close only after that thread has stopped.
     */
    private void saveCurrentPosition() {
        List<Event> eventList;
        synchronized (sentEventLock) {
            if (sentEventList.size() == 0) {
                return;
            }
            eventList = new ArrayList<>(sentEventList);
            sentEventList.clear();
            // The buffer is now empty, so blocked addList callers can proceed.
            sentEventLock.notifyAll();
        }

        for (Event event : eventList) {

            String topic = event.getHeaders().get("topic");
            String partition = event.getHeaders().get("partition");

            String key = topic + "_" + partition;
            // Only the first startOffset per key counts; it acts as the last confirmed offset, so
            // the run starts at startOffset + 1.
            startOffsetMap.putIfAbsent(key, Long.parseLong(event.getHeaders().get("startOffset")));

            List<Long> offsets = filePositionMap.computeIfAbsent(key, k -> new LinkedList<>());
            offsets.add(Long.parseLong(event.getHeaders().get("offset")));
        }

        for (Map.Entry<String, List<Long>> entry : filePositionMap.entrySet()) {

            String key = entry.getKey();
            List<Long> list = entry.getValue();
            // Sorted copy, so the walk below sees offsets in order; it replaces the stored list at
            // the end.
            list = list.stream().filter(Objects::nonNull).sorted().collect(Collectors.toCollection(LinkedList::new));


            Long currentOffset = positionMap.get(key);

            if (currentOffset == null) {
                currentOffset = startOffsetMap.get(key);
            }
            // Neither is known yet: the offsets wait for an event that brings its startOffset.
            if (currentOffset == null) {
                continue;
            }

            // The next offset in sequence advances the position and is dropped, one at or below it
            // is a duplicate and is dropped, and the first gap stops the walk. Example: position
            // 10 with [9, 11, 12, 14] drops 9, advances to 12 and keeps [14].
            Iterator<Long> iterator = list.iterator();
            while (iterator.hasNext()) {
                Long offset = iterator.next();
                if (offset == currentOffset + 1) {
                    currentOffset = offset;
                    iterator.remove();
                } else if (offset > currentOffset) {
                    break;
                } else {
                    iterator.remove();
                }
            }

            positionMap.put(key, currentOffset);

            // Emptied keys are removed so saveTempPosition writes only offsets still waiting
            // behind a gap.
            if (list.size() == 0) {
                filePositionMap.remove(key);
            } else {
                filePositionMap.put(key, list);
            }
        }

        logger.info("save event size:" + eventList.size());
    }

    /**
     * Reports whether an event was sent before the restart by looking up its offset in the set
     * loaded from the temp file. Each hit counts against its partition, and once the hits equal
     * the set size the partition's entry is dropped.
     */
    @Override
    public boolean isSent(Event event) {

        //没有待跳过的数据时不用判断，直接向下执行
        if (!isSentFlag) {
            return false;
        }

        //否则，判断该Partition是否有已发送的offset，没有直接向下执行
        String partition = event.getHeaders().get("partition");
        String topic = event.getHeaders().get("topic");

        String key = topic + "_" + partition;
        Set<Long> sentOffsets = sentBeginOffsetMap.get(key);
        if (sentOffsets == null || sentOffsets.size() == 0) {
            return false;
        }

        //如果有，判断是否包括要发送的offset
        Long offset = Long.parseLong(event.getHeaders().get("offset"));
        if (sentOffsets.contains(offset)) {
            AtomicInteger atomicInteger = markMap.computeIfAbsent(key, k -> new AtomicInteger());
            atomicInteger.getAndIncrement();

            if (atomicInteger.intValue() == sentOffsets.size()) {
                sentBeginOffsetMap.remove(key);
                markMap.remove(key);
                // getAndDecrement returns the count before decrementing, so the flag clears only
                // when that earlier count was already zero or less.
                if (sentOffsetSize.getAndDecrement() <= 0) {
                    isSentFlag = false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Synchronized together with the isClosed check, so a second call only logs.
     */
    @Override
    public synchronized void close() {
        if (isClosed) {
            logger.info("SuccessPositionWriter had Closed!");
            return;
        }

        // Executors stop first so the final flush below does not run alongside a scheduled
        // run. An interrupt stops them at once and is kept for the caller.
        ExecutorService[] services = new ExecutorService[]{positionWriter, savePosition};
        for (ExecutorService service : services) {
            service.shutdown();
            try {
                if (!service.awaitTermination(1, TimeUnit.SECONDS)) {
                    service.shutdownNow();
                }
            } catch (InterruptedException e) {
                logger.info("Interrupted while awaiting termination", e);
                service.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }

        // Final drain, then the success file, then the temp file holding offsets still behind a
        // gap, which the next instance loads for isSent.
        saveCurrentPosition();
        savePositionFile();
        saveTempPosition();
        isClosed = true;
        // A later getSendSuccessTask for this appid builds a new writer.
        TASK_MAP.values().remove(this);
        logger.info("SuccessPositionWriter Closed!");
    }

    /**
     * Catches Throwable because an exception escaping a scheduleWithFixedDelay task cancels all
     * its later runs.
     */
    private class PositionWriterRunnable implements Runnable {
        @Override
        public void run() {
            try {
                saveCurrentPosition();
            } catch (Throwable t) {
                logger.error("更新position失败！", t);
            }
        }
    }

    /**
     * savePositionFile catches Throwable itself, so this task keeps repeating after a failed
     * write.
     */
    private class SavePositionRunnable implements Runnable {

        @Override
        public void run() {
            savePositionFile();
        }
    }

    /**
     * Writes the leftover offsets as a JSON object of key to offset array, the format the
     * constructor reads; with nothing left, no file is written.
     */
    private void saveTempPosition() {
        File file = new File(tempPositionFilePath);

        if (filePositionMap.size() != 0) {
            try {
                FileUtils.write(file, JSONObject.toJSONString(filePositionMap), "UTF-8", false);
            } catch (IOException e) {
                logger.error("Failed writing tempPositionFile", e);
            }
        }
    }

    private void savePositionFile() {
        try {
            // Written as loadPositionFile reads it: the key is topic_partition, and the topic may
            // itself contain underscores.
            JSONArray positions = new JSONArray();
            for (Map.Entry<String, Long> entry : positionMap.entrySet()) {
                // Example: orders_eu_3 splits at the last underscore into topic orders_eu and
                // partition 3; a partition part that is not a number throws before the write, so
                // the old file stays.
                int index = entry.getKey().lastIndexOf("_");
                JSONObject position = new JSONObject();
                position.put("topic", entry.getKey().substring(0, index));
                position.put("partition", Integer.valueOf(entry.getKey().substring(index + 1)));
                position.put("offset", entry.getValue());
                positions.add(position);
            }
            String data = positions.toJSONString();
            File positionFile = new File(successPositionFilePath);
            // Overwrites the whole file instead of appending.
            FileUtils.write(positionFile, data, "UTF-8", false);

        } catch (Throwable e) {
            logger.error("Failed writing successPositionFile", e);
        }
    }

    /**
     * Reads a JSON array of objects with topic, partition and offset into positionMap, keyed as
     * topic_partition; a later entry for the same key overwrites an earlier one.
     */
    public void loadPositionFile(String filePath) {

        try (FileReader fr = new FileReader(filePath)) {
            // ready() is false for an empty file, which is only logged, and positions stay empty.
            if (fr.ready()) {
                try (JsonReader jr = new JsonReader(fr)) {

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

                        // A missing field throws; the catch below logs it, and entries read before
                        // it stay in positionMap.
                        for (Object v : Arrays.<Serializable>asList(partition, offset, topic)) {
                            Preconditions.checkNotNull(v,
                                    "Detected missing value in position file. "
                                            + "partition: " + partition + ", " + "offset: " + offset + ", "
                                            + "topic: " + topic);
                        }

                        String key = topic + "_" + partition;

                        positionMap.put(key, offset);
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
