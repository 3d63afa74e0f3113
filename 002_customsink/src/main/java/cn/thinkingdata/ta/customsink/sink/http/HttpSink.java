/*
 * Drains events from the Flume channel inside a transaction, gathers their non-empty bodies as
 * JSON lines, encodes them into one compressed JSON array and POSTs it to the configured URL,
 * retrying the same bytes until the server accepts them. configure reads the settings and builds
 * the shared HTTP client. start schedules background threads that set checkStateFlag when a stop
 * signal appears and, in reset mode, watch the channel's fill level together with noDataTimes. The
 * runner calls process repeatedly, and each call reads those flags to decide whether to keep
 * sending, drop the batch or record that it has stopped. An optional successPositionWriter skips
 * events already marked as sent and records each batch after it is delivered.
 */
package cn.thinkingdata.ta.customsink.sink.http;

import cn.thinkingdata.ta.customsink.monitor.SinkStatistics;
import cn.thinkingdata.ta.logbus.utils.CommonLock;
import cn.thinkingdata.ta.logbus.utils.CommonUtil;
import cn.thinkingdata.ta.logbus.utils.CompressUtil;
import cn.thinkingdata.ta.logbus.utils.FlumeUtils;
import cn.thinkingdata.ta.logbus.utils.HttpRequestUtil;
import cn.thinkingdata.ta.logbus.utils.UUIDUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.apache.flume.Channel;
import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.Sink;
import org.apache.flume.Transaction;
import org.apache.flume.conf.Configurable;
import org.apache.flume.instrumentation.SinkCounter;
import org.apache.flume.lifecycle.LifecycleState;
import org.apache.flume.sink.AbstractSink;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Http Sink
 */
public class HttpSink extends AbstractSink implements Configurable {
    private static final Logger logger = LoggerFactory.getLogger(HttpSink.class);

    // batch size to sink
    private int batchSize;

    // url will sink to
    private String posturl;

    // appid will sink to
    private String appid;
    /**
     * When true, requests carry the header custom_appid=true instead of an appid header, and appid
     * need not be configured.
     */
    private boolean appidInData;

    // max interval (in second) for sink
    private long intervalDatetime = 60;

    // compress method: gzip、lzo、lz4、snappy
    private String compress = "gzip";

    // add uuid or not, if track log has been taken #uuid, no need to add.
    private boolean isAddUuid;

    // importToolId, add this value as #import_tool_id of track events
    private String importToolId;

    //异常重试次数，默认-1表示一直重试
    private int retryTimes = -1;
    // 重试次数累计
    private int retryCnt = 0;

    /**
     * Built once in configure, shared by every request and closed in stop.
     */
    private CloseableHttpClient httpClient = null;

    // metrics for sink
    private SinkCounter sinkCounter;

    // sleep time (in millisecond) for polling channel when no event took
    private static final long MAX_SLEEP = 3;

    // flag for finish sink event and stop
    private volatile boolean checkStateFlag = false;

    // task for recording success event
    private SuccessPositionWriter successPositionWriter;

    /**
     * Shared instance that receives the count and latency of each delivered batch and is stopped
     * in stop.
     */
    private SinkStatistics sinkStatistics;

    // flag for stop agent by reset mla
    private boolean resetFlag = false;

    /**
     * In reset mode, process sets this to the number of consecutive calls that took no event;
     * ResetCheckRunnable reads it from another thread.
     */
    private int noDataTimes = 0;

    // thread pool for checking stop signal
    private ScheduledExecutorService checkStateFileService;
    // thread pool for checking reset mla
    private ScheduledExecutorService resetCheckService;

    /**
     * The value "sensors" changes both the encoding (base64 after optional gzip) and the request
     * (a URL-encoded form instead of a raw body with headers).
     */
    private String dataType;

    /**
     * Sent as the form field project, and only in sensors mode.
     */
    private String project;

