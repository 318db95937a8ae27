/*
 * Lazily created singleton map from ad unit id to VAMP, so repeated lookups reuse one instance and
 * only rebind it to the caller's Activity. The key is the id as passed in, not the trimmed id that
 * setAdUnitId stores.
 */
package jp.obnotia.vamp;

import android.app.Activity;

import java.util.HashMap;

final class VampCache {
	private static VampCache inst;
	private HashMap cache;

	private VampCache() {
		cache = new HashMap();
	}

	public static VAMP getOrCreate(Activity activity, String adUnitId) {
		if (inst == null) {
			inst = new VampCache();
		}

		VAMP vamp = (VAMP)inst.cache.get(adUnitId);
		if (vamp != null) {
			vamp.attachActivity(activity);
		} else {
			vamp = new VAMP(activity);
			vamp.setAdUnitId(adUnitId);

			inst.cache.put(adUnitId, vamp);
		}

		return vamp;
	}
}
