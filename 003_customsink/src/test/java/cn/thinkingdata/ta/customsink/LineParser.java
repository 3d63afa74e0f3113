package cn.thinkingdata.ta.customsink;

import cn.thinkingdata.ta.interceptor.CustomInterceptor;
import cn.thinkingdata.ta.interceptor.data.TaDataDo;

import java.util.ArrayList;
import java.util.List;

/** A user's parser for the custom-class tests: "event,id" lines, several separated by ';'. */
public class LineParser implements CustomInterceptor {
    @Override
    public TaDataDo transFrom(String line, String sourceName) {
        String[] fields = line.split(",");
        TaDataDo record = new TaDataDo();
        record.setType("track");
        record.setEventName(fields[0]);
        record.setDistinctId(fields[1]);
        return record;
    }

    @Override
    public List<TaDataDo> transferToList(String line, String sourceName) {
        List<TaDataDo> records = new ArrayList<>();
        for (String part : line.split(";")) {
            records.add(transFrom(part, sourceName));
        }
        return records;
    }
}
