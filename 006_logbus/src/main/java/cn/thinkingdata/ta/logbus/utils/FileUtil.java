/*
 * Path and folder helpers for tailing, upgrading and cleanup. analysisRegexPath expands a
 * configured TAIL_FILE path into folder-plus-name Files in two ways: by walking the filesystem
 * against a glob, or by resolving one folder segment at a time with nameMatcher. The remaining
 * methods do whole-tree file work: deleting, unzipping with a check on each entry's target,
 * backing folders up relative to a backup root, and overlaying one tree on another.
 */
package cn.thinkingdata.ta.logbus.utils;

import cn.thinkingdata.ta.logbus.matcher.DateMatcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtil {

    private static final Logger logger = LoggerFactory.getLogger(FileUtil.class);

    /**
     * A segment with none of these characters is always taken as a literal folder name and is
     * never listed.
     */
    private static final String REGEX_CHARS = "\\^$|?*+()[]{}";

    /**
     * Expands a TAIL_FILE path. glob: the existing regular files that match it. regex: each directory segment is a
     * literal name, a regex matched against whole directory names, or DATE{format}; the result holds, for each
     * directory reached, a File of that directory and the last segment unchanged. A literal directory that does not
     * exist is kept as it is.
     */
    public static List<File> analysisRegexPath(String path, String matcher) {
        // Any value other than "glob", null included, takes the regex path.
        if ("glob".equals(matcher)) {
            return globFiles(path);
        }
        // Splitting on "/" gives an empty first segment for absolute paths and empty segments for
        // "//"; both are skipped below.
        String[] segments = path.split("/");
        List<File> dirs = new ArrayList<>();
        // A null entry stands for "relative to the working directory", so relative results stay
        // relative.
        dirs.add(path.startsWith("/") ? new File("/") : null);
        for (int i = 0; i < segments.length - 1; i++) {
            String segment = segments[i];
            if (segment.isEmpty()) {
                continue;
            }
            List<File> next = new ArrayList<>();
            for (File dir : dirs) {
                File literal = dir == null ? new File(segment) : new File(dir, segment);
                // An existing folder wins even if its name has regex characters, and a plain name
                // is kept without checking that it exists. For "/data/DATE{YYYYmmDD}/log.*",
                // "/data" is kept literally, and the DATE segment lists the folders under /data.
                if (literal.isDirectory() || !hasRegexChars(segment)) {
                    next.add(literal);
                    continue;
                }
                PathMatcher nameMatcher = nameMatcher(segment);
                // Only subfolders are candidates; a folder that cannot be listed adds nothing to
                // the next level.
                File[] children = (dir == null ? new File(".") : dir).listFiles(File::isDirectory);
                for (File child : children == null ? new File[0] : children) {
                    if (nameMatcher.matches(Paths.get(child.getName()))) {
                        // At the first relative level the bare name is kept, so it is not prefixed
                        // with "./".
                        next.add(dir == null ? new File(child.getName()) : child);
                    }
                }
            }
            dirs = next;
        }
        // The last segment is never matched here; every folder reached gets it appended as it is,
        // wildcards included.
        String last = segments[segments.length - 1];
        return dirs.stream().map(dir -> dir == null ? new File(last) : new File(dir, last)).collect(Collectors.toList());
    }

    /**
     * A directory segment DATE{format} matches names that are such a date, any other segment is a regex of the whole name.
     */
    private static PathMatcher nameMatcher(String segment) {
        if (segment.startsWith("DATE{") && segment.endsWith("}")) {
            return new DateMatcher(segment.substring("DATE{".length(), segment.length() - 1));
        }
        Pattern pattern = Pattern.compile(segment);
        // matches() requires the whole name to match, so "app.*" matches "app1" but the pattern
        // "pp" does not.
        return name -> pattern.matcher(name.toString()).matches();
    }

    private static boolean hasRegexChars(String segment) {
        for (char c : segment.toCharArray()) {
            if (REGEX_CHARS.indexOf(c) >= 0) {
                return true;
            }
        }
        return false;
    }

    private static List<File> globFiles(String glob) {
        String[] segments = glob.split("/");
        StringBuilder base = new StringBuilder(glob.startsWith("/") ? "/" : "");
        for (int i = 0; i < segments.length - 1 && !segments[i].matches(".*[*?\\[{].*"); i++) {
            if (!segments[i].isEmpty()) {
                base.append(segments[i]).append('/');
            }
        }
        // Without a literal prefix the walk starts at ".", and a base folder that does not exist
        // yields an empty list.
        Path basePath = Paths.get(base.length() == 0 ? "." : base.toString());
        if (!Files.isDirectory(basePath)) {
            return Collections.emptyList();
        }
        // Files.walk yields paths starting with the base. When the base is ".", each path is made
        // relative first, so a relative glob can match it.
        PathMatcher pathMatcher = FileSystems.getDefault().getPathMatcher("glob:" + glob);
        // The walk stream holds open directory handles, so it is closed by try-with-resources.
        try (Stream<Path> files = Files.walk(basePath)) {
            return files.filter(Files::isRegularFile)
                    .filter(file -> pathMatcher.matches(basePath.toString().equals(".") ? basePath.relativize(file) : file))
                    .map(Path::toFile).collect(Collectors.toList());
        } catch (IOException e) {
            logger.error("遍历目录失败：" + basePath, e);
            return Collections.emptyList();
        }
    }

    public static void forceDelete(String path) {
        forceDelete(new File(path));
    }

    /**
     * Deletes a file or a folder with its contents; a missing one is no error.
     */
    public static void forceDelete(File file) {
        try {
            // The exists check makes a missing path a silent no-op; other delete failures are
            // logged and not rethrown.
            if (file.exists()) {
                FileUtils.forceDelete(file);
            }
        } catch (IOException e) {
            logger.error("删除失败：" + file, e);
        }
    }

    public static void setAsExecutable(String path) {
        // ownerOnly is false, so every user gets execute permission, not just the owner.
        new File(path).setExecutable(true, false);
    }

    public static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // An entry name that normalizes to a place outside dir throws; entries already
                // extracted stay on disk.
                Path target = dir.resolve(entry.getName()).normalize();
                if (!target.startsWith(dir.normalize())) {
                    throw new IOException("entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    // Parent folders are created because a zip may list a file without a separate
                    // entry for its folder.
                    Files.createDirectories(target.getParent());
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Copies each dir to backupDir + its path below backupDir's parent, where rollback looks for it.
     */
    public static void backUpFolder(String backupDir, List<String> dirs) throws IOException {
        // Paths are taken relative to the backup folder's parent: with backupDir "/opt/lb/backup",
        // "/opt/lb/conf" is copied to "/opt/lb/backup/conf".
        File root = new File(backupDir).getAbsoluteFile().getParentFile();
        for (String dir : dirs) {
            File source = new File(dir).getAbsoluteFile();
            String relative = root.toPath().relativize(source.toPath()).toString();
            // Paths that are not existing folders are skipped silently.
            if (source.isDirectory()) {
                FileUtils.copyDirectory(source, new File(backupDir, relative));
            }
        }
    }

    /**
     * Copies each file under src to the same place under dest, replacing it; files only in dest stay.
     */
    public static void replaceFolder(String src, String dest) throws IOException {
        Path srcPath = Paths.get(src);
        Path destPath = Paths.get(dest);
        List<Path> files;
        // The full file list is collected, and the walk closed, before anything is copied, so the
        // copies do not change a tree that is still being walked.
        try (Stream<Path> walk = Files.walk(srcPath)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path file : files) {
            // Going through toString lets the relative path resolve against dest even if dest is
            // on another filesystem provider.
            Path target = destPath.resolve(srcPath.relativize(file).toString());
            Files.createDirectories(target.getParent());
            try (InputStream in = Files.newInputStream(file)) {
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
            // The execute bit is set to match the source, for all users, and is removed when the
            // source lacks it.
            target.toFile().setExecutable(file.toFile().canExecute(), false);
        }
    }
}
