// Stand-in for AdRequest of Google Play services ads (com.google.android.gms.ads), which is not
// served here. Carries the test device ids; no ad is ever fetched.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdRequest {
    private final List<String> mTestDevices;

    private AdRequest(List<String> testDevices) {
        mTestDevices = Collections.unmodifiableList(new ArrayList<String>(testDevices));
    }

    public static class Builder {
        private final List<String> mTestDevices = new ArrayList<String>();

        public Builder addTestDevice(String deviceId) {
            mTestDevices.add(deviceId);
            return this;
        }

        /**
         * The Play services builder also takes keywords, targeting and extras; this stub keeps
         * only test device ids.
         */
        public AdRequest build() {
            return new AdRequest(mTestDevices);
        }
    }
}
