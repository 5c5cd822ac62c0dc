/*
 * Thread base class whose run calls onRun, which subclasses override. cancel only sets a flag,
 * which onRun has to poll through isCancelled to stop.
 */
package com.dalvolor.plugincommons;

public class PluginWorkerThread extends Thread {
    private boolean isCancelled = false;

    @Override
    public void start() {
        super.start();
    }

    @Override
    public void run() {
        onRun();
    }

    protected void onRun() {
    }

    protected boolean isCancelled() {
        return isCancelled;
    }

    public void cancel() {
        isCancelled = true;
    }
}
