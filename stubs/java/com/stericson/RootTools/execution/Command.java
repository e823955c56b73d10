/*
 * Stand-in for Command of RootTools (stericson), which no registry serves: a shell command of one
 * or more lines, run by Shell.add. Shell reports each output line, then the exit code (or why it
 * was terminated), and wakes whoever waits on the command.
 */
package com.stericson.RootTools.execution;

public abstract class Command {

    private final int mId;
    private final String[] mCommand;
    private boolean mFinished;

    public Command(int id, String... command) {
        mId = id;
        mCommand = command;
    }

    public abstract void commandOutput(int id, String line);

    public abstract void commandTerminated(int id, String reason);

    public abstract void commandCompleted(int id, int exitCode);

    public synchronized boolean isFinished() {
        return mFinished;
    }

    String[] lines() {
        return mCommand;
    }

    void output(String line) {
        commandOutput(mId, line);
    }

    void completed(int exitCode) {
        commandCompleted(mId, exitCode);
        finish();
    }

    void terminated(String reason) {
        commandTerminated(mId, reason);
        finish();
    }

    private synchronized void finish() {
        mFinished = true;
        notifyAll();
    }
}
