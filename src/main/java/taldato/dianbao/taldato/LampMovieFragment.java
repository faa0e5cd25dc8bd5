/*
 * Shows five word counts for the movie word list, and opens the matching word list or the chart
 * when a button is tapped. onCreateView finds the views and wires the listeners, shows "..." for
 * every count, asks MainActivity for the counts with RequestMovieCount, and then stores itself in
 * the activity's lampMovieFragment field. SetCountUnlocked takes new counts and redraws the
 * labels; onDestroyView clears the activity field again. Nothing in this class changes the filter
 * array, so all nine entries stay true and the same array goes to the count request and to every
 * list search.
 */
package taldato.dianbao.taldato;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import taldato.dianbao.R;
import taldato.dianbao.state.ExtendedSearchParams;

public class LampMovieFragment extends BaseFragment {

    /**
     * Each count holds -1 until SetCountUnlocked supplies a value, and RefreshFilterUi draws -1 as
     * "..." instead of a number.
     */
    private int uiAllUnlockedWordCount = -1;      // 所有解锁单词数
    private int uiYesUnlockedWordCount = -1;      // 会单词数
    private int uiNoUnlockedWordCount = -1;      // 不会单词数
    private int uiMaybeUnlockedWordCount = -1;      // 可能会单词数
    private int uiUnknownUnlockedWordCount = -1;      // 不认识的单词数

    private ImageButton wordsAllImageButton;    // 所有单词
    private ImageButton wordsYesImageButton;    // 会
    private ImageButton wordsNoImageButton;     // 不会
    private ImageButton wordsMaybeImageButton;  // 可能会
    private ImageButton wordsUnknownImageButton;        // 不认识单词
    private ImageButton chartImageButton;       // 图表

    private TextView wordsAllTextView;    // 所有单词
    private TextView wordsYesTextView;    // 会
    private TextView wordsNoTextView;     // 不会
    private TextView wordsMaybeTextView;  // 可能会
    private TextView wordsUnknownTextView;        // 不认识单词

