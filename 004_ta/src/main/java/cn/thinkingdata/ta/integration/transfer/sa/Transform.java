/*
 * Contract turning one message string into a SendDataDo; implementations may throw.
 */
package cn.thinkingdata.ta.integration.transfer.sa;

import cn.thinkingdata.ta.integration.transfer.sa.data.SendDataDo;

public interface Transform {
    // 入参是 message
    SendDataDo transform(String message) throws Exception;
}
