// Stand-in for the ad network, which this project does not hold: it takes the
// ad unit and shows no ad.
package com.leo.widget.environment;

import android.content.Context;

public class AdService {
    public AdService(Context context, String adUnitId) {
    }

    public AdService load() {
        return this;
    }
}
