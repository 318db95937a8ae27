package jp.obnotia.vamp.stubs;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in support shared by the ad-network SDK stand-ins in stubs/ (AppLovin, AppVador/VAST, Maio,
 * UnityAds). The system properties vamp.stub.nofill, vamp.stub.silent and vamp.stub.skip each
 * list ids, comma-separated, for which a stand-in answers no fill, never answers, or has the user
 * skip the ad before its end.
 */
public final class StandIn {
    /** Every SDK call the stand-ins received, in order, as "Network call id". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private StandIn() {
    }

    public static boolean listed(String list, String id) {
        return Arrays.asList(System.getProperty("vamp.stub." + list, "").split(",")).contains(id);
    }

    public static void record(String call, String id) {
        calls.add(call + " " + id);
        System.out.println("[sdk stand-in] " + call + " " + id);
    }

    /**
     * Records and prints the call; its answer runs on the main thread after the call has
     * returned, as an SDK's callbacks do. An id listed as silent gets no answer.
     */
    public static void answer(String call, String id, Runnable answer) {
        record(call, id);
        if (!listed("silent", id)) {
            new Handler(Looper.getMainLooper()).post(answer);
        }
    }
}
