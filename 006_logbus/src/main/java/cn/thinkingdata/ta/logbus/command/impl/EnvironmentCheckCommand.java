/*
 * Checks the LogBus configuration through EnvironmentCheckService and prints every result. Only
 * when all checks pass does it ask FlumeConfigGenerateService to generate the Flume configuration.
 * The generator returns an error message, which is printed to the console and the log when it is
 * not blank. Start and end markers are written in both cases.
 */
package cn.thinkingdata.ta.logbus.command.impl;

import cn.thinkingdata.ta.logbus.check.EnvironmentCheckResult;
import cn.thinkingdata.ta.logbus.check.EnvironmentCheckService;
import cn.thinkingdata.ta.logbus.command.InnerCommand;
import cn.thinkingdata.ta.logbus.configure.FlumeConfigGenerateService;
import cn.thinkingdata.ta.logbus.utils.LoggerUtil;

import java.util.HashMap;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * @Description :
 *      检查logbus路径的配置文件
 *      如通过，则开始生成flume的配置文件
 */
@Component("env")
public class EnvironmentCheckCommand implements InnerCommand{

    private final Logger logger = LoggerFactory.getLogger(EnvironmentCheckCommand.class);

    @Resource
    FlumeConfigGenerateService flumeConfigGenerateService;
    @Resource
    EnvironmentCheckService environmentCheckService;

    @Override
    public void process(HashMap<String, String> commandMap) {

        LoggerUtil.info("== 配置文件参数环境检查开始 ==");
        logger.info("== 配置文件参数环境检查开始 ==");
        EnvironmentCheckResult check = environmentCheckService.check();
        check.print();
        if (check.isAllOk()){
            // A blank or null return means generation produced no error; a failed environment
            // check skips generation entirely.
            String errorMessage = flumeConfigGenerateService.generate();
            if (StringUtils.isNotBlank(errorMessage)) {
                LoggerUtil.error("== Flume配置生成错误信息： ==");
                logger.error("== Flume配置生成错误信息： ==");
                LoggerUtil.error(errorMessage);
                logger.error(errorMessage);
            }
        }
        LoggerUtil.info("== 配置文件参数环境检查结束 ==");
        logger.info("== 配置文件参数环境检查结束 ==");
    }
}
