/*
 * Shows one multiple-choice question with up to five options and lets the user select answers or
 * strike them off. initLayout reads the question row from the arguments. LoadAnswerDataTask then
 * loads the option rows by question id off the main thread, and initAll fills the texts, applies
 * each stored state and attaches tap and long-press handlers. Option states live in a list inside
 * the question row, so every change is written back into that map, together with the chosen
 * option's id. Each new choice notifies the host MultipleChoiceActivity and, outside study mode,
 * moves on after 400 ms.
 */
package com.daldevel.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.daldevel.MultipleChoiceActivity;
import com.daldevel.R;
import com.daldevel.util.Utility;
import com.daldevel.util.database.MultipleChoiceActivityDbUtil;
import com.daldevel.view.popup.PopUpController;
import com.daldevel.view.popup.views.PopUpButton;
import com.daldevel.view.popup.views.PopUpButton.ButtonStyle;
import com.daldevel.view.popup.views.PopUpButtonGroup;
import com.daldevel.view.popup.views.PopUpButtonGroup.ButtonOrientation;
import com.daldevel.view.popup.views.PopUpHeader;

import java.util.HashMap;
import java.util.List;

public class MultipleChoiceFragment extends Fragment {

	/**
	 * Packs the question row into the arguments as a Serializable. Study mode then reads as false,
	 * because getBoolean returns false when the key is absent.
	 */
	public static MultipleChoiceFragment newInstance(HashMap<String,Object> row){
		MultipleChoiceFragment mcf = new MultipleChoiceFragment();
		Bundle b = new Bundle();
		b.putSerializable(QUESTION_ROW_HASH_MAP, row);
		mcf.setArguments(b);
		return mcf;
	}
	
	/**
	 * Same as the one-argument factory, but also stores the study-mode flag. initLayout still
	 * ignores the flag when Utility.isLsatMax() is true.
	 */
	public static MultipleChoiceFragment newInstance(HashMap<String,Object> row, boolean isStudyMode){
		MultipleChoiceFragment mcf = new MultipleChoiceFragment();
		Bundle b = new Bundle();
		b.putSerializable(QUESTION_ROW_HASH_MAP, row);
		b.putBoolean(IS_STUDY_MODE, isStudyMode);
		mcf.setArguments(b);
		return mcf;
	}

	AppCompatTextView questionText,optionAtext, optionBtext, optionCtext, optionDtext, optionEtext;
	LinearLayout optionAlayout, optionBlayout,optionClayout,optionDlayout,optionElayout;
	
	/**
	 * Option rows from the database, each expected to carry an "answer" HTML string and an "id".
	 * It stays null until LoadAnswerDataTask finishes.
	 */
	List<HashMap<String,Object>> optionsData = null;
	/**
	 * Holds one state code per option, with indexes 0 to 4 for A to E. It is the list stored in
	 * questionRow, not a copy. It must hold at least five entries, because initAll and
	 * setPSelected both read index 4.
	 */
	List<Integer> optionsStateList;
	HashMap<String,Object> questionRow;
	
	public static final String SELECTED_ANSWER_ID = "SELECTED_ANSWER_ID";
	public static final String QUESTION_ROW_HASH_MAP = "QUESTION_ROW_HASH_MAP";
	public static final String OPTIONS_STATE_LIST_KEY = "OPTIONS_STATE_LIST_KEY";
	public static final String IS_STUDY_MODE = "IS_STUDY_MODE";

	/**
	 * Only codes 1 to 3 are set here. setUIState also accepts 6 and 7, the selected-incorrect and
	 * selected-correct codes of ReviewModeMultipleChoiceFragment, and draws them with the selected
	 * look.
	 */
	public static final int STATE_MARKED_INCORRECT = 1;
	public static final int STATE_NORMAL = 2;
	public static final int STATE_SELECTED = 3;
	
