/*
 * Shows one category's flash cards from the local database in a swipeable pager, where the user
 * flips each card and marks it correct or incorrect. onCreate reads the intent extras, binds the
 * bottom-bar views into static fields and starts FetchFlashCardsTask. That task clears the shared
 * card list and answer maps, loads cards off the main thread, then calls constructTheView to build
 * a fresh pager. Each page is a PlaceholderFragment that reads the static card list and bottom-bar
 * views. Pages react to "fragmentupdater" broadcasts whose "instruction" extra is 0, 1 or 2.
 * Answers collect in two maps keyed by card id and are written to the database when the menu
 * button is pressed and on finish.
 */
package com.daldevel;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.daldevel.adapter.FlashCardListAdapter;
import com.daldevel.model.Flashcard;
import com.daldevel.util.APILogManager;
import com.daldevel.util.SharedPreferenceUtility;
import com.daldevel.util.Utility;
import com.daldevel.util.database.FlashcardsDbUtil;
import com.daldevel.view.popup.PopUpController;
import com.wajahatkarim3.easyflipview.EasyFlipView;

import java.util.ArrayList;
import java.util.HashMap;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public class FlashActivity extends BaseActivity {
    public static final String TAG = "FlashActivity";
    /**
     * Intent extra key for the count passed to FlashcardsDbUtil.hasFlashcardsForAction when
     * checking whether the category has cards.
     */
    public static final String TOTAL_QUESTIONS = "TOTAL_QUESTIONS";
    /**
     * Intent extra key for the category id used in every database query and in the last-active log
     * event.
     */
    public static final String CATEGORY_ID = "CATEGORY_ID";



    /**
     * Filter menu labels; the tapped row's position becomes selectedFilterOption and goes straight
     * to the card query, so index 3 ("All Cards") is the default and the fallback filter.
     */
    String[] web = {"Correctly Answered", "Incorrect & Skipped", "Not Answered Only", "All Cards"};
    /**
     * Menu icons, parallel to web: same order and length, one icon per label.
     */
    private Integer[] imageId = {R.drawable.roughfccorrect, R.drawable.roughfccross, R.drawable.roughffcblank, R.drawable.roughfcpages};

    /**
     * The {@link PagerAdapter} that will provide
     * fragments for each of the sections. We use a {@link  FragmentPagerAdapter} derivative, which will
     * keep every loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a {@link androidx.fragment.app.FragmentStatePagerAdapter}.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * The {@link ViewPager} that will host the section contents.
     */
    ViewPager mViewPager;

    private ListView list;
    //This variable tracks currently displayed card
    private static int currentPage = 0;
    /**
     * Static because the nested task and fragments share it; shown while cards load and hidden in
     * onPostExecute.
     */
    private static ProgressBar spinner;
    //These hashmap will hold users answers.
    private static HashMap<Integer, String> usersAnswersMap;
    /**
     * Keyed by the same card id as usersAnswersMap and always written together with it; both maps
     * go to FlashcardsDbUtil.updateAnswer as a pair and are cleared on every reload.
     */
    private static HashMap<Integer, String> usersAnswersTimeStampMap;
    /**
     * Static so the static PlaceholderFragment can read it; a page's position is its index here,
     * and doInBackground replaces the whole list on each load.
     */
    private static ArrayList<Flashcard> flashcards;
    private int mTotalQuestionCount;
    private String fcCategory;
    private static AppCompatTextView flashCardCounter;
    private static ImageView backBtn;
    private static ImageView forwardBtn;

    /**
     * Index into web (0 to 3) for the current filter; also passed to the menu adapter to mark the
     * chosen row.
     */
    private int selectedFilterOption;

    /**
     * Written in onCreate and read on the task's worker thread in doInBackground; volatile makes
     * that write visible across threads.
     */
    private volatile int mCategoryID;
    private int mSubcategoryID;

    /*These buttons are from bottom of the activity window*/
    private static ImageView correctBtn;
    private static ImageView wrongBtn;
    private static ImageView listBtn;

    /**
     * Hidden by each new fragment view and toggled in animate, so the tick and cross buttons only
     * show while a card's answer side is up.
     */
    private static LinearLayout answerButtonsLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Comes after requestWindowFeature because window features must be requested before
        // content is set.
        setContentView(R.layout.activity_flash);

        // Without extras the category stays null, both ids stay 0 and the title falls back to
        // "Flash Cards".
        Bundle extras = getIntent().getExtras();
        fcCategory = null;
        if (extras != null) {
            fcCategory = extras.getString("EXTRA_TITLE");
            mCategoryID = extras.getInt(CATEGORY_ID);
            mTotalQuestionCount = extras.getInt(TOTAL_QUESTIONS);
            mSubcategoryID = extras.getInt("KEY_SUBCATEGORY_MENU_ID");
        }

        // These views are stored in static fields so the static fragments and broadcast handlers
        // can update the shared bottom bar.
        flashCardCounter = findViewById(R.id.flash_card_counter);
        backBtn = findViewById(R.id.flash_card_back_btn);
        forwardBtn = findViewById(R.id.flash_card_forward_btn);
        correctBtn = findViewById(R.id.flash_card_correct_btn);
        wrongBtn = findViewById(R.id.flash_card_incorrect_btn);
        listBtn = findViewById(R.id.flash_card_list_btn);
        spinner= findViewById(R.id.pregress_bar);
        answerButtonsLayout = findViewById(R.id.answer_buttons_layout);

        AppCompatTextView title = findViewById(R.id.mcq_title);
        title.setText(fcCategory == null ? "Flash Cards" : fcCategory);

        /*Array List to hold all required flashcards*/
        flashcards = new ArrayList<>();
        //hashmaps for users answers and their timestamps
        usersAnswersMap = new HashMap<>();
        usersAnswersTimeStampMap = new HashMap<>();

        mViewPager = findViewById(R.id.pager);

        // 3 is the "All Cards" row of the filter menu.
        selectedFilterOption = 3;
        // The pager isn't built here; FetchFlashCardsTask calls constructTheView from
        // onPostExecute once the cards are loaded.
        new FetchFlashCardsTask(fcCategory).execute(selectedFilterOption);
    }

    /**
     * Runs after every load. It builds a new adapter sized to the list as it is at that moment and
     * reattaches the page listener and button handlers, so a filter change yields a fresh set of
     * pages.
     */
    protected void constructTheView()
    {
        // The page count is copied now; a later change to flashcards only reaches the pager when
        // this method runs again.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), flashcards.size());
        // Set up the ViewPager with the sections adapter.
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setOnPageChangeListener(new DetailOnPageChangeListener());

        /*setting counter for pagination*/
        flashCardCounter.setText("1 of "+ flashcards.size());

        // One listener serves all five bottom-bar buttons and dispatches on the view id.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId())
                {
                    case R.id.flash_card_back_btn: {
                        // On the first card this asks for page -1, which ViewPager clamps to 0;
                        // the forward button is likewise clamped at the last page.
                        mViewPager.setCurrentItem(currentPage - 1);
                    } break; //Left Arrow clicked, going back by one card
                    case R.id.flash_card_forward_btn: {
                        mViewPager.setCurrentItem(currentPage + 1);
                    } break; //Right Arrow clicked, going forward one card
                    case R.id.flash_card_correct_btn: {
                        // 1 marks correct and 0 incorrect, matching the 2/1/0 coding read in
                        // flipTheCard and displayAnswerIndicator.
                        saveAnswer(1, currentPage, "Correct");
                    } break; /*Tick Button*/
                    case R.id.flash_card_incorrect_btn: {
                        saveAnswer(0, currentPage, "Incorrect");
                    } break; /*Cross Button*/
                    case R.id.flash_card_list_btn: {
                        // The dialog doesn't block, so saveFCAnswersInDB runs right away, before a
                        // row is chosen; the answers reach the database before the reload's
                        // onPreExecute clears the maps.
                        displayDialogMenu();
                        // called to update the users answer in Database.
                        saveFCAnswersInDB();
                    } break;
                    default:
                        break;
                }
            }

            // Stores the answer on the card object (which drives its indicator), and the label and
            // a GMT timestamp in the maps under the card id, so marking a card again overwrites
            // its entry. It then moves one page forward. Example: on page 4 of 5 cards,
            // flipLastCard runs and setCurrentItem(5) stays on page 4.
            private void saveAnswer(int correct, int pageNumber, String answer) {
                flashcards.get(currentPage).mGivenAnswer = correct;
                usersAnswersMap.put(flashcards.get(pageNumber).mID, new String(answer));
                usersAnswersTimeStampMap.put(flashcards.get(pageNumber).mID, Utility.getGMTTimestamp());
                if (pageNumber == flashcards.size()-1) {
                    flipLastCard();
                }
                    mViewPager.setCurrentItem(pageNumber + 1);

            }

            // Moving to the next page flips cards back via onPageSelected, but the last card has
            // no next page. So this sends instruction 2 with the current page, and only the
            // fragment at that position flips.
            private void flipLastCard() {
                Intent intent = new Intent("fragmentupdater");
                intent.putExtra("instruction", 2);
                intent.putExtra("id", currentPage);
                sendBroadcast(intent);

            }

            // Shows the filter menu. Picking a row stores it, tells every live fragment to
            // unregister its receiver, and reloads the cards with that filter.
            private void  displayDialogMenu()
            {
                final Dialog dialog = new Dialog(FlashActivity.this, R.style.DialogSlideSideAnim);
                dialog.setContentView(R.layout.activity_flash_card_listview);
                FlashCardListAdapter adapter = new FlashCardListAdapter(FlashActivity.this, web, imageId, selectedFilterOption);
                list=(ListView)dialog.findViewById(R.id.fc_listview);
                list.setAdapter(adapter);
                list.setOnItemClickListener((parent, view, position, id) -> {
                    // we remember the menu option selected by user.
                    selectedFilterOption = position;
                    // tells the card fragments to unregister their receivers.
                    Intent intent = new Intent("fragmentupdater");
                    intent.putExtra("instruction", 1);
                    sendBroadcast(intent);
                    // The new pages built after this load register their own receivers in
                    // onCreateView.
                    new FetchFlashCardsTask(fcCategory).execute(selectedFilterOption);
                    dialog.dismiss();
                });
                dialog.show();

            }
        };

        backBtn.setOnClickListener(clickListener);
        forwardBtn.setOnClickListener(clickListener);
        correctBtn.setOnClickListener(clickListener);
        wrongBtn.setOnClickListener(clickListener);
        listBtn.setOnClickListener(clickListener);
    }

    /**
     * Displaying alert to give the instruction
     */
    public void displayInstructionAlert(){
        // The hint appears only for these three category titles, and only on the first launch per
        // category as tracked by SharedPreferenceUtility.
        if (fcCategory != null && (fcCategory.equalsIgnoreCase("True vs False") || fcCategory.equalsIgnoreCase("True v. False") || fcCategory.equalsIgnoreCase("Identify the Question Type"))
                && SharedPreferenceUtility.isFirstLaunch(getApplicationContext(), fcCategory)){
            // Marked before the popup is shown, so the hint appears once even if the user leaves
            // without dismissing it.
            SharedPreferenceUtility.setFirstLaunch(getApplicationContext(), fcCategory);
            // The question-type category gets its own message; both true/false spellings share the
            // other one.
            int instructionMsg = fcCategory.equalsIgnoreCase("Identify the Question Type") ? R.string.flash_cards_instruction_msg_1: R.string.flash_cards_instruction_msg_2;
            new PopUpController(getLifecycle(), this, R.drawable.popup_caution, R.string.flash_cards_instructions, instructionMsg, R.string.dismiss);
        }
    }

    @Override
    protected void onResume() {
        // currentPage is static, so the counter shows the last selected page when returning to
        // this screen.
        super.onResume();
        //Updating the counter, while returning to flashcard screen
        flashCardCounter.setText((currentPage+1) + " of " + flashcards.size());
    }
    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void finish() {
        // Answers are saved before the sync push and the log event, and fragments unregister their
        // receivers before the activity closes.
        saveFCAnswersInDB();
        MyApplication.syncUserContentPush(getApplicationContext());
        logLastActiveEvent();
        //tells the card fragments to unregister their receivers
        Intent intent = new Intent("fragmentupdater");
        intent.putExtra("instruction", 1);
        sendBroadcast(intent);
        super.finish();
    }

    private void logLastActiveEvent() {
        //only log when the user answered at least one card
        if(usersAnswersMap.size()> 0) {
            // The event carries both the category id and the subcategory id read from the intent
            // extras.
            APILogManager.LastActiveEventObj lastActiveEventObj = new APILogManager.LastActiveEventObj(APILogManager.LastActiveEvent.FLASHCARDS, mCategoryID, mSubcategoryID);
            APILogManager.getManager().log(this, APILogManager.Action.lastActiveEvent, lastActiveEventObj);
        }
    }

    private void saveFCAnswersInDB() {
        // Passes the whole of both maps on each call, so every answer given since the last load is
        // written again.
        FlashcardsDbUtil.updateAnswer(usersAnswersMap, usersAnswersTimeStampMap, getApplicationContext());
    }

    /**
     * One card page. As a static nested class it has no activity reference and works through the
     * activity's static card list, page counter and bottom-bar views.
     */
    public static class PlaceholderFragment extends Fragment{
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_CARD_NUMBER = "card_number";
        private static final String ARG_TOTAL_CARD_COUNT = "total_card_count";
        private HtmlTextView textView, textViewBack;
        private ImageView answerIndicator;
        private int position;
        private AppCompatButton flashCardClick;
        private EasyFlipView mFlipView;
        private View mBackView, mFrontView, rootView;
        private boolean isFrontSide;
        /**
         * Each fragment has its own receiver; isReceiverRegistered guards against unregistering it
         * twice, which Android rejects with an IllegalArgumentException.
         */
        private CardUpdateReceiver broadcast = new CardUpdateReceiver();
        private boolean isReceiverRegistered;
        /**
         * Instruction 0 turns any card showing its answer back to the question, 1 unregisters this
         * receiver, and 2 flips only the card whose position equals the "id" extra.
         */
        public class CardUpdateReceiver extends BroadcastReceiver{
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    int i = intent.getIntExtra("instruction", -1);
                    switch (i) {
                        case 0: {
                            // No id check here, so on every page change all live fragments showing
                            // their back side flip back, not only the newly selected one.
                            if (!isFrontSide) {
                                isFrontSide = flipTheCard(textView, isFrontSide, rootView);
                            }
                        } break;
                        case 1: {
                            if (isReceiverRegistered) {
                                context.unregisterReceiver(broadcast);
                                isReceiverRegistered = false;
                            }
                        } break;
                        case 2: {
                            if(intent.getIntExtra("id", -1) == position)
                                isFrontSide = flipTheCard(textView, isFrontSide, rootView);
                        }
                        default:
                            break;
                    }
                } catch (NullPointerException e) {
                    // A NullPointerException raised while handling a broadcast is printed and
                    // swallowed, so the receiver keeps running.
                    e.printStackTrace();
                }
            }
        }

        /**
         * Fragments need a public no-argument constructor so the framework can recreate them; data
         * comes in through newInstance's arguments.
         */
        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber, int total_count) {
            // Position and total go into the arguments Bundle, which the framework keeps when it
            // recreates the fragment.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_CARD_NUMBER, sectionNumber);
            args.putInt(ARG_TOTAL_CARD_COUNT, total_count);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            rootView = inflater.inflate(R.layout.fragment_flash, container, false);
            // Registered on every view creation; onDestroyView or instruction 1 undoes it.
            getActivity().registerReceiver(broadcast, new IntentFilter("fragmentupdater"));
            isReceiverRegistered = true;
            //Setting card position to fragment
            position = getArguments().getInt(ARG_CARD_NUMBER);
            //Always shows front of card on first sight;
            isFrontSide = true;
            // A new page starts on its question side, so the shared answer buttons are hidden.
            answerButtonsLayout.setVisibility(View.GONE);

            textView = rootView.findViewById(R.id.flash_card);
            textViewBack = rootView.findViewById(R.id.flash_card_back);
            textView.setTypeface(ResourcesCompat.getFont(getActivity(), R.font.museo_sans_500));
            textViewBack.setTypeface(ResourcesCompat.getFont(getActivity(), R.font.museo_sans_300));

            flashCardClick = rootView.findViewById(R.id.button_flash_card);
            answerIndicator = rootView.findViewById(R.id.answer_indicator);
            mFlipView = rootView.findViewById(R.id.flipCardView);
            mBackView = rootView.findViewById(R.id.back_layout);
            mFrontView = rootView.findViewById(R.id.front_layout);

            Integer fetchedAnswer = null;


            // The position is checked against the list because the list may have been replaced by
            // a reload with fewer cards.
            if(flashcards!=null && position < flashcards.size()) {
                textView.setHtml(flashcards.get(position).mQuestion);
                flashCardClick.setContentDescription("Question. " + textView.getText().toString());
            }

            if(position < flashcards.size()) {
                // mGivenAnswer stays null until saveAnswer sets it for this card.
                fetchedAnswer = flashcards.get(position).mGivenAnswer;
            }

            // 2 means the card has not been answered yet
            if(fetchedAnswer == null){
                fetchedAnswer = 2;
            }
            displayAnswerIndicator(answerIndicator, rootView, fetchedAnswer);

            // Uses the shared currentPage, because the pager also creates the pages next to the
            // one on screen.
            flashCardCounter.setText((currentPage+1) + " of " + flashcards.size());

            // flipTheCard returns the new side, and it must be stored back in the field that the
            // receiver and animate read.
            View.OnClickListener cardClickListener = v -> isFrontSide = flipTheCard(textView, isFrontSide, rootView);
            flashCardClick.setOnClickListener(cardClickListener);
            textViewBack.setOnClickListener(cardClickListener);

            return rootView;
        }

        @Override
        public void onDestroyView() {
            // FragmentPagerAdapter destroys the views of pages far from the current one, so the
            // receiver is dropped here and registered again when the view is rebuilt.
            if (isReceiverRegistered && getActivity() != null) {
                getActivity().unregisterReceiver(broadcast);
                isReceiverRegistered = false;
            }
            super.onDestroyView();
        }

        /**
         * Swaps sides and returns the new value of isFrontSide. Going to the back fills in the
         * answer, announces it for accessibility and paints the bottom buttons; going to the front
         * restores the question and indicator. Example: front side with answer 1 gives correctfull
         * and incorrectempty and returns false.
         */
        private boolean flipTheCard(HtmlTextView textView, boolean isFrontSide, View rootView){
            Integer fetchedAnswer= flashcards.get(position).mGivenAnswer;
            if(fetchedAnswer == null){
                fetchedAnswer= 2;
            }

            if(isFrontSide) {
                animate();
                textViewBack.setHtml(flashcards.get(position).mAnswer);
                textViewBack.setContentDescription("Answer. " + textViewBack.getText().toString() + " ");
                textViewBack.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);

                // 2 = not answered, 1 = correct, 0 = incorrect
                if(fetchedAnswer == 2) {
                    correctBtn.setBackground(rootView.getResources().getDrawable(R.drawable.correctempty));
                    wrongBtn.setBackground(rootView.getResources().getDrawable(R.drawable.incorrectempty));
                } else if(fetchedAnswer == 1){
                    correctBtn.setBackground(rootView.getResources().getDrawable(R.drawable.correctfull));
                    wrongBtn.setBackground(rootView.getResources().getDrawable(R.drawable.incorrectempty));
                } else if(fetchedAnswer == 0) {
                    wrongBtn.setBackground(rootView.getResources().getDrawable(R.drawable.incorrectfull));
                    correctBtn.setBackground(rootView.getResources().getDrawable(R.drawable.correctempty));
                }


            } else {
                animate();
                textView.setHtml(flashcards.get(position).mQuestion);

                displayAnswerIndicator(answerIndicator, rootView, fetchedAnswer);
            }
            return !isFrontSide;
        }

        /**
         * Reads the field isFrontSide, which still holds the side shown before the flip because
         * callers assign the result only after flipTheCard returns. If the flip view throws, 500
         * ms fades swap the two layouts instead.
         */
        private void animate() {
            try {
                mFlipView.flipTheView();
            } catch (Exception e) {
                //if flipTheView does not work
                AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
                fadeOutAnimation.setDuration(500);

                AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                fadeInAnimation.setDuration(500);

                if (isFrontSide) {
                    mFrontView.startAnimation(fadeOutAnimation);
                    mFrontView.setVisibility(View.GONE);
                    mBackView.startAnimation(fadeInAnimation);
                    mBackView.setVisibility(View.VISIBLE);
                } else {
                    mBackView.startAnimation(fadeOutAnimation);
                    mBackView.setVisibility(View.GONE);
                    mFrontView.startAnimation(fadeInAnimation);
                    mFrontView.setVisibility(View.VISIBLE);
                }
            }
            // Leaving the front shows the tick and cross buttons and hides the card's tap button,
            // and leaving the back does the opposite.
            if (isFrontSide) {
                answerButtonsLayout.setVisibility(View.VISIBLE);
                flashCardClick.setVisibility(View.INVISIBLE);
            } else {
                answerButtonsLayout.setVisibility(View.GONE);
                flashCardClick.setVisibility(View.VISIBLE);
            }
        }

        /**
         * 2 leaves the indicator as it was, 1 and 0 show it with the matching icon, and any other
         * value shows it without changing its background.
         */
        private static void displayAnswerIndicator(ImageView answerIndicator, View rootView, Integer fetchedAnswer){
            if(fetchedAnswer != 2) {
                answerIndicator.setVisibility(View.VISIBLE);

                if(fetchedAnswer == 1) {
                    answerIndicator.setBackground(rootView.getResources().getDrawable(R.drawable.correctempty));
                } else if(fetchedAnswer == 0) {
                    answerIndicator.setBackground(rootView.getResources().getDrawable(R.drawable.incorrectempty));
                }

            }
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Copied at construction; getCount returns this value, not the current list size.
         */
        private int flashCardCount;

        public SectionsPagerAdapter(FragmentManager fm, int size) {
            super(fm);
            flashCardCount = size;
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a static inner class above).
            return PlaceholderFragment.newInstance(position, getCount());
        }

        @Override
        public int getCount() {
            // One page per flash card.
            return flashCardCount;
        }
        @Override
        public CharSequence getPageTitle(int position) {
            // Takes the title from the card's category.
            return flashcards.get(position).mCategory;
        }
    }
    public class DetailOnPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            // Updates the counter and currentPage, then broadcasts instruction 0 so any card left
            // on its answer side flips back; the id extra isn't read by case 0.
            AppCompatTextView textView = findViewById(R.id.flash_card_counter);
            textView.setText((position+1) + " of " + flashcards.size());
            currentPage = position;

            //Called to update the card view instructions
            Intent intent = new Intent("fragmentupdater");
            intent.putExtra("instruction", 0);
            intent.putExtra("id", currentPage);
            sendBroadcast(intent);
        }
    }

    /**
     * Loads cards for the category with the filter given as the first execute argument; the
     * main-thread steps clear and rebuild the UI around the background query.
     */
    private class FetchFlashCardsTask extends AsyncTask<Integer, Void, Void> {
        private String category;
        private boolean displayErrorDialog =false;
        public FetchFlashCardsTask(String value) {
            this.category = value;
        }

        @Override
        protected void onPreExecute() {
            spinner.setVisibility(View.VISIBLE);

            super.onPreExecute();
            // Runs on the main thread before the query: old cards and unsaved answers are cleared
            // and the pager hidden until the new pages are ready.
            flashcards.clear();
            usersAnswersMap.clear();
            usersAnswersTimeStampMap.clear();
            mViewPager.setVisibility(View.INVISIBLE);

        }

        @Override
        protected Void doInBackground(Integer... params) {
            int selectedOption = params[0];
            // A category with no cards sends the user to the store and closes this screen;
            // otherwise the chosen filter is queried.
            if(!FlashcardsDbUtil.hasFlashcardsForAction(getApplicationContext(), mCategoryID, category, mTotalQuestionCount)){
                Utility.loadTheStore(FlashActivity.this);
                FlashActivity.this.finish();
            }else {
                flashcards = FlashcardsDbUtil.getFlashCardsForAction(getApplicationContext(), mCategoryID, this.category, selectedOption);
                // An empty result for the chosen filter falls back to all cards (3) and flags the
                // error popup.
                if(flashcards.size() == 0){
                    displayErrorDialog=true;
                    // fall back to all cards
                    flashcards = FlashcardsDbUtil.getFlashCardsForAction(getApplicationContext(), mCategoryID, this.category, 3);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The error path also resets selectedFilterOption to 3, so the menu marks "All Cards",
            // which is what was loaded.
            if(displayErrorDialog)
                displayError();

            super.onPostExecute(result);
            spinner.setVisibility(View.GONE);
            mViewPager.setVisibility(View.VISIBLE);

            constructTheView();
            // The first-launch hint is skipped when the error popup is shown.
            if(!displayErrorDialog)
                displayInstructionAlert();

            // The new pager opens on its first page, which matches the "1 of N" counter set in
            // constructTheView.
            currentPage = 0;
        }

        private void displayError() {
            new PopUpController(getLifecycle(), FlashActivity.this, R.drawable.popup_caution, R.string.setting_alert, R.string.no_flashcards_available, R.string.dismiss);
            // Keeps the stored filter in step with the fallback query that loaded all cards.
            selectedFilterOption = 3;
        }
    }
}
