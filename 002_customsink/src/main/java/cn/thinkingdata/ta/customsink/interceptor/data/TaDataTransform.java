/*
 * Contract for a source object that converts itself into a TaDataDo.
 */
package cn.thinkingdata.ta.customsink.interceptor.data;

/**
 * 数据转换接口
 */
public interface TaDataTransform {

    TaDataDo transToTaData();
}
