/*
 * Starts the application with an HTTPS connector set through the https.* properties and checks
 * that /health-check answers on that port and on the usual HTTP port. The keystore is made on the
 * fly with the JDK's keytool: a self-signed RSA key for CN=localhost, valid for 2 days. The test
 * therefore needs keytool on the PATH.
 */
package cn.thinkingdata.ta.access.server;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class HttpsConnectorTest {
    static int httpsPort;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) throws Exception {
        File keystore = new File(Files.createTempDirectory("tls").toFile(), "server.jks");
        Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "server", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-validity", "2", "-keystore", keystore.getPath(), "-storetype", "JKS",
                "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        // A non-zero exit from keytool fails the setup before the application starts.
        assertEquals(0, keytool.waitFor());
        // Binding port 0 finds a free port, and the socket is closed at once so the application
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            httpsPort = socket.getLocalPort();
        }
        registry.add("https.port", () -> String.valueOf(httpsPort));
        registry.add("https.keystore-file", keystore::getPath);
        registry.add("https.keystore-password", () -> "changeit");
        registry.add("https.keystore-type", () -> "JKS");
    }

    @LocalServerPort
    int port;

    @Test
    void theHttpsConnectorAnswersBesideTheHttpOne() throws Exception {
        try (CloseableHttpClient client = HttpClients.custom()
                .setSSLContext(SSLContexts.custom().loadTrustMaterial((chain, type) -> true).build())
                .setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE).build()) {
            assertEquals("ok", get(client, "https://127.0.0.1:" + httpsPort + "/health-check"));
            assertEquals("ok", get(client, "http://127.0.0.1:" + port + "/health-check"));
        }
    }

    /**
     * Reads the body as a string. The response is not closed here; the caller's try block closes
     * the whole client.
     */
    static String get(CloseableHttpClient client, String url) throws IOException {
        return EntityUtils.toString(client.execute(new HttpGet(url)).getEntity());
    }
}
