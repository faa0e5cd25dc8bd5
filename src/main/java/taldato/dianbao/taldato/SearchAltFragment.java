/*
 * Runs a word search screen: typing in the search box starts a search task through
 * DianbaoApplication, and an empty box requests history words instead. Both kinds of result land
 * in the WordPageDataManager singleton, and the result list and the history tag cloud read from it
 * by index. RefreshSearchFragment is public and shows the history cloud, the result list or a "no
 * results" text, depending on the history flag and the result count. The fragment stores itself in
 * MainActivity.searchAltFragment while its view exists. A fading filter panel picks one of nine
 * libraries or all of them. The query and libraryId outlive view recreation through the arguments
 * bundle.
 */
package taldato.dianbao.taldato;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import taldato.dianbao.R;
import taldato.dianbao.db.WordExtendedRecordStruct;
import taldato.dianbao.db.WordLibraryDataSource;
import taldato.dianbao.state.ExtendedSearchParams;
import taldato.dianbao.state.WordPageDataManager;
import taldato.dianbao.utils.DialogUtils;
import taldato.dianbao.view.FlowLayout;

/**
 * 搜索界面的新版本
 */
public class SearchAltFragment extends BaseFragment {
    /**
     * Holds no data of its own; every count and row comes live from WordPageDataManager, so
     * notifyDataSetChanged shows whatever the manager holds at that moment.
     */
    private SearchResultAdapter adapter = null;
    private ListView listView = null;

    private View mainView = null;
    /**
     * The library filter panel, faded in and out by ShowSettingsPanel and HideSettingsPanel.
     */
    private View searchSettingsView = null;

    private CustomEditText searchEditText = null;
    private ImageButton searchButton = null;
    private ImageButton clearButton = null;
    private ImageButton settingsButton = null;

    private ScrollView mScrollView;
    private LinearLayout mLinearlayout;
    private TextView tv_none_searchword;

    private ImageButton filterAllImageButton = null;
    private ImageButton filterPrimaryImageButton = null;
    private ImageButton filterJuniorImageButton = null;
    private ImageButton filterSeniorImageButton = null;
    private ImageButton filterCet4ImageButton = null;
    private ImageButton filterCet6ImageButton = null;
    private ImageButton filterToeicImageButton = null;
    private ImageButton filterToeflImageButton = null;
    private ImageButton filterIeltsImageButton = null;
    private ImageButton filterGreImageButton = null;
    TextView filterTextView = null;
    /**
     * Tracks the panel state the user asked for, not the state on screen. It flips as soon as a
     * fade starts, so a second tap during a fade reverses it at once.
     */
    private boolean settingsPanelAppearing = false;

    private RelativeLayout upgradeAlertRview;
    private ImageView upgradeCancleImageview;

    /**
     * -1 means all libraries, and 0 to 8 index both LibraryNames and
     * WordLibraryDataSource.CONST_LIBRARY_TITLE. This is the value saved into and restored from
     * the arguments, and it drives the filter label and button images.
     */
    private int libraryId = -1;

    /**
     * Mirrors the search box text, updated by afterTextChanged and the clear button.
     * StartSearchTask checks whether it is empty to choose between a history request and a real
     * search.
     */
    private String query = "";
    /**
     * The library filter passed to every StartSearchTask call. It uses the same -1..8 scheme as
     * libraryId, and the filter buttons set the two together.
     */
    private int clickLibrary = -1;
    /**
     * True while the search box is empty. RefreshSearchFragment reads it to decide whether the
     * manager's contents are history words for the tag cloud or search hits for the list.
     */
    private boolean history;
    // 下标与筛选按钮的libraryId (0~8) 一一对应.
    private static final String[] LibraryNames =
            new String[] {"primary", "junior", "senior",
                    "cet4", "cet6", "TOEIC", "TOEFL", "IELTS", "GRE",};

    public SearchAltFragment() {
        // Required empty public constructor
    }


