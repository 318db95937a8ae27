/*
 * Describes the ad outcome passed with each controller event: the ad network name, an ErrorStatus
 * holding a code and an error, and an optional detail builder. Any piece not given defaults to
 * code 0, no error, or an empty detail.
 */
package jp.obnotia.vamp;

import jp.obnotia.vamp.util.ParamBuilder;

public class VAMPAd {
    private ErrorStatus status;
    private String adName;
    private ParamBuilder detail;

    public VAMPAd(String name) {
        initialize(name, 0, null, null);
    }

    public VAMPAd(String name, ParamBuilder message) {
        initialize(name, 0, null, message);
    }

    public VAMPAd(String name, int statCode, VAMPError error) {
        initialize(name, statCode, error, null);
    }

    public VAMPAd(String name, int statCode, VAMPError error, ParamBuilder message) {
        initialize(name, statCode, error, message);
    }

    private void initialize(String name, int statCode, VAMPError error, ParamBuilder message) {
        adName = name;
        status = new ErrorStatus(statCode, error);
        detail = message;
    }

    protected final void updateStatus(int code, VAMPError error) {
        status.update(1200, error);
    }

    protected final int getStatusCode() {
        return status.getCode();
    }

    /**
     * A null or empty name is reported as "VAMP". toString uses the raw name instead, so it can
     * print null.
     */
    public String getAdName() {
        if (adName != null && adName.length() > 0) {
            return adName;
        } else {
            return "VAMP";
        }
    }

    public VAMPError getError() {
        return status.getError();
    }

    /**
     * The detail is rendered from the builder's toString on each call, so later changes to the
     * builder show up.
     */
    public String getDetailMessage() {
        if (detail != null) {
            return detail.toString();
        }

        return "";
    }

    @Override
    public String toString() {
        if (getError() != null) {
            return adName + " " + getError().toString();
        } else {
            return adName;
        }
    }
}
