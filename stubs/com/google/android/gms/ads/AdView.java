/*
 * Stand-in for the ad service's banner view (ads are not rebuilt here): an empty view that layouts
 * can hold. loadAd takes the request and stays loading, as no ad ever arrives; it shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private boolean loading;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Needs no ad size or unit id, unlike the Mobile Ads SDK.
     */
    public void loadAd(AdRequest request) {
        loading = request != null;
    }

    public boolean isLoading() {
        return loading;
    }
}
