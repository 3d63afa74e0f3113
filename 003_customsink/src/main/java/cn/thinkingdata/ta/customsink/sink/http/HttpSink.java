/*
 * Drains a Flume channel in batches and POSTs each batch as one encoded JSON array to posturl,
 * retrying until the receiver accepts it or the sink is stopping. process() fills a batch until
 * batchSize events are taken or intervalDatetime seconds pass, encodeRecord() merges and
 * compresses the bodies, and httpSuccess() sends them and turns rejected responses into exceptions
 * that drive retries. Stopping is a handshake between threads: a scheduled task polls a state file
 * and sets checkStateFlag, process() answers by setting isCanStop, and stop() waits for that
 * before tearing down. An optional success-position writer skips events already sent and records
 * those just sent. In reset mode, empty batches are counted in noDataTimes, which a once-a-minute
 * task reads.
 */
package cn.thinkingdata.ta.customsink.sink.http;

import cn.thinkingdata.ta.customsink.monitor.SinkStatistics;
import cn.thinkingdata.ta.logbus.config.TaLogBusContents;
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

public class HttpSink extends AbstractSink implements Configurable {
    private static final Logger logger = LoggerFactory.getLogger(HttpSink.class);
    private String appid;
    private boolean appidInData;
    private int batchSize;
    private String posturl;
    //批量最大提交时间
    private long intervalDatetime = 60;
    /**
     * configure() replaces this default with the configured value even when none is set; a value
     * matching no codec name sends the bytes uncompressed.
     */
    private String compress = "gzip";
    private boolean isAddUuid;
    private String importToolId;
    /**
     * Limit for resending a batch whose response carries code -1: -1 retries without limit, 0
     * discards at once, and n > 0 allows n resends before discarding.
     */
    private int retryTimes = -1;
    /**
     * Shared across batches; reset to 0 on an accepted response or after a batch is discarded.
     */
    private int retryCnt = 0;
    private CloseableHttpClient httpClient = null;
    private SinkCounter sinkCounter;
    /**
     * Milliseconds slept between empty takes while a batch is only partly filled.
     */
    private static final long MAX_SLEEP = 3;
    /**
     * When true, a stop signal does not end processing early; process() keeps draining and only
     * reports it can stop once the channel is empty.
     */
    private boolean isMemory = false;                             //是否内存管道
    /**
     * Set only by CheckStateFileRunnable and by nothing that clears it, so once raised every later
     * process() call sees it.
     */
    private volatile boolean checkStateFlag = false;                       //状态检测开关
    /**
     * Written by the process() thread and polled by stop() on another thread.
     */
    private volatile boolean isCanStop = false;                      //是否可以停止
    private SuccessPositionWriter successPositionWriter;
    private Context successPositionContext;
    private SinkStatistics sinkStatistics;
    private boolean resetFlag = false;
    /**
     * Consecutive batches that took no events; ResetCheckRunnable reads it.
     */
    private int noDataTimes =0;
    private ScheduledExecutorService checkStateFileService;
    private ScheduledExecutorService resetCheckService;

    private String dataType;

