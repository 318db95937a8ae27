/*
 * Collects app, locale, time zone and network details from the Android Context and appends them
 * one key at a time to the ad request query string. buildParams is the only entry point, and the
 * owner must set placementId before calling it. Any exception while gathering values, whether from
 * the package lookup or from system services, makes it return null instead of a partial string.
 */
package jp.obnotia.vamp;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.TimeZone;

import jp.obnotia.vamp.util.AdvertisingIdUtils;
import jp.obnotia.vamp.util.RetryCounter;

/**
 * Builds the ad request query string; placementId defaults to empty and is sent as is.
 */
final class RequestParams {
	String placementId = "";
	Context context;

	public RequestParams(Context context) {
		this.context = context;
	}

	final String buildParams(boolean forcePreview) {

		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);

			String appName = manager.getApplicationLabel(context.getApplicationInfo()).toString();
			String bundle = context.getPackageName();

			String version = info.versionName;

			StringBuilder params = new StringBuilder();
			RetryCounter.appendQueryParam(params, "posall", "5SSPLOC");
			RetryCounter.appendQueryParam(params, "id", placementId);
			RetryCounter.appendQueryParam(params, "sdktype", "1");
			RetryCounter.appendQueryParam(params, "sdkver", VAMP.SDKVersion());  // SDKのバージョン
			// Only the app name and bundle id are URL-encoded here. The other values are appended
			// exactly as read.
			RetryCounter.appendQueryParam(params, "appname", URLEncoder.encode(appName, "utf-8")); // アプリ名
			RetryCounter.appendQueryParam(params, "appbundle", URLEncoder.encode(bundle, "utf-8")); // bundle id
			RetryCounter.appendQueryParam(params, "appver", version); // app version
			RetryCounter.appendQueryParam(params, "lang", Locale.getDefault().getLanguage()); // twoletter
			RetryCounter.appendQueryParam(params, "locale", Locale.getDefault().toString()); // locale
			RetryCounter.appendQueryParam(params, "tz", TimeZone.getDefault().getID()); // timezone

			ConnectivityManager cm;
			cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo nInfo = cm.getActiveNetworkInfo();
			// Network types other than Wi-Fi and mobile leave networktype as an empty string.
			String nwType = "";
			switch (nInfo.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				nwType = "wifi";
				break;
			case ConnectivityManager.TYPE_MOBILE:
				nwType = "carrier";
				break;
			}
			RetryCounter.appendQueryParam(params, "networktype", nwType);

			// The advertising id is sent only when ad tracking is not limited and the id is
			// non-empty.
			if ((AdvertisingIdUtils.isLimitAdTracking() == false)) {
				String value = AdvertisingIdUtils.getAdvertisingId();
				if (value.length() > 0) {
					RetryCounter.appendQueryParam(params, "advertising_id", value);
				}
			}

			RetryCounter.appendQueryParam(params, "t", "json3");

			// When forcePreview is true, nortb=1 is appended after the format key.
			if (forcePreview) {
				RetryCounter.appendQueryParam(params, "nortb", "1");
			}

			return params.toString();

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
