/*
 * A queued job that sends the questionnaire answers until one send succeeds. On run it checks a
 * shared-preferences flag, encodes the answers as numbered fields, adds the device's Android id
 * and posts them. A "0" reply sets the flag and prolongs the trial through UpgradeManager, and any
 * other reply is only logged. Anything thrown from onRun is retried with exponential backoff.
 */
package com.norlaren.android.advisor.service.job;

import android.provider.Settings;

import com.annimon.stream.Stream;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.norlaren.android.advisor.AdvisorApplication_;
import com.norlaren.android.advisor.service.QuestionnaireService_;
import com.norlaren.android.advisor.upgrade.UpgradeManager;
import com.norlaren.android.advisor.utils.Log;
import com.norlaren.android.advisor.utils.SharedPrefsManager_;

import java.util.Locale;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class SendQuestJob extends Job {

	private static final String TAG = SendQuestJob.class.getSimpleName();

	private QuestionnaireService_ mQuestionnaireService;
	private final Integer[] mAnswers;

	public SendQuestJob(Params params, Integer[] answers) {
		super(params);
		this.mAnswers = answers;
	}

	@Override public void onAdded() {
	}

	@Override public void onRun() throws Throwable {
		// The application context is there once the job is attached to its queue.
		mQuestionnaireService = new QuestionnaireService_(getApplicationContext());
		SharedPrefsManager_ prefsManager = new SharedPrefsManager_(getApplicationContext());
		// The flag is checked on every run, so a retried or re-queued job posts nothing once a
		// send has succeeded.
		if (!prefsManager.questionnaireSent().get()) {
			MultiValueMap<String, String> obj = encodeAnswers(mAnswers);
			obj.add("androidId", getAndroidId());
			// The cast holds because encodeAnswers always builds a LinkedMultiValueMap.
			String res = mQuestionnaireService.postAnswers((LinkedMultiValueMap<String, String>) obj);

			// Only the exact string "0" counts as success; a null body or any other text leaves
			// the flag unset, so a later job will try again.
			if ("0".equals(res)) {
				Log.i(TAG, "onRun: Questionnaire posted successfully");
				prefsManager.questionnaireSent().put(true);
				UpgradeManager.getInstance(
					 getApplicationContext(),
					 AdvisorApplication_.getInstance())
					 .prolongTrial();

			} else {
				Log.i(TAG, "onRun: Cannot post questionnaire: duplicate divece id");
			}
		}
	}

	@Override protected void onCancel(int cancelReason, Throwable throwable) {

	}

	@Override protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
		// A growing delay between tries, so a send made while the server is away goes through
		// once it is back.
		return RetryConstraint.createExponentialBackoff(runCount, 1000);
	}

	private String getAndroidId() {
		return Settings.Secure.getString(getApplicationContext().getContentResolver(),
			 Settings.Secure.ANDROID_ID);
	}

	/**
	 * Keys are numbered from one with two digits: answers {4, 0, 7} become q01=4, q02=0, q03=7. A
	 * null answer throws in toString, which sends the job into its retry path.
	 */
	private MultiValueMap<String, String> encodeAnswers(Integer[] answers) {
		MultiValueMap<String, String> result = Stream.range(0, answers.length).collect(
			 () -> new LinkedMultiValueMap<>(answers.length),
			 (answersMap, index) -> answersMap.add(String.format(Locale.US, "q%02d", (index + 1)), answers[index].toString())
		);
		return result;
	}
}
