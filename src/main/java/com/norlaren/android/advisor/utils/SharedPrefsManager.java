package com.norlaren.android.advisor.utils;

/**
 * Shared preferences definition; the accessors are generated in SharedPrefsManager_.
 */  
public interface SharedPrefsManager {
     /**
      * Reads the boolean shared preference.
      * @return the setup got executed.
      */
    boolean setupPerformed();

    /**
     * Each key is the method name. The generated accessor defaults this page index to 0 and the
     * flags to false.
     */
    int tutorialPage();

    boolean questionnaireOffered();

    boolean questionnaireSent();

    boolean offerPlanned();

    boolean trialStarted();
}
