package cn.thinkingdata.ta.integration.common.api.transfer.plugin;

import java.util.List;
import java.util.Map;

/**
 * Unlike the other plugin interfaces here, transfer declares no checked exception.
 */
public interface Transfer {

    /**
     * 自定义转化服务
     * @param params 传入的配置参数 
     * @param batchRecords 需要发送的上游数据集合
     * @param lineChar 上游数据的换行符
     * @return 发送至目标端的数据
     */
    List<String> transfer(String params, Map<String, String> batchRecords, String lineChar);

}
