/*
 * Wraps one shared OkHttp client behind a lazily created singleton and sends asynchronous GET and
 * form POST requests, handing each result to a CustomCallBack. Each request method records the URL
 * on the callback, builds the request, creates a call on the singleton's client and enqueues it.
 * It returns the Call so the caller can cancel it. The client is built on first use with a
 * 6-second connect and read timeout and no retry after a connection failure.
 */
package cn.ixrivel.lgyxscanner.net;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class NetworkUtils {
    public NetworkUtils() {
        mFixedThreadExecutor = Executors.newFixedThreadPool(THREAD_COUNT);
    }

    /**
     * Twice the processor count plus one; with 4 cores this gives 9 threads.
     */
    private static final int THREAD_COUNT = Runtime.getRuntime().availableProcessors() * 2 + 1;
    /**
     * In milliseconds, used for both the connect and the read timeout, so 6 seconds each.
     */
    private static final int TIME_OUT = 6000;
    private static NetworkUtils instance;
    private OkHttpClient ohc;
    private static ExecutorService mFixedThreadExecutor;    // 定长的线程池
    public final String TAG = getClass().getSimpleName();

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner one stops two threads that both saw null from each building an instance.
     */
    public static NetworkUtils getInstance() {
        if (instance == null) {
            synchronized (NetworkUtils.class) {
                if (instance == null) {
                    instance = new NetworkUtils();
                }
            }
        }
        return instance;
    }

    /**
     * Builds the client on its first call and reuses it afterwards, so every request shares its
     * connection pool and timeouts.
     */
    private OkHttpClient getOkHttpClient() {
        if (ohc == null) {
            ohc = new OkHttpClient.Builder()
                    //设置连接超时
                    .connectTimeout(TIME_OUT, TimeUnit.MILLISECONDS)
                            //设置读取数据超时
                    .readTimeout(TIME_OUT, TimeUnit.MILLISECONDS)
                            //失败后是否重新连接
                    .retryOnConnectionFailure(false)
                    .build();
        }
        return ohc;
    }

    public Call get(String url, CustomCallBack callBack) {
        callBack.setUrl(url);
        Request request = new Request.Builder()
                .url(url)
                .method("GET", null)
                .build();
        Call call = getInstance().getOkHttpClient().newCall(request);
        // enqueue returns at once and runs the request on OkHttp's dispatcher threads; the outcome
        // arrives only through callBack.
        call.enqueue(callBack);
        return call;
    }

    public Call get(String url, CustomCallBack callBack, String tag) {
        callBack.setUrl(url);
        Request request = new Request.Builder()
                .url(url)
                .method("GET", null)
                .build();
        Call call = getInstance().getOkHttpClient().newCall(request);
        call.enqueue(callBack);
        return call;
    }

    // params 按 键、值、键、值…… 的顺序排列
    public Call post(String url, CustomCallBack callBack, String[] params) {
        callBack.setUrl(url);
        FormBody.Builder builder = new FormBody.Builder();
        String key = null;
        // Even indexes are keys and odd ones are values, so {"a","1","b",null} adds a=1 and b="",
        // and a trailing key with no value is dropped.
        for (int i = 0; i < params.length; i++) {
            if (i % 2 == 0)
                key = params[i];
            else
                builder.add(key, params[i] == null ? "" : params[i]);
        }
        FormBody body = builder.build();
        Request request = new Request.Builder()
                .url(url).post(body).build();
        Call call = getInstance().getOkHttpClient().newCall(request);
        call.enqueue(callBack);
        return call;
    }
}
