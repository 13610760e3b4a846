/*
 * Creates a new instance on every getInstance_ call and copies the given context into the parent's
 * mContext. rebind swaps in another context by repeating the same copy.
 */
package com.norlaren.android.advisor.utils;

import android.content.Context;

public final class AccessibilityUtils_
    extends AccessibilityUtils
{

    private Context context_;

    private AccessibilityUtils_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static AccessibilityUtils_ getInstance_(Context context) {
        return new AccessibilityUtils_(context);
    }

    private void init_() {
        mContext = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
