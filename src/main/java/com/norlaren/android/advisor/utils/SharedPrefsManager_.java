/*
 * Wraps the private shared preferences file named "SharedPrefsManager" in typed accessors built on
 * the AndroidAnnotations helper classes. Each reader method returns a field object for one key
 * with its default, and edit() returns an editor whose methods name the same keys. Reads go
 * through the field objects. Writes are chained on the editor, because its field methods return
 * the editor type.
 */
package com.norlaren.android.advisor.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.IntPrefEditorField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;

public final  class SharedPrefsManager_ extends SharedPreferencesHelper {
     public SharedPrefsManager_(Context context) {
          // The file name and MODE_PRIVATE fix which preferences file every instance reads, so
          // separate instances built from any context see the same stored values.
          super( context
               .getSharedPreferences("SharedPrefsManager", Context.MODE_PRIVATE)
          );
     }

     /**
      * Each call builds a new editor on the same SharedPreferences, so edits started from separate
      * calls don't share pending state.
      */
     public SharedPrefsManagerEditor_ edit() {
          return new SharedPrefsManagerEditor_(getSharedPreferences());
     }

    /**
     * An unset key reads as false. Before setup has run, callers therefore see it as not
     * performed.
     */
    public BooleanPrefField setupPerformed() {
        return booleanField("setupPerformed", false );
    }

    /**
     * An unset key reads as 0, so a fresh install starts at the first page.
     */
    public IntPrefField tutorialPage() {
        return intField("tutorialPage", 0);
    }

    public BooleanPrefField questionnaireOffered() {
        return booleanField("questionnaireOffered", false );
    }

    public BooleanPrefField questionnaireSent() {
        return booleanField("questionnaireSent", false);
    }

    public BooleanPrefField offerPlanned() {
        return booleanField("offerPlanned", false);
    }

    public BooleanPrefField trialStarted() {
        return booleanField("trialStarted", false);
    }

    /**
     * The editor's key strings must match the reader's exactly. A mismatched name would write a
     * key that no reader method ever returns.
     */
    public static final class SharedPrefsManagerEditor_
          extends EditorHelper<SharedPrefsManagerEditor_> {

          SharedPrefsManagerEditor_(SharedPreferences sharedPreferences) {
               super(sharedPreferences);
          }

          public BooleanPrefEditorField<SharedPrefsManagerEditor_> setupPerformed() {
               return booleanField("setupPerformed");
          }

          public IntPrefEditorField<SharedPrefsManagerEditor_> tutorialPage() {
               return intField("tutorialPage");
          }

          public BooleanPrefEditorField<SharedPrefsManagerEditor_> questionnaireOffered() {
               return booleanField("questionnaireOffered");
          }

          public BooleanPrefEditorField<SharedPrefsManagerEditor_> questionnaireSent() {
            return booleanField("questionnaireSent");
          }

          public BooleanPrefEditorField<SharedPrefsManagerEditor_> offerPlanned() {
              return booleanField("offerPlanned");
          }

          public BooleanPrefEditorField<SharedPrefsManagerEditor_> trialStarted() {
              return booleanField("trialStarted");
          }
     }
}
