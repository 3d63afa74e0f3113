/*
 * Declares one method turning a raw string into a SendDataDo; any failure surfaces as a thrown
 * exception.
 */
package cn.thinkingdata.ta.integration.common.api.transfer.sens;

import cn.thinkingdata.ta.integration.common.api.transfer.sens.data.SendDataDo;

public interface Transform
{
    SendDataDo transform(String data) throws Exception;
}
