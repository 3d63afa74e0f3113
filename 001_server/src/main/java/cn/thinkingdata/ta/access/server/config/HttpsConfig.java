/*
 * Builds the embedded Jetty server factory and, when an HTTPS port is configured, adds a TLS
 * connector next to the default HTTP one. The four https.* properties have no defaults in @Value,
 * so each must be defined even when HTTPS is off. The keystore settings are applied inside a
 * server customizer, which Jetty runs when the server is created.
 */
package cn.thinkingdata.ta.access.server.config;

import org.eclipse.jetty.http.HttpScheme;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.embedded.jetty.JettyServletWebServerFactory;
import org.springframework.boot.web.servlet.server.ServletWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class HttpsConfig {
    @Value("${https.port}")
    private String httpsPort;

    @Value("${https.keystore-file}")
    private String httpsKeystoreFile;

    @Value("${https.keystore-password}")
    private String httpsKeystorePassword;

    @Value("${https.keystore-type}")
    private String httpsKeystoreType;

    @Bean
    public ServletWebServerFactory servletWebServerFactory() {

        JettyServletWebServerFactory jettyServletWebServerFactory = new JettyServletWebServerFactory();

        // A null or blank port returns the plain factory with only the default connector; for
        // example "  " trims to length 0.
        if (httpsPort == null || httpsPort.trim().length() == 0) {
            return jettyServletWebServerFactory;
        }

        // The customizer adds a connector rather than replacing one, so the HTTPS port is served
        // alongside the regular server port.
        jettyServletWebServerFactory.addServerCustomizers(server->{

            // 设置证书的路径、密码、类型
            SslContextFactory sslContextFactory = new SslContextFactory();
            sslContextFactory.setKeyStorePath(httpsKeystoreFile);
            sslContextFactory.setKeyStoreType(httpsKeystoreType);
            sslContextFactory.setKeyStorePassword(httpsKeystorePassword);

            HttpConfiguration config = new HttpConfiguration();
            // Requests on this connector are marked with the https scheme, and
            // SecureRequestCustomizer attaches TLS session details to each request.
            config.setSecureScheme(HttpScheme.HTTPS.asString());
            config.addCustomizer(new SecureRequestCustomizer());

            ServerConnector sslConnector = new ServerConnector(
                    server,
                    new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.asString()),
                    new HttpConnectionFactory(config)
            );

            // A non-numeric value such as "84a3" makes Integer.valueOf throw
            // NumberFormatException, so server creation fails.
            sslConnector.setPort(Integer.valueOf(httpsPort));
            server.addConnector(sslConnector);
        });

        return jettyServletWebServerFactory;
    }
}
