/*
 * Shows nine category filter toggles and the unlocked-word counts for five groups, plus buttons
 * that open search lists, a chart and a library list through MainActivity. FilterEnabledArr holds
 * the nine toggles, all true at the start. Each filter click flips one entry, resets the counts to
 * -1, redraws the screen and asks MainActivity for new counts using the current array. The answer
 * arrives later through SetCountUnlocked, which stores the counts and redraws; until then every
 * count shows "...". MainActivity.lampLexicomFragment points here from view creation until
 * onDestroyView clears it.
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

public class LampLexicomFragment extends BaseFragment {
    private ImageButton primaryFilterImageButton;
    private ImageButton juniorFilterImageButton;
    private ImageButton seniorFilterImageButton;
    private ImageButton cet4FilterImageButton;
    private ImageButton cet6FilterImageButton;
    private ImageButton toeicFilterImageButton;
    private ImageButton toeflFilterImageButton;
    private ImageButton ieltsFilterImageButton;
    private ImageButton greFilterImageButton;

    // 各种分类下单词的总个数和已解锁个数
    private ImageButton wordsAllImageButton;
    private ImageButton wordsYesImageButton;
    private ImageButton wordsNoImageButton;
    private ImageButton wordsMaybeImageButton;
    private ImageButton wordsUnknownImageButton;
    private TextView wordsAllTextView;
    private TextView wordsYesTextView;
    private TextView wordsNoTextView;
    private TextView wordsMaybeTextView;
    private TextView wordsUnknownTextView;

    private ImageButton chartImageButton;
    /**
     * -1 means the count has not arrived yet; RefreshFilterUi shows it as "..." instead of a
     * number.
     */
    private int uiAllUnlockedWordCount = -1;
    private int uiYesUnlockedWordCount = -1;
    private int uiNoUnlockedWordCount = -1;
    private int uiMaybeUnlockedWordCount = -1;
    private int uiUnknownUnlockedWordCount = -1;

    // 各种分类的筛选状态
    private boolean[] FilterEnabledArr = new boolean[]{true, true, true, true, true, true, true, true, true};

    // 构造函数
    public LampLexicomFragment()
    {

    }

    /**
     * All views must be looked up before the listeners and RefreshFilterUi use them, because
     * RefreshFilterUi writes to every button and text view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_lamp_lexicom, container, false);

        // 取UI控件引用
        primaryFilterImageButton = (ImageButton)rootView.findViewById(R.id.primaryFilterImageButton);
        juniorFilterImageButton = (ImageButton)rootView.findViewById(R.id.juniorFilterImageButton);
        seniorFilterImageButton = (ImageButton)rootView.findViewById(R.id.seniorFilterImageButton);
        cet4FilterImageButton = (ImageButton)rootView.findViewById(R.id.cet4FilterImageButton);
        cet6FilterImageButton = (ImageButton)rootView.findViewById(R.id.cet6FilterImageButton);
        toeicFilterImageButton = (ImageButton)rootView.findViewById(R.id.toeicFilterImageButton);
        toeflFilterImageButton = (ImageButton)rootView.findViewById(R.id.toeflFilterImageButton);
        ieltsFilterImageButton = (ImageButton)rootView.findViewById(R.id.ieltsFilterImageButton);
        greFilterImageButton = (ImageButton)rootView.findViewById(R.id.greFilterImageButton);
        wordsAllImageButton = (ImageButton)rootView.findViewById(R.id.wordsAllImageButton);
        wordsYesImageButton = (ImageButton)rootView.findViewById(R.id.wordsYesImageButton);
        wordsNoImageButton = (ImageButton)rootView.findViewById(R.id.wordsNoImageButton);
        wordsMaybeImageButton = (ImageButton)rootView.findViewById(R.id.wordsMaybeImageButton);
        wordsUnknownImageButton = (ImageButton)rootView.findViewById(R.id.wordsUnknownImageButton);
        chartImageButton = (ImageButton)rootView.findViewById(R.id.chartImageButton);
        wordsAllTextView = (TextView)rootView.findViewById(R.id.wordsAllTextView);
        wordsYesTextView = (TextView)rootView.findViewById(R.id.wordsYesTextView);
        wordsNoTextView = (TextView)rootView.findViewById(R.id.wordsNoTextView);
        wordsMaybeTextView = (TextView)rootView.findViewById(R.id.wordsMaybeTextView);
        wordsUnknownTextView = (TextView)rootView.findViewById(R.id.wordsUnknownTextView);

        // 设置按钮事件
        primaryFilterImageButton.setOnClickListener(new FilterClickListener(0));
        // The numbers 0 to 8 passed to each listener are indices into FilterEnabledArr and must
        // match the index checked for the same button in RefreshFilterUi.
        juniorFilterImageButton.setOnClickListener(new FilterClickListener(1));
        seniorFilterImageButton.setOnClickListener(new FilterClickListener(2));
        cet4FilterImageButton.setOnClickListener(new FilterClickListener(3));
        cet6FilterImageButton.setOnClickListener(new FilterClickListener(4));
        toeicFilterImageButton.setOnClickListener(new FilterClickListener(5));
        toeflFilterImageButton.setOnClickListener(new FilterClickListener(6));
        ieltsFilterImageButton.setOnClickListener(new FilterClickListener(7));
        greFilterImageButton.setOnClickListener(new FilterClickListener(8));
        wordsAllImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each count button passes the field FilterEnabledArr itself, with an empty first
                // argument and 1 as the last one. Only the third argument changes: -1 for all, 1
                // for yes, 2 for no, 3 for maybe and 0 for unknown.
                ExtendedSearchParams esParams = new ExtendedSearchParams("", FilterEnabledArr, -1, 1);
                // All five count buttons pass false as the second argument.
                MainActivity.getInstance().OpenExtendedSearchListFragment(esParams, false);
            }
        });
        wordsYesImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExtendedSearchParams esParams = new ExtendedSearchParams("", FilterEnabledArr, 1, 1);
                MainActivity.getInstance().OpenExtendedSearchListFragment(esParams, false);
            }
        });
        wordsNoImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExtendedSearchParams esParams = new ExtendedSearchParams("", FilterEnabledArr, 2, 1);
                MainActivity.getInstance().OpenExtendedSearchListFragment(esParams, false);
            }
        });
        wordsMaybeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExtendedSearchParams esParams = new ExtendedSearchParams("", FilterEnabledArr, 3, 1);
                MainActivity.getInstance().OpenExtendedSearchListFragment(esParams, false);
            }
        });
        wordsUnknownImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExtendedSearchParams esParams = new ExtendedSearchParams("", FilterEnabledArr, 0, 1);
                MainActivity.getInstance().OpenExtendedSearchListFragment(esParams, false);
            }
        });
        // The chart button ignores the filters and only passes false.
        chartImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getInstance().OpenChartMainFragment(false);
            }
        });
        // 词库 → 书 → 单元：解锁和选择要学的单元
        rootView.findViewById(R.id.libraryListButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getInstance().OpenLibraryListFragment();
            }
        });

        // 刷新UI
        ResetWordsCount();
        // The counts were reset just above, so all five labels show "..." until SetCountUnlocked
        // delivers numbers.
        RefreshFilterUi();

        // Starts the first count request with the initial all-true filters. Its result is shown
        // only if SetCountUnlocked is called on this fragment afterwards.
        MainActivity.getInstance().RequestLibraryCountUnlocked(1, FilterEnabledArr);

        // Registered after the first request has been sent; onDestroyView clears it again.
        MainActivity.getInstance().lampLexicomFragment = this;

        return rootView;
    }

    // 点击滤镜按钮
    public class FilterClickListener implements View.OnClickListener {
        /**
         * A value of -1 leaves every filter unchanged but still resets, redraws and re-requests
         * the counts; this fragment only creates listeners with 0 to 8.
         */
        int filterNum = 0;
        public FilterClickListener(int filterNum) {
            this.filterNum = filterNum;
        }

        @Override
        public void onClick(View v) {
            // 点击，切换这个滤镜的选中状态
            if (filterNum != -1) {
                // Example: tapping cet4 (3) while all filters are on sets index 3 to false, so the
                // next redraw gives that button its plain image and the new request excludes that
                // category.
                FilterEnabledArr[filterNum] = !(FilterEnabledArr[filterNum]);
            }
            // 清空单词数量
            ResetWordsCount();
            // 显示单词数量，设置成"..."
            RefreshFilterUi();
            // 重新请求单词数量
            MainActivity.getInstance().RequestLibraryCountUnlocked(1, FilterEnabledArr);
        }
    }

    // API结果，获得了解锁的单词的个数
    public void SetCountUnlocked(int uiAllUnlockedWordCount,
                                 int uiYesUnlockedWordCount,
                                 int uiNoUnlockedWordCount,
                                 int uiMaybeUnlockedWordCount,
                                 int uiUnknownUnlockedWordCount) {
        // All five values are replaced together; a caller passing -1 for any of them makes that
        // label show "..." again.
        this.uiAllUnlockedWordCount = uiAllUnlockedWordCount;
        this.uiYesUnlockedWordCount = uiYesUnlockedWordCount;
        this.uiNoUnlockedWordCount = uiNoUnlockedWordCount;
        this.uiMaybeUnlockedWordCount = uiMaybeUnlockedWordCount;
        this.uiUnknownUnlockedWordCount = uiUnknownUnlockedWordCount;
        // Redraws the filter images as well as the counts, although only the counts have changed.
        RefreshFilterUi();
    }

    // 清空单词数量，设置成"..."
    private void ResetWordsCount(){
        // Called before each new request, so stale numbers from the previous filter set never stay
        // on screen while the recount is pending.
        uiAllUnlockedWordCount = -1;
        uiYesUnlockedWordCount = -1;
        uiNoUnlockedWordCount = -1;
        uiMaybeUnlockedWordCount = -1;
        uiUnknownUnlockedWordCount = -1;
    }

    // 点开分类按钮会变色，因此界面需要刷新
    private void RefreshFilterUi(){
        Log.e("lamofragments", "刷新各个分类单词个数");

        // 先根据FilterEnabledArr的值，决定各个按钮的样式
        int primaryFilterResId, juniorFilterResId, seniorFilterResId, cet4FilterResId, cet6FilterResId,
                toeicFilterResId, toeflFilterResId, ieltsFilterResId, greFilterResId;
        // Each entry that is true gets the selected drawable and each false entry gets the plain
        // one; the nine checks below follow the same pattern, indices 0 to 8.
        if (FilterEnabledArr[0]) {
            primaryFilterResId = R.drawable.lamp_button_primary_selected_layer_list;
        } else {
            primaryFilterResId = R.drawable.lamp_button_primary_layer_list;
        }
        if (FilterEnabledArr[1]) {
            juniorFilterResId = R.drawable.lamp_button_junior_selected_layer_list;
        } else {
            juniorFilterResId = R.drawable.lamp_button_junior_layer_list;
        }
        if (FilterEnabledArr[2]) {
            seniorFilterResId = R.drawable.lamp_button_senior_selected_layer_list;
        } else {
            seniorFilterResId = R.drawable.lamp_button_senior_layer_list;
        }
        if (FilterEnabledArr[3]) {
            cet4FilterResId = R.drawable.lamp_button_cet4_selected_layer_list;
        } else {
            cet4FilterResId = R.drawable.lamp_button_cet4_layer_list;
        }
        if (FilterEnabledArr[4]) {
            cet6FilterResId = R.drawable.lamp_button_cet6_selected_layer_list;
        } else {
            cet6FilterResId = R.drawable.lamp_button_cet6_layer_list;
        }
        if (FilterEnabledArr[5]) {
            toeicFilterResId = R.drawable.lamp_button_toeic_selected_layer_list;
        } else {
            toeicFilterResId = R.drawable.lamp_button_toeic_layer_list;
        }
        if (FilterEnabledArr[6]) {
            toeflFilterResId = R.drawable.lamp_button_toefl_selected_layer_list;
        } else {
            toeflFilterResId = R.drawable.lamp_button_toefl_layer_list;
        }
        if (FilterEnabledArr[7]) {
            ieltsFilterResId = R.drawable.lamp_button_ielts_selected_layer_list;
        } else {
            ieltsFilterResId = R.drawable.lamp_button_ielts_layer_list;
        }
        if (FilterEnabledArr[8]) {
            greFilterResId = R.drawable.lamp_button_gre_selected_layer_list;
        } else {
            greFilterResId = R.drawable.lamp_button_gre_layer_list;
        }
        // 设置各个按钮的样式
        primaryFilterImageButton.setImageResource(primaryFilterResId);
        juniorFilterImageButton.setImageResource(juniorFilterResId);
        seniorFilterImageButton.setImageResource(seniorFilterResId);
        cet4FilterImageButton.setImageResource(cet4FilterResId);
        cet6FilterImageButton.setImageResource(cet6FilterResId);
        toeicFilterImageButton.setImageResource(toeicFilterResId);
        toeflFilterImageButton.setImageResource(toeflFilterResId);
        ieltsFilterImageButton.setImageResource(ieltsFilterResId);
        greFilterImageButton.setImageResource(greFilterResId);

        // 显示各个分类的单词数量
        String uiAllUnlockedWordCountText;
        String uiYesUnlockedWordCountText;
        String uiNoUnlockedWordCountText;
        String uiMaybeUnlockedWordCountText;
        String uiUnknownUnlockedWordCountText;
        // The -1 check must match the value written by ResetWordsCount and the field initialisers;
        // any other value, including 0, is printed as a number.
        if (uiAllUnlockedWordCount == -1) {
            uiAllUnlockedWordCountText = "...";
        } else {
            uiAllUnlockedWordCountText = Integer.toString(uiAllUnlockedWordCount);
        }
        if (uiYesUnlockedWordCount == -1) {
            uiYesUnlockedWordCountText = "...";
        } else {
            uiYesUnlockedWordCountText = Integer.toString(uiYesUnlockedWordCount);
        }
        if (uiNoUnlockedWordCount == -1) {
            uiNoUnlockedWordCountText = "...";
        } else {
            uiNoUnlockedWordCountText = Integer.toString(uiNoUnlockedWordCount);
        }
        if (uiMaybeUnlockedWordCount == -1) {
            uiMaybeUnlockedWordCountText = "...";
        } else {
            uiMaybeUnlockedWordCountText = Integer.toString(uiMaybeUnlockedWordCount);
        }
        if (uiUnknownUnlockedWordCount == -1) {
            uiUnknownUnlockedWordCountText = "...";
        } else {
            uiUnknownUnlockedWordCountText = Integer.toString(uiUnknownUnlockedWordCount);
        }
        // 单词数量设置到按钮上
        wordsAllTextView.setText(uiAllUnlockedWordCountText);
        // String.replace substitutes every "%" in the resource text, so with a yes count of 12
        // each "%" becomes "12", and while loading each "%" becomes "...".
        wordsYesTextView.setText(getResources().getString(R.string.lamp_known)
                .replace("%", uiYesUnlockedWordCountText));
        wordsNoTextView.setText(getResources().getString(R.string.lamp_not_known)
                .replace("%", uiNoUnlockedWordCountText));
        wordsMaybeTextView.setText(getResources().getString(R.string.lamp_maybe_known)
                .replace("%", uiMaybeUnlockedWordCountText));
        wordsUnknownTextView.setText(getResources().getString(R.string.lamp_unknown)
                .replace("%", uiUnknownUnlockedWordCountText));
    }

    @Override
    public void onDestroyView() {
        Log.e("publiccc", "onDestroyView 11");
        // The activity instance may already be gone during teardown, so the null check keeps this
        // from throwing before super.onDestroyView runs.
        if (MainActivity.getInstance() != null) {
            // Clearing the reference stops MainActivity from reaching this fragment's destroyed
            // views through it.
            MainActivity.getInstance().lampLexicomFragment = null;
        }
        super.onDestroyView();
    }
}
