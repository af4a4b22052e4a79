/*
 * Fans app analytics out to Firebase Analytics and the Facebook AppEventsLogger, held in static
 * fields that init fills from the Application. Each property value is turned into a string with
 * toString and put in a Bundle. logEvents and updateUserProperties skip any backend whose field is
 * still null.
 */
package in.pay1.grahakapp.analytics;

import android.app.Application;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

public class Pay1Analytics {
	private static FirebaseAnalytics mFirebaseAnalytics;
	private static AppEventsLogger logger;

	/**
	 * If getInstance or newLogger throws, the exception is printed and any field not yet set stays
	 * null, so later calls skip that backend.
	 */
	public static void init(Application context){
		try {
			mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
			logger = AppEventsLogger.newLogger(context);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	public static void updateUserProperties(HashMap<String,Object> properties) {
		try {
			Bundle userInfo=new Bundle();
			for (Map.Entry<String, Object> entry : properties.entrySet()) {
				userInfo.putString(entry.getKey(),entry.getValue().toString());

				if(mFirebaseAnalytics!=null)
					mFirebaseAnalytics.setUserProperty(entry.getKey(),entry.getValue().toString());

				if(logger!=null) {
					// userInfo gains one entry per loop pass, so this call runs once per entry,
					// each time with every entry added so far; the empty lambda ignores the
					// response.
					AppEventsLogger.updateUserProperties(userInfo, response -> {

					});
				}
			}

		}catch (Exception e){
			e.printStackTrace();
		}
	}

	public static void setUserId(String mobileNo) {

		mFirebaseAnalytics.setUserId(mobileNo);
	}
	/**
	 * With no try block here, a null map value makes toString throw and the exception reaches the
	 * caller.
	 */
	public static void logEvents(String eventName,HashMap<String,Object> properties) {
		Bundle params = new Bundle();
		for (Map.Entry<String, Object> entry : properties.entrySet()) {
			params.putString(entry.getKey(),entry.getValue().toString());
		}
		if(mFirebaseAnalytics!=null)
			mFirebaseAnalytics.logEvent(eventName, params);

		if(logger!=null)
			logger.logEvent(eventName,params);
	}
}
