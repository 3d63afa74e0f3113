/*
 * Contract for buffering sent events, skipping those already sent before a restart, and closing;
 * the base factory returns null, so callers use a subclass factory.
 */
package cn.thinkingdata.ta.customsink.sink.http;

import java.util.List;

import org.apache.flume.Context;
import org.apache.flume.Event;

/**
 * 记录成功发送的Position
 */
public abstract class SuccessPositionWriter {

    public static SuccessPositionWriter getSendSuccessTask(Context context) {
        return null;
    }

    public abstract void addList(List<Event> events);

    public abstract boolean isSent(Event event);

    public abstract void close();
}
