/*
 * Runs the word page: a six-page tab pager (movies, pictures, meaning, word forms, comments,
 * memory) above a second pager of small movie pages, one per clip of the selected word.
 * onCreateView restores the tab and clip position from the fragment arguments and builds the child
 * fragments before the adapters, because TabsAdapter hands out those same instances. It then wires
 * the buttons and either asks WordPageDataManager for the word or fills the UI at once. While its
 * view exists, the fragment registers itself on MainActivity so download and comment outcomes can
 * reach it through the public On…/Update… methods. onDestroyView saves the positions back into the
 * arguments and drops every view and child reference.
 */
package taldato.dianbao.taldato;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import taldato.dianbao.R;
import taldato.dianbao.state.RequestResourcesTask;
import taldato.dianbao.state.WebCacheManager;
import taldato.dianbao.state.WordPageDataManager;
import taldato.dianbao.state.realmrelated.WordWithSentencesStruct;
import taldato.dianbao.utils.DialogUtils;
import taldato.dianbao.view.CubeTransformer;

import java.util.HashSet;

public class WordMainAltFragment extends BaseFragment {

    private Sensor msensor;
    private SensorManager msensorManager;
    private int wordLearnStatus = 0;
    /**
     * Kept in step with the tab pager by onPageSelected, read by UpdateTabBar and
     * OnSubTabClickListener, and saved to the arguments so a re-created view reopens on the same
     * page.
     */
    private int currentTabId = 2; //0 - movies, 1 - pictures, 2 - meaning, 3 - word forms, 4 - comments, 5 - memory

    /**
     * Index of the clip shown in the movie pager; also picks which segment of the progress strip
     * is highlighted and is written to the arguments on view teardown.
     */
    private int currentMoviePos = 0;
    /**
     * Copied into each new SmallMovieFragment's arguments by PictureMoviePagerAdapter, so a change
     * only reaches pages built after notifyDataSetChanged.
     */
    private int moviePagerState = 0; //0 - picture, 1 - play
    private ViewPager moviePager = null;
    private ImageButton tabMoviesImageButton = null,
            tabWordImageButton = null, tabCommentsImageButton = null;
    private ImageButton subTab1ImageButton = null, subTab2ImageButton = null, navigationPrevMovieImageButton = null, navigationNextMovieImageButton = null;
    private ImageButton smallPlayImageButton = null, smallPictureImageButton = null;
    private TextView titleTextView = null;
    private ImageButton navigationBackImageButton = null;
    private ProgressBar moviePagerProgressBar = null;
    private ProgressBar customPagerProgressBar =null;
    private ViewPager pager;
    private TabsAdapter tabsAdapter;
    private PictureMoviePagerAdapter pictureMoviePagerAdapter;
    private ImageView movieListProgressImageView=null;
    private WordMoviesAltFragment wordMoviesAltFragment = null;
    private WordMoviesAltFragment wordMoviesAltPicsFragment = null;
    private WordMeaningAltFragment wordMeaningAltFragment = null;
    private WordFormsFragment wordFormsFragment = null;
    private WordCommentsAltFragment wordCommentsAltFragment = null;
    private WordCommentsAltFragment wordCommentsAltMemoryFragment = null;



    public boolean childFragmentLoaded = false;

    /**
     * Static, so it is shared by every instance and outlives any single view; onDestroy empties
     * it.
     */
    public static SparseArray<SmallMovieFragment> preparedSmallMovieFragmentArr = new SparseArray<SmallMovieFragment>();

    /**
     * Writes into the bundle the fragment was created with, so the fragment must have been given
     * arguments, or getArguments returns null and this throws; keys must match those read in
     * innerRestoreStateFromArguments.
     */
    private void saveStateToArguments() {
        Bundle arguments = getArguments();

        arguments.putInt("currentTabId",  currentTabId);
        arguments.putInt("currentMoviePos", currentMoviePos);

    }

    /**
     * Missing keys fall back to tab 2 (meaning) and clip 0, which is what a first open shows.
     */
    private void innerRestoreStateFromArguments() {
        Bundle arguments = getArguments();

        currentTabId = arguments.getInt("currentTabId", 2);
        currentMoviePos = arguments.getInt("currentMoviePos", 0);
    }

    private void restoreStateFromArguments() {
        innerRestoreStateFromArguments();
    }


