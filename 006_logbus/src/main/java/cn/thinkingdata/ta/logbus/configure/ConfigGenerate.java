/*
 * One-method contract that produces configuration as a String.
 */
package cn.thinkingdata.ta.logbus.configure;

public interface ConfigGenerate {

    String generate();
}
