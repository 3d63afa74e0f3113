/*
 * Checks a sample of lines from each configured data file by posting each line to the receiver's
 * data_debug endpoint as a dry run, then reports the files that have errors. Once the environment
 * check passes, the checkLimit budget is split evenly across all files. Each line can first be
 * converted by a custom interceptor loaded at run time, then gets its appid from a JSON property
 * mapping or, failing that, from its position in the appid list. process must set the request
 * field before sendData runs, because sendData reuses that single HttpPost and client for every
 * line. Per-line error details go to the logger, and the console summary lists only the failing
 * files.
 */
package cn.thinkingdata.ta.logbus.command.impl;

import cn.thinkingdata.ta.integration.common.api.interceptor.CustomInterceptor;
import cn.thinkingdata.ta.logbus.check.EnvironmentCheckResult;
import cn.thinkingdata.ta.logbus.check.EnvironmentCheckService;
import cn.thinkingdata.ta.logbus.command.InnerCommand;
import cn.thinkingdata.ta.logbus.dto.DataErrorInfoDo;
import cn.thinkingdata.ta.logbus.property.LogBusProperties;
import cn.thinkingdata.ta.logbus.utils.ExtClasspathLoader;
import cn.thinkingdata.ta.logbus.utils.FileUtil;
import cn.thinkingdata.ta.logbus.utils.HttpRequestUtil;
import cn.thinkingdata.ta.logbus.utils.LoggerUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Debug命令。
 * 对项目下所有文件进行明细校验
 */
@Component("data_debug")
public class DataDebugCommand implements InnerCommand {
    private static final Logger logger = LoggerFactory.getLogger(DataDebugCommand.class);
    @Autowired
    LogBusProperties logBusProperties;
    @Autowired
    EnvironmentCheckService environmentCheckService;

    /**
     * Created once when the bean is constructed and reused for every request of every run.
     */
    private final CloseableHttpClient httpClient = HttpRequestUtil.getConnection();

    /**
     * Set by process from the push URL; sendData replaces its form entity on each call.
     */
    private HttpPost request;

    /**
     * Stays null unless both interceptor settings are non-blank and the class loads; once loaded,
     * it stays set on this bean for later runs.
     */
    private CustomInterceptor customInterceptor;


