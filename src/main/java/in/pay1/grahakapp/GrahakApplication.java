package in.pay1.grahakapp;

import android.app.Application;

import in.pay1.grahakapp.analytics.Pay1Analytics;

/**
 * Starts the analytics loggers once for the whole app.
 */
public class GrahakApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Pay1Analytics.init(this);
    }
}