    @Override
    public void configure(Context context) {
        batchSize = context.getInteger("batchSize", 500);
        Preconditions.checkArgument(batchSize > 0, "batchSize must be a positive number!!!");

        // Any "/logagent" in the URL is rewritten to "/logbus", so a path ending in /logagent is
        // posted to one ending in /logbus.
        posturl = context.getString("posturl").trim().replace("/logagent", "/logbus");
        Preconditions.checkNotNull(posturl, "posturl must be set!!!");

        appid = StringUtils.trim(context.getString("appid"));
        appidInData = context.getBoolean("appid_in_data", false);
        // appid may be left out only when it travels inside the data; httpSuccess() then sends the
        // custom_appid header instead of appid.
        if (!appidInData) {
            Preconditions.checkNotNull(appid, "appid must be set!!!");
        }

        intervalDatetime = context.getLong("intervalDatetime", 60L);
        retryTimes = context.getInteger("retrytimes", -1);
        isMemory = context.getBoolean("isMemory", false);

        httpClient = HttpRequestUtil.getConnection();

        // Position tracking needs both a successPositionFile and a tailDirSource source; the
        // context is kept so start() can build the writer.
        if (StringUtils.isNotBlank(context.getString("successPositionFile"))
                && "tailDirSource".equals(context.getString("sourceType"))) {
            successPositionContext = context;
        }
        compress = context.getString("compress");

        isAddUuid = context.getBoolean("isAddUuid", false);

        importToolId = context.getString("importToolId");


        // Reset mode is fixed at configure time; it turns on noDataTimes counting and the reset
        // check task.
        resetFlag = CommonUtil.getResetFlagByFile();

        dataType = context.getString("dataType");


        // start() repeats this guard, so the counter exists whichever of the two runs first.
        if (sinkCounter == null) {
            sinkCounter = new SinkCounter(getName());
        }

        // 获取状态监控单例
        sinkStatistics = SinkStatistics.getInstance();

        logger.info("数据压缩格式:" + compress);
    }

    @Override
    public void start() {
        logger.info("Starting  sink {} ...", getName());
        if (sinkCounter == null) {
            sinkCounter = new SinkCounter(getName());
        }

        // Taken at each start, after a stopped sink has closed its writer, so it is never a closed one.
        if (successPositionContext != null) {
            successPositionWriter = FileSuccessPositionWriter.getSendSuccessTask(successPositionContext);
        }

        //启用kill信号监听
        checkStateFileService = new ScheduledThreadPoolExecutor(1,
                new BasicThreadFactory.Builder().namingPattern("HttpSink-CheckStateFileService-%d").daemon(true).build());
        checkStateFileService.scheduleWithFixedDelay(
                new CheckStateFileRunnable(), 5L, 3L, TimeUnit.SECONDS
        );

        if(resetFlag){
            //启用重置监听
            resetCheckService = new ScheduledThreadPoolExecutor(1,
                    new BasicThreadFactory.Builder().namingPattern("HttpSink-ResetCheckService-%d").daemon(true).build());
            // Runs immediately, then once a minute after each run finishes.
            resetCheckService.scheduleWithFixedDelay(
                    new ResetCheckRunnable(), 0, 1, TimeUnit.MINUTES);
        }
        sinkCounter.start();
        super.start();
        logger.info("Sink {} started.", getName());
        //记录HttpSink开始数目
        CommonLock.recordStartCounter(getName());
        if(resetFlag){
            CommonLock.recordStartResetCounter(getName());
        }

    }