    /**
     * configure sink from agent configuration
     */
    public void configure(Context context) {

        batchSize = context.getInteger("batchSize", 500);
        // The default is 500. Zero or a negative value stops configuration with an exception.
        Preconditions.checkArgument(batchSize > 0, "batchSize must be a positive number!!!");

        posturl = context.getString("posturl");
        Preconditions.checkNotNull(posturl, "posturl must be set!!!");
        // Trims the URL and rewrites any "/logagent" segment to "/logbus", so a URL whose path is
        // /logagent posts to /logbus.
        posturl = posturl.trim().replace("/logagent", "/logbus");

        appid = StringUtils.trim(context.getString("appid"));

        // appid is required only when the app id is not carried in the data itself.
        appidInData = context.getBoolean("appid_in_data", false);
        if (!appidInData) {
            Preconditions.checkNotNull(appid, "appid must be set!!!");
        }

        // Caps, in seconds, how long one process call keeps filling a batch.
        intervalDatetime = context.getLong("intervalDatetime", 60L);

        // Used only when the server replies with code -1. The default of -1 retries that reply
        // forever.
        retryTimes = context.getInteger("retrytimes", -1);

        httpClient = HttpRequestUtil.getConnection();

        // A position writer exists only when successPositionFile is set. sourceType "kafkaSource"
        // picks the Kafka variant, and any other value picks the file variant.
        if (StringUtils.isNotBlank(context.getString("successPositionFile"))) {
            if ("kafkaSource".equals(context.getString("sourceType"))) {
                successPositionWriter = KafkaSuccessPositionWriter.getSendSuccessTask(context);
            } else {
                successPositionWriter = FileSuccessPositionWriter.getSendSuccessTask(context);
            }
        }

        // Replaces the field default. If the key is unset the value is null, no codec branch in
        // encodeRecord matches, and the body goes out uncompressed.
        compress = context.getString("compress");

        isAddUuid = context.getBoolean("isAddUuid", false);

        importToolId = context.getString("importToolId");

        // Turns on the reset-check thread in start and the noDataTimes counting in process.
        resetFlag = CommonUtil.getResetFlagByFile();

        dataType = context.getString("dataType");
        project = context.getString("project");

        // Created only if absent. start repeats the check, so the counter exists whichever method
        // runs first.
        if (sinkCounter == null) {
            sinkCounter = new SinkCounter(getName());
        }

        sinkStatistics = SinkStatistics.getInstance();

        logger.info("数据压缩格式:" + compress);
    }

    /**
     * start sink: initialize sink counter, schedule check stop signal and reset trigger
     */
    @Override
    public void start() {
        logger.info("Starting  sink {} ...", this.getName());

        if (this.sinkCounter == null) {
            this.sinkCounter = new SinkCounter(this.getName());
        }
        this.checkStateFileService = new ScheduledThreadPoolExecutor(1,
                new BasicThreadFactory.Builder().namingPattern("HttpSink-CheckStateFileService-%d").daemon(true).build());
        // A single daemon thread first checks the stop signal after 5 seconds and then every
        // MAX_SLEEP, here read as seconds (3).
        this.checkStateFileService.scheduleWithFixedDelay(new CheckStateFileRunnable(), 5, MAX_SLEEP, TimeUnit.SECONDS);

        if (this.resetFlag) {
            this.resetCheckService = new ScheduledThreadPoolExecutor(1,
                    new BasicThreadFactory.Builder().namingPattern("HttpSink-ResetCheckService-%d").daemon(true).build());
            // Checks the channel right away and then once a minute.
            this.resetCheckService.scheduleWithFixedDelay(new ResetCheckRunnable(), 0, 1, TimeUnit.MINUTES);
        }

        this.sinkCounter.start();
        super.start();

        logger.info("Sink {} started.", this.getName());
        CommonLock.recordStartCounter(this.getName());
        if (this.resetFlag) {
            CommonLock.recordStartResetCounter(this.getName());
        }
    }

