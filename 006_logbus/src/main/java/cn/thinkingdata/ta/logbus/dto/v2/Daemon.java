/*
 * Fastjson binding of logbus v2's conf/daemon.json: push_url goes into pushUrl and the datasource
 * array into DataSource entries, with accessors generated by Lombok.
 */
package cn.thinkingdata.ta.logbus.dto.v2;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.Data;

/**
 * conf/daemon.json of logbus v2.
 */
@Data
public class Daemon {
    @JSONField(name = "push_url")
    private String pushUrl;

    @JSONField(name = "datasource")
    private List<DataSource> dataSource;
}
