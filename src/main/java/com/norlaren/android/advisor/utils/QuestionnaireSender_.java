/*
 * Builds a new QuestionnaireSender on each getInstance_ call and fills mApp from
 * AdvisorApplication_.getInstance() rather than from the given context. rebind stores a new
 * context and repeats that lookup.
 */
package com.norlaren.android.advisor.utils;

import android.content.Context;

import com.norlaren.android.advisor.AdvisorApplication_;

public final class QuestionnaireSender_
    extends QuestionnaireSender
{

    private Context context_;

    private QuestionnaireSender_(Context context) {
        context_ = context;
        init_();
    }

    public static QuestionnaireSender_ getInstance_(Context context) {
        return new QuestionnaireSender_(context);
    }

    private void init_() {
        mApp = AdvisorApplication_.getInstance();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
