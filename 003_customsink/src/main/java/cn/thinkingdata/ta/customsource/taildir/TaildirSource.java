/*
 * Reads new whole lines from every file the configured patterns match and hands them in batches to
 * the channel processor, tracking read offsets by inode rather than by path. configure fills the
 * pattern list and settings, start loads earlier positions, and each process call lists the
 * matching files and tails each one in turn. The positions and files maps are shared between the
 * polling thread and, for a non-memory channel, a scheduler thread that writes them out every few
 * seconds. stop shuts that scheduler down and writes the positions one last time.
 */
package cn.thinkingdata.ta.customsource.taildir;

import cn.thinkingdata.ta.logbus.check.EnvironmentCheckService;
import cn.thinkingdata.ta.logbus.utils.CommonLock;
import cn.thinkingdata.ta.logbus.utils.CommonUtil;
import cn.thinkingdata.ta.logbus.utils.FileUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.EventDeliveryException;
import org.apache.flume.PollableSource;
import org.apache.flume.conf.Configurable;
import org.apache.flume.event.EventBuilder;
import org.apache.flume.source.AbstractSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tails the files that the filegroups' path patterns name, whole lines only, with headers sourceName, PATH, INODE,
 * BEGIN_POS and END_POS; a file is followed by its inode, so a renamed one goes on from its position and a new one
 * under an old name starts at 0. With a file channel it saves the read positions to positionFile; with a memory channel
 * the sink's FileSuccessPositionWriter owns that file and the source only reads it at start.
 */
public class TaildirSource extends AbstractSource implements PollableSource, Configurable {

    private static final Logger logger = LoggerFactory.getLogger(TaildirSource.class);

    /**
     * Used both as the delay before the first save and as the gap between the end of one save and
     * the start of the next.
     */
    private static final long POSITION_SAVE_SECONDS = 3;

    /**
     * One path pattern per filegroup, in the order the filegroups setting lists them.
     */
    private final List<String> patterns = new ArrayList<>();
    /**
     * Inode to the byte offset just past the last line the channels accepted. It is concurrent
     * because the saver thread reads it while process writes it.
     */
    private final Map<Long, Long> positions = new ConcurrentHashMap<>();
    /**
     * Inode to the path the file was last seen under; passed with positions whenever the position
     * file is loaded or saved.
     */
    private final Map<Long, String> files = new ConcurrentHashMap<>();
    /**
     * "regex" by default; "glob" matches are used as they are, and any other value sends each
     * match through a filename filter over its parent directory.
     */
    private String matcher;
    private String positionFile;
    private int batchSize;
    private long maxBatchCount;
    /**
     * True unless channelType is "memory" in any case; with the default "file" it is true.
     */
    private boolean fileChannel;
    /**
     * Stays null with a memory channel, which is how stop knows there is no saver to shut down.
     */
    private ScheduledExecutorService positionSaver;

    @Override
    public void configure(Context context) {
        // Cleared so that configuring the source again does not add every pattern a second time.
        patterns.clear();
        // filegroups is a whitespace-separated list of group names, each naming its own key; for
        // example "f0 f1" reads filegroups.f0 and then filegroups.f1.
        for (String group : context.getString("filegroups").trim().split("\\s+")) {
            patterns.add(context.getString("filegroups." + group));
        }
        matcher = context.getString("matcher", "regex");
        positionFile = context.getString("positionFile");
        batchSize = context.getInteger("batchSize", 100);
        // With the default Long.MAX_VALUE, tail goes on until a file has no whole line left.
        maxBatchCount = context.getLong("maxBatchCount", Long.MAX_VALUE);
        fileChannel = !"memory".equalsIgnoreCase(context.getString("channelType", "file"));
    }

    @Override
    public synchronized void start() {
        // Loaded before super.start(), so the first process call already resumes from the offsets
        // of an earlier run.
        positions.putAll(CommonUtil.loadPositionFile(positionFile, files));
        if (fileChannel) {
            positionSaver = Executors.newSingleThreadScheduledExecutor();
            positionSaver.scheduleWithFixedDelay(this::savePositions, POSITION_SAVE_SECONDS, POSITION_SAVE_SECONDS, TimeUnit.SECONDS);
        }
        super.start();
        logger.info("{} started, {} positions loaded from {}", getName(), positions.size(), positionFile);
    }

    @Override
    public synchronized void stop() {
        // The saver is stopped with shutdownNow and then one final save runs on this thread, so
        // progress since the last scheduled save is still written.
        super.stop();
        if (positionSaver != null) {
            positionSaver.shutdownNow();
            savePositions();
        }
        logger.info("{} stopped", getName());
    }

    private void savePositions() {
        CommonUtil.savePositionFile(positionFile, positions, files);
    }

    @Override
    public Status process() throws EventDeliveryException {
        // While the agent is stopping nothing new is read, so the sinks can drain.
        if (CommonLock.checkStateFile()) {
            return Status.BACKOFF;
        }
        // Set when any file yielded a batch. READY lets the runner poll again at once, while
        // BACKOFF makes it sleep by the increments defined below.
        boolean read = false;
        for (File file : listFiles()) {
            try {
                // A failing file is logged and skipped so the other files are still read; its
                // position keeps whatever batches were already accepted.
                read |= tail(file);
            } catch (IOException e) {
                logger.error("读取文件失败：" + file, e);
            }
        }
        return read ? Status.READY : Status.BACKOFF;
    }