    @Override
    public void stop() {
        logger.info("Stopping sink {} ...", this.getName());
        this.sinkCounter.stop();
        super.stop();
        this.sinkCounter.incrementConnectionClosedCount();

        // shutdownNow interrupts a check that is still running, so no further flag changes happen
        // after stop.
        if (this.checkStateFileService != null && !this.checkStateFileService.isShutdown()) {
            this.checkStateFileService.shutdownNow();
        }
        if (this.resetCheckService != null && !this.resetCheckService.isShutdown()) {
            this.resetCheckService.shutdownNow();
        }

        this.sinkStatistics.stop();

        // Closing the writer before the HTTP client lets it finish recording positions. An error
        // while closing the client is printed and not rethrown.
        if (this.successPositionWriter != null) {
            this.successPositionWriter.close();
        }

        if (this.httpClient != null) {
            try {
                this.httpClient.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        logger.info("Sink {} stopped.", this.getName());
    }

    /**
     * process sink event
     */
    @Override
    public Sink.Status process() {
        //设置sink.status status 默认backoff
        Sink.Status status = Sink.Status.BACKOFF;

        // Once a stop signal has arrived and there is no position writer, every call only records
        // the stop and backs off without opening a transaction.
        if (this.checkStateFlag && this.successPositionWriter == null) {
            CommonLock.recordStopCounter(this.getName());
            return Sink.Status.BACKOFF;
        }

        // channel and transaction instance for sink
        Channel ch = this.getChannel();
        // A channel that is not fully started gets no transaction, and the sink backs off.
        if (ch.getLifecycleState().compareTo(LifecycleState.START) != 0) {
            return Sink.Status.BACKOFF;
        }
        Transaction txn = ch.getTransaction();

        // Start of the batch window that intervalDatetime is measured against.
        long pushDatetime = System.currentTimeMillis();

        try {
            txn.begin();

            List<String> contents = new ArrayList<>();

            List<Event> events = new ArrayList<>();

            int eventAttemptCounter = 0;
            // Collecting ends at batchSize events or once the window has run out. Elapsed time
            // counts in whole seconds through integer division, so with the defaults that is 500
            // events or 60 s.
            while (eventAttemptCounter < this.batchSize && (System.currentTimeMillis() - pushDatetime) / 1000 < this.intervalDatetime) {
                Event event = ch.take();
                if (event != null) {
                    // An event already recorded as sent still counts toward the batch and the
                    // drain attempts, but it is neither resent nor added to events.
                    if (this.successPositionWriter != null && this.successPositionWriter.isSent(event)) {
                        ++eventAttemptCounter;
                        this.sinkCounter.incrementEventDrainAttemptCount();
                        continue;
                    }

                    this.sinkCounter.incrementEventDrainAttemptCount();

                    byte[] eventBody = event.getBody();
                    String line = new String(eventBody, StandardCharsets.UTF_8);
                    // An empty body is not sent, but its event stays in events so its position is
                    // still recorded after the batch succeeds.
                    if (line.length() != 0) {
                        contents.add(line);
                    }

                    events.add(event);
                    ++eventAttemptCounter;
                } else {
                    // The channel is empty and nothing has been taken yet. When stopping, the
                    // empty transaction is committed and the call returns. Otherwise the loop ends
                    // and the call backs off.
                    if (eventAttemptCounter == 0) {
                        this.sinkCounter.incrementBatchEmptyCount();
                        if (this.checkStateFlag) {
                            CommonLock.recordStopCounter(this.getName());
                            txn.commit();
                            return Sink.Status.BACKOFF;
                        }
                        break;
                    } else {
                        // A partial batch waits MAX_SLEEP ms between polls until it fills or the
                        // window ends. When stopping, it is sent at once.
                        this.sinkCounter.incrementBatchUnderflowCount();

                        if (this.checkStateFlag) {
                            break;
                        }

                        TimeUnit.MILLISECONDS.sleep(MAX_SLEEP);
                    }
                }

                // An interrupt ends collecting, and whatever was gathered so far is still sent.
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }

                // Stopping without a position writer drops the batch. The rollback returns its
                // events to the channel instead of sending them.
                if (this.checkStateFlag && this.successPositionWriter == null) {
                    contents.clear();
                    txn.rollback();
                    CommonLock.recordStopCounter(this.getName());
                    return Sink.Status.BACKOFF;
                }
            }

            // Only reset mode tracks empty calls. Any taken event, even one skipped as already
            // sent, resets the count.
            if (this.resetFlag) {
                if (eventAttemptCounter == 0) {
                    this.noDataTimes++;
                } else {
                    this.noDataTimes = 0;
                }
            }

            // When every event was skipped or empty, nothing is posted, yet the transaction is
            // still committed and the status stays BACKOFF.
            if (eventAttemptCounter > 0 && contents.size() > 0) {
                // sink request
                int retryCount = 0;
                // Encoded once, so every retry posts the same bytes.
                byte[] data = encodeRecord(contents);
                long beginTime = System.currentTimeMillis();
                // Retries have no delay and no limit while running. Once stopping, a failure
                // without a writer rethrows at once. With a writer, the failure that follows ten
                // earlier failures of this batch rethrows, and the outer catch then rolls back.
                while (true) {
                    try {
                        this.httpSuccess(data, contents.size());
                    } catch (Exception e) {
                        if (this.checkStateFlag) {
                            if (this.successPositionWriter == null) {
                                logger.error("Error sending but flume is stopping", e);
                                CommonLock.recordStopCounter(this.getName());
                                throw e;
                            }
                            if (retryCount > 9) {
                                logger.error("Error sending but flume is stopping", e);
                                CommonLock.recordStopCounter(this.getName());
                                throw e;
                            }
                        }
                        ++retryCount;
                        logger.error("Error sending , retrying", e);
                        continue;
                    }
                    // Measured from the first attempt, so the time of any retries is included.
                    int networkLatency = (int) (System.currentTimeMillis() - beginTime);
                    logger.info(this.getName() + "完成传输数据:" + contents.size() + ", 压缩格式:" + this.compress + ", appid:" + appid + ", 耗时:" + networkLatency + "ms");
                    // Positions are recorded only after a successful post.
                    if (this.successPositionWriter != null) {
                        this.successPositionWriter.addList(events);
                    }
                    this.sinkStatistics.addSinkStatus(this.getName(), contents.size(), networkLatency);
                    break;
                }

                // READY lets the runner call process again without backing off.
                status = Sink.Status.READY;
            }

            // Committing removes the events from the channel. The success count adds every taken
            // event, including the skipped ones.
            txn.commit();
            this.sinkCounter.addToEventDrainSuccessCount(eventAttemptCounter);
            if (this.checkStateFlag && this.successPositionWriter == null) {
                CommonLock.recordStopCounter(this.getName());
            }
        } catch (Throwable t) {
            logger.error("sink error:", t);
            try {
                txn.rollback();
            } catch (Throwable throwable) {
                logger.error("Exception in rollback. Rollback might not be successful.", throwable);
            }
            status = Sink.Status.BACKOFF;
        } finally {
            try {
                // The transaction is closed on every path. A close error is only logged.
                txn.close();
            } catch (Exception e) {
                logger.error("Exception in close. txn might not be closed.", e);
            }

        }
        return status;
    }

    /**
     * send request to http
     *
     * @param data byte[] data to sink
     * @param size size of list
     * @throws Exception
     */
    private void httpSuccess(byte[] data, int size) throws Exception {
        // Any non-200 status, or any exception while building, sending or parsing, is counted and
        // rethrown so process retries. A reply code of -1 can also throw, depending on retryTimes.
        HttpPost request = null;
        CloseableHttpResponse closeableHttpResponse = null;

        try {
            this.sinkCounter.incrementConnectionCreatedCount();

            // The socket timeout is 10 minutes (600000 ms) and the connect timeout 5 minutes
            // (300000 ms).
            RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(600000)
                    .setConnectTimeout(300000).build();

            request = new HttpPost(this.posturl);
            request.addHeader("user-agent", "logbus-1.5.15");
            request.setConfig(requestConfig);

            // In sensors mode the data is base64 text, which is ASCII, so decoding it with the
            // default charset keeps it intact for the data_list field. gzip=1 tells the receiver
            // that the payload is gzipped.
            if ("sensors".equals(this.dataType)) {
                request.addHeader("Content-Type", ContentType.APPLICATION_FORM_URLENCODED.toString());

                List<NameValuePair> list = new ArrayList<>();
                list.add(new BasicNameValuePair("project", this.project));
                if ("gzip".equalsIgnoreCase(this.compress)) {
                    list.add(new BasicNameValuePair("gzip", "1"));
                }
                list.add(new BasicNameValuePair("data_list", new String(data)));

                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(list);
                request.setEntity(entity);
            } else {
                if (this.appidInData) {
                    request.addHeader("custom_appid", "true");
                } else {
                    request.addHeader("appid", this.appid);
                }

                request.addHeader("TA-Integration-Type", "logbus");
                request.addHeader("TA-Integration-Version", "1.5.15");
                // size is the number of non-empty lines, which can be larger than the array sent
                // if encodeRecord dropped lines it could not parse.
                request.addHeader("TA-Integration-Count", String.valueOf(size));
                request.addHeader("TA-Integration-Extra", System.getProperty("os.name") + "/flume");
                request.addHeader("compress", this.compress);

                ByteArrayEntity byteArrayEntity = new ByteArrayEntity(data);
                request.setEntity(byteArrayEntity);
            }
            closeableHttpResponse = this.httpClient.execute(request);
            int returnCode = closeableHttpResponse.getStatusLine().getStatusCode();
            if (returnCode != 200) {
                throw new Exception("http post with error code is " + returnCode + " ,please check data receiver " + this.posturl);
            }

            // The body is expected to be a JSON object with a code field. A body that cannot be
            // parsed throws, and the batch is retried.
            HttpEntity entity = closeableHttpResponse.getEntity();
            if (entity != null) {
                //用Buffered消费httpEntity
                entity = new BufferedHttpEntity(entity);
                String item = EntityUtils.toString(entity);
                JSONObject obj = JSONObject.parseObject(item);
                //获取返回状态码
                Integer status = obj.getInteger("code");
                // Code -1 follows retryTimes: -1 always retries, 0 discards the batch, and N
                // retries N times then discards. retryCnt is kept across calls and reset on
                // success or discard. For example, with retryTimes 2 the third -1 reply in a row
                // discards. Any other code, or none, is only logged.
                if (!Integer.valueOf(0).equals(status)) {
                    if (Integer.valueOf(-1).equals(status)) {
                        if (this.retryTimes == 0) {
                            logger.error("http response with  code is " + status + " ,retryTimes is " + this.retryTimes + ",This batch of data will be discarded!");
                        }
                        if (this.retryTimes == -1) {
                            throw new Exception("http response with  code is " + status + " ,retryTimes is " + this.retryTimes + " ,this batch will retry!");
                        }
                        if (this.retryCnt < this.retryTimes) {
                            //如果重试次数大于0，判断重试次数是否超过限制，如果超过则放弃重试
                            this.retryCnt++;
                            throw new Exception("http response with  code is " + status + " ,retryTimes is " + this.retryTimes + ",this is " + this.retryCnt + ",this batch will retry!");
                        } else {
                            this.retryCnt++;
                            logger.error("http response with  code is " + status + " ,retryTimes is " + this.retryTimes + ",this is " + this.retryCnt + ",This batch of data will be discarded!");
                            this.retryCnt = 0;
                        }
                    } else {
                        logger.error("http post with error ,please check data  , return code is {}.", status);
                    }
                } else {
                    // A success reply clears the counter, so the next -1 reply starts a fresh
                    // retry budget.
                    this.retryCnt = 0;
                }
            }
        } catch (Exception e) {
            // The failure is counted before rethrowing, so process sees the error and retries.
            this.sinkCounter.incrementConnectionFailedCount();
            throw e;
        } finally {
            if (request != null) {
                // Aborting on every path releases the connection, whatever the outcome.
                request.abort();
            }

            if (closeableHttpResponse != null) {
                try {
                    closeableHttpResponse.close();
                    this.sinkCounter.incrementConnectionClosedCount();
                } catch (IOException e) {
                    logger.error("release connection with error:", e);
                }
            }
        }
    }

    /**
     * encode data to sink
     *
     * @param contents list for data
     * @return byte[]
     * @throws IOException
     */
    private byte[] encodeRecord(List<String> contents) throws IOException {
        // Parses each line as a JSON object. A line that fails to parse is logged and left out, so
        // the array can be shorter than contents.
        JSONArray jsonArray = new JSONArray();

        for (String item : contents) {
            try {
                JSONObject json = JSONObject.parseObject(item);
                // A #uuid is added only when enabled and the line has none or a blank one.
                if (this.isAddUuid && StringUtils.isBlank(json.getString("#uuid"))) {
                    json.put("#uuid", UUIDUtils.jdk8ThreadLocalRandomUUId());
                }

                // The import tool id is stamped only on the track types listed, and only when it
                // is configured.
                if (StringUtils.isNotBlank(this.importToolId)
                        && StringUtils.equalsAny(json.getString("#type"), "track", "track_overwrite", "track_update")) {
                    json.put("#import_tool_id", this.importToolId);
                }

                jsonArray.add(json);
            } catch (Throwable e) {
                logger.error("json format is error ,content is {}", item, e);
            }
        }

        String data = jsonArray.toString();

        // The array is serialized once as UTF-8 before any compression.
        byte[] dataBytes = data.getBytes(StandardCharsets.UTF_8);
        byte[] dataCompressed;

        // Sensors mode only knows gzip (case-insensitive). Any other compress value leaves the
        // bytes raw before base64.
        if ("sensors".equals(this.dataType)) {
            if ("gzip".equalsIgnoreCase(this.compress)) {
                dataCompressed = CompressUtil.gzipCompress(dataBytes);
            } else {
                dataCompressed = dataBytes;
            }

            dataCompressed = Base64.encodeBase64(dataCompressed);
        } else {
            // The codec is picked by case-insensitive name, and an unknown or unset name sends raw
            // JSON.
            if ("gzip".equalsIgnoreCase(this.compress)) {
                dataCompressed = CompressUtil.gzipCompress(dataBytes);
            } else if ("lzo".equalsIgnoreCase(this.compress)) {
                dataCompressed = CompressUtil.lzoCompress(dataBytes);
            } else if ("lz4".equalsIgnoreCase(this.compress)) {
                dataCompressed = CompressUtil.lz4Compress(dataBytes);
            } else if ("snappy".equalsIgnoreCase(this.compress)) {
                dataCompressed = CompressUtil.snappyCompress(dataBytes);
            } else {
                dataCompressed = dataBytes;
            }
        }

        return dataCompressed;
    }

    /**
     * Runnable implementation class for checking stop signal file
     */
    private class CheckStateFileRunnable implements Runnable {
        @Override
        public void run() {
            try {
                // Once set, the flag is never cleared and the file is not read again. Because the
                // field is volatile, process on the sink thread sees the change.
                if (!HttpSink.this.checkStateFlag) {
                    HttpSink.this.checkStateFlag = CommonLock.checkStateFile();
                    if (HttpSink.this.checkStateFlag) {
                        logger.info(HttpSink.this.getName() + " 收到停止信号！");
                    }
                }
            } catch (Exception e) {
                // Catching here keeps the scheduled task alive, since scheduleWithFixedDelay stops
                // running a task after it throws.
                logger.error("CheckStateFileRunnable Exception is :" + e.getMessage());
            }
        }
    }

    /**
     * Runnable implementation class for checking reset mla
     */
    private class ResetCheckRunnable implements Runnable {
        /**
         * Stays true until recordStopResetCounter returns true, and from then on every run does
         * nothing.
         */
        private boolean flag;

        public ResetCheckRunnable() {
            this.flag = true;
        }

        @Override
        public void run() {
            if (this.flag) {
                // The channel name comes from replacing the first character of the sink name with
                // "c", so sink "k1" maps to channel "c1".
                String channelName = "c" + HttpSink.this.getName().substring(1);
                double percentage = FlumeUtils.getChannelFillPercentageByName(channelName);
                logger.info("channel:" + channelName + " 未消费比例为：" + percentage);
                // Acts only when the channel is empty and the sink's latest calls took no events.
                if (percentage == 0 && HttpSink.this.noDataTimes > 0) {
                    this.flag = !CommonLock.recordStopResetCounter(HttpSink.this.getName());
                }
            }
        }
    }
}
