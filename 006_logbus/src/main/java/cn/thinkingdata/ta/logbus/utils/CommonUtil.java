/*
 * Helpers shared across logbus, in four groups: reading text from the classpath or disk, tracking
 * tail positions, host and file identity, and hashing. Tail positions are kept in a JSON array of
 * objects with "file" and "pos", plus "inode" for inode-keyed readers. Both loaders read that
 * array through readPositionFile, so a missing, empty or unreadable file yields an empty map
 * rather than an exception. savePositionFile is the inverse of the inode loader: it takes the
 * positions map and the files map that the loader filled, prunes both in place, and rewrites the
 * JSON.
 */
package cn.thinkingdata.ta.logbus.utils;

import cn.thinkingdata.ta.logbus.config.TaLogBusContents;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.hash.Hashing;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared helpers of logbus and the Flume plug-in; inside the agent only guava 11.0.2 calls may be used here.
 */
public class CommonUtil {

    private static final Logger logger = LoggerFactory.getLogger(CommonUtil.class);

    /**
     * The text of a classpath resource, e.g. "/usage.txt".
     */
    public static String getContentFromResFile(String resource) throws IOException {
        // try-with-resources closes the stream after reading; getResourceAsStream gives null
        // rather than throwing, so the null check turns a missing resource into an IOException.
        try (InputStream in = CommonUtil.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException("resource " + resource + " not found");
            }
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    /**
     * Reads the whole file as UTF-8 and throws IOException when the path is missing or unreadable.
     */
    public static String getContentFromFile(String file) throws IOException {
        return FileUtils.readFileToString(new File(file), StandardCharsets.UTF_8);
    }

    /**
     * One path segment: a '*' that does not follow a '.' becomes ".*"; anything else stays as it is.
     */
    public static String fixFilePattern(String segment) {
        // Null and star-free segments are returned as the same object, so no builder is made for
        // them.
        if (segment == null || !segment.contains("*")) {
            return segment;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < segment.length(); i++) {
            char c = segment.charAt(i);
            // For example, "log*" becomes "log.*", ".*" is left alone, and "a**" becomes "a.*.*",
            // because the second star follows a '*' rather than a '.'.
            if (c == '*' && (i == 0 || segment.charAt(i - 1) != '.')) {
                sb.append('.');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Reads a taildir_position.json: file -> position. A missing or empty file is an empty map.
     */
    public static Map<String, Long> loadPositionFile(String positionFile) {
        // A LinkedHashMap keeps the order of the JSON array; if a file is listed twice, its later
        // entry wins.
        Map<String, Long> positions = new LinkedHashMap<>();
        JSONArray array = readPositionFile(positionFile);
        for (int i = 0; i < array.size(); i++) {
            JSONObject position = array.getJSONObject(i);
            positions.put(position.getString("file"), position.getLong("pos"));
        }
        return positions;
    }

    /**
     * Reads a taildir_position.json for those that follow a file by its inode: inode -> position, and inode -> file
     * into files.
     */
    public static Map<Long, Long> loadPositionFile(String positionFile, Map<Long, String> files) {
        Map<Long, Long> positions = new LinkedHashMap<>();
        JSONArray array = readPositionFile(positionFile);
        for (int i = 0; i < array.size(); i++) {
            JSONObject position = array.getJSONObject(i);
            positions.put(position.getLong("inode"), position.getLong("pos"));
            // The caller's files map is filled as a side effect, keyed by the same inode, so it
            // can be passed straight back to savePositionFile.
            files.put(position.getLong("inode"), position.getString("file"));
        }
        return positions;
    }

    private static JSONArray readPositionFile(String positionFile) {
        File file = new File(positionFile);
        try {
            // A present but empty file parses to null, and that is turned into an empty array just
            // like an absent file.
            JSONArray array = file.exists() ? JSONArray.parseArray(FileUtils.readFileToString(file, StandardCharsets.UTF_8)) : null;
            return array == null ? new JSONArray() : array;
        } catch (Exception e) {
            // Any read or parse error is logged and treated as "no positions", so tailing starts
            // from scratch rather than failing.
            logger.error("读取position文件失败：" + positionFile, e);
            return new JSONArray();
        }
    }

    /**
     * Writes inode -> position as a taildir_position.json, each under the name that its file has now: the one in
     * files or, when that name holds another file, the sibling with the inode. A file found under neither is left
     * out and forgotten in both maps.
     */
    public static void savePositionFile(String positionFile, Map<Long, Long> positions, Map<Long, String> files) {
        JSONArray array = new JSONArray();
        // The explicit iterator lets entries be removed from the caller's positions map while
        // looping, without a ConcurrentModificationException.
        for (Iterator<Map.Entry<Long, Long>> entries = positions.entrySet().iterator(); entries.hasNext(); ) {
            Map.Entry<Long, Long> entry = entries.next();
            // An inode with no entry in files gives null here and is dropped with the others that
            // cannot be found.
            String file = currentFile(entry.getKey(), files.get(entry.getKey()));
            if (file == null) {
                entries.remove();
                files.remove(entry.getKey());
                continue;
            }
            // The files map is updated to the renamed path, so the next save checks that path
            // first.
            files.put(entry.getKey(), file);
            // The ordered fastjson object writes the keys in the order inode, pos, file.
            JSONObject position = new JSONObject(true);
            position.put("inode", entry.getKey());
            position.put("pos", entry.getValue());
            position.put("file", file);
            array.add(position);
        }
        try {
            // The file is rewritten from scratch each time; a write failure is only logged, and
            // the maps have already been pruned and updated.
            FileUtils.writeStringToFile(new File(positionFile), array.toJSONString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.error("写入position文件失败：" + positionFile, e);
        }
    }

    /**
     * Finds where the file with this inode lives now: the recorded path if it still has that
     * inode, otherwise a same-named-folder sibling. A rename into another folder is not followed.
     */
    private static String currentFile(long inode, String file) {
        if (file == null) {
            return null;
        }
        File known = new File(file).getAbsoluteFile();
        if (hasInode(known, inode)) {
            return file;
        }
        // listFiles gives null when the folder is gone or unreadable, and that counts as no
        // siblings.
        File[] siblings = known.getParentFile().listFiles();
        for (File sibling : siblings == null ? new File[0] : siblings) {
            if (hasInode(sibling, inode)) {
                return sibling.getPath();
            }
        }
        return null;
    }

    /**
     * Any attribute failure, such as a vanished file or a filesystem without "unix" attributes,
     * counts as a mismatch instead of aborting the save.
     */
    private static boolean hasInode(File file, long inode) {
        try {
            return getInode(file) == inode;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * This host's first non-loopback IPv4 address, or 127.0.0.1.
     */
    public static String getIp() {
        try {
            // Interfaces and addresses are checked in the order the JDK lists them; the first IPv4
            // address that is not loopback wins.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (IOException e) {
            // SocketException is an IOException, so a failed enumeration falls through to the
            // loopback default.
            logger.error("获取IP失败", e);
        }
        return "127.0.0.1";
    }

    /**
     * The hex MD5 of the UTF-8 bytes. "%02x" on a byte prints two lowercase digits, a negative
     * byte as its unsigned value, so the result is always 32 characters.
     */
    public static String getMD5Str(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean delFile(String path) {
        // Gives false, not an exception, when the file is missing or cannot be deleted.
        return new File(path).delete();
    }

    public static long getDev(File file) throws IOException {
        // The "unix" attribute view exists only on Unix-like filesystems; elsewhere
        // Files.getAttribute throws rather than returning a value.
        return ((Number) Files.getAttribute(file.toPath(), "unix:dev")).longValue();
    }

    public static long getInode(File file) throws IOException {
        return ((Number) Files.getAttribute(file.toPath(), "unix:ino")).longValue();
    }

    /**
     * Murmur3 32-bit hash of the UTF-8 bytes of id, as an index 0..num-1.
     */
    public static int hashIndexWithMurmur3(String id, int num) {
        // The same id always gives the same index for a given num, so records with one id go to
        // the same slot.
        int hash = Hashing.murmur3_32().hashBytes(id.getBytes(StandardCharsets.UTF_8)).asInt();
        // Java's % keeps the sign of the hash, so the second step moves negatives into range: hash
        // -7, num 3 gives -7 % 3 = -1, then (-1 + 3) % 3 = 2.
        return (hash % num + num) % num;
    }

    /**
     * True when lib/tga-flume-lib/conf/reset.flag says "true".
     */
    public static boolean getResetFlagByFile() {
        File resetFlagFile = new File(TaLogBusContents.TGA_FLUME_LIB_DIR + "conf/reset.flag");
        try {
            // The file content is trimmed, so a trailing newline still counts as "true"; a missing
            // file is false without any read.
            return resetFlagFile.exists() && "true".equals(getContentFromFile(resetFlagFile.getPath()).trim());
        } catch (IOException e) {
            logger.error("读取reset.flag失败", e);
            return false;
        }
    }
}
