/*
 * Implements the questionnaire call over HTTP with a RestTemplate. The server root is read once
 * from default shared preferences when the object is built, falling back to SERVER_URL. Each call
 * posts the answers map to the submit path under that root and returns the response body.
 */
package com.norlaren.android.advisor.service;

import android.content.Context;
import android.preference.PreferenceManager;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestTemplate;

public final class QuestionnaireService_ implements QuestionnaireService {

	private RestTemplate restTemplate;
	private String rootUrl;


	public QuestionnaireService_(Context context) {
		super();
		rootUrl = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_SERVER_URL, SERVER_URL);
		restTemplate = new RestTemplate();
		// The default converters are cleared so only form encoding, for the map body, and plain
		// strings, for the reply, are used.
		restTemplate.getMessageConverters().clear();
		restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
		restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
	}

	@Override
	public String postAnswers(LinkedMultiValueMap<String, String> answers) {
		HttpEntity<LinkedMultiValueMap<String, String>> entity = new HttpEntity<LinkedMultiValueMap<String, String>>(answers);
		return restTemplate.exchange(this.rootUrl + "/anketasubmit", HttpMethod.POST, entity, String.class).getBody();
	}
}
