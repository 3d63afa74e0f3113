/*
 * Tracks, for each appid, how far each tailed file has been acknowledged, and saves those
 * positions to disk. addList buffers acknowledged events. A task that runs every millisecond
 * drains the buffer into per-inode offset ranges and advances each committed position. A second
 * task writes the positions every ten seconds, and an hourly task drops files that no longer
 * exist. At close, ranges still waiting behind a gap go to a temp file, which the next constructor
 * reloads so that isSent can recognise resent events. close stops all three tasks before its final
 * save.
 */
package cn.thinkingdata.ta.customsink.sink.http;

import cn.thinkingdata.ta.logbus.utils.CommonUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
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
 * Keeps one instance per appid and advances each file's committed position only across contiguous
 * acknowledged ranges. Ranges past a gap wait in filePositionMap until the gap is filled. Files are
 * keyed by the events' INODE header, so a renamed file keeps its position; files has their names.
 */
public class FileSuccessPositionWriter extends SuccessPositionWriter {
    
  private static final Logger logger = LoggerFactory.getLogger(FileSuccessPositionWriter.class);

  /**
   * Shared registry of writers keyed by appid. getSendSuccessTask fills it and close removes this
   * instance's entry.
   */
  private static final Map<String, FileSuccessPositionWriter> TASK_MAP = new ConcurrentHashMap<>();

  private final String successPositionFilePath;
  private final String tempPositionFilePath;
  private final String appId;
  private final Map<Long, List<Offset>> filePositionMap = new ConcurrentHashMap<>();
  /**
   * Begin offsets of the ranges reloaded from the temp file, per inode. isSent consumes these and
   * removes an inode once all of its offsets have been matched.
   */
  private final Map<Long, Set<Long>> sentBeginOffsetMap = new ConcurrentHashMap<>();
  /**
   * Per inode, the number of events isSent has matched against sentBeginOffsetMap so far.
   */
  private final Map<Long, AtomicInteger> markMap = new ConcurrentHashMap<>();
  /**
   * Committed position per inode: the end of the last range that joins without a gap to the loaded
   * or zero start position.
   */
  private final Map<Long, Long> positionMap = new ConcurrentHashMap<>();
  private final Map<Long, String> files = new ConcurrentHashMap<>();
  private AtomicInteger sentOffsetSize = new AtomicInteger();
  /**
   * True only while reloaded ranges remain unmatched, so that isSent can return false without a
   * map lookup otherwise.
   */
  private boolean isSentFlag = false;
  /**
   * Inodes found missing on the previous remove pass. The next pass deletes them without checking
   * again, so a file is dropped one pass after it was found missing.
   */
  private List<Long> needRemoveKeys = new ArrayList<>();
  private final Object setEventListLock = new Object();
  /**
   * Events waiting for saveCurrentPosition, guarded by setEventListLock. addList caps it at about
   * 100,000.
   */
  private final List<Event> sentEventList = new ArrayList<>();
  private boolean isClosed = false;

  private final ScheduledThreadPoolExecutor positionWriter;
  private final ScheduledThreadPoolExecutor removePosition;
  private final ScheduledThreadPoolExecutor savePosition;

