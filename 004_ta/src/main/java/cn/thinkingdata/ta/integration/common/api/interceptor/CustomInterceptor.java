package cn.thinkingdata.ta.integration.common.api.interceptor;

import cn.thinkingdata.ta.integration.common.api.data.TaDataDo;

import java.util.List;

/**
 * One method returns a single TaDataDo, the other a list; both may throw checked exceptions.
 */
public interface CustomInterceptor {

    /**
     * 将内容转换为事件/属性
     * @param msg 自定义插件的参数信息
     * @param customName 自定义插件的插件名
     */
    TaDataDo transFrom(String msg, String customName) throws Exception;

    /**
     * 将内容转换为事件/属性列表
     * @param msg 自定义插件的参数信息
     * @param customName 自定义插件的插件名
     */
    List<TaDataDo> transferToList(String msg, String customName) throws Exception;
}
