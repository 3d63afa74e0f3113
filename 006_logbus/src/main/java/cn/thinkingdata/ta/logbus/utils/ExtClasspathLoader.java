package cn.thinkingdata.ta.logbus.utils;

import java.io.File;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds a jar, or each jar of a folder, to the system class loader, so Class.forName finds its classes.
 * On Java 9+ this needs --add-opens java.base/jdk.internal.loader=ALL-UNNAMED (bin/logbus passes it).
 */
public class ExtClasspathLoader {

    private static final Logger logger = LoggerFactory.getLogger(ExtClasspathLoader.class);

    public static void loadClasspath(String path) {
        File file = new File(path);
        File[] jars = file.isDirectory() ? file.listFiles((dir, name) -> name.endsWith(".jar")) : new File[]{file};
        if (jars == null) {
            return;
        }
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        try {
            Method append = loader.getClass().getDeclaredMethod("appendToClassPathForInstrumentation", String.class);
            append.setAccessible(true);
            for (File jar : jars) {
                append.invoke(loader, jar.getAbsolutePath());
            }
        } catch (Exception e) {
            logger.error("加载jar失败：" + path, e);
        }
    }
}
