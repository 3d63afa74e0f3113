/*
 * Pairs an identity string with a method that turns raw text into an AttributionDataDo, possibly
 * throwing.
 */
package cn.thinkingdata.ta.integration.common.api.ods.thirdparty;

import java.util.Map;

public interface DataTransformation {

    String identity();

    /**
     * The serverInfo map has two levels, each keyed by string.
     */
    AttributionDataDo transform(String data, Map<String, Map<String, String>> serverInfo) throws Exception;

}
