/*
 * A plain View whose ad methods take untyped arguments and return without doing anything, so no ad
 * is ever shown.
 */
package com.welmerel.bizcal.view;

import android.content.Context;
import android.view.View;

public class DummyAdView extends View {

    public DummyAdView(Context context) {
        super(context);
    }

    public void setAdListener(Object adListener) {

    }

    public void loadAd(Object adRequest) {

    }

    public void pause() {

    }

    public void resume() {

    }

    public void destroy() {

    }

}