    /**
     * Saves the state before the view goes away, so the next onCreateView can restore the same
     * query and filter through restoreStateFromArguments. It then clears the static back-reference
     * so RefreshSearchFragment is not reached through a fragment with no view.
     */
    @Override
    public void onDestroyView() {
        saveStateToArguments();
        DianbaoApplication.destoryTask();
        if (MainActivity.getInstance() != null) {
            MainActivity.searchAltFragment = null;
        }
        super.onDestroyView();
    }




    // ---------------------
    // 状态保存/恢复.
    // ---------------------

    private void saveStateToArguments() {
        // Requires that the fragment was created with a non-null arguments bundle. Each call
        // overwrites the previous values under the same keys.
        getArguments().putString("query", query);
        getArguments().putInt("libraryId", libraryId);
    }

    private void restoreStateFromArguments() {
        // Reads back what saveStateToArguments wrote. The bundle must hold a "query" string by
        // now, because SetupUi calls query.length() straight after.
        query = getArguments().getString("query");
        libraryId = getArguments().getInt("libraryId");
    }

    // 恢复Ui状态.
    private void SetupUi() {
        // A freshly inflated view starts with the panel flag cleared, so the first settings tap
        // always goes to ShowSettingsPanel.
        settingsPanelAppearing = false;

        // setText here fires the TextWatcher added earlier in onCreateView, so restoring a
        // non-empty query sets history to false and starts a search at once. setSelection then
        // puts the cursor after the last character.
        if (query.length() > 0) {
            searchEditText.setText(query);
            searchEditText.setSelection(searchEditText.getText().length());
        }
    }

    private void UpdateFilterText() {
        // Only ids 0 to 8 have a title. For example, libraryId 3 gives "[" plus title 3 plus "]",
        // while -1 ("all") clears the label. Below, each button shows its selected drawable only
        // when its own id matches libraryId.
        if (libraryId >= 0 && libraryId <= 8) {
            String text = "[" + getContext().getString(WordLibraryDataSource.CONST_LIBRARY_TITLE[libraryId]) + "]";
            filterTextView.setText(text);
        } else {
            filterTextView.setText("");
        }

        filterAllImageButton.setImageResource(libraryId == -1 ? R.drawable.all_sel : R.drawable.search_button_filter_all);
        filterPrimaryImageButton.setImageResource(libraryId == 0 ? R.drawable.primary_sel : R.drawable.search_button_filter_primary);
        filterJuniorImageButton.setImageResource(libraryId == 1 ? R.drawable.junior_sel : R.drawable.search_button_filter_junior);
        filterSeniorImageButton.setImageResource(libraryId == 2 ? R.drawable.senior_sel : R.drawable.search_button_filter_senior);
        filterCet4ImageButton.setImageResource(libraryId == 3 ? R.drawable.cet4_sel : R.drawable.search_button_filter_cet4);
        filterCet6ImageButton.setImageResource(libraryId == 4 ? R.drawable.cet6_sel : R.drawable.search_button_filter_cet6);
        filterToeicImageButton.setImageResource(libraryId == 5 ? R.drawable.toeic_sel : R.drawable.search_button_filter_toeic);
        filterToeflImageButton.setImageResource(libraryId == 6 ? R.drawable.toefl_sel : R.drawable.search_button_filter_toefl);
        filterIeltsImageButton.setImageResource(libraryId == 7 ? R.drawable.ielts_sel : R.drawable.search_button_filter_ielts);
        filterGreImageButton.setImageResource(libraryId == 8 ? R.drawable.gre_sel : R.drawable.search_button_filter_gre);
    }


    /**
     * 搜索结果列表适配器
     */
    public class SearchResultAdapter extends BaseAdapter {
        /**
         * Used only to get the layout inflater when a row has to be created.
         */
        private Context context;
        public SearchResultAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // Read on every layout pass, so the row count always follows WordPageDataManager
            // rather than a copy.
            return WordPageDataManager.getInstance().getSearchResultSize();
        }

        @Override
        public Object getItem(int position) {
            // Neither getItem nor getItemId is used by this screen; the item click listener goes
            // straight to the manager by position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            // Reuses a recycled row when the list offers one and inflates search_list_item only
            // otherwise. The null parent means layout params come from the list when the row is
            // added.
            if (convertView == null) {
                LayoutInflater vi =
                        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.search_list_item, null);
            } else {
                v = convertView;
            }

