/*
 * Exposes a debug endpoint that passes one submitted record to the debug service. With the record
 * it sends the app id, source, optional device id, the dry-run flag and the caller's IP. The
 * service's error-info object is returned as the response body.
 */
package cn.thinkingdata.ta.access.server.controller;

import cn.thinkingdata.ta.access.server.dao.DataErrorInfoDo;
import cn.thinkingdata.ta.access.server.service.DataDebugService;
import cn.thinkingdata.ta.access.server.util.CommonUtil;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class DataDebuggerController {
    @Autowired
    private DataDebugService dataDebugService;

    @ResponseBody
    @RequestMapping(value = "/data_debug", method = {RequestMethod.POST, RequestMethod.GET})
    public DataErrorInfoDo dataDebug(HttpServletRequest request, @RequestParam(value = "appid") String appid,
            @RequestParam(value = "source") String source,
            @RequestParam(value = "deviceId", required = false, defaultValue = "") String deviceId,
            @RequestParam(value = "data") String data,
            @RequestParam(value = "dryRun", required = false, defaultValue = "0") Integer dryRun){

        // The caller's IP is taken from the request here, so the service receives it as a plain
        // string.
        String remoteIp = CommonUtil.getRemoteIp(request);
        return dataDebugService.sendDebugData(appid, source, deviceId, data, dryRun, remoteIp);
    }
}
