/*
 * A log4j PatternLayout whose one change is its parser: createPatternParser returns an
 * ExPatternParser, so that class interprets every conversion pattern.
 */
package cn.thinkingdata.ta.logbus.exlog4j;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternParser;

/**
 * Describe: 使用 ExPatternParser 解析模式的布局
 */
public class ExPatternLayout extends PatternLayout {

    public ExPatternLayout(String pattern) {
        super(pattern);
    }

    public ExPatternLayout() {
        super();
    }

    @Override
    protected PatternParser createPatternParser(String pattern) {
        return new ExPatternParser(pattern);
    }
}