  private FileSuccessPositionWriter(Context context) {
    appId = context.getString("appid");
    successPositionFilePath = context.getString("successPositionFile");
    Path successPositionFile = Paths.get(successPositionFilePath);
    try {
      Files.createDirectories(successPositionFile.getParent());
    } catch (IOException e) {
      throw new FlumeException("Error creating successPositionFile parent directories", e);
    }
    // Loads the committed positions by inode and fills files with the saved paths.
    positionMap.putAll(CommonUtil.loadPositionFile(successPositionFilePath, files));
    tempPositionFilePath = context.getString("tempPositionFile");

    // 加载上次关闭时保存的、已发送但未提交的偏移量
    File tempPath = new File(tempPositionFilePath);
    if (tempPath.exists()) {
      try {
        String s = FileUtils.readFileToString(tempPath, StandardCharsets.UTF_8);
        JSONObject json = JSONObject.parseObject(s);
        for (Map.Entry<String, Object> entry : json.entrySet()) {
          Long inode = Long.valueOf(entry.getKey());
          // Each inode maps to the offset ranges that were pending at the last close. Their begin
          // offsets let isSent recognise resent events after a restart.
          List<Offset> offsets = ((JSONArray) entry.getValue()).toJavaList(Offset.class);
          offsets = new LinkedList<>(offsets);
          filePositionMap.put(inode, offsets);
          sentBeginOffsetMap.put(inode, offsets.stream().map(Offset::getBeginOffset).collect(Collectors.toSet()));
        }
        // This counts files, not offsets. isSent decrements it once per file, when every begin
        // offset of that file has been seen.
        sentOffsetSize = new AtomicInteger(sentBeginOffsetMap.size());
        // The temp file is deleted only after a full parse. On failure the error is logged, the
        // file stays, and any inodes parsed before the failure remain loaded.
        tempPath.delete();
      } catch (Exception e) {
        logger.error("Failed reading successPositionFile", e);
      }
      if (sentBeginOffsetMap.size() > 0) {
        isSentFlag = true;
      }
    }

    positionWriter = new ScheduledThreadPoolExecutor(1, new ThreadFactoryBuilder().setNameFormat("SuccessPositionWriter-" + appId).build());
    // Runs saveCurrentPosition one millisecond after each run ends, starting after one second.
    positionWriter.scheduleWithFixedDelay(new PositionWriterRunnable(), 1_000, 1, TimeUnit.MILLISECONDS);

    removePosition = new ScheduledThreadPoolExecutor(1, new ThreadFactoryBuilder().setNameFormat("RemovePosition-" + appId).build());
    // Cleanup first runs after one minute, then 60 minutes after each run ends.
    removePosition.scheduleWithFixedDelay(new RemovePositionRunnable(), 1, 60, TimeUnit.MINUTES);

    savePosition = new ScheduledThreadPoolExecutor(1, new ThreadFactoryBuilder().setNameFormat("SavePosition-" + appId).build());
    // Positions are first written after three seconds, then ten seconds after each write ends.
    savePosition.scheduleWithFixedDelay(new SavePositionRunnable(), 3, 10, TimeUnit.SECONDS);
    logger.info("Created SuccessPositionWriter appid:" + appId);
  }

  /**
   * Returns the single writer for the context's appid and builds it on first request. The check
   * inside the lock makes sure the constructor, which starts three threads, runs at most once per
   * appid. The other context keys are read only when a writer is built.
   */
  public static FileSuccessPositionWriter getSendSuccessTask(Context context) {
    String appid = context.getString("appid");
    FileSuccessPositionWriter fileSuccessPositionWriter = TASK_MAP.get(appid);
    if (fileSuccessPositionWriter == null) {
      synchronized (TASK_MAP) {
        fileSuccessPositionWriter = TASK_MAP.get(appid);
        if (fileSuccessPositionWriter == null) {
          fileSuccessPositionWriter = TASK_MAP.computeIfAbsent(appid, k -> new FileSuccessPositionWriter(context));
        }
      }
    }
    return fileSuccessPositionWriter;
  }

  @Override
  public void addList(List<Event> eventList) {
    synchronized (setEventListLock) {
      // Back-pressure: callers block while more than 100,000 events are buffered, until
      // saveCurrentPosition drains the list and calls notifyAll. An interrupted caller adds its
      // events at once and keeps its interrupt.
      while (sentEventList.size() > 100_000) {
        try {
          logger.info("数据缓存有积压，暂缓传输！");
          setEventListLock.wait();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          break;
        }
      }
      sentEventList.addAll(eventList);
    }
  }

