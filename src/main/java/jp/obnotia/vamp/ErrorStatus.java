/*
 * Mutable pair of a status code and a VAMPError, held by VAMPAd. The constructor and update always
 * set both together, so the code and error come from the same event.
 */
package jp.obnotia.vamp;

import java.io.Serializable;

final class ErrorStatus implements Serializable {
    private int code;
	private VAMPError error;

	ErrorStatus(int code, VAMPError error) {
		this.code = code;
		this.error = error;
	}

	protected final void update(int code, VAMPError error) {
		this.code = code;
		this.error = error;
	} 
	
	protected final int getCode() {
		return code;
	}

	protected final VAMPError getError() {
		return error;
	}
}
