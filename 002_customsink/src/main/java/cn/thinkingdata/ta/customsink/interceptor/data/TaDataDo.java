package cn.thinkingdata.ta.customsink.interceptor.data;

/**
 * The record of cn.thinkingdata.ta.integration.common.api.data, under the name that the plug-in uses.
 */
public class TaDataDo extends cn.thinkingdata.ta.integration.common.api.data.TaDataDo {
}
