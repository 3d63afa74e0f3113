/*
 * Gathers logbus's fixed names, file paths, shell command templates, check intervals and option
 * strings. Every path derives from TA_WORK_DIR, which is resolved once at class load from the
 * ta.work.dir system property. That property must therefore be set before any constant here is
 * first read.
 */
package cn.thinkingdata.ta.logbus.config;

import java.io.File;
import java.io.IOException;

public class TaLogBusContents {

    /**
     * 程序名
     */
    public static final String LOGBUS = "logbus";

    /**
     * 版本号
     */
    public static final String VERSION = "1.5.17.4";

    /**
     * 拼接版本号
     */
    public static final String LOGBUS_VERSION = LOGBUS + '-' + VERSION;

    /**
     * 工作目录
     */
    public static final String TA_WORK_DIR;

    static {
        // If ta.work.dir is unset, System.getProperty returns null and new File(null) throws
        // NullPointerException, which fails class initialization.
        File file = new File(System.getProperty("ta.work.dir"));
        String path;
        try {
            // The canonical form resolves ".", ".." and symlinks, so "./run" started from /opt
            // becomes /opt/run. On IOException the unresolved absolute path is kept.
            path = file.getCanonicalPath();
        } catch (IOException e) {
            path = file.getAbsolutePath();
        }
        // Static initializers run in textual order, so this block must stay above the path
        // constants that read TA_WORK_DIR.
        TA_WORK_DIR = path;
    }

    /**
     * PID 文件名
     */
    public static final String FLUME_PID_FILE = TA_WORK_DIR + "/flume.pid";
    public static final String LOG_BUS_PID_FILE = TA_WORK_DIR + "/logbus.pid";

    /**
     * 日志目录
     */
    public static final String LOG_PATH = TA_WORK_DIR + "/log/";
    /**
     * LOG_PATH ends in a slash, so file names append directly: work dir /opt/lb gives
     * /opt/lb/log/logbus.log.
     */
    public static final String LOG_BUS_LOG_FILE = LOG_PATH + "logbus.log";
    public static final String FLUME_LOG_FILE = LOG_PATH + "flume/flume-info-log.log";
    public static final String FLUME_ERROR_LOG_FILE = LOG_PATH + "flume/flume-error-log.log";

    /**
     * 保存文件偏移目录
     */
    public static final String POSITION_DIR = TA_WORK_DIR + "/position/";

    /**
     * 库文件目录
     */
    public static final String TGA_FLUME_LIB_DIR = TA_WORK_DIR + "/lib/tga-flume-lib/";

    /**
     * 配置文件
     */
    public static final String TGA_FLUME_CONF_DIR = TGA_FLUME_LIB_DIR + "/conf/flume-conf.properties";

    /**
     * 锁状态文件
     */
    public static final String LOCK_FILE = TA_WORK_DIR + "/state.lock";

    /**
     * 速度状态文件
     */
    public static final String SPEED_FILE = LOG_PATH + "status/speed.txt";

    /**
     * Sits beside SPEED_FILE in the log directory's status subfolder.
     */
    public static final String PROGRESS_FILE = LOG_PATH + "status/progress.txt";

    /**
     * 停止flume命令
     */
    public static final String STOP_CMD_MODEL = "kill -15 %s";
    /**
     * The %s slot takes a process id. kill -15 sends SIGTERM, which a process can handle, while
     * kill -9 sends SIGKILL, which it cannot.
     */
    public static final String FORCE_STOP_CMD_MODEL = "kill -9 %s";

    /**
     * 检查进程是否还存活命令
     */
    public static final String PROGRESS_STATE_CHECK_CMD = "ps up %s | grep %s | grep %s | grep -v \" grep \" | grep -v \" ps \" | wc -l";

    /**
     * 进程状态检查间隔
     */
    public static final int CHECK_STATUS_INTERVAL = 3;

    /**
     * 速度计算间隔
     */
    public static final int DEGREE_SPEED_INTERVAL = CHECK_STATUS_INTERVAL;

    /**
     * 待发送文件数量检测间隔
     */
    public static final int DETECTION_FILE_LIMIT_NUMBER_INTERVAL = 1;

    /**
     * logbus 检查间隔
     */
    public static final int LOGBUS_CHECK_INTERVAL = 1;

    /**
     * 组件类型
     */
    public static final String KAFKA_SOURCE = "kafkaSource";
    /**
     * Type keys for sources, channels and sinks, followed by the two removal time units.
     */
    public static final String TAIL_DIR_SOURCE = "tailDirSource";
    public static final String FILE_CHANNEL = "file";
    public static final String MEMORY_CHANNEL = "memory";
    public static final String HTTP_SINK = "http";
    public static final String DAY_REMOVE_UNIT = "DAY";
    public static final String HOUR_REMOVE_UNIT = "HOUR";

    /**
     * kafka 消费模式
     */
    public static final String OFFSET_RESET_EARLIEST = "earliest";
    public static final String OFFSET_RESET_LATEST = "latest";
    /**
     * These match Kafka's auto.offset.reset choices. With none, the consumer throws when no
     * committed offset exists.
     */
    public static final String OFFSET_RESET_NONE = "none";

    public static final String LOGBUS_DEFAULT_APPID = "logbus_default_appid";

    /**
     * 神策默认数据类型
     */
    public static final String DATA_TYPE_SENSORS = "sensors";

    // 阿里云 kafka SSL 文件位置
    public static final String ALI_KAFKA_SSL_TRUSTSTORE_JKS = TGA_FLUME_LIB_DIR + "/resource/aliyun.client.truststore.jks";
    // 华为云 kafka SSL 文件位置
    public static final String HUAWEI_KAFKA_SSL_TRUSTSTORE_JKS = TGA_FLUME_LIB_DIR + "/resource/huaweicloud.client.truststore.jks";

    public static final String TENCENT = "tencent";
    public static final String ALI = "ali";
    public static final String HUAWEI = "huawei";
}