	private boolean isStudyMode;
	
	
	/**
	 * Read from the row in initLayout and used by LoadAnswerDataTask.
	 */
	int questionId = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_multiple_choice, container,false);
		
		initLayout(view);
		// initLayout above must run before this, because doInBackground queries with questionId.
		new LoadAnswerDataTask().execute();
		return view;
	}

	public void initAll() {
		// Options A to D are assumed to exist; fewer than four rows would throw
		// IndexOutOfBoundsException.
		optionAtext.setText(Html.fromHtml(optionsData.get(0).get("answer").toString()));
		optionBtext.setText(Html.fromHtml(optionsData.get(1).get("answer").toString()));
		optionCtext.setText(Html.fromHtml(optionsData.get(2).get("answer").toString()));
		optionDtext.setText(Html.fromHtml(optionsData.get(3).get("answer").toString()));
		
		
		// The fifth row is optional. With only four rows, option E is hidden, though its state is
		// still applied below.
		if(optionsData.size() > 4) {
			optionEtext.setText(Html.fromHtml(optionsData.get(4).get("answer").toString()));
		} else {
			optionElayout.setVisibility(View.GONE);
		}
		setUIState(optionAlayout, optionsStateList.get(0)); //a
		setUIState(optionBlayout, optionsStateList.get(1)); //b
		setUIState(optionClayout, optionsStateList.get(2));//c
		setUIState(optionDlayout, optionsStateList.get(3)); //d
		setUIState(optionElayout, optionsStateList.get(4));//e
		// A tap cycles the option: a struck-off option goes back to normal, a normal option
		// becomes selected, and tapping the selected option advances to the next question.
		optionAlayout.setOnClickListener(view -> changeState(0));
		optionBlayout.setOnClickListener(view -> changeState(1));
		optionClayout.setOnClickListener(view -> changeState(2));
		optionDlayout.setOnClickListener(view -> changeState(3));
		optionElayout.setOnClickListener(view -> changeState(4));
		// A long press strikes the option off, unless it is the selected one.
		optionAlayout.setOnLongClickListener(view -> {
            setIncorrect(0);
            return true;
        });
		optionBlayout.setOnLongClickListener(view -> {
            setIncorrect(1);
            return true;
        });
        optionClayout.setOnLongClickListener(view -> {
            setIncorrect(2);
            return true;
        });
        optionDlayout.setOnLongClickListener(view -> {
            setIncorrect(3);
            return true;
        });
        optionElayout.setOnLongClickListener(view -> {
            setIncorrect(4);
            return true;
        });
		// The per-question timer restarts only outside a full exam and only when the host is
		// MultipleChoiceActivity.
		if(!MultipleChoiceActivity.isFullExam && this.getActivity() instanceof MultipleChoiceActivity){
			((MultipleChoiceActivity)this.getActivity()).resetTimer();
		}
	}
	
	/**
	 * The option layout is expected to hold three children: index 0 a marker view, index 1 a
	 * RelativeLayout whose first child is the letter label, and index 2 the option text. Each
	 * state sets the background, marker visibility, circle drawable, text colours, strike-through
	 * and accessibility description. A code not listed leaves the views unchanged.
	 */
	private void setUIState(LinearLayout ll,Integer stateUI){
		AppCompatTextView option = (AppCompatTextView) ll.getChildAt(2);
		switch(stateUI){
		case STATE_NORMAL:
			ll.setBackgroundColor(this.getResources().getColor(R.color.mcq_answer_background));
			ll.getChildAt(0).setVisibility(View.VISIBLE);
			ll.getChildAt(1).setBackground(this.getResources().getDrawable(R.drawable.multiple_choice_option_circle));
			option.setTextColor(Color.BLACK);
			option.setPaintFlags(option.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			option.setContentDescription(option.getText().toString());
			((AppCompatTextView)((RelativeLayout)ll.getChildAt(1)).getChildAt(0)).setTextColor(this.getResources().getColor(R.color.app_theme_color));
			break;
		// A struck-off option hides the marker and draws its text with a strike-through. The flag
		// is added with OR and cleared elsewhere with AND NOT, so other paint flags survive.
		case STATE_MARKED_INCORRECT:
			ll.setBackgroundColor(this.getResources().getColor(R.color.mcq_answer_background));
			ll.getChildAt(0).setVisibility(View.INVISIBLE);
			ll.getChildAt(1).setBackground(this.getResources().getDrawable(R.drawable.multiple_choice_option_circle_white));
			option.setTextColor(Color.WHITE);
			option.setPaintFlags(option.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			option.setContentDescription(option.getText().toString() + ". You striked off this option.");
			((AppCompatTextView)((RelativeLayout)ll.getChildAt(1)).getChildAt(0)).setTextColor(Color.WHITE);
			break;
		case STATE_SELECTED:
		case 7:
		case 6:
			ll.setBackgroundColor(this.getResources().getColor(R.color.mcq_answer_left_bar));
			ll.getChildAt(0).setVisibility(View.VISIBLE);
			ll.getChildAt(1).setBackground(this.getResources().getDrawable(R.drawable.multiple_choice_option_circle_white));
			option.setTextColor(Color.WHITE);
			option.setPaintFlags(option.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			option.setContentDescription(option.getText().toString() + " . This option is currently selected.");
			((AppCompatTextView)((RelativeLayout)ll.getChildAt(1)).getChildAt(0)).setTextColor(Color.WHITE);
			break;
		}
	}
	
	
    /**
     * Dispatches a tap by the option's current state. Any code other than 1 or 2, such as
     * selected, calls nextFragment instead of changing the state.
     */
    protected void changeState(int i) {
        int currentState = optionsStateList.get(i);
        switch (currentState) {
        case STATE_MARKED_INCORRECT:
        	setNormal(i);
            break;
        case STATE_NORMAL:
        	setSelected(i);
            break;
        default:
        	nextFragment();
        	break;
               
        }
    }

    /**
     * Non-null while a move to the next question is pending. This blocks a second move from being
     * queued when the user taps again within the delay.
     */
    private Handler handler = null;
    private void nextFragment(){
    	if(handler == null){
    		handler = new Handler();
    		// After 400 ms the host activity moves on. The field is cleared only after moveNext
    		// returns, so if the cast or the call throws, the handler stays set and later calls
    		// post nothing.
    		handler.postDelayed(() -> {
                try {
                    ((MultipleChoiceActivity)getActivity()).moveNext();
                    handler = null;
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }, 400);
    	}
    }
    
    /**
     * Only normal or already struck-off options change here. A selected option can only lose its
     * selection when another option is chosen.
     */
    private void setIncorrect(int i) {
        int currentState = optionsStateList.get(i);
        if (currentState != STATE_SELECTED) {
            optionsStateList.set(i, STATE_MARKED_INCORRECT);
            setUIState(getLayoutByNumber(i), STATE_MARKED_INCORRECT);
        }        
    }

    private void setNormal(int i) {
        optionsStateList.set(i, STATE_NORMAL);
        setUIState(getLayoutByNumber(i), STATE_NORMAL);        
    }

	/**
	 * Outside study mode the choice applies at once. In study mode a confirmation popup asks
	 * first, and only its yes button calls setPSelected. For example, index 1 builds the message
	 * from the choose_answer text plus " B?".
	 */
	private void setSelected(int i) {
		if(!isStudyMode){
			setPSelected(i);
			return;
		}
		PopUpHeader popUpHeader = new PopUpHeader(this.getContext(), R.drawable.popup_caution, R.string.submit_question,  this.getString(R.string.choose_answer) +  getLetterById(i) + "?");//icon, title, text
		PopUpButton cancel 	= new PopUpButton(this.getContext(), ButtonStyle.TransparentRoundedEnabled, R.string.cancel, PopUpButton.DISMISS_BUTTON_ACTION);//style, text, onClick
		PopUpButton yes 		= new PopUpButton(this.getContext(), ButtonStyle.ColoredRoundedEnabled, R.string.yes, (controller, view) -> {
            setPSelected(i);
            controller.dismissPopUp();
        });//style, text, onClick
		PopUpButtonGroup buttonGroup = new PopUpButtonGroup(this.getContext(), ButtonOrientation.Horizontal, cancel, yes);//orientation, left, right
		
		PopUpController popUpController = new PopUpController(this.getContext(), popUpHeader, null, buttonGroup, null); //header, content, footer
		popUpController.createPopUp(true);
	}
	
	/**
	 * Does nothing if the option is already selected. Otherwise any selected option among the five
	 * is reset to normal, so at most one stays selected. firstLoad records whether no option was
	 * selected before.
	 */
	private void setPSelected(int i) {
        int currentState = optionsStateList.get(i);
        if (currentState != STATE_SELECTED) {
        	boolean firstLoad = true;
        	for (int index=0; index<5; ++index) {
        		if (optionsStateList.get(index) == STATE_SELECTED) {
    	            optionsStateList.set(index, STATE_NORMAL);
    	            setUIState(getLayoutByNumber(index), STATE_NORMAL); 
    	           	firstLoad = false;
        		}
        	}
            optionsStateList.set(i, STATE_SELECTED);
            setUIState(getLayoutByNumber(i), STATE_SELECTED);
            // The chosen option's id is stored in the question row, next to the state list.
            questionRow.put(SELECTED_ANSWER_ID, optionsData.get(i).get("id"));
            
         // Count the question as answered only when no option was selected before.
            if(firstLoad) {
            	((MultipleChoiceActivity)getActivity()).incrementAnsweredCounter();            	
            }
            // The activity refreshes after each new choice. Outside study mode the fragment also
            // schedules the move to the next question.
            updateView();
            if(!isStudyMode) {
            	nextFragment();
            }
            
        }
	}
	
	private void updateView(){
    	// Skips the refresh when the fragment is detached or the host is another activity type.
    	if(this.getActivity() == null || !(this.getActivity() instanceof MultipleChoiceActivity)){
    		return;
    	}
		MultipleChoiceActivity activity = (MultipleChoiceActivity)this.getActivity();
		activity.update();
	}
	
	/**
	 * Maps indexes 0 to 4 to the option layouts A to E; any other index gives null.
	 */
	private LinearLayout getLayoutByNumber(int i) {
		switch (i) {
		case 0:
			return optionAlayout;
		case 1:
			return optionBlayout;
		case 2:
			return optionClayout;
		case 3:
			return optionDlayout;
		case 4:
			return optionElayout;
		default:
			return null;
		}		
	}

	private void initLayout(View view) {
		questionRow = (HashMap<String, Object>) this.getArguments().getSerializable(QUESTION_ROW_HASH_MAP);
		// Study mode is always off when Utility.isLsatMax() is true, whatever the arguments hold.
		if(Utility.isLsatMax())
			isStudyMode = false;
		else
			isStudyMode = this.getArguments().getBoolean(IS_STUDY_MODE);
		
		// The list is taken from the row, not copied, so state changes made through it stay in
		// questionRow.
		optionsStateList = (List<Integer>) questionRow.get(OPTIONS_STATE_LIST_KEY);
		
		questionText = (AppCompatTextView) view.findViewById(R.id.question_text);
		optionAlayout = (LinearLayout) view.findViewById(R.id.option_layout_a);
		optionBlayout = (LinearLayout) view.findViewById(R.id.option_layout_b);
		optionClayout = (LinearLayout) view.findViewById(R.id.option_layout_c);
		optionDlayout = (LinearLayout) view.findViewById(R.id.option_layout_d);
		optionElayout = (LinearLayout) view.findViewById(R.id.option_layout_e);
		optionAtext = (AppCompatTextView) view.findViewById(R.id.option_text_a);
		optionBtext = (AppCompatTextView) view.findViewById(R.id.option_text_b);
		optionCtext = (AppCompatTextView) view.findViewById(R.id.option_text_c);
		optionDtext = (AppCompatTextView) view.findViewById(R.id.option_text_d);
		optionEtext = (AppCompatTextView) view.findViewById(R.id.option_text_e);
		
		// The row's "id" must be an Integer; a missing id would make the unboxing throw.
		questionId = (Integer)questionRow.get("id");
		questionText.setText(Html.fromHtml(questionRow.get("question").toString()));
	}
	
	private class LoadAnswerDataTask extends AsyncTask<Void, Void, List<HashMap<String, Object>>>{

		/**
		 * Resolved when the task is constructed in onCreateView, while the fragment is attached.
		 * The application context is what the database query receives.
		 */
		private final Context appContext = getActivity().getApplicationContext();

		@Override
		protected void onPostExecute(List<HashMap<String, Object>> result) {
			// The result is stored even after detachment, but the views are filled only while the
			// fragment is still added, because initAll uses resources and the activity.
			optionsData = result;
			if(isAdded())
			initAll();
		}

		@Override
		protected List<HashMap<String, Object>> doInBackground(Void... params) {
			return MultipleChoiceActivityDbUtil.getAllOptionsDataRelatedByQuestionId(appContext, questionId);
		}
		
	}
	
	/**
	 * Returns the letter with a leading space so it can follow the choose_answer text. Indexes
	 * above 4 yield " F".
	 */
	private String getLetterById(int i) {
		switch (i) {
		case 0:
			return " A";
		case 1:
			return " B";
		case 2:
			return " C";
		case 3:
			return " D";
		case 4:
			return " E";
		default:
			return " F";
		}
		
	}
}
