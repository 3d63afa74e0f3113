/*
 * Works out a client's address from proxy headers and falls back to the socket peer's address.
 */
package cn.thinkingdata.ta.access.server.util;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class CommonUtil {

    /**
     * The first address of X-Forwarded-For, else X-Real-IP, else the peer's address.
     */
    public static String getRemoteIp(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        if (StringUtils.isNotBlank(forwarded)) {
            return forwarded.split(",")[0].trim();
        }
        String realIp = request.getHeader("X-Real-IP");
        if (StringUtils.isNotBlank(realIp)) {
            return realIp.trim();
        }
        return request.getRemoteAddr();
    }
}