    /**
     * Builds a new 640x2 bitmap, paints it black and, when clips are loaded, paints the slot for
     * currentMoviePos in cyan; e.g. 5 clips give 128 px slots, so clip 2 covers x 256 to 384. With
     * no clips or nothing loaded the strip stays all black.
     */
    public void RedrawMovieListProgressImageView() {
        int width = 640;
        int height = 2;
        Bitmap tempBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas tempCanvas = new Canvas(tempBitmap);

        Paint backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.rgb(0, 0, 0));
        tempCanvas.drawRect(0, 0, width, height, backgroundPaint);

        if (WordPageDataManager.getInstance().WordClipLoaded()) {
            WordWithSentencesStruct wordWithSentencesStruct = WordPageDataManager.getInstance().getWordWithSentences().wordWithSentences;
            // Guards the division below, which would throw on zero clips.
            if (wordWithSentencesStruct.wordClipArr.size() > 0) {
                // Integer division: 3 clips give 213 px slots, leaving the last pixel column
                // black.
                int elementWidth = width / wordWithSentencesStruct.wordClipArr.size();
                Paint linePaint = new Paint();

                linePaint.setColor(Color.rgb(0, 213, 229));
                tempCanvas.drawRect(currentMoviePos * elementWidth, 0, (currentMoviePos + 1) * elementWidth, height, linePaint);
            }
        }

