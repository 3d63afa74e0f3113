/*
 * Checks that this LogBus instance is still bound. When a logBusId is set, it sends a GET to the
 * bind_check endpoint on the push server and logs an error unless the response body is exactly
 * true.
 */
package cn.thinkingdata.ta.logbus.schedule;

import cn.thinkingdata.ta.logbus.property.LogBusProperties;
import cn.thinkingdata.ta.logbus.utils.HttpRequestUtil;

import java.net.URI;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class HealthCheck implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(HealthCheck.class);

    @Resource
    private LogBusProperties logBusProperties;


    @Override
    public void run() {

        //没有绑定id，直接退出
        if (StringUtils.isBlank(logBusProperties.logBusId)) {
            return;
        }

        URI uri = URI.create(logBusProperties.getPushUrl());

        // Only the scheme and authority of the push URL are kept, so any path or query in it is
        // dropped.
        String url=uri.getScheme()+"://"+uri.getAuthority()+"/bind_check?id=" + logBusProperties.logBusId;

        try {
            String result = HttpRequestUtil.httpGet(url);
            logger.info(result);
            if (!"true".equals(result)) {
                logger.error("binding健康检查失败：" + result);
            }
        } catch (Exception e) {
            logger.error("binding健康检查失败！", e);
        }

    }

}
