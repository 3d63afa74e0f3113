/*
 * Serves as the Spring Boot entry point and command dispatcher. main builds a SpringApplication
 * with the banner off, and for start_service it adds default properties and a pid-file writer.
 * Spring then calls run, which parses the arguments with commons-cli, joins the leftover words
 * into a command and hands it to CommandContext.execute in a map together with appid, url, path
 * and file. An UnsupportedOperationException prints usage, while other exceptions are logged and
 * swallowed. destroy fires the StaticShutdownCallbackRegistry callbacks when Spring disposes of
 * the bean.
 */
package cn.thinkingdata.ta.logbus.main;

import cn.thinkingdata.ta.logbus.command.context.CommandContext;
import cn.thinkingdata.ta.logbus.config.TaLogBusContents;
import cn.thinkingdata.ta.logbus.utils.CommonUtil;
import cn.thinkingdata.ta.logbus.utils.LoggerUtil;

import com.djdch.log4j.StaticShutdownCallbackRegistry;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PreDestroy;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.Banner;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.ApplicationPidFileWriter;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.stereotype.Component;

/**
 * Describe: logBus 服务器程序启动入口
 */
@ComponentScan(basePackages = "cn.thinkingdata.ta.logbus.**")
@Component
public class LogBusApplication implements CommandLineRunner {

    private final static Logger logger = LoggerFactory.getLogger(LogBusApplication.class);

    static {
        // 关闭Log4j项目中配置的日志关闭监听器
        System.setProperty("log4j.shutdownCallbackRegistry", StaticShutdownCallbackRegistry.class.getName());
    }


    /**
     * Set by init and read by run; they live on the singleton bean.
     */
    private String command;
    private Options options;
    private String appid;
    private String url;
    private String path;
    private String file;
    /**
     * Always holds exactly the keys command, appid, url, path and file; a value is null when its
     * option was not given, which HashMap allows.
     */
    HashMap<String, String> commandMap = new HashMap<>();
    @Autowired
    CommandContext commandContext;

    @Override
    public void run(String... args){

        try {
            this.init(args);
            // Matched ignoring case; System.exit ends the whole JVM with status 0 before any
            // dispatch or Spring shutdown logic in this method runs.
            if ("version".equalsIgnoreCase(command)) {
                LoggerUtil.info(TaLogBusContents.LOGBUS_VERSION);
                System.exit(0);
            }

            // Case-sensitive alias, rewritten before the map is built, so the context only ever
            // receives stop_force.
            if ("stop_atOnce".equals(command)) {
                command = "stop_force";
            }
            commandMap.put("command", this.command);
            commandMap.put("appid", this.appid);
            commandMap.put("url", this.url);
            commandMap.put("path", this.path);
            commandMap.put("file", this.file);
            this.commandContext.execute(commandMap);

        }catch (UnsupportedOperationException uoe) {
            LoggerUtil.error(uoe.getMessage());
            logger.error("执行命令参数：" + this.command + "错误：", uoe);
            try {
                printUsage();
            } catch (IOException e) {
                logger.error("print usage 错误：", e);
            }
            return;
        } catch (Exception ex) {
            LoggerUtil.error("执行命令参数：" + this.command + "错误：" + ex.getMessage());
            logger.error("执行命令参数：" + this.command + "错误：", ex);
            return;
        }

    }

    private void init(String... args) throws IOException, ParseException {
        // Built before the argument check because printUsage reads the options field; with no
        // arguments, usage is printed and the process exits with 0.
        options = initCommandOptions();

        if (args == null || args.length < 1) {
            printUsage();
            System.exit(0);
        }
        CommandLineParser commandLineParser = new DefaultParser();
        // DefaultParser throws on an unrecognised dash option, and that exception reaches the
        // generic catch in run.
        CommandLine commandLine = commandLineParser.parse(options, args);
        String[] realArgs = commandLine.getArgs();

        if (commandLine.hasOption("h")) {
            printUsage();
            System.exit(0);
        }

        if (commandLine.hasOption("appid")) {
            appid = commandLine.getOptionValue("appid");
        }
        if (commandLine.hasOption("url")) {
            url = commandLine.getOptionValue("url");
        }
        if (commandLine.hasOption("path")) {
            path = commandLine.getOptionValue("path");
        }
        if (commandLine.hasOption("f")) {
            file = commandLine.getOptionValue("file");
        }

        // Positional words are joined by single spaces. For example, args "stop -appid 42" give
        // the command "stop" and appid "42".
        command = StringUtils.join(realArgs, " ");
    }


    private void printUsage() throws IOException {
        HelpFormatter helpFormatter = new HelpFormatter();
        // A width of 500 keeps lines from wrapping. The header comes from /usage.txt and the
        // footer from /specification.txt, and a read failure propagates as IOException.
        helpFormatter.printHelp(500,
                "logbus <命令|辅助命令> [选项]", CommonUtil.getContentFromResFile("/usage.txt") + "\n选项：\n", options, CommonUtil.getContentFromResFile("/specification.txt"));
    }

    /**
     * The builder names become short option names, so these options are written as -url, -path and
     * -appid, each taking one value; only help also has a long form, --help.
     */
    private Options initCommandOptions() {
        Options options = new Options();
        options.addOption("h", "help", false, "显示帮助文档并退出.");

        Option urlOption = Option.builder("url").hasArg()
                .argName("url")
                .required(false)
                .hasArg(true)
                .desc("指定测试的url地址")
                .build();
        options.addOption(urlOption);

        Option pathOption = Option.builder("path").hasArg()
                .argName("path")
                .required(false)
                .hasArg(true)
                .desc("指定测试文件的绝对路径")
                .build();
        options.addOption(pathOption);

        Option appidOption = Option.builder("appid").hasArg()
                .argName("appid")
                .required(false)
                .hasArg(true)
                .desc("项目appid")
                .build();
        options.addOption(appidOption);

        return options;
    }


    public static void main(String[] args) {
        try {
            SpringApplication app = new SpringApplication(LogBusApplication.class);
            app.setBannerMode(Banner.Mode.OFF);
            // Guards args[0]; with no arguments, run later prints usage and exits.
            if (args.length != 0) {
                logger.info("LogBus run with " + args[0] +", current version:" + TaLogBusContents.VERSION);
                // Only start_service, in any case, sets the server flag and the pid-file path.
                // Default properties yield to any other property source, and
                // ApplicationPidFileWriter writes the process id to that path.
                if ("start_service".equalsIgnoreCase(args[0])) {
                    Map<String, Object> defaultProperties = new HashMap<>(2);
                    defaultProperties.put("logbus.server.start", "true");
                    defaultProperties.put("spring.pid.file", TaLogBusContents.LOG_BUS_PID_FILE);
                    app.setDefaultProperties(defaultProperties);
                    app.addListeners(new ApplicationPidFileWriter());
                }
            }

            app.run(args);
        } catch (Exception e) {
            LoggerUtil.error("logBusApplication with error : " + e.getMessage());
            logger.error("logBusApplication error!", e);
            // Rethrown after logging so the launcher still sees the failure.
            throw e;
        }

    }

    @PreDestroy
    public void destroy() {
        StaticShutdownCallbackRegistry.invoke();
    }
}
