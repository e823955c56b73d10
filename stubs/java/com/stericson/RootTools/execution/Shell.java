/*
 * Stand-in for Shell of RootTools (stericson), which no registry serves. It stands in for a rooted
 * phone's shell: commands act on a device folder instead of the real root, the system property
 * "roottools.device" (default target/device), which holds the phone's /system, /data and /sdcard
 * (/system/fonts/X is <device>/system/fonts/X; other paths, the app's own files, are used as they
 * are). The phone is rooted when <device>/system/xbin/su or <device>/system/bin/su exists.
 * /system is read-only until "mount -o remount,rw /system"; a reboot makes it read-only again and
 * is recorded as a line in <device>/reboot.log. It interprets the commands the app and RootTools
 * send: su -c, ls, chmod, cp, rm, mount, reboot. It never touches the real /system.
 */
package com.stericson.RootTools.execution;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Starts no process, unlike RootTools, whose Shell runs sh or su. Here each line is split by
 * tokenize and interpreted in Java by run, which knows su -c, ls, chmod, cp, rm, mount and reboot
 * and gives exit 127 for any other command. Paths under /system, /data and /sdcard are redirected
 * by map into the device folder. Whether a write is allowed is decided by denied, from the shell's
 * root flag and the static sSystemRw, which mount and reboot change and which both shells share.
 * One root and one plain shell are cached until closeAll.
 */
public class Shell {

    private static final String TAG = "RootTools.Shell";
    private static final String DEVICE_PROPERTY = "roottools.device";
    private static final String DEFAULT_DEVICE = "target/device";
    private static final List<String> AREAS = Arrays.asList("system", "data", "sdcard");
    private static final int NOT_FOUND = 127;

    private static Shell sRootShell;
    private static Shell sShell;
    private static boolean sSystemRw;

    private final boolean mRoot;
    private boolean mClosed;

    private Shell(boolean root) {
        mRoot = root;
    }

    /**
     * Grants root only when an su file exists under the device folder, without starting su as
     * RootTools does.
     */
    public static synchronized Shell startRootShell() throws IOException {
        if (sRootShell == null || sRootShell.mClosed) {
            if (!isRooted()) {
                throw new IOException("root access denied: no su in " + device());
            }
            sRootShell = new Shell(true);
        }
        return sRootShell;
    }

    public static synchronized Shell startShell() {
        if (sShell == null || sShell.mClosed) {
            sShell = new Shell(false);
        }
        return sShell;
    }

    public static synchronized void closeAll() {
        if (sRootShell != null) {
            sRootShell.mClosed = true;
            sRootShell = null;
        }
        if (sShell != null) {
            sShell.mClosed = true;
            sShell = null;
        }
    }

    /**
     * Runs every line of the command on the caller's thread and reports completion before
     * returning. In RootTools, add queues the command for background threads and returns at once,
     * so here a caller that waits on the command finds it already finished.
     */
    public Command add(Command command) {
        synchronized (Shell.class) {
            if (mClosed) {
                throw new IllegalStateException("Unable to add commands to a closed shell");
            }
            int exitCode = 0;
            try {
                for (String line : command.lines()) {
                    Log.i(TAG, (mRoot ? "# " : "$ ") + line);
                    exitCode = run(tokenize(line), mRoot, command);
                }
            } catch (IOException | RuntimeException e) {
                command.terminated(e.toString());
                return command;
            }
            command.completed(exitCode);
        }
        return command;
    }

    private static int run(List<String> args, boolean root, Command out) throws IOException {
        if (args.isEmpty()) {
            return 0;
        }
        String name = new File(args.get(0)).getName();
        switch (name) {
            case "su":
                return su(args, out);
            case "ls":
                return ls(args, out);
            case "chmod":
                return chmod(args, root, out);
            case "cp":
                return cp(args, root, out);
            case "rm":
                return rm(args, root, out);
            case "mount":
                return mount(args, root, out);
            case "reboot":
                return reboot(args, root, out);
            default:
                out.output("sh: " + args.get(0) + ": not found");
                return NOT_FOUND;
        }
    }

