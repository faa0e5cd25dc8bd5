/*
 * Shows five word counts over nine filters that can be switched on and off, and opens the matching
 * extended search list or the chart. onCreateView finds the views and wires the nine filter
 * buttons to FilterClickListener by index 0 to 8, plus the five count buttons and the chart
 * button. It then shows "..." for every count, requests the counts from MainActivity with
 * RequestTotalCountUnlocked, and stores itself in the activity's lampTotalFragment field. Tapping
 * a filter flips its flag, blanks the counts, redraws and requests again; SetCountUnlocked takes
 * new counts and redraws, and onDestroyView clears the activity field.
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

public class LampTotalFragment extends BaseFragment {
    /**
     * -1 means no count yet, and RefreshFilterUi shows it as "..."; each filter tap resets all
     * five to -1 until SetCountUnlocked writes new values.
     */
    private int uiAllUnlockedWordCount = -1;      // 所有解锁单词数
    private int uiYesUnlockedWordCount = -1;      // 会单词数
    private int uiNoUnlockedWordCount = -1;      // 不会单词数
    private int uiMaybeUnlockedWordCount = -1;      // 可能会单词数
    private int uiUnknownUnlockedWordCount = -1;      // 不认识的单词数

    private ImageButton primaryFilterImageButton;     // 小学筛选
    private ImageButton juniorFilterImageButton;      // 中学筛选
    private ImageButton seniorFilterImageButton;      // 高中筛选
    private ImageButton cet4FilterImageButton;        // 四级筛选
    private ImageButton cet6FilterImageButton;        // 六级筛选
    private ImageButton toeicFilterImageButton;       // 托业筛选
    private ImageButton toeflFilterImageButton;       // 托福筛选
    private ImageButton ieltsFilterImageButton;       // 雅思筛选
    private ImageButton greFilterImageButton;         // GRE筛选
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
     * Index order matches the filter buttons and their drawables: 0 primary, 1 junior, 2 senior, 3
     * cet4, 4 cet6, 5 toeic, 6 toefl, 7 ielts, 8 gre, all enabled at start. The field is never
     * reassigned, so the listeners always read the latest toggles.
     */
    private boolean[] FilterEnabledArr = new boolean[]{true, true, true, true, true, true, true, true, true};
    //TODO:增加新筛选条件需要修改此处

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_lamp_total, container, false);
        primaryFilterImageButton = (ImageButton) rootView.findViewById(R.id.primaryFilterImageButton);
        juniorFilterImageButton = (ImageButton) rootView.findViewById(R.id.juniorFilterImageButton);
        seniorFilterImageButton = (ImageButton) rootView.findViewById(R.id.seniorFilterImageButton);
        cet4FilterImageButton = (ImageButton) rootView.findViewById(R.id.cet4FilterImageButton);
        cet6FilterImageButton = (ImageButton) rootView.findViewById(R.id.cet6FilterImageButton);
        toeicFilterImageButton = (ImageButton) rootView.findViewById(R.id.toeicFilterImageButton);
        toeflFilterImageButton = (ImageButton) rootView.findViewById(R.id.toeflFilterImageButton);
        ieltsFilterImageButton = (ImageButton) rootView.findViewById(R.id.ieltsFilterImageButton);
        greFilterImageButton = (ImageButton) rootView.findViewById(R.id.greFilterImageButton);
        wordsAllImageButton = (ImageButton) rootView.findViewById(R.id.wordsAllImageButton);
        wordsYesImageButton = (ImageButton) rootView.findViewById(R.id.wordsYesImageButton);
        wordsNoImageButton = (ImageButton) rootView.findViewById(R.id.wordsNoImageButton);
        wordsMaybeImageButton = (ImageButton) rootView.findViewById(R.id.wordsMaybeImageButton);
        wordsUnknownImageButton = (ImageButton) rootView.findViewById(R.id.wordsUnknownImageButton);
        chartImageButton = (ImageButton) rootView.findViewById(R.id.chartImageButton);

        wordsAllTextView = (TextView) rootView.findViewById(R.id.wordsAllTextView);
        wordsYesTextView = (TextView) rootView.findViewById(R.id.wordsYesTextView);
        wordsNoTextView = (TextView) rootView.findViewById(R.id.wordsNoTextView);
        wordsMaybeTextView = (TextView) rootView.findViewById(R.id.wordsMaybeTextView);
        wordsUnknownTextView = (TextView) rootView.findViewById(R.id.wordsUnknownTextView);

        // Each index picks the FilterEnabledArr slot the button flips, and it must match the slot
        // RefreshFilterUi reads for that button's icon; an index of 9 or more would throw
        // ArrayIndexOutOfBoundsException on tap.
        primaryFilterImageButton.setOnClickListener(new FilterClickListener(0));
        juniorFilterImageButton.setOnClickListener(new FilterClickListener(1));
        seniorFilterImageButton.setOnClickListener(new FilterClickListener(2));
        cet4FilterImageButton.setOnClickListener(new FilterClickListener(3));
        cet6FilterImageButton.setOnClickListener(new FilterClickListener(4));
        toeicFilterImageButton.setOnClickListener(new FilterClickListener(5));
        toeflFilterImageButton.setOnClickListener(new FilterClickListener(6));
        ieltsFilterImageButton.setOnClickListener(new FilterClickListener(7));
        greFilterImageButton.setOnClickListener(new FilterClickListener(8));
        //TODO:增加新筛选条件需要修改此处

        wordsAllImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The third argument is the word status to list: -1 here for all words, while the
                // other buttons pass 1 yes, 2 no, 3 maybe and 0 unknown. FilterEnabledArr is read
                // at tap time, so the list follows the current toggles.
                MainActivity.getInstance().OpenExtendedSearchListFragment(new ExtendedSearchParams("", FilterEnabledArr, -1, 1), true);
            }
        });

        wordsYesImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 查看会的单词.
                MainActivity.getInstance().OpenExtendedSearchListFragment(new ExtendedSearchParams("", FilterEnabledArr, 1, 1), true);
            }
        });

        wordsNoImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 查看不会的单词.
                MainActivity.getInstance().OpenExtendedSearchListFragment(new ExtendedSearchParams("", FilterEnabledArr, 2, 1), true);
            }
        });

        wordsMaybeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 查看可能会的单词.
                MainActivity.getInstance().OpenExtendedSearchListFragment(new ExtendedSearchParams("", FilterEnabledArr, 3, 1), true);
            }
        });

        wordsUnknownImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 查看不认识的单词.
                MainActivity.getInstance().OpenExtendedSearchListFragment(new ExtendedSearchParams("", FilterEnabledArr, 0, 1), true);
            }
        });

        chartImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 打开图表界面.
                MainActivity.getInstance().OpenChartMainFragment(true);
            }
        });

        // This must follow the view lookups, since RefreshFilterUi sets icons and texts on those
        // views; this first pass shows every filter as selected and every count as "...".
        ResetWordsCount();
        RefreshFilterUi();

        // Uses the same call and the same leading argument 2 that every filter tap uses, with the
        // current flags.
        MainActivity.getInstance().RequestTotalCountUnlocked(2, FilterEnabledArr);

        // Stored after the request is sent; onDestroyView sets it back to null.
        MainActivity.getInstance().lampTotalFragment = LampTotalFragment.this;
        return rootView;
    }

    /**
     * Stores the counts in the order all, yes, no, maybe, unknown and redraws both the icons and
     * the labels at once, so onCreateView must have run first.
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

    // 刷新各个筛选按钮和文字显示
    private void RefreshFilterUi()
    {
        Log.e("lamofragments", "刷新各个分类单词个数");
        // Each filter button gets its selected drawable when its flag is true and its plain one
        // when false; for example, with FilterEnabledArr[3] false the cet4 button gets
        // lamp_button_cet4_layer_list.
        int primaryFilterImg = FilterEnabledArr[0] ? R.drawable.lamp_button_total_primary_selected_layer_list : R.drawable.lamp_button_primary_layer_list;
        int juniorFilterImg = FilterEnabledArr[1] ? R.drawable.lamp_button_total_junior_selected_layer_list : R.drawable.lamp_button_junior_layer_list;
        int seniorFilterImg = FilterEnabledArr[2] ? R.drawable.lamp_button_total_senior_selected_layer_list : R.drawable.lamp_button_senior_layer_list;
        int cet4FilterImg = FilterEnabledArr[3] ? R.drawable.lamp_button_total_cet4_selected_layer_list : R.drawable.lamp_button_cet4_layer_list;
        int cet6FilterImg = FilterEnabledArr[4] ? R.drawable.lamp_button_total_cet6_selected_layer_list : R.drawable.lamp_button_cet6_layer_list;
        int toeicFilterImg = FilterEnabledArr[5] ? R.drawable.lamp_button_total_toeic_selected_layer_list : R.drawable.lamp_button_toeic_layer_list;
        int toeflFilterImg = FilterEnabledArr[6] ? R.drawable.lamp_button_total_toefl_selected_layer_list : R.drawable.lamp_button_toefl_layer_list;
        int ieltsFilterImg = FilterEnabledArr[7] ? R.drawable.lamp_button_total_ielts_selected_layer_list : R.drawable.lamp_button_ielts_layer_list;
        int greFilterImg = FilterEnabledArr[8] ? R.drawable.lamp_button_total_gre_selected_layer_list : R.drawable.lamp_button_gre_layer_list;
        //TODO:增加新筛选条件需要修改此处

        primaryFilterImageButton.setImageResource(primaryFilterImg);
        juniorFilterImageButton.setImageResource(juniorFilterImg);
        seniorFilterImageButton.setImageResource(seniorFilterImg);
        cet4FilterImageButton.setImageResource(cet4FilterImg);
        cet6FilterImageButton.setImageResource(cet6FilterImg);
        toeicFilterImageButton.setImageResource(toeicFilterImg);
        toeflFilterImageButton.setImageResource(toeflFilterImg);
        ieltsFilterImageButton.setImageResource(ieltsFilterImg);
        greFilterImageButton.setImageResource(greFilterImg);

        // A count of -1 becomes "..." and others become decimal text; in the four status labels
        // every "%" of the string resource is replaced by that text, while the all-words label
        // gets the bare text.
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
        Log.e("publiccc", "onDestroyView 11");

        // The activity instance is checked for null before the field is cleared, so teardown does
        // not depend on the activity still being reachable.
        if (MainActivity.getInstance() != null)
        {
            MainActivity.getInstance().lampTotalFragment = null;
        }

        super.onDestroyView();
    }

    /**
     * Flips one filter flag and restarts the count request. For example, with every flag true,
     * tapping cet4 (index 3) sets FilterEnabledArr[3] to false and resets all five counts to -1.
     * The redraw then turns the cet4 icon plain and every label shows "...", and
     * RequestTotalCountUnlocked runs with the new flags. A second tap sets the flag back to true.
     */
    public class FilterClickListener implements View.OnClickListener {
        int filterNum = 0;

        public FilterClickListener(int filterNumCur)
        {
            filterNum = filterNumCur;
        }

        @Override
        public void onClick(View v) {
            // An index of -1 skips the toggle and only refetches; none of the listeners built in
            // onCreateView uses -1.
            if (filterNum != -1) {
                FilterEnabledArr[filterNum] = !FilterEnabledArr[filterNum];
            }
            // Counts are reset before the redraw so that numbers for the previous filter set are
            // not shown while the new request is pending.
            ResetWordsCount();
            RefreshFilterUi();
            MainActivity.getInstance().RequestTotalCountUnlocked(2, FilterEnabledArr);
        }
    }
}
