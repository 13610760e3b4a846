/*
 * Checks whether a given accessibility service is switched on by scanning the system's
 * enabled-services setting, and opens the system accessibility settings screen. checkAccessibility
 * is static and needs only the context passed in. launchAccessibilitySettings uses mContext, which
 * is set by AccessibilityUtils_, so the instance must come from there. The constructor builds a
 * "package/canonical class name" string for NotificationsListenerService.
 */
package com.norlaren.android.advisor.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

import com.norlaren.android.advisor.service.NotificationsListenerService;
import com.crashlytics.android.Crashlytics;

public class AccessibilityUtils {
    Context mContext;
    private final String ACCESSIBILITY_SERVICE_NAME;

    /**
     * Returns true if the given service is enabled in accessibility
     */
    public static boolean checkAccessibility(Context appContext, Class<?> theClass)
    {
        try {
            ComponentName expectedComponentName = new ComponentName(appContext, theClass);

            String enabledServicesSetting = Settings.Secure.getString(appContext.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (enabledServicesSetting == null)
                return false;

            // The setting holds flattened component names joined by colons, such as
            // "pkg/.Svc:other/other.Svc2". Each piece is unflattened before comparing, so a short
            // ".Svc" form and a full class name both match the expected component.
            TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');
            colonSplitter.setString(enabledServicesSetting);

            while (colonSplitter.hasNext()) {
                String componentNameString = colonSplitter.next();
                ComponentName enabledService = ComponentName.unflattenFromString(componentNameString);

                // unflattenFromString returns null for a piece without a "/", so that piece is
                // skipped instead of ending the scan.
                if (enabledService != null && enabledService.equals(expectedComponentName))
                    return true;
            }

            return false;
        } catch (Exception e) {
            // Any failure is reported as a non-fatal with a fixed message and treated as not
            // enabled.
            Crashlytics.getInstance().core.logException(new Throwable("check accessibility error"));
            return false;
        }

    }

    AccessibilityUtils(Context c)
    {
        ACCESSIBILITY_SERVICE_NAME = c.getPackageName()+"/"+NotificationsListenerService.class.getCanonicalName();
    }

    public void launchAccessibilitySettings()
    {
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        mContext.startActivity(intent);
    }
}
