/*
 * Declares the call that posts a multi-value map of questionnaire answers and returns the server's
 * reply as text.
 */
package com.norlaren.android.advisor.service;

import org.springframework.util.LinkedMultiValueMap;

public interface QuestionnaireService {
	/** The setting that holds the app server's address, by default SERVER_URL. */
	String PREF_SERVER_URL = "pref_server_url";
	String SERVER_URL = "http://203.0.113.10:8080";

	String postAnswers(LinkedMultiValueMap<String, String> answers);
}
