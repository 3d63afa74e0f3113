/*
 * Checks whether a receiver endpoint accepts data by posting a gzip-compressed empty JSON array to
 * it and turning the reply into a CheckResult. testUrl first calls configure, which builds a fresh
 * POST request with timeouts and a user-agent header and fetches an HTTP client, so both fields
 * are shared state that each test rebuilds. encodeRecord supplies the compressed body, and the
 * HTTP status and, when an appid is given, the JSON reply code decide success or failure.
 */
package cn.thinkingdata.ta.logbus.sender;

import cn.thinkingdata.ta.logbus.check.CheckResult;
import cn.thinkingdata.ta.logbus.config.TaLogBusContents;
import cn.thinkingdata.ta.logbus.utils.HttpRequestUtil;
import cn.thinkingdata.ta.logbus.utils.LoggerUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ReceiverConnectionDetector {

    private static final Logger logger = LoggerFactory.getLogger(ReceiverConnectionDetector.class);

    /**
     * Both fields are set only by configure, so configure must run before any request; testUrl
     * does this itself at its start.
     */
    CloseableHttpClient httpClient;
    private HttpPost sendDataPost;

    public void configure(String url) {
        // socket timeout: 60s, connect timeout: 30s
        RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(60000).setConnectTimeout(30000).build();
        // A new request object on every call, so appid and compress headers added by an earlier
        // testUrl do not pile up on this one.
        sendDataPost = new HttpPost(url);
        sendDataPost.setConfig(requestConfig);
        sendDataPost.addHeader("user-agent", TaLogBusContents.LOGBUS_VERSION);
        httpClient = HttpRequestUtil.getConnection();
    }

    /**
     * Gzip-compresses the UTF-8 bytes of the string into an in-memory buffer.
     */
    private byte[] encodeRecord(String strRecord) {
        ByteArrayOutputStream byteArrayBuffer = new ByteArrayOutputStream();
        try {
            GZIPOutputStream gzipStream = new GZIPOutputStream(byteArrayBuffer);
            gzipStream.write(strRecord.getBytes(StandardCharsets.UTF_8));
            // Closing finishes the gzip stream and writes its trailer; the buffer holds the
            // complete output only after this.
            gzipStream.close();
        } catch (IOException e) {
            // On IOException the error goes to both loggers and whatever bytes were written so far
            // are still returned.
            LoggerUtil.error("传输数据压缩错误:" + e.getMessage());
            logger.error("传输数据压缩错误:" + e.getMessage());
        }

        return byteArrayBuffer.toByteArray();
    }

    public CheckResult testUrl(String url, String appid) {
        configure(url);

        // The body is the empty JSON array "[]", so the test sends no events.
        HttpEntity requestEntity = new ByteArrayEntity(encodeRecord("[]"));
        sendDataPost.setEntity(requestEntity);

        if (StringUtils.isNotBlank(appid)) {
            sendDataPost.addHeader("appid", appid);
        }

        // Tells the receiver the body is gzip-compressed, matching what encodeRecord produced.
        sendDataPost.addHeader("compress", "gzip");
        // Try-with-resources closes the response on every return path.
        try (CloseableHttpResponse response = httpClient.execute(sendDataPost);) {
            // Any status other than 200 fails at once, with the returned code in the message.
            if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return CheckResult.fail("[PUSH_URL]", "连接receiver失败，请检查URL : " + url + ",APPID :" + appid + ",return code is "
                        + response.getStatusLine().getStatusCode());
            }

            // Without an appid a 200 reply is enough; the body is read and parsed only when an
            // appid was sent.
            if(StringUtils.isBlank(appid)) {
                return CheckResult.success();
            }

            HttpEntity entity = new BufferedHttpEntity(response.getEntity());
            String responseStr = EntityUtils.toString(entity);
            JSONObject jObject=JSONObject.parseObject(responseStr);
            // The JSON "code" field picks the result: 0 succeeds, while -1, -2 and -3 each fail
            // with their own reason text; any other value falls through to the generic failure
            // after the try block.
            Integer status=jObject.getInteger("code");
            if (status==0){
                return CheckResult.success();
            }else if(status==-1){
                return CheckResult.fail("[PUSH_URL]", "连接receiver失败，请检查URL : " + url + ",APPID :" + appid + ",return code is -1 数据格式错误");
            }else if(status==-2){
                return CheckResult.fail("[PUSH_URL]", "连接receiver失败，请检查URL : " + url + ",APPID :" + appid + ",return code is -2 appid 不合法");
            }else if(status==-3){
                return CheckResult.fail("[PUSH_URL]", "连接receiver失败，请检查URL : " + url + ",APPID :" + appid +",return code is -3 非法上报ip");
            }
        }catch (Exception e) {
            // Connection, timeout, parse and other exceptions are logged and become a failure
            // carrying the exception message instead of the appid.
            logger.error("测试PUSH_URL失败：", e);
            return CheckResult.fail("[PUSH_URL]", "连接receiver失败，请检查URL : " + url + ",errorMassage is " + e.getMessage());
        }
        // Any other code in the body is a failure too.
        return CheckResult.fail("[PUSH_URL]", "连接receiver失败，请检查URL : " + url + ",APPID :" + appid);
    }
}