    @Override
    public void process(HashMap<String, String> commandMap) {
        //环境校验
        LoggerUtil.info("== 配置文件参数环境检查开始 ==");
        logger.info("== 配置文件参数环境检查开始 ==");
        EnvironmentCheckResult checkResult = environmentCheckService.check();
        checkResult.print();
        LoggerUtil.info("== 配置文件参数环境检查结束 ==");
        logger.info("== 配置文件参数环境检查结束 ==");
        // When any check fails, the run stops after printing the results and sends nothing.
        if (!checkResult.isAllOk()) {
            return;
        }
        //开始请求服务器进行校验
        LoggerUtil.info("== 数据文件明细校验开始 ==");
        logger.info("== 数据文件明细校验开始 ==");

        URI uri = URI.create(logBusProperties.getPushUrl());
        // Keeps only the scheme and authority of the push URL. A push URL with path /sync on port
        // 8991 therefore gives the same scheme, host and port with path /data_debug, and any query
        // is dropped.
        String url = uri.getScheme() + "://" + uri.getAuthority() + "/data_debug";
        request = new HttpPost(url);


        List<List<String>> appidFiles = logBusProperties.getTailFileDirList();

        int fileCount = environmentCheckService.getAllFilesCount();
        // Returning here also protects the division by fileCount below.
        if (fileCount == 0) {
            LoggerUtil.info("== 配置路径下的文件数为0，请查看相关配置！ ==");
            LoggerUtil.info("== 数据文件明细校验结束，错误明细请查看logbus.log日志 ==");
            logger.info("== 配置路径下的文件数为0 ==");
            logger.info("== 数据文件明细校验结束 ==");
            return;
        }

        //初始化自定义解析器
        if (StringUtils.isNoneBlank(logBusProperties.customInterceptor, logBusProperties.interceptorPath)) {
            ExtClasspathLoader.loadClasspath(logBusProperties.interceptorPath);
            try {
                customInterceptor = (CustomInterceptor) Class.forName(logBusProperties.customInterceptor).newInstance();
            } catch (Exception e) {
                logger.error("自定义解析器加载失败：", e);
            }
        }
        //获得APPID映射
        Map<String, List<String>> appIdMap = new HashMap<>();
        // Each key is a target appid, and its array lists the property values that send a line to
        // that appid.
        if (logBusProperties.getAppIdMapJson() != null) {
            JSONObject appIdMapJson = logBusProperties.getAppIdMapJson();
            for (String appId : appIdMapJson.keySet()) {
                appIdMap.put(appId, appIdMapJson.getJSONArray(appId).toJavaList(String.class));
            }
        }

        // Integer division: a checkLimit of 1000 over 3 files gives 333 lines per file. A
        // checkLimit smaller than the file count gives 0, and then every file is skipped at its
        // first line.
        int readFileCount = logBusProperties.checkLimit / fileCount;
        List<String> dataErrorInfoList = new ArrayList<>();
        LoggerUtil.info("== 总校验行数：" + logBusProperties.checkLimit + "，文件数：" + fileCount + "，每个文件校验行数：" + readFileCount + " ==");
        //遍历appid下的文件进行校验
        for (int i = 0; i < appidFiles.size(); i++) {
            //当前appid
            String appIdFromList = logBusProperties.getAppIdList().get(i);
            //当前appid下的文件路径（可能会有多个）
            List<String> filePathList = appidFiles.get(i);
            //遍历当前appid下的文件
            filePathList.stream().filter((path) -> StringUtils.isNoneBlank(path)).forEach((filePath) -> {
                //某个文件路径/文件名会包含*号，扫描文件
                FileUtil.analysisRegexPath(filePath, logBusProperties.tailMatcher).forEach((matchFile) -> {
                    // The i-th list of tail paths pairs with the i-th entry of getAppIdList. Each
                    // wildcard match is split into a directory and a name pattern, which
                    // CustomFilenameFilter then applies.
                    File fileDir = matchFile.getParentFile();
                    String filePattern = matchFile.getName();
                    // A null directory filter makes commons-io scan only fileDir itself, not its
                    // subdirectories.
                    FileUtils.iterateFiles(fileDir, FileFilterUtils.asFileFilter(new EnvironmentCheckService.CustomFilenameFilter(filePattern)), null).forEachRemaining(tmpFile -> {
                        String tempString;
                        // Counts only non-blank lines that were sent, so blank lines do not use up
                        // the per-file quota.
                        int line = 1;
                        List<DataErrorInfoDo> dataErrorInfoDos = new ArrayList<>();
                        try (BufferedReader reader = new BufferedReader(new FileReader(tmpFile))) {
                            while ((tempString = reader.readLine()) != null) {
                                // After readFileCount lines have been sent, the next line read
                                // ends this file.
                                if (line <= readFileCount) {
                                    if (StringUtils.isNotBlank(tempString)) {
                                        //自定义解析器转化
                                        if (customInterceptor != null) {
                                            // The converted object is turned back into JSON text,
                                            // so both the routing and the request below use the
                                            // converted form.
                                            tempString = JSONObject.toJSONString(customInterceptor.transFrom(tempString, ""));
                                            logger.info("====使用自定义转化器转化后的数据：====\n" + tempString);
                                        }

                                        DataErrorInfoDo dataErrorInfoDo = null;
                                        //判断是否有AppID需要映射，字段映射的优先级别高
                                        if (appIdMap.size() > 0) {
                                            JSONObject json = JSONObject.parseObject(tempString);
                                            String attribute = json.getJSONObject("properties").getString(logBusProperties.appidMapAttributeName);
                                            for (Map.Entry<String, List<String>> entry : appIdMap.entrySet()) {
                                                if (entry.getValue().contains(attribute)) {
                                                    dataErrorInfoDo = sendData(entry.getKey(), tempString);
                                                    break;
                                                }
                                            }
                                        }
                                        //如果没有进行字段appid映射或者映射不成功，设置为当前appid
                                        if (dataErrorInfoDo == null) {
                                            dataErrorInfoDo = sendData(appIdFromList, tempString);
                                        }

                                        // Level 0 means the receiver reported no error; sendData
                                        // never returns null, so this read is not guarded.
                                        if (dataErrorInfoDo.getErrorLevel() != 0) {
                                            dataErrorInfoDos.add(dataErrorInfoDo);
                                        }
                                        line++;
                                    }
                                } else {
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            // Any exception while reading or checking drops the errors already
                            // collected for this file and lists only the read-failure message.
                            String errorInfo = tmpFile.getAbsolutePath() + "读取失败！";
                            logger.error(errorInfo, e);
                            LoggerUtil.error(errorInfo);
                            dataErrorInfoList.add(errorInfo);
                            // Leaves only this file's lambda; iteration continues with the next
                            // matching file.
                            return;
                        }

                        // The same text goes to both logs and, for failing files, becomes that
                        // file's entry in the console summary.
                        String content = "== 文件" + tmpFile.getAbsolutePath() + "，校验行数：" + readFileCount + "，错误行数: " + dataErrorInfoDos.size() + "==";
                        LoggerUtil.info(content);
                        logger.info(content);
                        if (dataErrorInfoDos.size() > 0) {
                            logger.info("== 错误明细： ==");
                            StringBuilder sb = new StringBuilder("\n");
                            for (DataErrorInfoDo dataErrorInfoDo : dataErrorInfoDos) {
                                sb.append(JSON.toJSONString(dataErrorInfoDo)).append("\n");
                            }
                            logger.info(sb.toString());
                            dataErrorInfoList.add(content);
                            dataErrorInfoDos.clear();
                        }
                    });

                });
            });
        }

        // This count covers files with error lines and files that could not be read.
        if (dataErrorInfoList.size() > 0) {
            LoggerUtil.info("=======================================================");
            LoggerUtil.info("== 总校验行数：" + logBusProperties.checkLimit + "，文件数：" + fileCount + "，出错文件数"
                    + dataErrorInfoList.size() + " ==");
            LoggerUtil.info("== 出错文件： ==");
            for (String dataErrorInfo : dataErrorInfoList) {
                LoggerUtil.info(dataErrorInfo);
            }
        }
        LoggerUtil.info("== 数据文件明细校验结束，错误明细请查看logbus.log日志 ==");
        logger.info("== 数据文件明细校验结束 ==");
    }


    /**
     * 发送data_debug接口
     */
    private DataErrorInfoDo sendData(String appid, String data) {
        // Posts source=server, the appid, the raw line and dryRun=1 as a UTF-8 form. Every failure
        // is turned into errorLevel 4 instead of being thrown, so the result is never null.
        String result = null;
        DataErrorInfoDo dataErrorInfoDo = new DataErrorInfoDo();
        dataErrorInfoDo.setErrorLevel(0);
        try {

            List<NameValuePair> nameValuePairList = new ArrayList<>();
            nameValuePairList.add(new BasicNameValuePair("source", "server"));
            nameValuePairList.add(new BasicNameValuePair("appid", appid));
            nameValuePairList.add(new BasicNameValuePair("data", data));
            nameValuePairList.add(new BasicNameValuePair("dryRun", String.valueOf(1)));

            AbstractHttpEntity params = new UrlEncodedFormEntity(nameValuePairList, "UTF-8");
            request.setEntity(params);

            try (CloseableHttpResponse response = httpClient.execute(request)) {

                int returnCode = response.getStatusLine().getStatusCode();
                // The body is read before the status check so that its text reaches the log in the
                // catch below when the status is not 200.
                result = EntityUtils.toString(response.getEntity(), "UTF-8");
                if (returnCode != 200) {
                    throw new Exception("http post with error code is " + returnCode
                            + " ,please check data receiver ");
                }
                // A body that parses to null becomes level 4 with the raw body as its reason, and
                // a reply without an errorLevel field is also counted as level 4.
                dataErrorInfoDo = JSONObject.parseObject(result, DataErrorInfoDo.class);
                if (dataErrorInfoDo == null) {
                    dataErrorInfoDo = new DataErrorInfoDo();
                    dataErrorInfoDo.setErrorLevel(4);
                    dataErrorInfoDo.addErrorReason(result);
                }
                if (dataErrorInfoDo.getErrorLevel() == null) {
                    dataErrorInfoDo.setErrorLevel(4);
                }
            }
        } catch (Exception e) {
            // Whatever object exists at this point, either the level-0 default or a reply parsed
            // before the failure, is forced to level 4 with a communication-error reason.
            if (dataErrorInfoDo == null) {
                dataErrorInfoDo = new DataErrorInfoDo();
            }
            dataErrorInfoDo.setErrorLevel(4);
            dataErrorInfoDo.addErrorReason("data_debug接口通信异常");
            logger.error("debug 调用异常：", e);
            logger.error("data : " + data);
            logger.error("response result: " + result);
        }
        return dataErrorInfoDo;
    }

}
