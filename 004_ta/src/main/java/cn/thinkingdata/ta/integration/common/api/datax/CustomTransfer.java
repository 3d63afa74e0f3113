/*
 * Declares a single conversion contract: column definitions plus JSON result rows go in, and a
 * list of TaDataDo records comes out.
 */
package cn.thinkingdata.ta.integration.common.api.datax;

import cn.thinkingdata.ta.integration.common.api.data.ColumnDataDo;
import cn.thinkingdata.ta.integration.common.api.data.TaDataDo;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

public interface CustomTransfer {

    List<TaDataDo> transfer(List<ColumnDataDo> params, List<JSONObject> result);

}
