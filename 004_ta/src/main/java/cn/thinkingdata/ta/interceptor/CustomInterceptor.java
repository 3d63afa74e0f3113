package cn.thinkingdata.ta.interceptor;

import cn.thinkingdata.ta.interceptor.data.TaDataDo;

import java.util.List;

/**
 * 自定义数据转换接口
 */
public interface CustomInterceptor {
    TaDataDo transFrom(String originData, String sourceName) throws Exception;

    /**
     * List result lets one originData yield several records; sourceName names the Flume source that read it.
     */
    List<TaDataDo> transferToList(String originData, String sourceName) throws Exception;
}
