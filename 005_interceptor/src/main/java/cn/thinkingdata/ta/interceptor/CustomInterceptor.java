package cn.thinkingdata.ta.interceptor;

import cn.thinkingdata.ta.interceptor.data.TaDataDo;

/**
 * description: 自定义拦截器.
 *
 */
public interface CustomInterceptor {

  /**
   * 该方法接受两个参数，一个String类型的数据，一个String类型的type，
   * 返回一个TaDataDo实例对象。
   *
   * @param value String类型的数据
   * @param type 数据的类型
   * @return TaDataDo实例对象
   */
  TaDataDo transFrom(String value, String type) throws Exception;
}
