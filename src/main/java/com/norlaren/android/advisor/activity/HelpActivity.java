/*
 * Builds a collapsible question-and-answer help list from two parallel string arrays. onCreate
 * adds every pair, or, when the intent action is "redirect_why", only the first pair with its
 * answer opened. inflateLayout creates the views and records each question against its answer.
 * onClick uses that map to toggle an answer when its question is tapped.
 */
package com.norlaren.android.advisor.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlaren.android.advisor.R;

import java.util.HashMap;
import java.util.Map;

public class HelpActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Keys are the question views, which are also the click targets; any other view is ignored by
     * onClick.
     */
    private Map<TextView, TextView> questionAnswerMap = new HashMap<TextView, TextView>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        LinearLayout layout = (LinearLayout) findViewById(R.id.layoutHelp);
        Resources resources = getResources();

        String[] questions = resources.getStringArray(R.array.help_questions);
        String[] answers = resources.getStringArray(R.array.help_answers);

        if (getIntent().getAction() != null && getIntent().getAction().equals("redirect_why")) {
            // Both arrays need at least one item here; an empty array throws
            // ArrayIndexOutOfBoundsException.
            inflateLayout(new String[]{questions[0]}, new String[]{answers[0]}, layout);
            // show the answer of the single question right away
            layout.getChildAt(0).callOnClick();
        } else {
            inflateLayout(questions, answers, layout);
        }
    }

    /**
     * Adds three children per index (question, hidden answer, divider), so with an empty layout
     * entry i starts at child 3i; answers must be at least as long as questions, or answers[i]
     * throws.
     */
    private void inflateLayout(String[] questions, String[] answers, LinearLayout layout) {
        for (int i = 0; i < questions.length; i++) {

            TextView question = new TextView(this);
            question.setTextAppearance(this, R.style.HelpQuestion);
            question.setText(questions[i]);

            TextView answer = new TextView(this);
            answer.setTextAppearance(this, R.style.HelpAnswer);
            answer.setText(answers[i]);
            answer.setVisibility(View.GONE);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins are in pixels, not dp.
            layoutParams.setMargins(4, 16, 4, 8);
            question.setLayoutParams(layoutParams);

            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(4, 4, 4, 16);
            answer.setLayoutParams(layoutParams);

            layout.addView(question);
            layout.addView(answer);
            questionAnswerMap.put(question, answer);
            question.setOnClickListener(this);

            View divider = new View(this);
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
            layoutParams.setMargins(4, 4, 4, 4);
            divider.setLayoutParams(layoutParams);
            divider.setBackgroundResource(android.R.drawable.toast_frame);
            layout.addView(divider);
        }
    }

    @Override
    public void onClick(View view) {
        TextView currentAnswer = questionAnswerMap.get(view);
        if (currentAnswer == null)
            return;

        // A visible answer is hidden with GONE, which also frees its space, and a hidden one is
        // shown.
        if (currentAnswer.getVisibility() == View.VISIBLE) {
            currentAnswer.setVisibility(View.GONE);
        } else {
            currentAnswer.setVisibility(View.VISIBLE);
        }
    }
}
