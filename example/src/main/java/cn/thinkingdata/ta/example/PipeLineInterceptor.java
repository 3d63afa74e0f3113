/*
 * Splits a line on | and fans it out into one track record per comma-separated user, all given the
 * same property object.
 */
package cn.thinkingdata.ta.example;

import cn.thinkingdata.ta.integration.common.api.data.TaDataDo;
import cn.thinkingdata.ta.integration.common.api.interceptor.CustomInterceptor;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses lines of the form {@code time|event|user1,user2|key=value;key=value} into track records:
 * transFrom gives the first user's record, transferToList one record per user.
 */
public class PipeLineInterceptor implements CustomInterceptor {

    @Override
    public TaDataDo transFrom(String msg, String customName) {
        // An empty user field still yields one record with an empty distinct id, so get(0) always
        // has an element here.
        return transferToList(msg, customName).get(0);
    }

    @Override
    public List<TaDataDo> transferToList(String msg, String customName) {
        // The -1 limit keeps trailing empty fields; a line with fewer than three fields throws
        // ArrayIndexOutOfBoundsException at fields[2].
        String[] fields = msg.split("\\|", -1);
        JSONObject properties = new JSONObject();
        if (fields.length > 3 && !fields[3].isEmpty()) {
            for (String pair : fields[3].split(";")) {
                String[] keyValue = pair.split("=", 2);
                // A pair without = gets an empty value, and only the first = splits, so a=b=c maps
                // a to b=c.
                properties.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
        }
        List<TaDataDo> records = new ArrayList<>();
        // For t|e|u1,u2|k=v this gives two records that differ only in distinct id.
        for (String user : fields[2].split(",")) {
            TaDataDo record = new TaDataDo();
            record.setType("track");
            record.setTime(fields[0]);
            record.setEventName(fields[1]);
            record.setDistinctId(user);
            record.setPropertyObj(properties);
            records.add(record);
        }
        return records;
    }
}
