/*
 * Contract that turns one SQL string into a list of strings, given nested column-type maps.
 */
package cn.thinkingdata.ta.integration.common.api.ods;

import java.util.List;
import java.util.Map;

public interface DataTransformation {

    String identity();

    List<String> transform(String sql, Map<String, Map<String, String>> columnTypeMapping) throws Exception;

}
