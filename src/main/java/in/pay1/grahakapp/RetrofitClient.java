package in.pay1.grahakapp;

import android.os.Handler;
import android.os.Looper;

import in.pay1.grahakapp.utils.Constant;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds Retrofit on Constant.BASE_URL as it stands at the call, with Gson for the replies.
 * Callbacks are posted to the main thread, where the screens touch their views.
 */
public class RetrofitClient {
    public static Retrofit getRetrofit() {
        Handler mainThread = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(Constant.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(mainThread::post)
                .build();
    }
}
