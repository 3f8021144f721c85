/*
 * Shows one question in review mode, with the same layout as the answering screen but read-only.
 * Each option is coloured by whether it was chosen and whether it is correct. initLayout takes the
 * question row from the arguments and loads the per-option state codes from ReviewDbUtil by
 * question id. LoadAnswerDataTask then loads the option rows off the main thread, and initAll
 * fills the texts and styles. No click handlers are attached. When Utility.isBarMax() is true,
 * each styled option's text is extended with its explanation through getPassage.
 */
package com.daldevel.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.daldevel.R;
import com.daldevel.util.Utility;
import com.daldevel.util.database.MultipleChoiceActivityDbUtil;
import com.daldevel.util.database.ReviewDbUtil;

import java.util.HashMap;
import java.util.List;

public class ReviewModeMultipleChoiceFragment extends Fragment {

	public static Fragment newInstance(HashMap<String, Object> row) {
		ReviewModeMultipleChoiceFragment mcf = new ReviewModeMultipleChoiceFragment();
		Bundle b = new Bundle();
		b.putSerializable(QUESTION_ROW_HASH_MAP, row);
		mcf.setArguments(b);
		return mcf;
	}

	AppCompatTextView questionText, optionAtext, optionBtext, optionCtext,
			optionDtext, optionEtext;
	LinearLayout optionAlayout, optionBlayout, optionClayout, optionDlayout,
			optionElayout;

	List<HashMap<String, Object>> optionsData = null;
	List<Integer> optionsStateList;
	HashMap<String, Object> questionRow;

	public static final String SELECTED_ANSWER_ID = "SELECTED_ANSWER_ID";
	public static final String QUESTION_ROW_HASH_MAP = "QUESTION_ROW_HASH_MAP";
	public static final String OPTIONS_STATE_LIST_KEY = "OPTIONS_STATE_LIST_KEY";

	/**
	 * Codes 4 and 5 mark options the user did not select, and 6 and 7 the selected one. Each pair
	 * is split by correctness, as the content descriptions spell out.
	 */
	public static final int STATE_INCORRECT = 4;
	public static final int STATE_CORRECT = 5;
	public static final int STATE_SELECTED_INCORRECT = 6;
	public static final int STATE_SELECTED_CORRECT = 7;
	
	/**
	 * Labels passed to getPassage. Their trailing ". " is stripped for the underlined heading.
	 */
	private static final String CORRECT = "Correct. ";
	private static final String INCORRECT = "Incorrect. ";

