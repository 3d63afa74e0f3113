/*
 * Maps the data intake endpoints. Each one takes the app id, compression type, client flag or body
 * from the request, passes them to one DataReceiverService method and returns the result as JSON.
 * The routes differ in how input arrives: query or form parameters, a String body, a raw byte
 * body, or headers. Routes that read the app id from headers accept "appid" or "Appid" and return
 * APPID_INVALID without calling the service when neither is present.
 */
package cn.thinkingdata.ta.access.server.controller;

import cn.thinkingdata.ta.access.server.dao.ResultCode;
import cn.thinkingdata.ta.access.server.service.DataReceiverService;
import cn.thinkingdata.ta.access.server.util.CommonUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class DataReceiverController {
    @Autowired
    private DataReceiverService dataReceiverService;

    @RequestMapping(value = "/config", method = RequestMethod.GET, produces="application/json")
    public String getSdkConfig(@RequestParam("appid") String appid, HttpServletRequest request){
        String remoteIp = CommonUtil.getRemoteIp(request);
        // The caller's IP goes to the service together with the app id, and the returned config is
        // sent as JSON.
        return dataReceiverService.getSdkSyncConfig(appid, remoteIp).toJsonStr();
    }

    @RequestMapping(value = "/sync", method = RequestMethod.POST, produces="application/json")
    public String syncSDKData(HttpServletRequest request, @RequestBody String requestBody) throws IOException {
        // The whole body is read as text, and the raw request is also passed so the service can
        // read other request details itself.
        return dataReceiverService.receiveSDKData(request, requestBody).toJsonStr();
    }

    /**
     *  日志接口
     * @param request
     * @param requestBody
     * @param headers
     * @return
     * @throws IOException
     */
    @RequestMapping(value = "/logagent", method = RequestMethod.POST, produces="application/json")
    public String serviceLogData(HttpServletRequest request, @RequestBody String requestBody, @RequestHeader HashMap<String, String> headers) throws IOException {
        // Header names are matched in a case-sensitive HashMap, so only these two spellings pass.
        // A header sent as "APPID" gets APPID_INVALID.
        if (!headers.containsKey("appid") && !headers.containsKey("Appid")) {
            return ResultCode.APPID_INVALID.toJsonStr();
        }

        // When both spellings are present, the lowercase "appid" wins.
        String appid = headers.containsKey("appid") ? headers.get("appid") : headers.get("Appid");
        return dataReceiverService.receiveServerData(requestBody, appid).toJsonStr();
    }

    /**
     * 日志接口，设置header 供日志总线 日志解析
     * @param requestBody
     * @param headers
     * @return
     * @throws IOException
     */
    @RequestMapping(value = "/logbus", method = RequestMethod.POST, produces="application/json")
    public String syncLogbusData(@RequestBody byte[] requestBody, @RequestHeader HashMap<String, String> headers) throws IOException {
        if (!headers.containsKey("appid") && !headers.containsKey("Appid")) {
            return ResultCode.APPID_INVALID.toJsonStr();
        }

        String appid = headers.containsKey("appid") ? headers.get("appid") : headers.get("Appid");
        // The body stays a byte array so compressed payloads reach the service undecoded. Only the
        // lowercase "compress" header is read here, so if it is absent the service receives null.
        return dataReceiverService.receiveLogBusData(requestBody, appid, headers.get("compress")).toJsonStr();
    }

    /**
     * 服务端SDK数据接入API
     * @param requestBody 请求Body
     * @param headers 请求头
     * @return 接入执行结果
     * @throws IOException io异常
     */
    @RequestMapping(value = "/sync_server", method = RequestMethod.POST, produces = "application/json")
    public String syncServerData(HttpServletRequest request, @RequestBody byte[] requestBody, @RequestHeader HashMap<String, String> headers) throws IOException {
        CommonUtil.getRemoteIp(request);
        // Lookup order is "appid" first, then "Appid", and null after both means the header is
        // missing.
        String appid = headers.get("appid");
        if(appid == null) {
            appid = headers.get("Appid");
        }
        
        if(appid == null){
            return ResultCode.APPID_INVALID.toJsonStr();
        }

        // The compression type falls back from "compress" to "Compress" and stays null when
        // neither is sent.
        String compressType = headers.get("compress");
        if(compressType == null){
            compressType = headers.get("Compress");
        }

        return dataReceiverService.receiveServerSdkData(requestBody, appid, compressType).toJsonStr();
    }

    /**
     * JS SDK数据接入
     * @param request 请求内容
     * @param data 请求数据
     * @return 响应内容
     */
    @RequestMapping(value = "/sync_js", method = {RequestMethod.GET, RequestMethod.POST}, produces="image/gif")
    public byte[] syncJsData(HttpServletRequest request, @RequestParam(value = "data", required = false) String data) {
        // Without a data parameter the method returns null, so Spring writes no body and the
        // service is never called.
        if (data == null) {
            return null;
        }

        // The service result is serialised with fastjson and returned as bytes under the image/gif
        // content type. getBytes() uses the platform default charset.
        return JSONObject.toJSONString(dataReceiverService.receiveJsData(request, data)).getBytes();
    }

    /**
     * 小程序SDK数据接入
     * @param request 请求
     * @param requestBody 请求体
     * @return 接入结果
     */
    @RequestMapping(value = "/sync_xcx", method = RequestMethod.POST, produces = "application/json")
    public String syncXcxData(HttpServletRequest request, @RequestBody String requestBody) {
        // The mini-program route passes the whole text body to receiveXcxData.
        return dataReceiverService.receiveXcxData(request, requestBody).toJsonStr();
    }

    /**
     * 小程序——支付宝SDK数据接入
     * @param request 请求
     * @param data 数据
     * @return 接入结果
     */
    @RequestMapping(value = "/sync_alipay", method = RequestMethod.POST, produces = "application/json")
    public String syncAlipayData(HttpServletRequest request, @RequestParam("data") String data) {
        // The Alipay route uses the same service method as /sync_xcx but passes the "data" form
        // parameter instead of the request body.
        return dataReceiverService.receiveXcxData(request, data).toJsonStr();
    }

    /**
     * Form 格式导入API接口
     * @param appId 项目id
     * @param data 数据json字符串
     * @param dataList 数据列表json字符串
     * @return 接入结果
     */
    @RequestMapping(value = "/sync_data", method = RequestMethod.POST, produces = "application/json")
    public String syncDataApi(@RequestParam(value = "appid") String appId,
                              @RequestParam(value = "data", required = false) String data,
                              @RequestParam(value = "data_list", required = false) String dataList,
                              @RequestParam(value = "client", required = false, defaultValue = "0") Integer client) {
        // data and data_list are both optional here, and the service decides which one to use.
        // client defaults to 0 when it is omitted.
        return dataReceiverService.receiveApiFormData(appId, data, dataList, client).toJsonStr();
    }

    /**
     * JSON 格式导入API接口
     * @param request 请求
     * @param requestBody 数据Body
     * @return 接入结果
     */
    @RequestMapping(value = "/sync_json", method = RequestMethod.POST, produces = "application/json")
    public String syncJsonDataApi(HttpServletRequest request, @RequestBody byte[] requestBody, @RequestHeader HashMap<String, String> headers) {
        // Only the lowercase "compress" header is read on this route.
        String compressType = headers.get("compress");
        String clientStr = headers.get("client");
        // A client header that is missing or empty becomes "0", so "client: " is treated like an
        // absent header.
        if(StringUtils.isEmpty(clientStr)){
            clientStr = "0";
        }

        return dataReceiverService.receiveApiJsonData(requestBody, compressType, clientStr).toJsonStr();
    }
}
