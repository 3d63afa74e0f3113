/*
 * Turns the TGA_APPID and TGA_THREAD environment variables into Flume component names on one
 * lazily created shared instance. Each app id becomes a source "r_<id>", which maps to TGA_THREAD
 * channels "c_<id>_<i>" and sinks "s_<id>_<i>". Each derived value is built on first call and then
 * cached in a field. getConfigure returns null until getInstance has run once.
 */
package cn.thinkingdata.ta.logbus.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Configure {

    private static final Logger logger = LoggerFactory.getLogger(Configure.class);

    private final String numThreadString = System.getenv("TGA_THREAD");
    private int numThread;

    public int getNumThread() {
        // Zero means "not yet parsed", so a blank TGA_THREAD leaves this at 0 and the variable is
        // checked again on every call. Non-numeric text makes Integer.parseInt throw
        // NumberFormatException.
        if (numThread != 0) return  numThread;
        if (StringUtils.isNotBlank(numThreadString))
            numThread = Integer.parseInt(numThreadString);

        return numThread;
    }

    private final String appIds = System.getenv("TGA_APPID");
    private List<String> appIdList;
    private List<String> sourceList;
    private HashMap<String, List<String>> channelMap;
    private HashMap<String, List<String>> sinkMap;

    public List<String> getAppIdList() {
        if (appIdList == null) {
            if (StringUtils.isBlank(appIds)) {
                appIdList = new ArrayList<>();
            } else {
                // Splits on commas and trims each id, so " a, b " gives [a, b]. A blank variable
                // gives an empty list, not null.
                appIdList = Arrays.stream(appIds.trim().split(",")).map(String::trim).collect(Collectors.toList());
            }
        }
        return appIdList;
    }

    public List<String> getSourceList() {
        if (sourceList == null) {
            ArrayList<String> list = new ArrayList<>();
            List<String> appIdList = getAppIdList();
            if (appIdList != null) {
                for (String appId: appIdList) {
                    list.add("r_" + appId);
                }
            }
            sourceList = list;
        }
        return sourceList;
    }

    public HashMap<String, List<String>> getChannelMap() {
        if (channelMap == null) {
            HashMap<String, List<String>> map = new HashMap<>();
            getAppIdList().forEach(appId -> {
                // Keyed by source name. With TGA_APPID "a,b" and TGA_THREAD 2 this gives r_a ->
                // [c_a_0, c_a_1] and r_b -> [c_b_0, c_b_1]. A repeated id appends to the same
                // list, and zero threads leave each list empty.
                List<String> list = map.computeIfAbsent("r_" + appId, k -> new ArrayList<>());
                for (int i=0; i<getNumThread(); i++) {
                    list.add("c_" + appId + "_" + i);
                }
            });
            channelMap = map;
        }
        return channelMap;
    }

    public HashMap<String, List<String>> getSinkMap() {
        if (sinkMap == null) {
            HashMap<String, List<String>> map = new HashMap<>();
            getAppIdList().forEach(appId -> {
                // Uses the same keys as the channel map, so a source's channel and sink at index i
                // share the suffix i.
                List<String> list = map.computeIfAbsent("r_" + appId, k -> new ArrayList<>());
                for (int i=0; i<getNumThread(); i++) {
                    list.add("s_" + appId + "_" + i);
                }
            });
            sinkMap = map;
        }
        return sinkMap;
    }

    private static volatile Configure configure;

    public static Configure getConfigure() {
        return configure;
    }

    private Configure() {}

    /**
     * Double-checked locking: the volatile field and the second null check inside the lock let
     * only one instance be created, and other threads see it fully built.
     */
    public static Configure getInstance() {
        if (configure == null) {
            synchronized (Configure.class) {
                if (configure == null) {
                    configure = new Configure();
                }
            }
        }
        return configure;
    }

}
