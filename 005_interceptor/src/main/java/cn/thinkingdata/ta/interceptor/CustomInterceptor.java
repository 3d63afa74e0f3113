package cn.thinkingdata.ta.interceptor;

import cn.thinkingdata.ta.interceptor.data.TaDataDo;

/**
 * description: 自定义拦截器.
 *
 */
public interface CustomInterceptor {

  /**
   * 该方法接受两个参数，一个String类型的数据，一个String类型的sourceName，
   * 返回一个TaDataDo实例对象。
   *
   * @param value String类型的数据
   * @param sourceName 读取数据的 Flume source 名
   * @return TaDataDo实例对象
   */
  TaDataDo transFrom(String value, String sourceName) throws Exception;
}