    private static int su(List<String> args, Command out) throws IOException {
        if (!isRooted()) {
            out.output("sh: su: not found");
            return NOT_FOUND;
        }
        int c = args.indexOf("-c");
        if (c < 0 || c == args.size() - 1) {
            out.output("su: no command given");
            return 1;
        }
        List<String> rest = args.subList(c + 1, args.size());
        return run(rest.size() == 1 ? tokenize(rest.get(0)) : rest, true, out);
    }

    /** Lists the paths that exist (a folder as its own path); exit 1 when one is missing. */
    private static int ls(List<String> args, Command out) {
        int exit = 0;
        for (String path : args.subList(1, args.size())) {
            if (path.startsWith("-")) {
                continue;
            }
            if (map(path).exists()) {
                out.output(path);
            } else {
                out.output("ls: " + path + ": No such file or directory");
                exit = 1;
            }
        }
        return exit;
    }

    private static int chmod(List<String> args, boolean root, Command out) {
        if (args.size() < 3) {
            out.output("chmod: need MODE and FILE");
            return 1;
        }
        int mode;
        try {
            mode = Integer.parseInt(args.get(1), 8);
        } catch (NumberFormatException e) {
            out.output("chmod: bad mode: " + args.get(1));
            return 1;
        }
        int exit = 0;
        for (String path : args.subList(2, args.size())) {
            File f = map(path);
            String denied = denied(path, root);
            if (!f.exists()) {
                out.output("chmod: " + path + ": No such file or directory");
                exit = 1;
            } else if (denied != null) {
                out.output("chmod: " + path + ": " + denied);
                exit = 1;
            } else {
                try {
                    Files.setPosixFilePermissions(f.toPath(), permissions(mode));
                } catch (IOException | UnsupportedOperationException e) {
                    out.output("chmod: " + path + ": " + e.getMessage());
                    exit = 1;
                }
            }
        }
        return exit;
    }