        movieListProgressImageView.setImageDrawable(new BitmapDrawable(getResources(), tempBitmap));
    }

    /**
     * Called once word data is present: hides both spinners, shows the play button and rebuilds
     * the pages. Both adapters return POSITION_NONE, so notifyDataSetChanged recreates every page.
     * SelectVideo then puts the movie pager back on currentMoviePos after its count has changed.
     */
    public void UpdateWordMainAltFragment() {
        moviePagerProgressBar.setVisibility(View.GONE);
        customPagerProgressBar.setVisibility(View.GONE);

        smallPlayImageButton.setVisibility(View.VISIBLE);

        tabsAdapter.notifyDataSetChanged();
        if (WordPageDataManager.getInstance().WordClipLoaded())
        pictureMoviePagerAdapter.notifyDataSetChanged();
        SelectVideo(currentMoviePos);
    }

   /**
    * Child fragments are null between ClearChildFragments and the next CreateChildFragments, hence
    * the checks.
    */
   public void OnWordCommentsDownloaded() {
        if (wordCommentsAltFragment != null)
            wordCommentsAltFragment.RefreshUI();
        if (wordCommentsAltMemoryFragment != null)
            wordCommentsAltMemoryFragment.RefreshUI();
    }

    /**
     * The add-comment UI is unlocked on success and on failure alike; only the failure path also
     * shows an alert.
     */
    public void OnAddWordCommentSuccess() {
        if (wordCommentsAltFragment != null) {
            wordCommentsAltFragment.UnlockAddCommentUi();
        }
    }



    public void OnAddWordCommentFailed() {
        if (wordCommentsAltFragment != null) {
            wordCommentsAltFragment.UnlockAddCommentUi();
        }

        DialogUtils.ShowAlert(MainActivity.getInstance(), "Error", "Add comment failed");
    }

    /**
     * Same pattern as the comment callbacks, but aimed at the memory-way instance of the comments
     * fragment.
     */
    public void OnAddWordMemoryWaySuccess() {
        if (wordCommentsAltMemoryFragment != null) {
            wordCommentsAltMemoryFragment.UnlockAddCommentUi();
        }
    }

    public void OnAddWordMemoryWayFailed() {
        if (wordCommentsAltMemoryFragment != null) {
            wordCommentsAltMemoryFragment.UnlockAddCommentUi();
        }
        DialogUtils.ShowAlert(MainActivity.getInstance(), "Error", "Add memory way failed");
    }

    /**
     * Hides the previous or next button when the selected word is at that end of the result list,
     * so navigation cannot step past either end.
     */
    public void UpdateMinorUi() {
        titleTextView.setText(WordPageDataManager.getInstance().getSelectedWord());

        if (WordPageDataManager.getInstance().SelectedWordIsFirst()) {
            navigationPrevMovieImageButton.setVisibility(View.GONE);
        } else {
            navigationPrevMovieImageButton.setVisibility(View.VISIBLE);
        }

        if (WordPageDataManager.getInstance().SelectedWordIsLast()) {
            navigationNextMovieImageButton.setVisibility(View.GONE);
        } else {
            navigationNextMovieImageButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the picture button's icon tracks the state: the selected icon in picture state 0, the
     * plain one otherwise.
     */
    private void UpdateMoviePagerUi() {
        if (moviePagerState == 0) {
            smallPictureImageButton.setImageResource(R.drawable.pic_sel);
        } else {
            smallPictureImageButton.setImageResource(R.drawable.wordscreen_button_small_pic);
        }
    }

    /**
     * Two WordMoviesAltFragment and two WordCommentsAltFragment instances back paired tabs; the
     * Request… methods tell them apart only through their arguments. This must run before the tab
     * adapter asks for pages.
     */
    public void CreateChildFragments() {
        wordMoviesAltFragment = new WordMoviesAltFragment();
        wordMoviesAltPicsFragment = new WordMoviesAltFragment();
        wordMeaningAltFragment = new WordMeaningAltFragment();
        wordFormsFragment = new WordFormsFragment();
        wordCommentsAltFragment = new WordCommentsAltFragment();
        wordCommentsAltMemoryFragment = new WordCommentsAltFragment();
    }

    public void ClearChildFragments() {
        wordMoviesAltFragment = null;
        wordMoviesAltPicsFragment = null;
        wordMeaningAltFragment = null;
        wordFormsFragment = null;
        wordCommentsAltFragment = null;
        wordCommentsAltMemoryFragment = null;
    }

    /**
     * Order matters: state is restored before currentTabId and currentMoviePos are used to
     * position the pagers, and child fragments exist before TabsAdapter can return them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        restoreStateFromArguments();

        CreateChildFragments();


        View v = inflater.inflate(R.layout.fragment_word_main_alt, container, false);

        pager = (ViewPager) v.findViewById(R.id.pager);

        titleTextView = (TextView) v.findViewById(R.id.titleTextView);
        navigationPrevMovieImageButton = (ImageButton) v.findViewById(R.id.navigationPrevMovieImageButton);
        navigationNextMovieImageButton = (ImageButton) v.findViewById(R.id.navigationNextMovieImageButton);
        subTab1ImageButton = (ImageButton) v.findViewById(R.id.subTab1ImageButton);
        subTab2ImageButton = (ImageButton) v.findViewById(R.id.subTab2ImageButton);

        subTab1ImageButton.setOnClickListener(new OnSubTabClickListener(0));
        subTab2ImageButton.setOnClickListener(new OnSubTabClickListener(1));

        tabMoviesImageButton = (ImageButton) v.findViewById(R.id.tabMoviesImageButton);
        tabWordImageButton = (ImageButton) v.findViewById(R.id.tabWordImageButton);
        tabCommentsImageButton = (ImageButton) v.findViewById(R.id.tabCommentsImageButton);
        tabMoviesImageButton.setOnClickListener(new OnTabClickListener(0));
        tabWordImageButton.setOnClickListener(new OnTabClickListener(2));
        tabCommentsImageButton.setOnClickListener(new OnTabClickListener(4));

        navigationBackImageButton = (ImageButton) v.findViewById(R.id.navigationBackImageButton);
        navigationBackImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getInstance().onBackPressed();
            }
        });

        // Both pagers' adapters are given this same child fragment manager.
        FragmentManager fragmentManager = getChildFragmentManager();
        tabsAdapter = new TabsAdapter(fragmentManager, getContext());
        pager.setAdapter(tabsAdapter);
        pager.setPageTransformer(true, new CubeTransformer());
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps currentTabId equal to the visible page whether it was reached by swiping
                // or through a button.
                currentTabId = position;
                UpdateTabBar();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // false jumps straight to the restored tab without scrolling through the others.
        pager.setCurrentItem(currentTabId, false);

        //createMoviePager
        moviePager = (ViewPager) v.findViewById(R.id.movie_pager);
        pictureMoviePagerAdapter = new PictureMoviePagerAdapter(fragmentManager, getContext());
        moviePager.setAdapter(pictureMoviePagerAdapter);
        moviePager.setPageTransformer(true, new CubeTransformer());
        moviePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Any playing video is stopped before the position moves, then the strip is
                // redrawn for the new clip.
                SmallMovieFragment.DestroyAllVideo();
                currentMoviePos = position;
                Log.e("ResourceMapsss:", " 选定位置  " + position);
                RedrawMovieListProgressImageView();
                smallPlayImageButton.setVisibility(View.VISIBLE);
                if (moviePagerState == 1) {
                }
            }


            // 滑动的时候停止下载
            @Override
            public void onPageScrollStateChanged(int state) {


                // Runs on every scroll state change, including settling and idle, not only when a
                // drag starts; each task in the shared cache collection is cancelled with false.
                HashSet<RequestResourcesTask> hashSet= WebCacheManager.getInstance().taskCollection;
                if(hashSet!=null){
                    for(RequestResourcesTask requestResourcesTask:hashSet){
                        requestResourcesTask.cancel(false);
                    }
                }


            }
        });


        movieListProgressImageView = (ImageView) v.findViewById(R.id.movieListProgressImageView);

        navigationPrevMovieImageButton.setOnClickListener(new NavigateClickListener(false));
        navigationNextMovieImageButton.setOnClickListener(new NavigateClickListener(true));
        moviePagerProgressBar = (ProgressBar) v.findViewById(R.id.moviePagerProgressBar);
        customPagerProgressBar= (ProgressBar) v.findViewById(R.id.customPagerProgressBar);

            // Spinners stay up and the play button stays invisible until UpdateWordMainAltFragment
            // runs.
            moviePagerProgressBar.setVisibility(View.VISIBLE);
        customPagerProgressBar.setVisibility(View.VISIBLE);
        smallPlayImageButton = (ImageButton) v.findViewById(R.id.smallPlayImageButton);
        smallPictureImageButton = (ImageButton) v.findViewById(R.id.smallPictureImageButton);
        smallPlayImageButton.setVisibility(View.INVISIBLE);
        // The picture button selects state 0 and the play button state 1.
        smallPictureImageButton.setOnClickListener( new OnChangeMoviePagerStateButtonPressed(0));
        smallPlayImageButton.setOnClickListener( new OnChangeMoviePagerStateButtonPressed(1));
        moviePager.setCurrentItem(currentMoviePos, false);

        ImageButton videoSettingsImageButton= (ImageButton) v.findViewById(R.id.videoSettings_ImageButton);
        videoSettingsImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showPopupWindow(v);
            }
        });

        // When clips are already loaded the UI is filled now; otherwise the spinners remain until
        // the requested word arrives and UpdateWordMainAltFragment is called.
        if (!WordPageDataManager.getInstance().WordClipLoaded()) {
            WordPageDataManager.getInstance().RequestCurrentWord();
        } else {
            UpdateWordMainAltFragment();
        }

        UpdateMinorUi();
        UpdateMoviePagerUi();
        wordMeaningAltFragment.ResetFavoritesWasChanged();

        // Cleared again in onDestroyView, so the reference only exists while this view does.
        MainActivity.getInstance().wordMainAltFragment = this;

        return v;
    }

    /**
     * Shows a popup with two radio choices for the sentence-count selector, pre-checked from the
     * current value and saved back as each choice is made.
     */
    private void showPopupWindow(View v){
         PopupWindow mPopWindow;
        // 一个自定义的布局，作为显示的内容
        View contentView = LayoutInflater.from(MainActivity.getInstance()).inflate(R.layout.wordmainalt_fragment_setpopu_list, null);

        RadioGroup mRadioGroup = (RadioGroup) contentView.findViewById(R.id.radioGroup);
        final  RadioButton sentence1radioButton=(RadioButton)contentView.findViewById(R.id.sentence1radioButton);
        final  RadioButton sentence3radioButton=(RadioButton)contentView.findViewById(R.id.sentence3radioButton);


        // The last argument makes the popup focusable, so it takes input away from the page while
        // open.
        mPopWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopWindow.setTouchable(true);
        mPopWindow.setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return false;
                // 这里如果返回true的话，touch事件将被拦截
                // 拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss
            }
        });

          int currentSentenceCountSelector= DianbaoApplication.getCurrentSentenceCountSelector();


        // Only 0 maps to the first button; any other stored value checks the second.
        if(currentSentenceCountSelector==0){
            sentence1radioButton.setChecked(true);
            sentence3radioButton.setChecked(false);
        }else {
            sentence1radioButton.setChecked(false);
            sentence3radioButton.setChecked(true);
        }


        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Any checked id other than the first button stores 1.
                if(checkedId==R.id.sentence1radioButton){
                    DianbaoApplication.setCurrentSentenceCountSelector(0);

                }else {
                    DianbaoApplication.setCurrentSentenceCountSelector(1);
                }
            }

        });
        mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {


            }
        });

        // A transparent background drawable; the popup sets no other backdrop.
        mPopWindow.setBackgroundDrawable(new ColorDrawable(0));
        // Offsets the popup right by the anchor's width and up by three anchor heights; for a 48
        // px square button that is +48, -144 from its lower-left corner.
        mPopWindow.showAsDropDown(v, v.getWidth(),-v.getHeight()*3 );
    }



    /**
     * GONE rather than INVISIBLE, so the button also gives up its layout space while hidden.
     */
    public void showOrHid(boolean isShow){

        if(isShow){
            smallPlayImageButton.setVisibility(View.VISIBLE);
        }else {
            smallPlayImageButton.setVisibility(View.GONE);
        }
    };

    /**
     * Saves positions first, then clears the two movie fragments' resource maps while those
     * references still exist, since ClearChildFragments nulls them. It also unregisters from
     * MainActivity before the view goes away.
     */
    @Override
    public void onDestroyView() {
        Log.e("onResume","生命周期    onDestroyView");
        saveStateToArguments();
        wordMoviesAltFragment.ClearResourceMap();
        wordMoviesAltPicsFragment.ClearResourceMap();

        ClearChildFragments();
        tabsAdapter = null;
        pictureMoviePagerAdapter = null;
        pager = null;
        moviePager = null;

        MainActivity.getInstance().wordMainAltFragment = null;

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Emptying the static array here drops the small movie fragments kept across instances
        // once this fragment is destroyed.
        if(preparedSmallMovieFragmentArr!=null){
            preparedSmallMovieFragmentArr.clear();
        }
        Log.e("paredSmallMovieFragm", "回收1  "+preparedSmallMovieFragmentArr.size());
    }

    @Override
    public void onDetach() {

        super.onDetach();
        Log.e("paredSmallMovieFragm", "回收2");
    }

    //show selected video
    public void SelectVideo(int position) {
        currentMoviePos = position;
        moviePager.setCurrentItem(position, false);

    }

    /**
     * Tabs come in pairs (0-1, 2-3, 4-5): the main buttons highlight the pair and the sub buttons
     * highlight the page within it. For example, tab 3 lights the word button and the second sub
     * button; any value above 4 falls to the memory icons.
     */
    public void UpdateTabBar() {

        if (currentTabId >= 0 && currentTabId <= 1) {
            tabMoviesImageButton.setImageResource(R.drawable.film_sel);
            tabWordImageButton.setImageResource(R.drawable.wordscreen_button_word);
            tabCommentsImageButton.setImageResource(R.drawable.wordscreen_button_comments);
        } else if (currentTabId >= 2 && currentTabId <= 3) {
            tabMoviesImageButton.setImageResource(R.drawable.wordscreen_button_movie);
            tabWordImageButton.setImageResource(R.drawable.explain_sel);
            tabCommentsImageButton.setImageResource(R.drawable.wordscreen_button_comments);

        } else {
            tabMoviesImageButton.setImageResource(R.drawable.wordscreen_button_movie);
            tabWordImageButton.setImageResource(R.drawable.wordscreen_button_word);
            tabCommentsImageButton.setImageResource(R.drawable.comments_sel);
        }

        if (currentTabId == 0) {
            subTab1ImageButton.setImageResource(R.drawable.sec_movie_sel);
            subTab2ImageButton.setImageResource(R.drawable.wordscreen_button_subtab_picture);

        } else if (currentTabId == 1) {
            subTab1ImageButton.setImageResource(R.drawable.wordscreen_button_subtab_movies);
            subTab2ImageButton.setImageResource(R.drawable.picture_sel);
        } else if (currentTabId == 2) {

            subTab1ImageButton.setImageResource(R.drawable.sec_explain_sel);
            subTab2ImageButton.setImageResource(R.drawable.wordscreen_button_subtab_wordforms);
        } else if (currentTabId == 3) {
            subTab1ImageButton.setImageResource(R.drawable.wordscreen_button_subtab_meaning);
            subTab2ImageButton.setImageResource(R.drawable.deformation_sel);
        } else if (currentTabId == 4) {
            subTab1ImageButton.setImageResource(R.drawable.sec_comment_sel);
            subTab2ImageButton.setImageResource(R.drawable.wordscreen_button_subtab_memory);
        } else {
            subTab1ImageButton.setImageResource(R.drawable.wordscreen_button_subtab_comments);

            subTab2ImageButton.setImageResource(R.drawable.memory_sel);
        }
    }

    /**
     * Returns the one instance made in CreateChildFragments after replacing its arguments with the
     * currently selected word id.
     */
    public WordMoviesAltFragment RequestWordMoviesAltFragment() {
        Bundle bundle = new Bundle();
        bundle.putInt("wordId", WordPageDataManager.getInstance().GetSelectedWordId());

        wordMoviesAltFragment.setArguments(bundle);
        return wordMoviesAltFragment;
    }

    private WordMoviesAltFragment RequestWordMoviesAltPicsFragment() {
        Bundle bundle = new Bundle();
        bundle.putInt("wordId", WordPageDataManager.getInstance().GetSelectedWordId());

        wordMoviesAltPicsFragment.setArguments(bundle);
        return wordMoviesAltPicsFragment;
    }

    public WordMeaningAltFragment RequestWordMeaningAltFragment(int wordLearnStatus) {
        Bundle bundle = new Bundle();
        bundle.putInt("wordId", WordPageDataManager.getInstance().GetSelectedWordId());
        bundle.putInt("wordLearnStatus", wordLearnStatus);

        wordMeaningAltFragment.setArguments(bundle);
        return wordMeaningAltFragment;
    }

    public WordFormsFragment RequestWordFormsFragment() {
        Bundle bundle = new Bundle();
        bundle.putInt("wordId", WordPageDataManager.getInstance().GetSelectedWordId());

        wordFormsFragment.setArguments(bundle);
        return wordFormsFragment;
    }

    /**
     * commentType 0 here and 1 in the memory variant is the only difference between the two
     * comments pages.
     */
    public WordCommentsAltFragment RequestWordCommentsAltFragment() {
        Bundle bundle = new Bundle();
        bundle.putInt("commentType", 0);
        bundle.putInt("wordId", WordPageDataManager.getInstance().GetSelectedWordId());

        wordCommentsAltFragment.setArguments(bundle);
        return wordCommentsAltFragment;
    }

    public WordCommentsAltFragment RequestWordCommentsAltMemoryFragment() {
        Bundle bundle = new Bundle();
        bundle.putInt("commentType", 1);
        bundle.putInt("wordId", WordPageDataManager.getInstance().GetSelectedWordId());

        wordCommentsAltMemoryFragment.setArguments(bundle);
        return wordCommentsAltMemoryFragment;
    }

    /**
     * Creates a fresh SmallMovieFragment for each clip position, stamped with the current
     * moviePagerState; the page count comes from the data manager's movie count.
     */
    public class PictureMoviePagerAdapter extends FragmentStatePagerAdapter {
        protected Context mContext;

        public PictureMoviePagerAdapter(FragmentManager fm, Context context) {
            super(fm);

            mContext = context;
        }

        @Override
        public Fragment getItem(int position) {
            SmallMovieFragment smallMovieFragment = new SmallMovieFragment();
            Bundle args = new Bundle();
            args.putInt("moviePosition", position);
            args.putInt("moviePagerState", moviePagerState);
            smallMovieFragment.setArguments(args);

            return smallMovieFragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged discard and rebuild all pages, so a
            // new word or state is shown rather than stale pages.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return WordPageDataManager.getInstance().GetMovieCount();
        }
    }

    /**
     * Fixed six pages mapped to the preallocated child fragments; POSITION_NONE forces them to be
     * re-fetched on each notifyDataSetChanged.
     */
    public class TabsAdapter extends FragmentStatePagerAdapter {

        protected Context mContext;

        public TabsAdapter(FragmentManager fm, Context context) {
            super(fm);

            mContext = context;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            // 0 movies, 1 pictures, 2 meaning (with wordLearnStatus), 3 forms, 4 comments, and
            // anything else memory.
            return position == 0 ? RequestWordMoviesAltFragment() : position == 1 ? RequestWordMoviesAltPicsFragment() : position == 2 ? RequestWordMeaningAltFragment(wordLearnStatus) : position == 3 ? RequestWordFormsFragment() : position == 4 ? RequestWordCommentsAltFragment() : RequestWordCommentsAltMemoryFragment();
        }

        @Override
        public int getCount() {
            return 6;
        }
    }

    /**
     * Steps to the next result when constructed with true, otherwise to the previous one, then
     * resets the page for the new word.
     */
    public class NavigateClickListener implements View.OnClickListener {
        boolean moveNext=false;
        public NavigateClickListener(){

        }
        public NavigateClickListener(boolean moveNext){
            this.moveNext = moveNext;

        }

        @Override
        public void onClick(View v) {
            smallPlayImageButton.setVisibility(View.VISIBLE);
            if (moveNext) {
                WordPageDataManager.getInstance().MoveToNextSearchResult();

            } else {

                WordPageDataManager.getInstance().MoveToPrevSearchResult();

            }


            // The data manager has already moved, so the title and the end-of-list buttons reflect
            // the new word.
            UpdateMinorUi();

            // Rebuilds the movie pages for the new word's clip count, then resets the strip to the
            // first slot and shows the spinners again.
            pictureMoviePagerAdapter.notifyDataSetChanged();
             currentMoviePos=0;
            RedrawMovieListProgressImageView();
            moviePagerProgressBar.setVisibility(View.VISIBLE);
            customPagerProgressBar.setVisibility(View.VISIBLE);

            wordFormsFragment.RefreshUI();
            wordMeaningAltFragment.ResetFavoritesWasChanged();
            wordMeaningAltFragment.RefreshUI();
            // Resource maps and videos of the old word are dropped before the second rebuild, so
            // the fresh pages start clean.
            wordMoviesAltFragment.ClearResourceMap();
            wordMoviesAltPicsFragment.ClearResourceMap();
            SmallMovieFragment.DestroyAllVideo();

            pictureMoviePagerAdapter.notifyDataSetChanged();

        }
    }

    /**
     * The buttons pass 0, 2 and 4, opening the first page of each pair.
     */
    public class OnTabClickListener implements View.OnClickListener {
        int tabId = 0;

        public OnTabClickListener() {

        }

        public OnTabClickListener(int tabId) {
            this.tabId = tabId;
        }

        @Override
        public void onClick(View v) {
            pager.setCurrentItem(tabId, false);
        }
    }

    public class OnSubTabClickListener implements View.OnClickListener {
        int tabId = 0;

        public OnSubTabClickListener() {

        }

        public OnSubTabClickListener(int tabId) {
            this.tabId = tabId;
        }

        /**
         * Maps sub index 0 or 1 onto the current pair: from tab 4, sub 1 goes to 5; from tab 2,
         * sub 0 stays on 2.
         */
        @Override
        public void onClick(View v) {
            if (currentTabId >= 0 && currentTabId <= 1) {
                pager.setCurrentItem(tabId, false);
            } else if (currentTabId >= 2 && currentTabId <= 3) {
                if (tabId == 0) {
                    pager.setCurrentItem(2, false);
                } else {
                    pager.setCurrentItem(3, false);
                }
            } else {
                if (tabId == 0) {
                    pager.setCurrentItem(4, false);
                } else {
                    pager.setCurrentItem(5, false);
                }
            }
        }
    }

    /**
     * Picture state 0 stops every video; play state 1 plays the current clip and stops the rest.
     * The play button is hidden in both cases, and the state is also stored through
     * DianbaoApplication.
     */
    public class OnChangeMoviePagerStateButtonPressed implements View.OnClickListener {
        int stateToSelect = 0;

        public OnChangeMoviePagerStateButtonPressed(int stateToSelect) {
            this.stateToSelect = stateToSelect;
        }

        @Override
        public void onClick(View v) {
            moviePagerState = stateToSelect;
            DianbaoApplication.setMoviePagerState(moviePagerState);
            UpdateMoviePagerUi();
            if (moviePagerState==0) {
                SmallMovieFragment.DestroyAllVideo();
            } else {


                Log.e("DestroyAllVideoddd","    "+currentMoviePos+"   dd  "+preparedSmallMovieFragmentArr.size());
                SmallMovieFragment.PlayOneVideoAndDestroyOther(currentMoviePos);
            }
            smallPlayImageButton.setVisibility(View.INVISIBLE);
        }
    }

}
