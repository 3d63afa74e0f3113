/*
 * Holds one pooled HTTP client that is built once, when the class loads, and is handed out to
 * every caller.
 */
package cn.thinkingdata.ta.access.server.util;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class HttpRequestUtil {
    private static final CloseableHttpClient HTTP_CLIENT;

    static {
        PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager();
        // Allows 200 connections in all and 100 to any single host.
        manager.setMaxTotal(200);
        manager.setDefaultMaxPerRoute(100);
        // Getting a pooled connection or connecting gives up after 10 s, and a stalled read after
        // 30 s.
        RequestConfig config = RequestConfig.custom().setConnectTimeout(10000)
                .setConnectionRequestTimeout(10000).setSocketTimeout(30000).build();
        HTTP_CLIENT = HttpClients.custom().setConnectionManager(manager).setDefaultRequestConfig(config).build();
    }

    /**
     * Every caller shares this instance, so closing it would end it for all of them.
     */
    public static CloseableHttpClient getHttpClient() {
        return HTTP_CLIENT;
    }
}
