/*
 * Takes incoming event data from each kind of client and writes it as a single line to the ta-log
 * logger, in the form route tag, tab, then the route's fields. AsyncTransDataService.syncData
 * parses lines of exactly this layout, so the tag and field order used here must match the
 * branches there. Text fields are passed through toField so a value cannot add extra fields or
 * lines, and binary bodies are Base64-encoded. Missing required input is reported as a ResultCode,
 * never thrown.
 */
package cn.thinkingdata.ta.access.server.service;

import cn.thinkingdata.ta.access.server.dao.ResultCode;
import cn.thinkingdata.ta.access.server.dao.ResultData;
import cn.thinkingdata.ta.access.server.util.CommonUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class DataReceiverService {

    private static final Logger logger = LoggerFactory.getLogger(DataReceiverService.class);
    private static final Logger taDataLog = LoggerFactory.getLogger("ta-log");

    /**
     * Both values are handed to SDKs by getSdkSyncConfig and are the same for every appid.
     */
    private static final int SYNC_BATCH_SIZE = 100;
    private static final int SYNC_INTERVAL = 60;

    /**
     * Turns CR, LF and tab into spaces so a value stays inside one field of one line: "a\tb\nc"
     * becomes "a b c". A null stays null, and StringBuilder then writes it as the text "null".
     */
    private static String toField(String value) {
        return value == null ? null : value.replaceAll("\r|\n|\t", " ");
    }

    /**
     * Only a null appid is rejected. No other check is made on appid, and remoteIp is not used.
     */
    public ResultData getSdkSyncConfig(String appid, String remoteIp) {
        if(appid == null) {
            return ResultData.APPID_NONEXIST;
        }

        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("sync_interval", SYNC_INTERVAL);
        dataMap.put("sync_batch_size", SYNC_BATCH_SIZE);

        return ResultData.successWithData(dataMap);
    }

    /**
     * Android、iOS数据
     * @param request
     * @param requestBody
     * @return
     * @throws IOException
     */
    public ResultCode receiveSDKData(HttpServletRequest request, String requestBody) throws IOException {
        if(requestBody == null) {
            return ResultCode.FAILED;
        }

        String ip = CommonUtil.getRemoteIp(request);

        StringBuilder sb = new StringBuilder();
        // Gives the line "sync\t<ip>\t<body>", which syncData turns back into a POST with the ip
        // in X-Forwarded-For and the body as UTF-8 text.
        sb.append("sync").append("\t").append(toField(ip)).append("\t").append(toField(requestBody));

        taDataLog.info(sb.toString());

        return ResultCode.SUCCESS;
    }

    /**
     * JS数据
     * @param request
     * @param data
     * @return
     */
    public ResultCode receiveJsData(HttpServletRequest request, String data) {
        if(data == null) {
            return ResultCode.FAILED;
        }

        String ip = CommonUtil.getRemoteIp(request);

        StringBuilder sb = new StringBuilder();
        // The sync_js tag has syncData send the data as a GET query parameter rather than as a
        // body.
        sb.append("sync_js").append("\t").append(toField(ip)).append("\t").append(toField(data));

        taDataLog.info(sb.toString());

        return ResultCode.SUCCESS;
    }

    /**
     * 小程序数据
     * @param request
     * @param data
     * @return
     */
    public ResultCode receiveXcxData(HttpServletRequest request, String data) {
        if(data == null) {
            return ResultCode.FAILED;
        }

        String ip = CommonUtil.getRemoteIp(request);

        StringBuilder sb = new StringBuilder();
        // This line has the same layout as the sync one, and syncData also sends it as a POST;
        // only the endpoint differs.
        sb.append("sync_xcx").append("\t").append(toField(ip)).append("\t").append(toField(data));

        taDataLog.info(sb.toString());

        return ResultCode.SUCCESS;
    }

    /**
     * api监听form数据
     * @param appId
     * @param data
     * @param dataList
     * @param client
     * @return
     */
    public ResultCode receiveApiFormData(String appId, String data, String dataList, Integer client) {
        if(appId == null) {
            return ResultCode.APPID_INVALID;
        }

        StringBuilder sb = new StringBuilder();

        // Writing a missing data or data_list as an empty string keeps all five fields in place,
        // and syncData then leaves empty ones out of its form.
        if(data == null) {
            data = "";
        }

        if(dataList == null) {
            dataList = "";
        }

        data = toField(data);
        dataList = toField(dataList);

        // For example, appId A, data {..}, no dataList and client 1 give
        // "sync_data\tA\t{..}\t\t1". A null client is written as "null".
        sb.append("sync_data").append("\t").append(toField(appId)).append("\t").append(data).append("\t").append(dataList).append("\t").append(client);

        taDataLog.info(sb.toString());

        return ResultCode.SUCCESS;
    }

    /**
     * api监听数据
     * @param bytes
     * @param compress
     * @param clientStr
     * @return
     */
    public ResultCode receiveApiJsonData(byte[] bytes, String compress, String clientStr) {
        // Compress defaults to none before the bytes check, so a written line never carries a null
        // compress.
        if(compress == null) {
            compress = "none";
        }

        if(bytes == null) {
            return ResultCode.FAILED;
        }

        StringBuilder sb = new StringBuilder();
        // Base64 keeps arbitrary bytes, such as compressed data, as text inside a field. The order
        // is body, compress, client, which is the order the sync_json branch of syncData reads.
        sb.append("sync_json").append("\t").append(Base64.encodeBase64String(bytes)).append("\t").append(toField(compress)).append("\t").append(toField(clientStr));
        taDataLog.info(sb.toString());
        return ResultCode.SUCCESS;
    }

    /**
     * 服务端数据
     * @param requestBody
     * @param appid
     * @return
     * @throws IOException
     */
    public ResultCode receiveServerData(String requestBody, String appid) throws IOException {
        // The appid is checked first, so a call with both appid and body null returns
        // APPID_INVALID, not FAILED.
        if(appid == null) {
            return ResultCode.APPID_INVALID;
        }

        if(requestBody == null) {
            return ResultCode.FAILED;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("logagent").append("\t").append(toField(appid)).append("\t").append(toField(requestBody));

        taDataLog.info(sb.toString());

        return ResultCode.SUCCESS;
    }

    public ResultCode receiveServerSdkData(byte[] requestBody, String appid, String compress) {
        if(appid == null) {
            return ResultCode.APPID_INVALID;
        }

        if(compress == null) {
            compress = "none";
        }

        if(requestBody == null) {
            return ResultCode.FAILED;
        }

        StringBuilder sb = new StringBuilder();
        // The layout is appid, Base64 body, compress. syncData decodes the body and sends appid
        // and compress as headers.
        sb.append("sync_server").append("\t").append(toField(appid)).append("\t").append(Base64.encodeBase64String(requestBody)).append("\t").append(toField(compress));

        taDataLog.info(sb.toString());

        return ResultCode.SUCCESS;
    }

    public ResultCode receiveLogBusData(byte[] requestBody, String appid, String compress) {
        if(appid == null) {
            return ResultCode.APPID_INVALID;
        }

        if(compress == null) {
            compress = "none";
        }

        if(requestBody == null) {
            return ResultCode.FAILED;
        }

        StringBuilder sb = new StringBuilder();
        // The field layout matches sync_server; only the tag, and so the endpoint it is resent to,
        // differs.
        sb.append("logbus").append("\t").append(toField(appid)).append("\t").append(Base64.encodeBase64String(requestBody)).append("\t").append(toField(compress));

        taDataLog.info(sb.toString());

        return ResultCode.SUCCESS;
    }
}
