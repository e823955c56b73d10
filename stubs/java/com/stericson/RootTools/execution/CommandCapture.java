/* Stand-in for CommandCapture of RootTools (stericson), which no registry serves: a Command that keeps its output. */
package com.stericson.RootTools.execution;

import android.util.Log;

public class CommandCapture extends Command {

    private static final String TAG = "CommandCapture";

    private final StringBuilder mOutput = new StringBuilder();

    public CommandCapture(int id, String... command) {
        super(id, command);
    }

    @Override
    public void commandOutput(int id, String line) {
        synchronized (mOutput) {
            mOutput.append(line).append('\n');
        }
        Log.d(TAG, "command " + id + ": " + line);
    }

    @Override
    public void commandTerminated(int id, String reason) {
        Log.w(TAG, "command " + id + " terminated: " + reason);
    }

    @Override
    public void commandCompleted(int id, int exitCode) {
        Log.d(TAG, "command " + id + " exited with " + exitCode);
    }

    @Override
    public String toString() {
        synchronized (mOutput) {
            return mOutput.toString();
        }
    }
}