    private static int cp(List<String> args, boolean root, Command out) throws IOException {
        List<String> paths = new ArrayList<>();
        boolean preserve = false;
        for (String a : args.subList(1, args.size())) {
            if (a.startsWith("-") && paths.isEmpty()) {
                preserve |= a.contains("p");
            } else {
                paths.add(a);
            }
        }
        if (paths.size() != 2) {
            out.output("cp: need SOURCE and DEST");
            return 1;
        }
        File src = map(paths.get(0));
        File dst = map(paths.get(1));
        if (!src.isFile()) {
            out.output("cp: " + paths.get(0) + ": No such file or directory");
            return 1;
        }
        if (!root && "data".equals(area(paths.get(0)))) {
            out.output("cp: " + paths.get(0) + ": Permission denied");
            return 1;
        }
        String denied = denied(paths.get(1), root);
        if (denied != null) {
            out.output("cp: " + paths.get(1) + ": " + denied);
            return 1;
        }
        if (dst.isDirectory()) {
            dst = new File(dst, src.getName());
        }
        File parent = dst.getAbsoluteFile().getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            out.output("cp: " + paths.get(1) + ": No such file or directory");
            return 1;
        }
        if (preserve) {
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.COPY_ATTRIBUTES);
        } else {
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return 0;
    }

    private static int rm(List<String> args, boolean root, Command out) {
        boolean recursive = false;
        boolean force = false;
        int exit = 0;
        for (String a : args.subList(1, args.size())) {
            if (a.startsWith("-") && a.length() > 1) {
                recursive |= a.contains("r") || a.contains("R");
                force |= a.contains("f");
                continue;
            }
            File f = map(a);
            String denied = denied(a, root);
            if (!f.exists()) {
                if (!force) {
                    out.output("rm: " + a + ": No such file or directory");
                    exit = 1;
                }
            } else if (denied != null) {
                out.output("rm: " + a + ": " + denied);
                exit = 1;
            } else if (f.isDirectory() && !recursive) {
                out.output("rm: " + a + ": is a directory");
                exit = 1;
            } else if (!delete(f)) {
                out.output("rm: " + a + ": cannot remove");
                exit = 1;
            }
        }
        return exit;
    }

    private static int mount(List<String> args, boolean root, Command out) {
        int o = args.indexOf("-o");
        if (o < 0 || o + 2 >= args.size() || !args.get(o + 1).startsWith("remount,")) {
            out.output("mount: only -o remount,rw|ro PATH is supported");
            return 1;
        }
        String mode = args.get(o + 1).substring("remount,".length());
        String path = args.get(args.size() - 1);
        if (!root) {
            out.output("mount: Operation not permitted");
            return 1;
        }
        if (!mode.equals("rw") && !mode.equals("ro")) {
            out.output("mount: bad mode: " + mode);
            return 1;
        }
        // the mount point is the area (/system, /data, /sdcard) the path lies in
        String area = area(path);
        if (area != null && !new File(device(), area).isDirectory()) {
            out.output("mount: /" + area + ": No such file or directory");
            return 1;
        }
        if ("system".equals(area)) {
            sSystemRw = mode.equals("rw");
        }
        return 0;
    }

    private static int reboot(List<String> args, boolean root, Command out) throws IOException {
        if (!root) {
            out.output("reboot: Operation not permitted");
            return 1;
        }
        sSystemRw = false;
        File log = new File(device(), "reboot.log");
        try (Writer w = new FileWriter(log, true)) {
            w.write(String.join(" ", args) + "\n");
        }
        Log.i(TAG, "phone rebooted (" + log + ")");
        return 0;
    }

    /** Why a root or plain shell may not change this path, or null when it may. */
    private static String denied(String path, boolean root) {
        String area = area(path);
        if (("system".equals(area) || "data".equals(area)) && !root) {
            return "Permission denied";
        }
        if ("system".equals(area) && !sSystemRw) {
            return "Read-only file system";
        }
        return null;
    }

    /** "system", "data" or "sdcard" for a path of the phone (or inside the device folder), else null. */
    private static String area(String path) {
        String p = new File(path).getAbsolutePath();
        String dev = device().getAbsolutePath() + File.separator;
        if (p.startsWith(dev)) {
            p = "/" + p.substring(dev.length());
        } else if (!path.startsWith("/")) {
            return null;
        }
        String[] parts = p.split("/+");
        return parts.length > 1 && AREAS.contains(parts[1]) ? parts[1] : null;
    }

    /** The file that stands for a path of the phone. */
    private static File map(String path) {
        String p = new File(path).getAbsolutePath();
        if (area(path) == null || p.startsWith(device().getAbsolutePath() + File.separator)) {
            return new File(p);
        }
        return new File(device(), p.replaceFirst("^/+", ""));
    }

    private static File device() {
        return new File(System.getProperty(DEVICE_PROPERTY, DEFAULT_DEVICE)).getAbsoluteFile();
    }

    private static boolean isRooted() {
        return new File(device(), "system/xbin/su").isFile() || new File(device(), "system/bin/su").isFile();
    }

    private static boolean delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        return f.delete();
    }

    /**
     * Keeps only the nine rwx bits, so 4755 sets the same permissions as 755, whereas a device
     * chmod would also set the setuid bit.
     */
    private static Set<PosixFilePermission> permissions(int mode) {
        Set<PosixFilePermission> set = EnumSet.noneOf(PosixFilePermission.class);
        PosixFilePermission[] order = {
            PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE,
            PosixFilePermission.GROUP_READ, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_EXECUTE,
            PosixFilePermission.OTHERS_READ, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_EXECUTE,
        };
        for (int i = 0; i < order.length; i++) {
            if ((mode & (1 << (8 - i))) != 0) {
                set.add(order[i]);
            }
        }
        return set;
    }

    /** Splits a command line into words; '...' and "..." quote, a backslash escapes the next character. */
    private static List<String> tokenize(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        char quote = 0;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (quote != 0) {
                if (ch == quote) {
                    quote = 0;
                } else if (ch == '\\' && quote == '"' && i + 1 < line.length()) {
                    word.append(line.charAt(++i));
                } else {
                    word.append(ch);
                }
            } else if (Character.isWhitespace(ch)) {
                if (word != null) {
                    words.add(word.toString());
                    word = null;
                }
            } else {
                if (word == null) {
                    word = new StringBuilder();
                }
                if (ch == '"' || ch == '\'') {
                    quote = ch;
                } else if (ch == '\\' && i + 1 < line.length()) {
                    word.append(line.charAt(++i));
                } else {
                    word.append(ch);
                }
            }
        }
        if (word != null) {
            words.add(word.toString());
        }
        return words;
    }
}
