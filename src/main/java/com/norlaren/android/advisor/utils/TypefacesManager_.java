/*
 * Supplies one lazily created TypefacesManager instance shared through a static field. The first
 * call to getInstance_ builds it, and every later call returns the same object, so the font cache
 * is shared too.
 */
package com.norlaren.android.advisor.utils;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final  class TypefacesManager_ extends TypefacesManager {

     private Context context_;

     private static TypefacesManager_ instance_;

     private TypefacesManager_(Context context) {
          context_ = context;
     }

     public static TypefacesManager_ getInstance_(Context context) {
          if (instance_ == null) {
               // The current view-change notifier is swapped out while the instance is built and
               // restored afterward, so this construction isn't reported to whatever notifier was
               // active.
               OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
               // The static field holds the application context rather than the caller's context,
               // whose lifetime may be shorter.
               instance_ = new TypefacesManager_(context.getApplicationContext());
               instance_.init_();
               OnViewChangedNotifier.replaceNotifier(previousNotifier_);
          }
          return instance_;
     }

     private void init_() { }

}
