/*
 * Makes HTTP GET calls on a single pooled client that is built when the class loads. httpGet
 * returns the response body as UTF-8 text for any status. downLoad streams the body into a file
 * and turns any status other than 200 into an IOException. getConnection also lets callers build
 * separate clients with the same pool and timeout settings.
 */
package cn.thinkingdata.ta.logbus.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

public class HttpRequestUtil {

    /**
     * Built once, the first time the class is used, and shared by every httpGet and downLoad call;
     * it is never closed here.
     */
    private static final CloseableHttpClient HTTP_CLIENT = getConnection();

    /**
     * A new pooled client, which its caller may close (HttpSink does when it stops).
     */
    public static CloseableHttpClient getConnection() {
        PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager();
        // At most 200 open connections in all, and 50 to any single host and port.
        manager.setMaxTotal(200);
        manager.setDefaultMaxPerRoute(50);
        // 30 s to connect, 30 s to wait for a free pooled connection, and 60 s of silence on a
        // socket before a read fails.
        RequestConfig config = RequestConfig.custom().setConnectTimeout(30000)
                .setConnectionRequestTimeout(30000).setSocketTimeout(60000).build();
        return HttpClients.custom().setConnectionManager(manager).setDefaultRequestConfig(config).build();
    }

    public static String httpGet(String url) throws IOException {
        // Closing the response releases its connection back to the pool; the status is not
        // checked, so an error page comes back as text.
        try (CloseableHttpResponse response = HTTP_CLIENT.execute(new HttpGet(url))) {
            return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
    }

    /**
     * GETs baseUrl + fileName into localFile, making its folder; an error status throws.
     */
    public static void downLoad(String baseUrl, String fileName, String localFile) throws IOException {
        try (CloseableHttpResponse response = HTTP_CLIENT.execute(new HttpGet(baseUrl + fileName))) {
            int status = response.getStatusLine().getStatusCode();
            if (status != 200) {
                // The error body is drained before throwing, so the connection can go back to the
                // pool instead of being left half-read.
                EntityUtils.consumeQuietly(response.getEntity());
                throw new IOException("下载失败：" + baseUrl + fileName + "，状态码：" + status);
            }
            try (InputStream in = response.getEntity().getContent()) {
                // The file's folders are created as needed and an existing file is overwritten; on
                // a failed status no file is touched.
                FileUtils.copyInputStreamToFile(in, new File(localFile));
            }
        }
    }
}
