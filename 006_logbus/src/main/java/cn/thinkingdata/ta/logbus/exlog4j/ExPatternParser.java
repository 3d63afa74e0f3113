/*
 * Extends log4j's pattern parser with one conversion character, T; every other character goes to
 * the base parser unchanged.
 */
package cn.thinkingdata.ta.logbus.exlog4j;

import org.apache.log4j.helpers.FormattingInfo;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.helpers.PatternParser;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Adds %T, the id of the logging thread, to log4j's conversion characters.
 */
public class ExPatternParser extends PatternParser {

    public ExPatternParser(String pattern) {
        super(pattern);
    }

    @Override
    protected void finalizeConverter(char c) {
        if (c == 'T') {
            addConverter(new ThreadIdConverter(formattingInfo));
            // Clears the pattern text buffered while parsing %T, so it is not printed again as
            // literal text.
            currentLiteral.setLength(0);
        } else {
            super.finalizeConverter(c);
        }
    }

    private static class ThreadIdConverter extends PatternConverter {
        ThreadIdConverter(FormattingInfo formattingInfo) {
            super(formattingInfo);
        }

        @Override
        protected String convert(LoggingEvent event) {
            // Id of the thread running the conversion, which is the logging thread when formatting
            // happens synchronously.
            return String.valueOf(Thread.currentThread().getId());
        }
    }
}
