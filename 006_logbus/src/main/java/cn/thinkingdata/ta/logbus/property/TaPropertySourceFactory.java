package cn.thinkingdata.ta.logbus.property;

import cn.thinkingdata.ta.logbus.utils.CommonUtil;
import cn.thinkingdata.ta.logbus.utils.LoggerUtil;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.core.io.support.PropertySourceFactory;

public class TaPropertySourceFactory implements PropertySourceFactory {

    private final Logger logger = LoggerFactory.getLogger(TaPropertySourceFactory.class);


    /**
     * The annotation's value and resource are ignored. Properties always come from the file named
     * by the ta.log.conf system property and are exposed as the source "logBus.conf".
     */
    @Override
    public PropertySource<?> createPropertySource(String value, EncodedResource encodedResource) throws IOException {
        String installPropertyContent = getLocalInstallPropertyContent();
        Properties logBusProperties = new Properties();
        logBusProperties.load(new StringReader(installPropertyContent));
        return new PropertiesPropertySource("logBus.conf", logBusProperties);
    }

    /**
     * 获取本地安装配置文件中的内容
     *
     * @return 返回本地安装配置文件内容字符串
     */
    private String getLocalInstallPropertyContent() {
        try {
            String configFile = System.getProperty("ta.log.conf");
            // A missing config file ends the process with exit status 1, after the message is
            // written to both loggers. halt, not exit: this runs inside the context refresh, whose
            // lock the shutdown hook would wait for forever.
            if(!Files.exists(Paths.get(configFile))){
                LoggerUtil.error("Config file '{"+configFile+"}' not exists.");
                logger.error("Config file '{"+configFile+"}' not exists.");
                Runtime.getRuntime().halt(1);
            }
            return CommonUtil.getContentFromFile(configFile);
        } catch (Exception e) {
            throw new IllegalStateException("Config file '" + System.getProperty("ta.log.conf") + "' can not be read", e);
        }
    }

}
