/*
 * Represents one ad entry from the server response and decides in the constructor whether it can
 * be used. An entry carrying VAST XML is bound to the fixed VAST mediation classes. Otherwise the
 * mediation block under creative_params supplies the ad id, the parameters and the class names.
 * The entry is flagged invalid if its classes cannot be loaded, if its type lacks the low bit, or
 * if its mediation class is not the VAMP one, and AdList uses that flag to drop it.
 */
package jp.obnotia.vamp;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import jp.obnotia.vamp.util.Logger;

class MediationItem {
	private String scheduleId = "";
	private String beaconUrl = "";
	private String vastXml = "";
	private String startUrl = "";
	private String completeUrl = "";

	private int weight = 0;
	private String adId = "";
	private String mediationClass = "";
	private String param = "";
	private String adnwClass = "";
	/**
	 * Set by the constructor on any rejection. Fields parsed before the rejection keep their
	 * values.
	 */
	private boolean invalid = false;

	public MediationItem(String scheduleId, JSONObject json) {
		if (json == null) {
			invalid = true;
			return;
		}

		this.scheduleId = scheduleId;
		beaconUrl = json.optString("beacon");
		vastXml = json.optString("vastxml");
		startUrl = json.optString("start");
		completeUrl =json.optString("complete");
		weight = json.optInt("weight");

		// VAST entries skip the mediation block entirely, so adId and param stay empty for them.
		if (!hasVastXml()) {
			try {
				final JSONObject creativeParams = json.getJSONObject("creative_params");
				final JSONObject mediation = creativeParams.getJSONObject("mediation");
				adId = mediation.optString("adid");
				mediationClass = mediation.optString("class");
				param = mediation.optString("param");

				// Example: type 3 passes because its low bit is 1. Type 2, and any negative type
				// such as -1, is rejected.
				int type = mediation.optInt("type");
				// param is read twice, first as a string above and then as an object here. If
				// param is not an object, this throws and invalidates the entry.
				final JSONObject params = mediation.getJSONObject("param");
				adnwClass = params.optString("className");

				if ((type < 0) || (((type & 1) == 1) == false)) {
					// mediationじゃないadnwだった場合は除外する
					Logger.debug("Not mediation type.(" + adnwClass + ")");
					invalid = true;
					return;
				}
			} catch (JSONException e) {
				invalid = true;
				return;
			}
		} else {
			mediationClass = "jp.obnotia.vamp.mediation.VAMPMediation";
			adnwClass = "jp.obnotia.vamp.mediation.adnw.VASTMediation";
		}

		// Class.forName confirms that both named classes are present in the app before the entry
		// is accepted.
		if (!classExists(mediationClass)) {
			Logger.debug("Not found class.(" + mediationClass + ")");
			invalid = true;
			return;
		}
		if (!classExists(adnwClass)) {
			Logger.debug("Not found class.(" + adnwClass + ")");
			invalid = true;
			return;
		}
		if (!"jp.obnotia.vamp.mediation.VAMPMediation".equals(mediationClass)) {
			// mediationじゃないadnwだった場合は除外する
			Logger.debug("Not mediation class.(" + adnwClass + ")");
			invalid = true;
			return;
		}
	}

	private static boolean classExists(String className) {
		if (className == null || className.length() < 1) {
			return false;
		}
		
		try {
			Class.forName(className);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	public final boolean hasVastXml() {
		if (vastXml == null || vastXml.length() < 1) {
			return false;
		}

		return true;
	}

	public final String getLocationId() {
		return scheduleId;
	}

	/**
	 * beacon may hold a markup snippet. The src of the first img tag is returned, or null if that
	 * tag has no src. If no img tag is found or parsing fails, the raw beacon string comes back
	 * unchanged.
	 */
	public final String getImageUrl() {
		if (beaconUrl == null || beaconUrl.length() < 1) {
			return beaconUrl;
		}

		final XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(new StringReader(beaconUrl));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_TAG:
						String name = parser.getName();
						if ("img".equals(name)) {
							return parser.getAttributeValue(null,"src");
						}
						break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {

		} catch (IOException e) {

		}

		return beaconUrl;
	}

	public final String getVastXml() {
		return vastXml;
	}

	public final String getStartUrl() {
		return startUrl;
	}

	public final String getCompleteUrl() {
		return completeUrl;
	}

	public final int getWeight() {
		return weight;
	}

	public final String getAdId() {
		return adId;
	}

	public final String getParam() {
		return param;
	}

	public final String getAdnwClass() {
		return adnwClass;
	}

	public final boolean isInvalid() {
		return invalid;
	}
}