	int questionId = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_multiple_choice,
				container, false);

		initLayout(view);

		new LoadAnswerDataTask().execute();

		return view;
	}

	public void initAll() {
		optionAtext.setText(Html.fromHtml(optionsData.get(0).get("answer")
				.toString()));
		optionBtext.setText(Html.fromHtml(optionsData.get(1).get("answer")
				.toString()));
		optionCtext.setText(Html.fromHtml(optionsData.get(2).get("answer")
				.toString()));
		optionDtext.setText(Html.fromHtml(optionsData.get(3).get("answer")
				.toString()));

		if (optionsData.size() > 4) {
			optionEtext.setText(Html.fromHtml(optionsData.get(4).get("answer")
					.toString()));
		} else {
			optionElayout.setVisibility(View.GONE);
		}
		
		setUIState(optionAlayout, optionsStateList.get(0), 0); // a
		setUIState(optionBlayout, optionsStateList.get(1), 1); // b
		setUIState(optionClayout, optionsStateList.get(2), 2);// c
		setUIState(optionDlayout, optionsStateList.get(3), 3); // d
		// Option E is styled only when a fifth row exists, so a four-option question needs only
		// four state entries here.
		if (optionsData.size()>4) setUIState(optionElayout,	optionsStateList.get(4), 4);// e
	}
	
	/**
	 * Builds the option text and adds the explanation when one exists, looked up by the option's
	 * id parsed from its string form. The label loses its first ". " match (a regex: any
	 * character, then a space). The first match of the whole label is removed from the
	 * explanation. With itemAnswer "Correct. " and explanation "Correct. The rule applies.", the
	 * result is the answer, two breaks, an underlined "Correct", a break and "The rule applies.".
	 * Any exception is printed and the plain answer text is returned.
	 */
	private Spanned getPassage(int pos, String itemAnswer) {
		String spannedText = optionsData.get(pos).get("answer").toString();
		try {
			String correction = MultipleChoiceActivityDbUtil.getExplanationForBarMaxById(Integer.parseInt(optionsData.get(pos).get("id").toString()), this.getActivity().getApplication());
			if (correction != null) {
				spannedText += " <br> <br>" + " <u>" + itemAnswer.replaceFirst(". ", "") + "</u> <br> " + correction.replaceFirst(itemAnswer, "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Html.fromHtml(spannedText);
	}	

	/**
	 * pos is the option index and is needed only to fetch the explanation. In every state the
	 * content description is set after any passage text, so it includes the explanation. Unknown
	 * codes, such as 1 to 3, leave the layout as inflated.
	 */
	private void setUIState(LinearLayout ll, Integer stateUI, int pos) {
		AppCompatTextView option = (AppCompatTextView) ll.getChildAt(2);
		switch (stateUI) {
		case STATE_CORRECT:
			ll.setBackgroundColor(this.getResources().getColor(
					R.color.mcq_answer_background));
			ll.getChildAt(0).setVisibility(View.VISIBLE);
			ll.getChildAt(0).setBackgroundColor(
					this.getResources().getColor(R.color.answer_correct));
			ll.getChildAt(1)
					.setBackground(
							this.getResources().getDrawable(
									R.drawable.multiple_choice_option_circle_correct));
			option.setTextColor(Color.BLACK);
			if(Utility.isBarMax()) {
				option.setText(getPassage(pos, CORRECT));
			}
			option.setContentDescription(option.getText().toString() + ". You did not select this option and it is correct.");
			((AppCompatTextView) ((RelativeLayout) ll.getChildAt(1))
					.getChildAt(0))
					.setTextColor(this.getResources().getColor(
							R.color.answer_correct));
			break;
		// An unselected incorrect option adds nothing to the spoken description beyond its text.
		case STATE_INCORRECT:
			ll.setBackgroundColor(this.getResources().getColor(
					R.color.mcq_answer_background));
			ll.getChildAt(0).setVisibility(View.VISIBLE);
			ll.getChildAt(0).setBackgroundColor(
					this.getResources().getColor(R.color.answer_incorrect));
			ll.getChildAt(1)
					.setBackground(
							this.getResources().getDrawable(
									R.drawable.multiple_choice_option_circle_incorrect));
			option.setTextColor(Color.BLACK);
			if(Utility.isBarMax()) {
				option.setText(getPassage(pos, INCORRECT));
			}
			option.setContentDescription(option.getText().toString());
			((AppCompatTextView) ((RelativeLayout) ll.getChildAt(1))
					.getChildAt(0)).setTextColor(this.getResources().getColor(
					R.color.answer_incorrect));
			break;
		// The selected states fill the whole row with the result colour and switch the circle and
		// letter to white.
		case STATE_SELECTED_INCORRECT:
			ll.setBackgroundColor(this.getResources().getColor(
					R.color.answer_incorrect));
			ll.getChildAt(0).setVisibility(View.VISIBLE);
			ll.getChildAt(0).setBackgroundColor(
					this.getResources().getColor(R.color.answer_incorrect));
			ll.getChildAt(1)
					.setBackground(
							this.getResources().getDrawable(
									R.drawable.multiple_choice_option_circle_white));
			option.setTextColor(Color.WHITE);
			if(Utility.isBarMax()) {
				option.setText(getPassage(pos, INCORRECT));
			}
			option.setContentDescription(option.getText().toString() + ". You selected this option and it is incorrect.");
			((AppCompatTextView) ((RelativeLayout) ll.getChildAt(1))
					.getChildAt(0)).setTextColor(Color.WHITE);
			break;
		case STATE_SELECTED_CORRECT:
			ll.setBackgroundColor(this.getResources().getColor(
					R.color.answer_correct));
			ll.getChildAt(0).setVisibility(View.VISIBLE);
			ll.getChildAt(0).setBackgroundColor(
					this.getResources().getColor(R.color.answer_correct));
			ll.getChildAt(1)
					.setBackground(
							this.getResources().getDrawable(
									R.drawable.multiple_choice_option_circle_white));
			option.setTextColor(Color.WHITE);
			if(Utility.isBarMax()) {
				option.setText(getPassage(pos, CORRECT));
			}
			option.setContentDescription(option.getText().toString() + ". You selected this option and it is correct.");
			((AppCompatTextView) ((RelativeLayout) ll.getChildAt(1))
					.getChildAt(0)).setTextColor(Color.WHITE);
			break;
		}
	}

	private void initLayout(View view) {
		questionRow = (HashMap<String, Object>) this.getArguments()
				.getSerializable(QUESTION_ROW_HASH_MAP);
		// Unlike MultipleChoiceFragment, the states come from the database, queried by the
		// question id as a string, not from the row.
		optionsStateList = ReviewDbUtil.getQuestionRowByQuestionID(getActivity(), String.valueOf(questionRow.get("id")));
		questionText = (AppCompatTextView) view
				.findViewById(R.id.question_text);
		optionAlayout = (LinearLayout) view
				.findViewById(R.id.option_layout_a);
		optionBlayout = (LinearLayout) view
				.findViewById(R.id.option_layout_b);
		optionClayout = (LinearLayout) view
				.findViewById(R.id.option_layout_c);
		optionDlayout = (LinearLayout) view
				.findViewById(R.id.option_layout_d);
		optionElayout = (LinearLayout) view
				.findViewById(R.id.option_layout_e);
		optionAtext = (AppCompatTextView) view
				.findViewById(R.id.option_text_a);
		optionBtext = (AppCompatTextView) view
				.findViewById(R.id.option_text_b);
		optionCtext = (AppCompatTextView) view
				.findViewById(R.id.option_text_c);
		optionDtext = (AppCompatTextView) view
				.findViewById(R.id.option_text_d);
		optionEtext = (AppCompatTextView) view
				.findViewById(R.id.option_text_e);

		// Must be set before LoadAnswerDataTask runs, because doInBackground queries with it.
		questionId = (Integer) questionRow.get("id");
		questionText.setText(Html.fromHtml(questionRow
				.get("question").toString()));
	}

	private class LoadAnswerDataTask extends
			AsyncTask<Void, Void, List<HashMap<String, Object>>> {

		/**
		 * Resolved when the task is constructed in onCreateView, while an activity is attached.
		 */
		private final Context appContext = getActivity().getApplicationContext();

		@Override
		protected void onPostExecute(List<HashMap<String, Object>> result) {
			optionsData = result;
			// initAll runs only while the fragment is still added, because it uses resources and
			// the activity.
			if (isAdded())
				initAll();
		}

		@Override
		protected List<HashMap<String, Object>> doInBackground(Void... params) {
			return MultipleChoiceActivityDbUtil
					.getAllOptionsDataRelatedByQuestionId(appContext, questionId);
		}

	}
}