    /**
     * One flag per filter, nine in all, each true; this same array object goes to
     * RequestMovieCount and to every ExtendedSearchParams built by the status listeners.
     */
    private boolean[] FilterEnabledArr = new boolean[]{true, true, true, true, true, true, true, true, true};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_lamp_movie, container, false);
        wordsAllImageButton = (ImageButton) rootView.findViewById(R.id.wordsAllImageButton);
        wordsYesImageButton = (ImageButton) rootView.findViewById(R.id.wordsYesImageButton);
        wordsNoImageButton = (ImageButton) rootView.findViewById(R.id.wordsNoImageButton);
        wordsMaybeImageButton = (ImageButton) rootView.findViewById(R.id.wordsMaybeImageButton);
        wordsUnknownImageButton = (ImageButton) rootView.findViewById(R.id.wordsUnknownImageButton);
        chartImageButton = (ImageButton) rootView.findViewById(R.id.chartImageButton);

        // The status code each button passes on: wordsUnknown 0, wordsYes 1, wordsNo 2, wordsMaybe
        // 3, and wordsAll -1.
        wordsUnknownImageButton.setOnClickListener(new MasterStatusClickListener(0));
        wordsYesImageButton.setOnClickListener(new MasterStatusClickListener(1));
        wordsNoImageButton.setOnClickListener(new MasterStatusClickListener(2));
        wordsMaybeImageButton.setOnClickListener(new MasterStatusClickListener(3));
        wordsAllImageButton.setOnClickListener(new MasterStatusClickListener(-1));


        wordsAllTextView = (TextView) rootView.findViewById(R.id.wordsAllTextView);
        wordsYesTextView = (TextView) rootView.findViewById(R.id.wordsYesTextView);
        wordsNoTextView = (TextView) rootView.findViewById(R.id.wordsNoTextView);
        wordsMaybeTextView = (TextView) rootView.findViewById(R.id.wordsMaybeTextView);
        wordsUnknownTextView = (TextView) rootView.findViewById(R.id.wordsUnknownTextView);

        chartImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 打开图表界面.
                MainActivity.getInstance().OpenChartMovieMainFragment();
            }
        });

        // These run only after the text views are looked up, because RefreshFilterUi calls setText
        // on them; the labels show "..." until counts arrive.
        ResetWordsCount();
        RefreshFilterUi();

        Log.e("lamofragments", "开始查词");

        MainActivity.getInstance().RequestMovieCount(0, FilterEnabledArr);

        MainActivity.getInstance().lampMovieFragment = LampMovieFragment.this;
        return rootView;
    }

    /**
     * Stores the five counts in the order all, yes, no, maybe, unknown and redraws the labels at
     * once, so onCreateView must have run first; passing -1 for any of them shows "..." for that
     * label.
     */
    public void SetCountUnlocked(int all, int yes, int no, int maybe, int unknown) {
        uiAllUnlockedWordCount = all;
        uiYesUnlockedWordCount = yes;
        uiNoUnlockedWordCount = no;
        uiMaybeUnlockedWordCount = maybe;
        uiUnknownUnlockedWordCount = unknown;

        RefreshFilterUi();
    }

    // 重置已解锁单词数
    private void ResetWordsCount() {
        uiAllUnlockedWordCount = -1;      // 所有解锁单词数
        uiYesUnlockedWordCount = -1;      // 会单词数
        uiNoUnlockedWordCount = -1;      // 不会单词数
        uiMaybeUnlockedWordCount = -1;      // 可能会单词数
        uiUnknownUnlockedWordCount = -1;      // 不认识的单词数
    }

    // 刷新各个单词数文字显示
    private void RefreshFilterUi()
    {
        // A count of -1 becomes "..." and any other value its decimal text; in the four status
        // labels every "%" of the string resource is replaced by that text, while the all-words
        // label gets the bare text.
        String allText = uiAllUnlockedWordCount == -1 ? "..." : Integer.toString(uiAllUnlockedWordCount);
        String yesText = uiYesUnlockedWordCount == -1 ? "..." : Integer.toString(uiYesUnlockedWordCount);
        String noText = uiNoUnlockedWordCount == -1 ? "..." : Integer.toString(uiNoUnlockedWordCount);
        String maybeText = uiMaybeUnlockedWordCount == -1 ? "..." : Integer.toString(uiMaybeUnlockedWordCount);
        String unknownText = uiUnknownUnlockedWordCount == -1 ? "..." : Integer.toString(uiUnknownUnlockedWordCount);

        wordsAllTextView.setText(allText);
        wordsYesTextView.setText(getResources().getString(R.string.lamp_known).replace("%", yesText));
        wordsNoTextView.setText(getResources().getString(R.string.lamp_not_known).replace("%", noText));
        wordsMaybeTextView.setText(getResources().getString(R.string.lamp_maybe_known).replace("%", maybeText));
        wordsUnknownTextView.setText(getResources().getString(R.string.lamp_unknown).replace("%", unknownText));
    }

    @Override
    public void onDestroyView() {
        Log.e("publiccc", "onDestroyView" + "  22 ");

        // The field is cleared only when an activity instance exists, so the activity no longer
        // holds this fragment once its views are torn down.
        if (MainActivity.getInstance() != null)
        {
            MainActivity.getInstance().lampMovieFragment = null;
        }

        super.onDestroyView();
    }

    private class MasterStatusClickListener implements View.OnClickListener {
        int status = -1;

        public MasterStatusClickListener(int status){
            this.status = status;
        }

        @Override
        public void onClick(View v) {
            // The tapped button's status goes to openMovieWordLearnedFragment as a separate
            // argument, while the search params always carry an empty string, the filter array, -1
            // and 1.
            ExtendedSearchParams extendedSearchParams = new ExtendedSearchParams("", FilterEnabledArr, -1, 1);
            MainActivity.getInstance().openMovieWordLearnedFragment(null, null, status, extendedSearchParams);
        }
    }
}