            TextView wordTextView = (TextView) v.findViewById(R.id.wordTextView);
            TextView meaningTextView = (TextView) v.findViewById(R.id.meaningTextView);
            WordExtendedRecordStruct wordStruct = WordPageDataManager.getInstance().getSearchResultItem(position);
            if (wordStruct != null) {

                wordTextView.setText(wordStruct.word);
                // The meaning gets a bracketed library label in front, e.g. a record with library
                // "cet4" and meaning "x" shows "[CET4] x".
                String library = getLibrary(wordStruct.library);
                meaningTextView.setText(library +" "+wordStruct.meaning);
            }
            // Colours are set again on every bind, so a recycled row always gets the normal text
            // colour.
            wordTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.search_item_text_color_normal));
            meaningTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.search_item_text_color_normal));

            return v;
        }
    }

    /**
     * Maps the nine library codes also listed in LibraryNames to bracketed display labels. Any
     * other string matches no case and leaves the result null.
     */
    private String getLibrary( String library){
        String chLibrary = null;
        switch (library){
            case "primary":
                chLibrary = "[小学]";
                break;
            case "junior":
                chLibrary = "[初中]";
                break;
            case "senior":
                chLibrary = "[高中]";
                break;
            case "cet4":
                chLibrary = "[CET4]";
                break;
            case "cet6":
                chLibrary = "[CET6]";
                break;
            case "TOEIC":
                chLibrary = "[托业]";
                break;
            case "TOEFL":
                chLibrary = "[托福]";
                break;
            case "IELTS":
                chLibrary = "[雅思]";
                break;
            case "GRE":
                chLibrary = "[GRE]";
                break;
        }
        return chLibrary;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_search_alt, container, false);

        // 首页搜索框
        mainView = rootView.findViewById(R.id.mainView);
        // 条件搜索
        searchSettingsView = rootView.findViewById(R.id.searchSettingsView);
        // 搜索
        searchButton = (ImageButton) rootView.findViewById(R.id.searchButton);
        // 设置
        settingsButton = (ImageButton) rootView.findViewById(R.id.settingsButton);
        // 清空
        clearButton = (ImageButton) rootView.findViewById(R.id.clearButton);

        // 无搜索结果
        tv_none_searchword = (TextView) rootView.findViewById(R.id.tv_none_searchword);
        // The scroll view and linear layout make up the search history area. The scroll view's
        // only child is the FlowLayout that notifityDataChange builds.
        mScrollView = (ScrollView) rootView.findViewById(R.id.histosyword_scrollview);
        mLinearlayout = (LinearLayout) rootView.findViewById(R.id.historyword_linearlayout);
        Button mDeleteHistoryButton = (Button) rootView.findViewById(R.id.delete_history_button);
        // 搜索框
        searchEditText = (CustomEditText) rootView.findViewById(R.id.searchEditText);
        // 清空搜索历史
        mDeleteHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The database delete runs on a new background thread so the click handler does
                // not block. The cloud is cleared right away on the UI thread without waiting for
                // that thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        DianbaoApplication.wordLibraryHistoryDataSource.deleteHistoryWord();
                    }
                }).start();
                mScrollView.removeAllViews();
            }
        });
        // The box is empty at this point, so the first RefreshSearchFragment draws the history
        // cloud rather than the list.
        history = true;

        // 设置按钮监听
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the panel using the flag, which flips when a fade starts rather than
                // when it ends.
                if (settingsPanelAppearing) {
                    HideSettingsPanel();
                } else {
                    ShowSettingsPanel();
                }
            }
        });

        // 清空按钮监听
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setText("") fires afterTextChanged, which sets history to true and shows the
                // history area. StartSearchTask then sees an empty query and requests the history
                // words.
                query = "";
                searchEditText.setText(query);
                MainActivity.HideKeyboardFor(searchEditText);
                StartSearchTask(clickLibrary, false);

            }
        });

        // 搜索列表
        listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // Guards against a tap on a row that no longer exists once the manager has been
                // cleared or refilled but the list has not yet been redrawn.
                if (position < WordPageDataManager.getInstance().getSearchResultSize()) {
                    OpenWordFragment(position);
                }
            }
        });

        // 搜索按钮监听
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String searchStr = searchEditText.getText().toString();
                // An empty box only shows an alert. This is the only path that asks for a limited
                // search (isLimit true); searches started while typing pass false.
                if (searchStr == null || "".equals(searchStr)) {
                    DialogUtils.ShowAlert(MainActivity.getInstance(), getString(R.string.dialog_cute), getString(R.string.dialog_cute_msg));
                } else {
                    StartSearchTask(clickLibrary, true);
                }
            }
        });

        // 搜索栏内容发生改变的监听器
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit updates query. An empty result switches to the history layout without
                // requesting history words; a non-empty one clears history and searches with the
                // current library filter.
                query = s.toString();
                if (query == null || "".equals(query)) {
                    history = true;
                    mLinearlayout.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.INVISIBLE);
                    tv_none_searchword.setVisibility(View.GONE);

                } else {
                    history = false;
                    StartSearchTask(clickLibrary, false);
                }
            }
        });

        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Enter on key down only hides the keyboard and is consumed. The search itself
                // already runs on each text change.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    MainActivity.HideKeyboardFor(searchEditText);
                    handled = true;
                }
                return handled;
            }
        });

        // 创建适配器.
        adapter = new SearchResultAdapter(getContext());
        // The adapter is attached once, and later refreshes go through notifyDataSetChanged.
        listView.setAdapter(adapter);


        // Filter按钮初始化.
        filterAllImageButton = (ImageButton) searchSettingsView.findViewById(R.id.filterAllImageButton);
        filterPrimaryImageButton = (ImageButton) searchSettingsView.findViewById(R.id.filterPrimaryImageButton);
        filterJuniorImageButton = (ImageButton) searchSettingsView.findViewById(R.id.filterJuniorImageButton);
        filterSeniorImageButton = (ImageButton) searchSettingsView.findViewById(R.id.filterSeniorImageButton);
        filterCet4ImageButton = (ImageButton) searchSettingsView.findViewById(R.id.filterCet4ImageButton);
        filterCet6ImageButton = (ImageButton) searchSettingsView.findViewById(R.id.filterCet6ImageButton);
        filterToeicImageButton = (ImageButton) searchSettingsView.findViewById(R.id.filterToeicImageButton);
        filterToeflImageButton = (ImageButton) searchSettingsView.findViewById(R.id.filterToeflImageButton);
        filterIeltsImageButton = (ImageButton) searchSettingsView.findViewById(R.id.filterIeltsImageButton);
        filterGreImageButton = (ImageButton) searchSettingsView.findViewById(R.id.filterGreImageButton);
        // The ids given to each listener follow the same -1..8 scheme as UpdateFilterText and
        // LibraryNames, so a button's index must match its position in LibraryNames.
        filterAllImageButton.setOnClickListener(new FilterClickListener(-1));
        filterPrimaryImageButton.setOnClickListener(new FilterClickListener(0));
        filterJuniorImageButton.setOnClickListener(new FilterClickListener(1));
        filterSeniorImageButton.setOnClickListener(new FilterClickListener(2));
        filterCet4ImageButton.setOnClickListener(new FilterClickListener(3));
        filterCet6ImageButton.setOnClickListener(new FilterClickListener(4));
        filterToeicImageButton.setOnClickListener(new FilterClickListener(5));
        filterToeflImageButton.setOnClickListener(new FilterClickListener(6));
        filterIeltsImageButton.setOnClickListener(new FilterClickListener(7));
        filterGreImageButton.setOnClickListener(new FilterClickListener(8));
        filterTextView = (TextView) rootView.findViewById(R.id.filterTextView);


        // History is requested first. restoreStateFromArguments and SetupUi may then replace it
        // with a search if the saved query is not empty, and UpdateFilterText needs the filter
        // buttons bound above.
        RequestSearchHistory(); // 请求历史搜索记录.
        restoreStateFromArguments();
        SetupUi();
        UpdateFilterText();
        // From here until onDestroyView, the fragment can be reached through this static field.
        MainActivity.searchAltFragment = this;

       //点击其他地方隐藏软键盘
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the bare root view hides the keyboard for whichever view has focus in
                // the activity; if nothing has focus, there is nothing to hide.
                InputMethodManager mInputMethodManager = (InputMethodManager) MainActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                View focusView = MainActivity.getInstance().getCurrentFocus();
                if (focusView != null) {
                    mInputMethodManager.hideSoftInputFromWindow(focusView.getWindowToken(),0);
                }
            }
        });

        return rootView;
    }

    // 开启一次搜索任务. 如果query为空串, 请求历史记录.
    private void StartSearchTask(int clickLibrary , boolean isLimit) {
        // An empty query turns into a history request. Otherwise the results are cleared and the
        // library filter is mapped to a name, e.g. clickLibrary 4 gives "cet6" and -1 gives "0"
        // for all libraries. isLimit is passed through unchanged.
        if (query.length() == 0) {
            RequestSearchHistory();
        } else {
            // Results are cleared before the task starts, so a refresh that comes before the task
            // finishes sees no stale hits from the previous query.
            WordPageDataManager.getInstance().ClearSearchResult();
            ExtendedSearchParams extendedSearchParams = new ExtendedSearchParams();
            extendedSearchParams.query = query;
            String library;
            if(clickLibrary != -1){
                library = LibraryNames[clickLibrary];
            }else {
                library = "0";
            }

            DianbaoApplication.StartExtendedSearchWordTask(extendedSearchParams, false , true,library ,isLimit);
        }
    }

    // 请求查询搜索记录.
    private void RequestSearchHistory() {
        // The manager is emptied first, so the history words replace the current contents rather
        // than being added to them.
        WordPageDataManager.getInstance().ClearSearchResult();
        DianbaoApplication.StartExtendedGetHistoryWordTask();
    }

    // 隐藏键盘，并显示/隐藏条件筛选界面.
    private void ShowSettingsPanel() {
        // Does nothing if the panel is already meant to be shown. Otherwise it hides the keyboard
        // and cancels any fade still running, so two animations never compete over the alpha
        // value.
        if (!settingsPanelAppearing) {
            MainActivity.HideKeyboardFor(searchEditText);
            if (searchSettingsView.getAnimation() != null) {
                searchSettingsView.getAnimation().cancel();
            }

            // Alpha is set to 0 before the view is made visible, so the panel never flashes at
            // full opacity before the fade-in starts.
            searchSettingsView.setAlpha(0.0f);
            searchSettingsView.setVisibility(View.VISIBLE);
            SettingsVisibilityChangeAnimation anim =
                    new SettingsVisibilityChangeAnimation(searchSettingsView, 0.0f, 1.0f);
            anim.setDuration(animationDuration);
            searchSettingsView.startAnimation(anim);

            settingsPanelAppearing = true;
        }
    }

    private void HideSettingsPanel() {
        // Mirrors ShowSettingsPanel. The panel stays VISIBLE at alpha 1 so the fade-out can be
        // seen.
        if (settingsPanelAppearing) {
            if (searchSettingsView.getAnimation() != null) {
                searchSettingsView.getAnimation().cancel();
            }

            searchSettingsView.setAlpha(1.0f);
            searchSettingsView.setVisibility(View.VISIBLE);
            SettingsVisibilityChangeAnimation anim =
                    new SettingsVisibilityChangeAnimation(searchSettingsView, 1.0f, 0.0f);
            anim.setDuration(animationDuration);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The panel becomes GONE only once the fade finishes, which also frees its
                    // space in the layout.
                    searchSettingsView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            searchSettingsView.startAnimation(anim);

            settingsPanelAppearing = false;
        }
    }

    private void notifityDataChange() {
        // Rebuilds the history cloud from scratch: the old FlowLayout is removed and a new one
        // gets one rounded tag per manager entry, in index order.
        mScrollView.removeAllViews();
        FlowLayout flowLayout = new FlowLayout(getActivity());
        // Padding, spacing, corner radius and text padding are raw pixel values; only the text
        // size is given in dp.
        flowLayout.setPadding(13, 13, 13, 13);
        flowLayout.setVerticalSpacing(20);
        flowLayout.setHorizontalSpacing(25);

        int datas = WordPageDataManager.getInstance().getSearchResultSize();
        for (int i = 0; i < datas; i++) {
            // The index is copied into a final local so each tag's click handler opens its own
            // entry.
            final int finalI = i;
            TextView textView = new TextView(getActivity());
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setGradientType(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(getResources().getColor(R.color.app_word_coclr));
            gradientDrawable.setCornerRadius(8);
            textView.setBackgroundDrawable(gradientDrawable);
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            textView.setGravity(Gravity.CENTER);
            textView.setPadding(20, 5, 20, 5);
            WordExtendedRecordStruct wordStruct = WordPageDataManager.getInstance().getSearchResultItem(i);
            textView.setText(wordStruct.word);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OpenWordFragment(finalI);
                }
            });
            flowLayout.addView(textView);
        }
        mScrollView.addView(flowLayout);
    }

    // 打开指定单词下标的单词详细界面.
    private void OpenWordFragment(int position) {
        // Hides the keyboard before switching screens.
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        int id = WordPageDataManager.getInstance().getSearchResultItem(position).id;
        // The chosen index is recorded in the manager before MainActivity opens the word screen,
        // which is expected to show the selected entry.
        WordPageDataManager.getInstance().SelectSearchResult(position);
        MainActivity.getInstance().OpenWordFragment();
    }

    /**
     * Updates the screen after the manager's contents change. In history mode it shows the tag
     * cloud. Otherwise it shows the "no results" text when the size is 0, or the result list when
     * it is not.
     */
    public void RefreshSearchFragment() {
        int size = WordPageDataManager.getInstance().getSearchResultSize();
        adapter.notifyDataSetChanged();
        if (history) {
            listView.setVisibility(View.INVISIBLE);
            mLinearlayout.setVisibility(View.VISIBLE);
            tv_none_searchword.setVisibility(View.GONE);
            // The cloud is rebuilt from the manager's current entries each time, not updated in
            // place.
            notifityDataChange();
        } else  {
            if (size == 0) {
                mLinearlayout.setVisibility(View.INVISIBLE);
                listView.setVisibility(View.INVISIBLE);
                tv_none_searchword.setVisibility(View.VISIBLE);
            } else {
                mLinearlayout.setVisibility(View.INVISIBLE);
                tv_none_searchword.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Fade length in milliseconds, used for both showing and hiding the panel.
     */
    public static final int animationDuration = 300;

    /**
     * Drives the view's alpha straight from the animation's interpolated time t, which runs from 0
     * to 1. For example, fading from 1.0 to 0.0 at t = 0.25 gives alpha 1.0 + (0.0 - 1.0) * 0.25 =
     * 0.75.
     */
    public static class SettingsVisibilityChangeAnimation extends Animation {
        View view = null;
        float startAlpha = 0.0f;
        float endAlpha = 0.0f;

        public SettingsVisibilityChangeAnimation(View view, float startAlpha, float endAlpha) {
            this.view = view;
            this.startAlpha = startAlpha;
            this.endAlpha = endAlpha;
        }

        @Override
        protected void applyTransformation(float t, Transformation transformation) {
            view.setAlpha(startAlpha + (endAlpha - startAlpha) * t);
        }
    }

    /**
     * One instance per filter button, each holding its fixed library id.
     */
    public class FilterClickListener implements View.OnClickListener {
        int filteredLibraryId = -1;

        public FilterClickListener(int filteredLibraryId) {
            this.filteredLibraryId = filteredLibraryId;
        }

        @Override
        public void onClick(View v) {
            // Both ids are set so the label and a later save follow the choice. The new search
            // uses the current query, so an empty box just reloads history. The label and images
            // are updated, and then the panel fades out.
            libraryId = filteredLibraryId;
            clickLibrary = filteredLibraryId;
            StartSearchTask(clickLibrary, false);
            UpdateFilterText();
            HideSettingsPanel();
        }
    }

}
