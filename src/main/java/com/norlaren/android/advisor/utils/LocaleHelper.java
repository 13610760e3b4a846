package com.norlaren.android.advisor.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Applies the language stored under pref_locale ("EN", "RU") to a context.
 */
public class LocaleHelper {
    private static final String PREF_LOCALE = "pref_locale";

    /**
     * The context in the stored language, or in the default language when none is stored yet.
     */
    public static Context onAttach(Context context) {
        String lang = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_LOCALE, LocaleSupport.getInstance(context).getDefaultLangCode());
        return updateResources(context, lang);
    }

    /**
     * Stores the language and applies it to the process default and the context's resources.
     */
    public static Context setLocale(Context context, String lang) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_LOCALE, lang).apply();
        return updateResources(context, lang);
    }

    private static Context updateResources(Context context, String lang) {
        Locale locale = new Locale(lang.toLowerCase(Locale.ROOT));
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
        return context.createConfigurationContext(configuration);
    }
}
