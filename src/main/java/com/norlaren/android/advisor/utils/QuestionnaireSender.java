/*
 * Queues a network-requiring background job that sends a questionnaire view's answers. The answers
 * are read when the job is enqueued. Each job gets the single-instance id "sendQuest" so the job
 * queue can collapse duplicates. mApp is filled by QuestionnaireSender_.
 */
package com.norlaren.android.advisor.utils;

import com.birbit.android.jobqueue.Params;
import com.norlaren.android.advisor.AdvisorApplication;
import com.norlaren.android.advisor.service.job.SendQuestJob;
import com.norlaren.android.advisor.view.QuestionnaireView;

public class QuestionnaireSender {

    AdvisorApplication mApp;

    public void sendQuest(QuestionnaireView questView) {
        Params p = new Params(0);
        p.requireNetwork();

        p.singleInstanceBy("sendQuest");
        mApp.getJobManager().addJobInBackground(new SendQuestJob(p, questView.getAnswers()));
    }
}
