/*
 * Lazily creates one Handler bound to the main Looper, so runnables posted from any thread run on
 * the UI thread. getInstance is synchronized, so concurrent first calls from worker threads still
 * create a single instance.
 */
package cn.ixrivel.lgyxscanner.net;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程上的唯一 Handler，把网络回调切换到 UI 线程。
 */
public class MainHandler extends Handler {
    private static MainHandler instance;

    private MainHandler() {
        super(Looper.getMainLooper());
    }

    public static synchronized MainHandler getInstance() {
        if (instance == null) {
            instance = new MainHandler();
        }
        return instance;
    }
}
