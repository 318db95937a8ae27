/*
 * Turns an ad-server JSON response into the usable MediationItem entries for one location id, with
 * all the work done in the constructor. Callers check isFailed for a malformed response and
 * isEmpty for a valid response that yielded nothing.
 */
package jp.obnotia.vamp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AdList {
	private ArrayList items = new ArrayList();
	private boolean failed = false;

	public AdList(JSONObject json) {
		super();

		if (json == null) {
			failed = true;
			return;
		}

		final String scheduleId = json.optString("locationid");
		if (scheduleId == null || scheduleId.length() < 1) {
			failed = true;
			return;
		}

		try {
			final String results = json.optString("results");

			// "results" holds the array as a string, so it is parsed again here. A missing key
			// gives an empty string, which fails to parse. Any parse error, or an element that is
			// not an object, drops every item already added and sets failed.
			final JSONArray jsonAdArray = new JSONArray(results);
			for (int i = 0; i < jsonAdArray.length(); i++) {
				final JSONObject jsonAd = jsonAdArray.getJSONObject(i);
				final MediationItem item = new MediationItem(scheduleId, jsonAd);
				if (!item.isInvalid()) {
					items.add(item);
				}
			}
		} catch (JSONException e) {
			items.clear();
			failed = true;
		}
	}

	public final boolean isFailed() {
		return failed;
	}

	public final boolean isEmpty() {
		if (items.size() <= 0) {
			return true;
		}
		return false;
	}

	public final ArrayList getItems() {
		return items;
	}

}
