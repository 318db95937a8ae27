/*
 * Internal channel from AdController to VAMP. The event value is a set of bit flags, and each flag
 * is tested separately.
 */
package jp.obnotia.vamp;

interface VAMPEventListener {
	public abstract void onEvent(int event, String scheduleId, VAMPAd info);
}