    /**
     * The files that the patterns name now, oldest first; new ones are picked up on each call.
     */
    List<File> listFiles() {
        // A set of absolute files, so a file matched by two patterns, or reached through two
        // spellings of its path, is tailed only once per call.
        Set<File> files = new LinkedHashSet<>();
        for (String pattern : patterns) {
            for (File match : FileUtil.analysisRegexPath(pattern, matcher)) {
                // Glob matches are added without checking whether they are regular files.
                if ("glob".equals(matcher)) {
                    files.add(match.getAbsoluteFile());
                    continue;
                }
                // A match with no parent yields nothing. listFiles also returns null when the
                // directory cannot be listed, and the null check covers both cases.
                File[] children = match.getParentFile() == null ? null
                        : match.getParentFile().listFiles(new EnvironmentCheckService.CustomFilenameFilter(match.getName()));
                if (children != null) {
                    for (File child : children) {
                        // Directories that pass the filter are skipped.
                        if (child.isFile()) {
                            files.add(child.getAbsoluteFile());
                        }
                    }
                }
            }
        }
        List<File> sorted = new ArrayList<>(files);
        // Sorting by path breaks ties in lastModified, so files with the same time are always read
        // in the same order.
        sorted.sort(Comparator.comparingLong(File::lastModified).thenComparing(File::getPath));
        return sorted;
    }

    /**
     * Hands whole lines from the file's position on to the channels, batchSize a batch and at most maxBatchCount
     * batches; a last line without its line end waits. A file shorter than its position starts again from 0.
     */
    private boolean tail(File file) throws IOException {
        String path = file.getPath();
        // The inode is the key, so a renamed file keeps its offset, and a new file under an old
        // name has no entry and starts at 0. files is updated to the current path on every call.
        long inode = CommonUtil.getInode(file);
        files.put(inode, path);
        long position = positions.getOrDefault(inode, 0L);
        long length = file.length();
        // Catches a truncated or rewritten file. For example, with position 10 and the file
        // rewritten to "new\n" (length 4), reading starts again at 0.
        if (length < position) {
            logger.info("{} 文件长度小于读取位置，从头读取", path);
            position = 0;
        }
        if (length == position) {
            return false;
        }
        boolean read = false;
        try (FileInputStream stream = new FileInputStream(file)) {
            // The seek happens on the raw stream before it is wrapped, so the buffer's first read
            // already begins at the position.
            stream.getChannel().position(position);
            InputStream in = new BufferedInputStream(stream, 64 * 1024);
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (long batch = 0; batch < maxBatchCount; batch++) {
                // The initial capacity is capped so a very large batchSize does not preallocate a
                // huge list.
                List<Event> events = new ArrayList<>(Math.min(batchSize, 1024));
                // offset counts every byte read, while position only moves at a line end. Bytes of
                // an unfinished last line are therefore dropped here and read again from position
                // on the next call.
                long offset = position;
                int b;
                // The size check comes before the read, so no byte past the batch's last line is
                // consumed.
                while (events.size() < batchSize && (b = in.read()) != -1) {
                    offset++;
                    if (b != '\n') {
                        line.write(b);
                        continue;
                    }
                    byte[] body = line.toByteArray();
                    // A trailing \r is dropped for CRLF lines. For "bb\r\n" read from 2, offset
                    // ends at 6, body is "bb\r" and content is "bb".
                    int end = body.length > 0 && body[body.length - 1] == '\r' ? body.length - 1 : body.length;
                    byte[] content = new byte[end];
                    System.arraycopy(body, 0, content, 0, end);
                    Map<String, String> headers = new HashMap<>();
                    headers.put("sourceName", getName());
                    headers.put("PATH", path);
                    headers.put("INODE", String.valueOf(inode));
                    // BEGIN_POS is the line's first byte and END_POS is one past its \n; these are
                    // the ranges the sink's position writer merges.
                    headers.put("BEGIN_POS", String.valueOf(position));
                    headers.put("END_POS", String.valueOf(offset));
                    events.add(EventBuilder.withBody(content, headers));
                    position = offset;
                    line.reset();
                }
                // An empty batch means end of file with no whole line left, so the remaining batch
                // count is not spent.
                if (events.isEmpty()) {
                    break;
                }
                // If this call throws, the position below is never stored, and the same lines are
                // read again on the next call.
                getChannelProcessor().processEventBatch(events);
                positions.put(inode, position);
                read = true;
            }
        }
        return read;
    }

    @Override
    public long getBackOffSleepIncrement() {
        // Milliseconds added to the runner's sleep on each BACKOFF in a row.
        return 1000;
    }

    @Override
    public long getMaxBackOffSleepInterval() {
        // Upper bound, in milliseconds, on that backoff sleep.
        return 5000;
    }
}
