package com.norlaren.android.advisor.service;

import org.springframework.util.LinkedMultiValueMap;

public interface QuestionnaireService {
	String postAnswers(LinkedMultiValueMap<String, String> answers);
}
