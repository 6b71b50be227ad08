package cn.ixrivel.lgyxscanner.net;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * OkHttp calls onFailure and onResponse on its own worker thread; each outcome is wrapped in a
 * Runnable and posted to MainHandler, so subclasses receive onError or onSuccess there instead.
 */
public abstract class CustomCallBack implements Callback {

    private String url;

    @Override
    public void onFailure(Call call, IOException e) {
        if (e != null)
            e.printStackTrace();
        MainHandler.getInstance().post(new FailureRunnable(call, e));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (response != null && response.body() != null) {
            // The body is read here, before posting, because it can be consumed only once and
            // reading it does IO; a body that fails to arrive whole goes to onError. The HTTP
            // status is not checked, so error responses with a body still reach onSuccess.
            try {
                String result = response.body().string();
                MainHandler.getInstance().post(new SuccessRunnable(call, result));
            } catch (IOException e) {
                onFailure(call, e);
            }
        } else {
            // A missing response or body becomes onError with a new IOException, so subclasses see
            // only two outcomes.
            MainHandler.getInstance().post(new PostRunnable(call));
        }
    }

    public abstract void onError(Call call, IOException e);

    public abstract void onSuccess(Call call, String result);

    /**
     * 设置CallBack绑定的Url
     *
     * @param url
     */
    public void setUrl(String url) {
        this.url = url;
    }

    class FailureRunnable implements Runnable {
        private Call mCall;
        private IOException mIOException;

        public FailureRunnable(Call call, IOException exception) {
            mCall = call;
            mIOException = exception;
        }

        @Override
        public void run() {
            onError(mCall, mIOException);
        }
    }

    class SuccessRunnable implements Runnable {
        private Call mCall;
        private String mResult;

        public SuccessRunnable(Call call, String result) {
            mCall = call;
            mResult = result;
        }

        @Override
        public void run() {
            onSuccess(mCall, mResult);
        }
    }

    class PostRunnable implements Runnable {
        private Call mCall;

        public PostRunnable(Call call) {
            mCall = call;
        }

        @Override
        public void run() {
            onError(mCall, new IOException("response or body = null"));
        }
    }
}
