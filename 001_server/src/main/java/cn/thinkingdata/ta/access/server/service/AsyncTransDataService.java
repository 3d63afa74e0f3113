/*
 * Turns one tab-separated record line back into an HTTP request to the configured sync URL and
 * sends it. The first field picks the endpoint and decides how the remaining fields map onto
 * headers, a body, a form or a query string. Each send goes through a shared Retryer, and any
 * reply other than 200 counts as a failed attempt.
 */
package cn.thinkingdata.ta.access.server.service;

import cn.thinkingdata.ta.access.server.util.HttpRequestUtil;
import cn.thinkingdata.ta.access.server.util.RetryerUtil;

import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.Retryer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.annotation.PostConstruct;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
@Async(value = "dataSyncExecutor")
public class AsyncTransDataService {

    private static final Logger logger = LoggerFactory.getLogger(AsyncTransDataService.class);

    @Value("${sync.url}")
    private String syncUrl;

    /**
     * Making sure the base ends in a slash lets the code below join it to a bare path, so a base
     * ending in api gives api/sync.
     */
    @PostConstruct
    public void init(){
        if(!syncUrl.endsWith("/")) {
            syncUrl += "/";
        }
    }

    /**
     * A single Retryer is built once for the bean and shared by every asynchronous call.
     */
    private Retryer retryer = RetryerUtil.initRetryer();

    public void syncData(String data) throws ExecutionException, RetryException, UnsupportedEncodingException {
        CloseableHttpClient httpClient = HttpRequestUtil.getHttpClient();

        // The -1 limit keeps trailing empty fields: "x\ty\t" splits into three tokens rather than
        // two, so fixed indexes like tokens[3] still line up when the last field is empty.
        String[] tokens = data.split("\t", -1);

        String urlPath = tokens[0];
        HttpUriRequest hr;
        if(urlPath.equals("sync")) {
            HttpPost post = new HttpPost(syncUrl+urlPath);
            post.setHeader("X-Forwarded-For", tokens[1]);
            post.setEntity(new StringEntity(tokens[2], "UTF-8"));
            hr = post;
        }else if(urlPath.equals("sync_js")) {
            // This route sends the payload as a URL-encoded data query parameter of a GET request
            // instead of in a body.
            HttpGet get = new HttpGet(syncUrl+urlPath+"?data="+ URLEncoder.encode(tokens[2],"UTF-8"));
            get.setHeader("X-Forwarded-For", tokens[1]);
            hr = get;
        }else if(urlPath.equals("sync_xcx")) {
            HttpPost post = new HttpPost(syncUrl+urlPath);
            post.setHeader("X-Forwarded-For", tokens[1]);
            post.setEntity(new StringEntity(tokens[2], "UTF-8"));
            hr = post;
        }else if(urlPath.equals("sync_data")) {
            HttpPost post = new HttpPost(syncUrl+urlPath);
            List<NameValuePair> pairList = new ArrayList<>();
            pairList.add(new BasicNameValuePair("appid", tokens[1]));
            // The receiver writes a missing data or data_list as an empty field, so an empty field
            // here means the parameter is left out of the form.
            if(tokens[2].length() > 0) {
                pairList.add(new BasicNameValuePair("data", tokens[2]));
            }
            if(tokens[3].length() > 0) {
                pairList.add(new BasicNameValuePair("data_list", tokens[3]));
            }
            pairList.add(new BasicNameValuePair("client", tokens[4]));

            post.setEntity(new UrlEncodedFormEntity(pairList, "UTF-8"));
            hr = post;
        }else if(urlPath.equals("sync_json")) {
            HttpPost post = new HttpPost(syncUrl+urlPath);
            post.setHeader("compress", tokens[2]);
            post.setHeader("client", tokens[3]);
            post.setEntity(new ByteArrayEntity(Base64.decodeBase64(tokens[1])));
            hr = post;
        }else if(urlPath.equals("logagent")) {
            HttpPost post = new HttpPost(syncUrl+urlPath);
            post.setHeader("appid", tokens[1]);
            post.setEntity(new StringEntity(tokens[2], "UTF-8"));
            hr = post;
        }else if(urlPath.equals("logbus")) {
            HttpPost post = new HttpPost(syncUrl+urlPath);
            post.setHeader("appid", tokens[1]);
            post.setHeader("compress", tokens[3]);
            post.setEntity(new ByteArrayEntity(Base64.decodeBase64(tokens[2])));
            hr = post;
        }else if(urlPath.equals("sync_server")) {
            HttpPost post = new HttpPost(syncUrl+urlPath);
            post.setHeader("appid", tokens[1]);
            post.setHeader("compress", tokens[3]);
            post.setEntity(new ByteArrayEntity(Base64.decodeBase64(tokens[2])));
            hr = post;
        }else {
            // An unknown route tag means no request is built, and the line is dropped without an
            // exception.
            hr = null;
        }

        if(hr != null) {
            final HttpUriRequest request = hr;
            // The same request object is executed on every attempt. Throwing on a non-200 status
            // is what marks an attempt as failed for the retryer.
            retryer.call(() -> {
                CloseableHttpResponse httpResponse = null;
                try {
                    httpResponse = httpClient.execute(request);
                    int statusCode = httpResponse.getStatusLine().getStatusCode();
                    if(statusCode != 200) {
                        throw new Exception("error response code: " + statusCode);
                    }
                    // The reply body is read to the end before close so the client can reuse the
                    // connection.
                    EntityUtils.consumeQuietly(httpResponse.getEntity());
                } finally {
                    if(httpResponse != null) {
                        httpResponse.close();
                    }
                }
                return null;
            });
        }

    }

}
