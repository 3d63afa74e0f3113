package cn.thinkingdata.ta.interceptor.data;

/**
 * The record of cn.thinkingdata.ta.integration.common.api.data, under the name that this package's CustomInterceptor uses.
 */
public class TaDataDo extends cn.thinkingdata.ta.integration.common.api.data.TaDataDo {
}
