/*
 * Lists the categories of environment check: space, push URL, app id and source.
 */
package cn.thinkingdata.ta.logbus.check;

public enum CheckType {
    SPACE,
    PUSH_URL,
    APP_ID,
    SOURCE
}