  private void saveCurrentPosition() {
    List<Event> eventList;
    synchronized (setEventListLock) {
      if (sentEventList.size() == 0) {
        return;
      }
      // Copying and clearing under the lock releases blocked addList callers at once, and the
      // merge below then runs outside the lock.
      eventList = new ArrayList<>(sentEventList);
      sentEventList.clear();
      setEventListLock.notifyAll();
    }
    // 添加EventList
    for (Event event : eventList) {
      // INODE, BEGIN_POS and END_POS must be present and numeric. Otherwise the parse throws, and
      // PositionWriterRunnable logs the error.
      Long inode = Long.valueOf(event.getHeaders().get("INODE"));
      files.put(inode, event.getHeaders().get("PATH"));
      List<Offset> offsets = filePositionMap.computeIfAbsent(inode, k -> new LinkedList<>());
      offsets.add(new Offset(Long.parseLong(event.getHeaders().get("BEGIN_POS")),
          Long.parseLong(event.getHeaders().get("END_POS"))));
    }
    // 按起始偏移排序，合并连续的偏移量并推进positionMap
    for (Map.Entry<Long, List<Offset>> entry : filePositionMap.entrySet()) {
      Long inode = entry.getKey();
      List<Offset> value = entry.getValue();
      // Works on a sorted copy and drops nulls, so ranges that arrived out of order can still be
      // merged.
      value = value.stream().filter(Objects::nonNull).sorted(Comparator.comparingLong(o -> o.beginOffset)).collect(Collectors.toCollection(LinkedList::new));
      // A file seen for the first time starts at position 0.
      Long pos = positionMap.computeIfAbsent(inode, v -> 0L);
      Iterator<Offset> iterator = value.iterator();
      while (iterator.hasNext()) {
        Offset offset = iterator.next();
        // Example: with pos 0 and ranges [100,200], [0,100], [300,400], the sorted scan moves pos
        // to 100, then to 200, and stops at [300,400] because its end is past 200. That range is
        // kept. A range whose end is at or below pos is already covered and is discarded. A range
        // that begins before pos but ends after it stops the scan, because its begin must equal
        // pos exactly.
        if (offset.beginOffset.equals(pos)) {
          pos = offset.endOffset;
          iterator.remove();
        } else if (offset.endOffset > pos) {
          break;
        } else {
          iterator.remove();
        }
      }
      positionMap.put(inode, pos);
      if (value.size() == 0) {
        filePositionMap.remove(inode);
      } else {
        // Keeps the sorted leftovers, so later events only need to join the ranges already
        // waiting.
        filePositionMap.put(inode, value);
      }
    }
    logger.info(appId + ": save event size:" + eventList.size());
  }

  /**
   * Deletes every key collected by the previous call from all five maps, then collects the
   * positionMap inodes whose path is unknown or no longer exists on disk.
   */
  public void remove() {
    if (this.needRemoveKeys.size() > 0) {
      for (Long key : this.needRemoveKeys) {
        this.positionMap.remove(key);
        this.filePositionMap.remove(key);
        this.sentBeginOffsetMap.remove(key);
        this.markMap.remove(key);
        this.files.remove(key);
      }
    }
    List<Long> needRemoveKeys = new ArrayList<>();
    for (Long inode : this.positionMap.keySet()) {
      String path = this.files.get(inode);
      if (path == null || !new File(path).exists()) {
        needRemoveKeys.add(inode);
      }
    }
    this.needRemoveKeys = needRemoveKeys;
  }

  /**
   * Returns true when the event's BEGIN_POS was among the pending ranges reloaded for its inode.
   * It also counts the match toward retiring that inode.
   */
  @Override
  public boolean isSent(Event event) {
    if (!isSentFlag) {
      return false;
    }

    Long inode = Long.valueOf(event.getHeaders().get("INODE"));
    Set<Long> sentBeginOffsets = sentBeginOffsetMap.get(inode);
    if (sentBeginOffsets == null || sentBeginOffsets.size() == 0) {
      return false;
    }
    Long beginOffset = Long.parseLong(event.getHeaders().get("BEGIN_POS"));

    if (sentBeginOffsets.contains(beginOffset)) {
      AtomicInteger atomicInteger = markMap.computeIfAbsent(inode, k -> new AtomicInteger());
      // The count rises once per matching event, and the inode is retired when the count equals
      // the number of remembered begin offsets.
      atomicInteger.getAndIncrement();
      // Once every remembered begin offset of a file has been matched, the file is forgotten. When
      // no files remain, isSent returns false without any lookup.
      if (atomicInteger.intValue() == sentBeginOffsets.size()) {
        sentBeginOffsetMap.remove(inode);
        markMap.remove(inode);
        if (sentOffsetSize.decrementAndGet() <= 0) {
          isSentFlag = false;
        }
      }
      return true;
    } else {
      return false;
    }
  }

