/*
 * Stand-in for RootTools (stericson), which no registry serves. It stands in for a rooted phone:
 * its file calls run as commands in Shell, which acts on a device folder (the system property
 * "roottools.device", default target/device) holding the phone's /system, /data and /sdcard, so
 * copying a font to /system/fonts/X writes <device>/system/fonts/X. It never touches the real /system.
 */
package com.stericson.RootTools;

import android.util.Log;

import com.stericson.RootTools.execution.Command;
import com.stericson.RootTools.execution.Shell;

import java.io.IOException;

public class RootTools {

    private static final String TAG = "RootTools";

    public static Shell getShell(boolean root) throws IOException {
        return root ? Shell.startRootShell() : Shell.startShell();
    }

    public static void closeAllShells() throws IOException {
        Shell.closeAll();
    }

    public static boolean remount(String path, String mode) {
        return run("mount -o remount," + mode.toLowerCase() + " " + quote(path));
    }

    public static boolean copyFile(String source, String destination, boolean remountAsRw,
            boolean preserveFileDate) {
        if (remountAsRw) {
            remount(destination, "rw");
        }
        return run("cp " + (preserveFileDate ? "-fp " : "-f ") + quote(source) + " " + quote(destination));
    }

    public static boolean deleteFileOrDirectory(String target, boolean remountAsRw) {
        if (remountAsRw) {
            remount(target, "rw");
        }
        return run("rm -r " + quote(target));
    }

    /** Whether the file or folder exists on the phone (listed by a plain shell, as RootTools does). */
    public static boolean exists(String file) {
        return run(Shell.startShell(), "ls " + quote(file));
    }

    /** Runs one line in the root shell; true when it exits with 0. */
    private static boolean run(String line) {
        try {
            return run(Shell.startRootShell(), line);
        } catch (IOException e) {
            Log.w(TAG, line + ": " + e.getMessage());
            return false;
        }
    }

    private static boolean run(Shell shell, String line) {
        final int[] exit = {-1};
        Command command = new Command(0, line) {
            @Override
            public void commandOutput(int id, String output) {
                Log.d(TAG, output);
            }

            @Override
            public void commandTerminated(int id, String reason) {
                Log.w(TAG, line + ": " + reason);
            }

            @Override
            public void commandCompleted(int id, int exitCode) {
                exit[0] = exitCode;
            }
        };
        shell.add(command);
        synchronized (command) {
            while (!command.isFinished()) {
                try {
                    command.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return exit[0] == 0;
    }

    private static String quote(String path) {
        return "\"" + path.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
