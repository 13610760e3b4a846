/*
 * getInstance_ builds a new adapter on every call, and rebind replaces only context_, not the
 * context the base adapter keeps for resolving strings.
 */
package com.norlaren.android.advisor.adapter;

import android.content.Context;

public final class SetupAdapter_ extends SetupAdapter {

    private Context context_;

    private SetupAdapter_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static SetupAdapter_ getInstance_(Context context) {
        return new SetupAdapter_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    private void init_() {
    }
}