    @Override
    public void stop() {
        logger.info("Stopping sink {} ...", getName());
        // Raising the flag asks process() to finish its batch; the loop waits for isCanStop for at
        // most 300 one-second sleeps, about five minutes, then tears down anyway. An interrupted
        // sleep does not add to count, so interrupts lengthen the wait.
        checkStateFlag = true;

        int count = 0;
        while (!isCanStop) {
            if (count >= 300) {
                break;
            }
            try {
                Thread.sleep(1000);
                count++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Teardown runs only after the wait above, so a batch that finished in time has already
        // been committed before the executors, writer and HTTP client close.
        sinkCounter.stop();
        super.stop();
        sinkCounter.incrementConnectionClosedCount();

        if (checkStateFileService != null && !checkStateFileService.isShutdown()) {
            checkStateFileService.shutdownNow();
        }

        if (resetCheckService != null && !resetCheckService.isShutdown()) {
            resetCheckService.shutdownNow();
        }

        // 停止监控线程
        sinkStatistics.stop();

        if (successPositionWriter != null) {
            successPositionWriter.close();
        }

        if (httpClient != null) {
            try {
                httpClient.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        logger.info("Sink {} stopped.", getName());
    }

    @Override
    public Status process() {
        Status status = Status.BACKOFF;
        //停止信号-停止flume
        //内存管道，一直执行程序
        if (checkStateFlag && !isMemory) {
            //记录HttpSink停止数目
            CommonLock.recordStopCounter(getName());
            isCanStop = true;
            return Status.BACKOFF;
        }

        Channel ch = getChannel();
        // A channel that is not started gives no transaction; the runner is told to back off.
        if (ch.getLifecycleState().compareTo(LifecycleState.START) != 0) {
            return Status.BACKOFF;
        }

        Transaction txn = ch.getTransaction();
        // Start time of the batch window measured in the loop condition below.
        long pushDatetime = System.currentTimeMillis();
        try {
            txn.begin();

            int eventAttemptCounter = 0;
            final List<String> contents = new ArrayList<>();
            final List<Event> events = new ArrayList<>();
            while (eventAttemptCounter < batchSize && (System.currentTimeMillis() - pushDatetime) / 1000 < intervalDatetime) {
                Event event = ch.take();
                if (event != null) {
                    // Events the writer reports as already sent count toward the batch size and
                    // drain count but are left out of events and contents, so the commit drops
                    // them without resending.
                    if (successPositionWriter != null && successPositionWriter.isSent(event)) {
                        eventAttemptCounter++;
                        sinkCounter.incrementEventDrainAttemptCount();
                        continue;
                    }
                    sinkCounter.incrementEventDrainAttemptCount();
                    byte[] eventBody = event.getBody();
                    String line = new String(eventBody, StandardCharsets.UTF_8);
                    // Empty bodies are still kept in events and counted, but add nothing to the
                    // payload.
                    if (line.length() != 0) {
                        contents.add(line);
                    }
                    events.add(event);
                    eventAttemptCounter++;
                } else {
                    //获取全部事件，事件数目为0
                    if (eventAttemptCounter == 0) {
                        // Nothing was taken at all. When stopping, the empty transaction is
                        // committed and the sink marked stoppable; otherwise the loop ends and the
                        // empty batch is committed as READY.
                        sinkCounter.incrementBatchEmptyCount();
                        //停止信号-停止flume
                        if (checkStateFlag) {
                            //记录HttpSink停止数目
                            CommonLock.recordStopCounter(getName());
                            isCanStop = true;
                            txn.commit();
                            return Status.BACKOFF;
                        } else {
                            break;
                        }
                    } else {
                        //批量提交不全
                        sinkCounter.incrementBatchUnderflowCount();
                        if (checkStateFlag) {
                            break;
                        } else {
                            TimeUnit.MILLISECONDS.sleep(MAX_SLEEP);
                        }
                    }

                }
                // An interrupt ends the batch early; what was gathered is still sent.
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }

                // 收到停止信号且非内存管道：回滚本批数据并停止
                if(checkStateFlag && !isMemory){
                    contents.clear();
                    txn.rollback();
                    //记录HttpSink停止数目
                    CommonLock.recordStopCounter(getName());
                    isCanStop = true;
                    return Status.BACKOFF;
                }
            }

            //缓存中无数据，判断一分钟，数据状态
            if (resetFlag){
                if (eventAttemptCounter == 0 ){
                    noDataTimes++;
                }else {
                    noDataTimes=0;
                }
            }

            // A batch made only of skipped or empty events sends nothing and is just committed.
            if (eventAttemptCounter > 0 && contents.size() > 0) {
                int retryCount = 0;
                // Encoded once and resent unchanged on every retry.
                byte[] data = encodeRecord(contents);
                long beginTime = System.currentTimeMillis();
                // Failures are retried at once, with no delay and no limit, while the sink is not
                // stopping. Once stopping, a non-memory sink rethrows so the catch below rolls the
                // batch back.
                while (true) {
                    try {
                        httpSuccess(data, contents.size());
                    } catch (Exception e) {
                        if (checkStateFlag) {
                            if (!isMemory) {
                                logger.error("Error sending but flume is stopping", e);
                                //记录HttpSink停止数目
                                CommonLock.recordStopCounter(getName());
                                isCanStop = true;
                                throw e;
                            }else{
                                // retryCount counts every failure of this batch, including those
                                // before the stop flag rose; e.g. after 12 earlier failures the
                                // next one rethrows at once.
                                if(retryCount >9){
                                    logger.error("Error sending but flume is stopping", e);
                                    //记录HttpSink停止数目
                                    CommonLock.recordStopCounter(getName());
                                    isCanStop = true;
                                    throw e;
                                }
                            }
                        }
                        retryCount++;
                        logger.error("Error sending , retrying", e);
                        continue;
                    }
                    // Measured from before the first attempt, so it includes all failed retries.
                    int networkLatency = (int) (System.currentTimeMillis() - beginTime);
                    logger.info(getName() + "完成传输数据:" + contents.size() + ", 压缩格式:" + compress + ", appid:" + appid + ", 耗时:" + networkLatency + "ms");
                    // Positions are recorded only after the receiver accepted the batch and before
                    // the transaction commits.
                    if (successPositionWriter != null) {
                        successPositionWriter.addList(events);
                    }
                    // 通过监控线程汇报数据发送状态
                    sinkStatistics.addSinkStatus(getName(), contents.size(), networkLatency);
                    break;
                }
            }
            status = Status.READY;
            // Commit happens only after a successful send or an empty batch, so a send failure
            // that escapes leaves the events in the channel.
            txn.commit();
            //记录事件数量
            sinkCounter.addToEventDrainSuccessCount(eventAttemptCounter);
            // Lets stop() proceed once this committed batch is done.
            if (checkStateFlag && !isMemory) {
                //记录HttpSink停止数目
                CommonLock.recordStopCounter(getName());
                isCanStop = true;
            }
            return status;
        } catch (Throwable t) {
            //记录错误节点
            logger.error("sink error:", t);
            try {
                // Returns every event taken in this batch to the channel, including after a send
                // failure rethrown during shutdown.
                txn.rollback();
            } catch (Throwable t2) {
                logger.error("Exception in rollback. Rollback might not be successful.", t2);
            }

            return Status.BACKOFF;
        } finally {
            try {
                txn.close();
            } catch (Exception e) {
                logger.error("Exception in close. txn might not be closed.", e);
            }
        }
    }

    /**
     * Returns normally when the batch was accepted or is to be discarded; throws to make process()
     * resend it.
     */
    private void httpSuccess(byte[] data, int size) throws Exception {
        HttpPost request = null;
        CloseableHttpResponse closeableHttpResponse = null;
        try {
            sinkCounter.incrementConnectionCreatedCount();
            // 设置请求和传输超时时间
            RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(600000).setConnectTimeout(300000).build();
            request = new HttpPost(posturl);
            request.addHeader("user-agent", TaLogBusContents.LOGBUS_VERSION);
            request.setConfig(requestConfig);

            // The "sensors" format sends form fields: project, gzip=1 when gzip is set, and
            // data_list holding the Base64 text from encodeRecord. Any other format sends the
            // encoded bytes as the body, with metadata in headers.
            if("sensors".equals(dataType)){
                request.addHeader("Content-Type", ContentType.APPLICATION_FORM_URLENCODED.toString());

                List<NameValuePair> list = new ArrayList<NameValuePair>();
                list.add(new BasicNameValuePair("project", appid));
                if ("gzip".equalsIgnoreCase(compress)) {
                    list.add(new BasicNameValuePair("gzip", "1"));
                }
                list.add(new BasicNameValuePair("data_list", new String(data)));
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(list);
                request.setEntity(entity);
            }else{
                if (appidInData) {
                    request.addHeader("custom_appid", "true");
                } else {
                    request.addHeader("appid", appid);
                }
                request.addHeader("TA-Integration-Type", "logbus");
                request.addHeader("TA-Integration-Version", TaLogBusContents.VERSION);
                // size is the number of non-empty event bodies, so a body holding a JSON array
                // counts once however many records it has.
                request.addHeader("TA-Integration-Count", String.valueOf(size));
                request.addHeader("TA-Integration-Extra", System.getProperty("os.name") + "/flume");
                request.addHeader("compress", compress);
                request.setEntity(new ByteArrayEntity(data));
            }

            closeableHttpResponse = httpClient.execute(request);

            int returnCode = closeableHttpResponse.getStatusLine().getStatusCode();

            // Any status other than 200 throws, which makes process() retry.
            if (returnCode != 200) {
                throw new Exception("http post with error code is " + returnCode + " ,please check data receiver " + posturl);
            }

            HttpEntity entity = closeableHttpResponse.getEntity();
            // With no response body the batch is treated as accepted without checking a code.
            if (entity != null) {
                entity = new BufferedHttpEntity(entity);
                String item = EntityUtils.toString(entity);
                JSONObject obj = JSONObject.parseObject(item);
                Integer status = obj.getInteger("code");
                // Code 0 means accepted and -1 is retried by retryTimes. Any other code, or none, is
                // only logged, so the batch is committed and not sent again.
                if (!Integer.valueOf(0).equals(status)) {
                    if (Integer.valueOf(-1).equals(status)) {
                        if (retryTimes == 0) {
                            logger.error("http response with  code is " + status + " ,retryTimes is " + retryTimes + ",This batch of data will be discarded!");
                        }
                        if (retryTimes == -1) {
                            throw new Exception("http response with  code is " + status + " ,retryTimes is " + retryTimes + " ,this batch will retry!");
                        }
                        // With retryTimes 2: the first -1 response raises retryCnt to 1 and
                        // throws, the second raises it to 2 and throws, and the third fails 2 < 2,
                        // so it logs a discard and resets. That is three sends in total.
                        if (retryCnt < retryTimes) {
                            retryCnt++;
                            throw new Exception("http response with  code is " + status + " ,retryTimes is " + retryTimes + ",this is " + retryCnt + ",this batch will retry!");
                        }
                        retryCnt++;
                        logger.error("http response with  code is " + status + " ,retryTimes is " + retryTimes + ",this is " + retryCnt + ",This batch of data will be discarded!");
                        retryCnt = 0;
                    } else {
                        logger.error("http post with error ,please check data  , return code is {}.", status);
                    }
                } else {
                    retryCnt = 0;
                }
            }
        } catch (Exception e) {
            // Counts the failure and rethrows unchanged, so the caller sees the original
            // exception.
            sinkCounter.incrementConnectionFailedCount();
            throw e;
        } finally {
            if (request != null) {
                // The request is aborted before the response is closed on every path, success or
                // failure.
                request.abort();
            }
            if (closeableHttpResponse != null) {
                try {
                    closeableHttpResponse.close();
                    sinkCounter.incrementConnectionClosedCount();
                } catch (IOException e) {
                    logger.error("release connection with error:", e);
                }
            }
        }
    }

    /**
     * Each trimmed body is either one JSON object or an array of objects, and all are merged into
     * one array. Other text is logged and dropped. A line that fails to parse is logged and
     * dropped, though array elements added before the failure stay. #uuid is filled only when
     * blank, and #import_tool_id only on track, track_overwrite and track_update records.
     */
    private byte[] encodeRecord(List<String> contents) throws IOException {
        JSONArray jsonArray = new JSONArray();
        for (String item : contents) {
            try {
                item = item.trim();
                if (item.startsWith("{")) {
                    JSONObject json = JSONObject.parseObject(item);
                    if (isAddUuid && StringUtils.isBlank(json.getString("#uuid"))) {
                        json.put("#uuid", UUIDUtils.jdk8ThreadLocalRandomUUId());
                    }
                    if (StringUtils.isNotBlank(importToolId) && StringUtils.equalsAny(json.getString("#type"), "track", "track_overwrite", "track_update")) {
                        json.put("#import_tool_id", importToolId);
                    }
                    jsonArray.add(json);
                } else if (item.startsWith("[")) {
                    JSONArray jsonList = JSONArray.parseArray(item);
                    for (int i = 0; i < jsonList.size(); ++i) {
                        JSONObject data = jsonList.getJSONObject(i);
                        if (isAddUuid && StringUtils.isBlank(data.getString("#uuid"))) {
                            data.put("#uuid", UUIDUtils.jdk8ThreadLocalRandomUUId());
                        }
                        if (StringUtils.isNotBlank(importToolId) && StringUtils.equalsAny(data.getString("#type"), "track", "track_overwrite", "track_update")) {
                            data.put("#import_tool_id", importToolId);
                        }
                        jsonArray.add(data);
                    }
                } else {
                    logger.error("not json data:\n" + item);
                }
            } catch (Throwable e) {
                logger.error("json format is error ,content is {}", item, e);
            }
        }
        // If every line was dropped, this is still an empty JSON array and is still sent.
        String data = jsonArray.toString();
        byte[] dataBytes = data.getBytes(StandardCharsets.UTF_8);
        byte[] dataCompressed;

        // The "sensors" format allows only gzip or nothing, and always Base64-encodes the result
        // for the form field. Other formats pick one of four codecs by case-insensitive name, or
        // send the raw UTF-8 bytes.
        if("sensors".equals(dataType)){
            if ("gzip".equalsIgnoreCase(compress)) {
                dataCompressed = CompressUtil.gzipCompress(dataBytes);
            } else {
                dataCompressed = dataBytes;
            }
            dataCompressed = Base64.encodeBase64(dataCompressed);
        }else{
            if ("gzip".equalsIgnoreCase(compress)) {
                dataCompressed = CompressUtil.gzipCompress(dataBytes);
            } else if ("lzo".equalsIgnoreCase(compress)) {
                dataCompressed = CompressUtil.lzoCompress(dataBytes);
            } else if ("lz4".equalsIgnoreCase(compress)) {
                dataCompressed = CompressUtil.lz4Compress(dataBytes);
            } else if ("snappy".equalsIgnoreCase(compress)) {
                dataCompressed = CompressUtil.snappyCompress(dataBytes);
            } else {
                dataCompressed = dataBytes;
            }
        }

        return dataCompressed;
    }


    /**
     * Stops polling once the flag is set. Exceptions are caught and logged because one escaping
     * from run() would cancel the fixed-delay schedule.
     */
    private class CheckStateFileRunnable implements Runnable {

        public void run() {
            try {
                if (!checkStateFlag) {
                    checkStateFlag = CommonLock.checkStateFile();
                    if (checkStateFlag) {
                        logger.info(getName() + " 收到停止信号！");
                    }
                }
            } catch (Exception e) {
                logger.error("CheckStateFileRunnable Exception is :" + e.getMessage());
            }
        }
    }

    /**
     * Derives the channel name by replacing the first character of the sink name with "c", so sink
     * "k1" maps to channel "c1". When that channel is empty and the last batch took nothing, it
     * records a reset stop; once recordStopResetCounter returns true, flag turns false and later
     * runs do nothing.
     */
    private class ResetCheckRunnable implements Runnable {

        private boolean flag = true;

        public void run() {
            if (flag) {
                String channelName = "c" + getName().substring(1);
                double percentage = FlumeUtils.getChannelFillPercentageByName(channelName);
                logger.info("channel:" + channelName + " 未消费比例为：" + percentage);
                if (percentage == 0.0 && noDataTimes >0) {
                    flag = !CommonLock.recordStopResetCounter(getName());
                }
            }
        }
    }
}