  @Override
  public synchronized void close() {
    if (isClosed) {
      logger.info(appId + ":SuccessPositionWriter had Closed!");
      return;
    }

    logger.info(appId + ":SuccessPositionWriter Closing!");
    // The executors are stopped first so the final save below does not run at the same time as
    // the scheduled tasks. An interrupt stops them at once and is kept for the caller.
    ExecutorService[] services = new ExecutorService[]{positionWriter, removePosition, savePosition};
    for (ExecutorService service : services) {
      service.shutdown();
      try {
        // Each executor gets at most one second before it is forced to stop, so shutting down the
        // three can take about three seconds.
        if (!service.awaitTermination(1, TimeUnit.SECONDS)) {
          service.shutdownNow();
        }
      } catch (InterruptedException e) {
        logger.info("Interrupted while awaiting termination", e);
        service.shutdownNow();
        Thread.currentThread().interrupt();
      }
    }
    // This is tried up to three times. The order matters: merge the buffered events, persist the
    // committed positions, then write the still-pending ranges for the next start.
    for (int i = 0; i < 3; i++) {
      try {
        saveCurrentPosition();
        savePositionFile();
        saveTempPosition();
        break;
      } catch (Throwable t) {
        logger.error("close 保存数据失败！", t);
      }
    }
    isClosed = true;
    // A later getSendSuccessTask for this appid builds a new writer.
    TASK_MAP.remove(appId, this);
    logger.info(appId + ":SuccessPositionWriter Closed!");
  }

  /**
   * Writes filePositionMap as a JSON object that maps each inode to an array of objects with
   * beginOffset and endOffset. This is the format the constructor reads back. Nothing is written
   * when no ranges are pending.
   */
  private void saveTempPosition() throws IOException {
    File file = new File(tempPositionFilePath);
    if (filePositionMap.size() != 0) {
      FileUtils.write(file, JSONObject.toJSONString(filePositionMap), "UTF-8", false);
    }
  }

  /**
   * Each runnable catches Throwable because, with scheduleWithFixedDelay, an uncaught exception
   * would cancel every later run of that task.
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

  private class RemovePositionRunnable implements Runnable {

    @Override
    public void run() {
      logger.info("=======定时清理任务开始=======");
      try {
        remove();
      } catch (Throwable t) {
        logger.error("定时清理任务出现错误!", t);
      }
      logger.info("=======定时清理任务完成=======");
    }
  }

  private class SavePositionRunnable implements Runnable {

    @Override
    public void run() {
      try {
        savePositionFile();
      } catch (Throwable t) {
        logger.error("保存position失败！", t);
      }
    }
  }

  /**
   * Delegates writing the committed positions, together with their file paths, to CommonUtil.
   */
  private void savePositionFile() throws IOException {
    CommonUtil.savePositionFile(successPositionFilePath, positionMap, files);
  }

  /**
   * One acknowledged byte range of a file. A range joins the committed position when its begin
   * equals the current end. The no-argument constructor and the setters let fastjson's toJavaList
   * rebuild instances from the temp file.
   */
  private static class Offset {
    Long beginOffset;
    Long endOffset;

    Offset() {
    }

    Offset(Long beginOffset, Long endOffset) {
      this.beginOffset = beginOffset;
      this.endOffset = endOffset;
    }

    public void setBeginOffset(Long beginOffset) {
      this.beginOffset = beginOffset;
    }

    public Long getBeginOffset() {
      return beginOffset;
    }

    public void setEndOffset(Long endOffset) {
      this.endOffset = endOffset;
    }

    public Long getEndOffset() {
      return endOffset;
    }
  }
}
