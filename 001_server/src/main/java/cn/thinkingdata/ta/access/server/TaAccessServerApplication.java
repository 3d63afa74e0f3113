/*
 * Starts the Spring Boot application with the banner turned off. Once the context is ready, the
 * command-line runner registers the injected kill handler for the TERM signal. Registration
 * happens in run() after every bean exists, so the handler and the sync service it closes are in
 * place before TERM can reach them.
 */
package cn.thinkingdata.ta.access.server;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.Banner;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

import sun.misc.Signal;

@SpringBootApplication
@EnableScheduling
public class TaAccessServerApplication implements CommandLineRunner {
    private final static Logger logger = LoggerFactory.getLogger(TaAccessServerApplication.class);

    public static void main(String[] args) {
        SpringApplication app = new SpringApplication(TaAccessServerApplication.class);
        app.setBannerMode(Banner.Mode.OFF);
        app.run(args);
    }

    @Autowired
    private ProcessorKillHandler processorKillHandler;

    @Override
    public void run(String... strings) throws Exception {
        logger.info("--------------------   start data access service!   ------------------------------");

        // Registering a handler for TERM replaces the JVM's default reaction to that signal, so
        // the process now ends through the handler's own System.exit call.
        Signal termSignal = new Signal("TERM");
        //注册TERM信号的处理类，收到信号时关闭数据同步服务并退出
        Signal.handle(termSignal,processorKillHandler);
    }
}
