/*
 * Forwards one debug event to the data_debug endpoint as a form post and returns the server's JSON
 * verdict as a DataErrorInfoDo. Any failure along the way is reported inside the returned object
 * rather than thrown, so callers always get a result.
 */
package cn.thinkingdata.ta.access.server.service;

import cn.thinkingdata.ta.access.server.dao.DataErrorInfoDo;
import cn.thinkingdata.ta.access.server.util.HttpRequestUtil;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class DataDebugService {

    private static final Logger logger = LoggerFactory.getLogger(DataDebugService.class);

    @Value("${sync.url}")
    private String syncUrl;

    @PostConstruct
    public void init(){
        if(!syncUrl.endsWith("/")) {
            syncUrl += "/";
        }
    }

    /**
     * Returns the parsed reply on success. On any exception, such as a network failure, a reply
     * that is not JSON, or a null dryRun making toString throw, it returns a fresh object whose
     * level is 2 and which holds one reason.
     */
    public DataErrorInfoDo sendDebugData(String appid, String source, String deviceId, String data, Integer dryRun, String remoteIp) {
        DataErrorInfoDo errorInfoDo = new DataErrorInfoDo();

        try {
            CloseableHttpClient httpClient = HttpRequestUtil.getHttpClient();

            HttpPost post = new HttpPost(syncUrl + "data_debug");
            post.setHeader("X-Forwarded-For", remoteIp);
            // Asks the server to close the connection once it has answered.
            post.setHeader("Connection", "close");

            List<NameValuePair> postParamList = ImmutableList.of(
                    new BasicNameValuePair("appid", appid),
                    new BasicNameValuePair("source", source),
                    new BasicNameValuePair("deviceId", deviceId),
                    new BasicNameValuePair("data", data),
                    new BasicNameValuePair("dryRun", dryRun.toString())
            );

            post.setEntity(new UrlEncodedFormEntity(postParamList));
            CloseableHttpResponse httpResponse = httpClient.execute(post);
            String responseStr = EntityUtils.toString(httpResponse.getEntity());

            // Fastjson maps the reply's errorLevel, errorProperties and errorReasons fields onto
            // the object through its setters.
            return JSON.parseObject(responseStr, DataErrorInfoDo.class);
        } catch (Exception e) {
            logger.error(Throwables.getStackTraceAsString(e));
            // Calling addErrorReason on a new object moves the level from 0 to 2.
            errorInfoDo.addErrorReason("debug接口调用异常：" + e.getMessage());
        }

        return errorInfoDo;
    }
}
