/*
 * Shows a chart of how many movie words the current user learned in each minute, hour, day, month
 * or year bucket, drawn as lamps joined by lines on a SurfaceView. Buttons for word status, time
 * scale, library filter and date range change renderParams, which is also the lock shared by the
 * UI thread, the query threads and the drawing thread. Each change clears the chart, updates the
 * button icons and starts a background query that counts records per bucket and chooses a y-axis
 * step, then hands the result to MainActivity.TryRefreshChartMovieMainFragment; SetChartData
 * installs such results. The draw thread starts when the surface is created and is joined when the
 * surface or the view is destroyed. Pinch changes the column width, drag pans the chart, and a tap
 * on a lamp opens the words learned in that bucket.
 */
package taldato.dianbao.taldato;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import taldato.dianbao.R;
import taldato.dianbao.bean.MovieWordLearnStruct;
import taldato.dianbao.state.ExtendedSearchParams;
import taldato.dianbao.state.UserManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Most chart state lives in the nested RenderParams instance rather than in fields of the fragment
 * itself, so one lock can guard all of it.
 */
public class ChartMainMovieFragment extends Fragment {
    //ChartView fields
    SurfaceHolder surfaceHolder = null;
    /**
     * Holds the chart surface; its width and height feed every pixel calculation, so they are read
     * on both the UI thread and the draw thread.
     */
    SurfaceView surfaceView = null;
    /**
     * Non-null only while a drawing loop is running; StopDrawThread joins it and sets it back to
     * null.
     */
    Thread drawThread = null;
    /**
     * Shared by the UI thread, each query thread and the draw thread. Code that reads or changes
     * chart state is normally wrapped in synchronized(renderParams), so the draw loop never sees a
     * half-applied filter change.
     */
    RenderParams renderParams = new RenderParams();
    /**
     * Tap and scroll recognizer for the surface; it is fed only when the scale detector did not
     * report a pinch for the same event.
     */
    GestureDetectorCompat mDetector;
    ScaleGestureDetector mScaleDetector;
    //ChartView constants
    static final int touchDeltaY = 50;
    /**
     * Pixel gap between the left edge of the surface and the y axis; column i starts at moveShift
     * + chartShiftX + cellWidth * i.
     */
    static final int chartShiftX = 70;
    /**
     * Pixel gap between the bottom edge of the surface and the x axis; row 0 of the chart lies at
     * surface height minus this value.
     */
    static final int chartShiftY = 70;
    /**
     * Extra downward offset for second-row (extended) x labels; the label at index 0 gets it
     * twice, so it sits lower than the other extended labels.
     */
    static final int additionalScaleShiftY = 22;
    /**
     * Negative, so right-aligned y labels end 6 px left of the y axis; subtracting it from an
     * extended label's x makes that label start 6 px right of its tick line.
     */
    static final int yAxisTextHorizontalShift = -6;
    /**
     * Initial pixel width of one x bucket; ClearChartData restores it, which undoes any pinch
     * zoom.
     */
    static final int startCellWidth = 60;
    //Filter buttons
    ImageButton yesFilterImageButton = null;
    /**
     * These button fields are bound only in portrait, so in landscape they stay null and RefreshUi
     * returns early.
     */
    ImageButton noFilterImageButton = null;
    ImageButton maybeFilterImageButton = null;
    ImageButton unknownFilterImageButton = null;
    //Scale buttons
    ImageButton yearScaleImageButton = null;
    ImageButton monthScaleImageButton = null;
    ImageButton dayScaleImageButton = null;
    ImageButton hourScaleImageButton = null;
    ImageButton minScaleImageButton = null;
    //Filter buttons
    ImageButton filterClearImageButton = null;
    ImageButton filterPrimaryImageButton = null;
    ImageButton filterJuniorImageButton = null;
    ImageButton filterSeniorImageButton = null;
    ImageButton filterCet4ImageButton = null;
    ImageButton filterCet6ImageButton = null;
    ImageButton filterToeicImageButton = null;
    ImageButton filterToeflImageButton = null;
    ImageButton filterIeltsImageButton = null;
    ImageButton filterGreImageButton = null;
    //Calendar datetime buttons
    Button dateTimeStartButton = null;
    Button dateTimeEndButton = null;
    //Back button
    ImageButton backImageButton = null;
    // Id of the most recent chart query; guarded by renderParams.
    int chartRequestId = 0;
    //Scale detector
    boolean scaleHappened = false;
    //Date format
    public static final DateFormat[] scaleDependentDateFormat = {
            new SimpleDateFormat("yyyy-MMM-dd HH:mm", Locale.US),
            new SimpleDateFormat("yyyy-MMM-dd HH:00", Locale.US),
            new SimpleDateFormat("yyyy-MMM-dd", Locale.US),
            new SimpleDateFormat("yyyy-MMM", Locale.US),
            new SimpleDateFormat("yyyy", Locale.US),
            new SimpleDateFormat("MMM", Locale.US)
    };

    static {
        // Every format prints in UTC, matching the UTC calendars used for bucketing below. Indices
        // 0 to 4 line up with scale types minute to year, so getExtendedCellValue can index by
        // scale type. Index 2 also formats the date-range buttons, and index 5 gives the bare
        // month name for month-scale cell labels.
        scaleDependentDateFormat[0].setTimeZone(TimeZone.getTimeZone("UTC"));
        scaleDependentDateFormat[1].setTimeZone(TimeZone.getTimeZone("UTC"));
        scaleDependentDateFormat[2].setTimeZone(TimeZone.getTimeZone("UTC"));
        scaleDependentDateFormat[3].setTimeZone(TimeZone.getTimeZone("UTC"));
        scaleDependentDateFormat[4].setTimeZone(TimeZone.getTimeZone("UTC"));
        scaleDependentDateFormat[5].setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Landscape inflates a layout where only the chart surface is bound; the filter, scale, date
     * and back controls exist only in the portrait branch. The gesture detectors and the surface
     * callback are set up in both orientations.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean orientationIsLandscape = MainActivity.OrientationIsLandscape();
        View rootView = null;
        if (orientationIsLandscape) {
            rootView = inflater.inflate(R.layout.fragment_chart_main_horizontal, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_chart_main, container, false);
            //Filter buttons
            yesFilterImageButton = (ImageButton)rootView.findViewById(R.id.yesFilterImageButton);
            noFilterImageButton = (ImageButton)rootView.findViewById(R.id.noFilterImageButton);
            maybeFilterImageButton = (ImageButton)rootView.findViewById(R.id.maybeFilterImageButton);
            unknownFilterImageButton = (ImageButton)rootView.findViewById(R.id.unknownFilterImageButton);
            //Scale buttons
            yearScaleImageButton = (ImageButton)rootView.findViewById(R.id.yearScaleImageButton);
            monthScaleImageButton = (ImageButton)rootView.findViewById(R.id.monthScaleImageButton);
            dayScaleImageButton = (ImageButton)rootView.findViewById(R.id.dayScaleImageButton);
            hourScaleImageButton = (ImageButton)rootView.findViewById(R.id.hourScaleImageButton);
            minScaleImageButton = (ImageButton)rootView.findViewById(R.id.minScaleImageButton);
            //Filter buttons
            filterClearImageButton = (ImageButton)rootView.findViewById(R.id.filterClearImageButton);
            filterPrimaryImageButton = (ImageButton)rootView.findViewById(R.id.filterPrimaryImageButton);
            filterJuniorImageButton = (ImageButton)rootView.findViewById(R.id.filterJuniorImageButton);
            filterSeniorImageButton = (ImageButton)rootView.findViewById(R.id.filterSeniorImageButton);
            filterCet4ImageButton = (ImageButton)rootView.findViewById(R.id.filterCet4ImageButton);
            filterCet6ImageButton = (ImageButton)rootView.findViewById(R.id.filterCet6ImageButton);
            filterToeicImageButton = (ImageButton)rootView.findViewById(R.id.filterToeicImageButton);
            filterToeflImageButton = (ImageButton)rootView.findViewById(R.id.filterToeflImageButton);
            filterIeltsImageButton = (ImageButton)rootView.findViewById(R.id.filterIeltsImageButton);
            filterGreImageButton = (ImageButton)rootView.findViewById(R.id.filterGreImageButton);
            //Calendar datetime buttons
            dateTimeStartButton = (Button)rootView.findViewById(R.id.dateTimeStartButton);
            dateTimeEndButton = (Button)rootView.findViewById(R.id.dateTimeEndButton);
            //back button
            backImageButton = (ImageButton)rootView.findViewById(R.id.backImageButton);
            //Extended touch listening
            LinearLayout yesFilterLayout = (LinearLayout)rootView.findViewById(R.id.yesFilterLayout);
            // The layouts fetched here surround the status and scale buttons; listeners attached
            // below forward their touches to the matching button, so the whole area acts as the
            // button.
            LinearLayout noFilterLayout = (LinearLayout)rootView.findViewById(R.id.noFilterLayout);
            LinearLayout maybeFilterLayout = (LinearLayout)rootView.findViewById(R.id.maybeFilterLayout);
            LinearLayout unknownFilterLayout = (LinearLayout)rootView.findViewById(R.id.unknownFilterLayout);
            LinearLayout yearScaleLayout = (LinearLayout)rootView.findViewById(R.id.yearScaleLayout);
            LinearLayout monthScaleLayout = (LinearLayout)rootView.findViewById(R.id.monthScaleLayout);
            LinearLayout dayScaleLayout = (LinearLayout)rootView.findViewById(R.id.dayScaleLayout);
            LinearLayout hourScaleLayout = (LinearLayout)rootView.findViewById(R.id.hourScaleLayout);
            LinearLayout minScaleLayout = (LinearLayout)rootView.findViewById(R.id.minScaleLayout);
            //Set handler for word status filter buttons click
            yesFilterImageButton.setOnClickListener(new OnWordStatusFilterClickListener(1));
            noFilterImageButton.setOnClickListener(new OnWordStatusFilterClickListener(2));
            maybeFilterImageButton.setOnClickListener(new OnWordStatusFilterClickListener(3));
            unknownFilterImageButton.setOnClickListener(new OnWordStatusFilterClickListener(0));
            //Set handler for scale buttons click
            yearScaleImageButton.setOnClickListener(new OnScaleClickListener(4));
            monthScaleImageButton.setOnClickListener(new OnScaleClickListener(3));
            dayScaleImageButton.setOnClickListener(new OnScaleClickListener(2));
            hourScaleImageButton.setOnClickListener(new OnScaleClickListener(1));
            minScaleImageButton.setOnClickListener(new OnScaleClickListener(0));
            //Set handler for library filters buttons click
            filterClearImageButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // All four steps run under the lock, so the draw thread sees either the old
                    // chart or the cleared one. RequestChartData only starts a thread, and that
                    // thread waits for this lock before it copies the parameters, so it always
                    // sees the new filter.
                    synchronized (renderParams) {
                        renderParams.extendedSearchParams.ClearLibraryFilter();
                        ClearChartData();
                        RefreshUi();
                        RequestChartData();
                    }
                }
            });
            // Ids 0 to 8 are passed to ExtendedSearchParams.ToggleFilter; each click flips one
            // library on or off rather than picking just one.
            filterPrimaryImageButton.setOnClickListener(new LibraryFilterClickListener(0));
            filterJuniorImageButton.setOnClickListener(new LibraryFilterClickListener(1));
            filterSeniorImageButton.setOnClickListener(new LibraryFilterClickListener(2));
            filterCet4ImageButton.setOnClickListener(new LibraryFilterClickListener(3));
            filterCet6ImageButton.setOnClickListener(new LibraryFilterClickListener(4));
            filterToeicImageButton.setOnClickListener(new LibraryFilterClickListener(5));
            filterToeflImageButton.setOnClickListener(new LibraryFilterClickListener(6));
            filterIeltsImageButton.setOnClickListener(new LibraryFilterClickListener(7));
            filterGreImageButton.setOnClickListener(new LibraryFilterClickListener(8));
            //Set handler for calendar datetime selection
            dateTimeStartButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The picker opens on the current time unless a start bound is already set;
                    // the bound is read under the lock because query threads copy it concurrently.
                    Date initDate = new Date();
                    synchronized (renderParams) {
                        if (renderParams.extendedSearchParams.learnDateTimeStart != null)
                            initDate = renderParams.extendedSearchParams.learnDateTimeStart;
                    }
                    MainActivity.getInstance().OpenDatePickerDialogFragment(initDate, new DatePickerDialogFragment.OnDateSetListener() {
                        @Override
                        public void OnSetDate(int year, int monthOfYear, int dayOfMonth) {
                            // The picked day becomes midnight UTC, which lines up with the UTC
                            // bucket boundaries used for the chart. monthOfYear is passed straight
                            // into Calendar.MONTH, which counts from 0.
                            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                            calendar.set(Calendar.YEAR, year);
                            calendar.set(Calendar.MONTH, monthOfYear);
                            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            calendar.set(Calendar.HOUR_OF_DAY, 0);
                            calendar.set(Calendar.MINUTE, 0);
                            calendar.set(Calendar.SECOND, 0);
                            calendar.set(Calendar.MILLISECOND, 0);
                            synchronized (renderParams) {
                                // A new start bound also fixes the chart's bucket 0 in
                                // RequestChartData, so the x axis starts exactly at this date.
                                renderParams.extendedSearchParams.learnDateTimeStart = calendar.getTime();
                                ClearChartData();
                                RefreshUi();
                                RequestChartData();
                            }
                        }

                        // Clearing the bound sets it to null, so the next query takes bucket 0
                        // from the first record it returns.
                        @Override
                        public void OnClearDate() {
                            synchronized (renderParams) {
                                renderParams.extendedSearchParams.learnDateTimeStart = null;
                                ClearChartData();
                                RefreshUi();
                                RequestChartData();
                            }
                        }
                    });
                }
            });
            // Works like the start-date button, but sets the upper bound of the search instead.
            dateTimeEndButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Date initDate = new Date();
                    synchronized (renderParams) {
                        if (renderParams.extendedSearchParams.learnDateTimeEnd != null)
                            initDate = renderParams.extendedSearchParams.learnDateTimeEnd;
                    }
                    MainActivity.getInstance().OpenDatePickerDialogFragment(initDate, new DatePickerDialogFragment.OnDateSetListener() {
                        @Override
                        public void OnSetDate(int year, int monthOfYear, int dayOfMonth) {
                            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                            calendar.set(Calendar.YEAR, year);
                            calendar.set(Calendar.MONTH, monthOfYear);
                            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            calendar.set(Calendar.HOUR_OF_DAY, 0);
                            calendar.set(Calendar.MINUTE, 0);
                            calendar.set(Calendar.SECOND, 0);
                            calendar.set(Calendar.MILLISECOND, 0);
                            synchronized (renderParams) {
                                renderParams.extendedSearchParams.learnDateTimeEnd = calendar.getTime();
                                ClearChartData();
                                RefreshUi();
                                RequestChartData();
                            }
                        }

                        @Override
                        public void OnClearDate() {
                            synchronized (renderParams) {
                                renderParams.extendedSearchParams.learnDateTimeEnd = null;
                                ClearChartData();
                                RefreshUi();
                                RequestChartData();
                            }
                        }
                    });
                }
            });
            //Set handler for linear layout click to make it analog of ImageButton
            yesFilterLayout.setOnTouchListener(new OnButtonSurroundTouchListener(yesFilterImageButton));
            noFilterLayout.setOnTouchListener(new OnButtonSurroundTouchListener(noFilterImageButton));
            maybeFilterLayout.setOnTouchListener(new OnButtonSurroundTouchListener(maybeFilterImageButton));
            unknownFilterLayout.setOnTouchListener(new OnButtonSurroundTouchListener(unknownFilterImageButton));
            yearScaleLayout.setOnTouchListener(new OnButtonSurroundTouchListener(yearScaleImageButton));
            monthScaleLayout.setOnTouchListener(new OnButtonSurroundTouchListener(monthScaleImageButton));
            dayScaleLayout.setOnTouchListener(new OnButtonSurroundTouchListener(dayScaleImageButton));
            hourScaleLayout.setOnTouchListener(new OnButtonSurroundTouchListener(hourScaleImageButton));
            minScaleLayout.setOnTouchListener(new OnButtonSurroundTouchListener(minScaleImageButton));
            //Configure back button
            backImageButton.setOnClickListener(new ImageButton.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.getInstance().onBackPressed();
                }
            });
        }
        //Chart View click handler and scale gestures
        mDetector = new GestureDetectorCompat(getContext(), new ChartGestureListener());
        // Pinch gestures change the column width; see ChartScaleGestureListener.
        mScaleDetector = new ScaleGestureDetector(getContext(), new ChartScaleGestureListener());
        //Drawing setup
        surfaceView = (SurfaceView)rootView.findViewById(R.id.surfaceView);
        // The callback starts drawing only once the surface exists, because the column and row
        // counts depend on its size.
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(new SurfaceDrawingCallback());
        // Every surface touch goes first to the scale detector; if onScale fires it sets
        // scaleHappened, and the tap/scroll detector is skipped for that event so a pinch does not
        // also pan or trigger a tap. Returning true keeps the rest of the gesture's events coming
        // to this listener.
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                scaleHappened = false;
                mScaleDetector.onTouchEvent(motionEvent);
                if (!scaleHappened)
                    mDetector.onTouchEvent(motionEvent);
                return true;
            }
        });
        //Update UI
        MainActivity.getInstance().chartMainMovieFragment = this;
        // Sets the icons and date texts from the default RenderParams values before the first
        // query has run.
        RefreshUi();
        return rootView;
    }

    //Methods
    private void ClearChartData() {
        // Puts the chart back into its empty "loading" state: no points, step 1, start date now,
        // no pan and the initial zoom. Callers hold the renderParams lock. While loading is true
        // the draw loop prints the loading text over the empty grid.
        renderParams.yAxisSegmentValue = 1;
        renderParams.pointArrayList.clear();
        renderParams.pointStartDate = new Date();
        renderParams.moveShift = 0;
        renderParams.cellWidth = startCellWidth;
        renderParams.loading = true;
    }

    /**
     * Runs the database query and the bucketing on a new thread so the UI thread is not blocked.
     * Each call starts its own thread; the result is passed to MainActivity rather than written
     * into renderParams here.
     */
    private void RequestChartData() {
        final int requestId = ++chartRequestId;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The parameters are copied into locals under the lock, so the query works on
                // fixed values even if the user changes a filter while it runs.
                ExtendedSearchParams localExtendedSearchParams;
                int localScaleType;
                int localCellCountY;
                synchronized (renderParams) {
                    localExtendedSearchParams = new ExtendedSearchParams(renderParams.extendedSearchParams);
                    localScaleType = renderParams.learnTimeScaleType;
                    localCellCountY = renderParams.cellCountY;
                }
                ArrayList<MovieWordLearnStruct> wordLearnStructArr;
                if(localExtendedSearchParams.wordKnownStatus == 0){
                    wordLearnStructArr =  DianbaoApplication.wordLibraryDataSource.SearchMovieWordUnknownExtended(localExtendedSearchParams, UserManager.getInstance().getCurrentUserName());
                    Log.e("拿到的数据", "111    "+wordLearnStructArr.size());
                }
                else{
                    wordLearnStructArr = DianbaoApplication.wordLibraryDataSource.SearchMovieWordUnknownExtended(localExtendedSearchParams, UserManager.getInstance().getCurrentUserName());
                    Log.e("拿到的数据", "222    "+wordLearnStructArr.size());
                }
                // Defaults used when the query returns no rows: no points, y step 1 and bucket 0
                // at the current time.
                ArrayList<Point> newPointArr = new ArrayList<Point>();
                int newYAxisSegmentValue = 1;
                Date localPointStartDate = new Date();
                if (wordLearnStructArr.size() > 0) {
                    SparseArray<Integer> sparseArray = new SparseArray<Integer>();
                    // Without a start bound, bucket 0 is the first returned record's time cut down
                    // to its bucket boundary; with a bound, bucket 0 begins at the bound itself.
                    if (localExtendedSearchParams.learnDateTimeStart == null)
                        localPointStartDate = CutDateByScaleType(wordLearnStructArr.get(0).learnDateTime, localScaleType);
                    else
                        localPointStartDate = localExtendedSearchParams.learnDateTimeStart;
                    // Builds a histogram keyed by bucket offset from the start date. Example on
                    // the day scale with start at midnight: records at +3 h, +5 h and +30 h give
                    // offsets 0, 0 and 1, so the array ends as {0: 2, 1: 1}.
                    for (int i = 0; i < wordLearnStructArr.size(); i++) {
                        int timeDiff = timeDifferenceOnScale(localPointStartDate, wordLearnStructArr.get(i).learnDateTime, localScaleType);
                        int value = sparseArray.get(timeDiff, Integer.valueOf(0));
                        sparseArray.put(timeDiff, value + 1);
                    }
                    // SparseArray keeps its keys in ascending order, so the points are added left
                    // to right; the line drawing joins neighbours in list order and depends on
                    // this.
                    int maxKey = sparseArray.keyAt(0);
                    int maxValue = sparseArray.valueAt(0);
                    for (int i = 0; i < sparseArray.size(); i++) {
                        int key = sparseArray.keyAt(i);
                        if (maxKey < key)
                            maxKey = key;
                        int value = sparseArray.get(key);
                        if (maxValue < value)
                            maxValue = value;
                        newPointArr.add(new Point(key, value));
                    }
                    // Picks the smallest step in the 1-2-5 series for which the usable rows can
                    // reach the highest count. Example: cellCountY 12 and maxValue 37 give 10*1
                    // and 10*2, both below 37, then 10*5 = 50, so the step is 5. If cellCountY is
                    // 2 or less the product never reaches the maximum and the loop stops at the
                    // last entry, 100000.
                    int[] possiblleCellSegmentValueArray = new int[]{1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000, 100000};
                    // The do-while always takes the first entry, so the step is at least 1 even
                    // when the loop exits at once.
                    int i = 0;
                    do {
                        newYAxisSegmentValue = possiblleCellSegmentValueArray[i];
                        ++i;
                    } while ((localCellCountY - 2) * newYAxisSegmentValue < maxValue && i != possiblleCellSegmentValueArray.length);
                }
                // A result from a query that has since been replaced by a newer one is dropped.
                synchronized (renderParams) {
                    if (requestId != chartRequestId)
                        return;
                }
                // Called without holding the lock; the points, step and start date reach the
                // fragment through MainActivity.
                MainActivity.TryRefreshChartMovieMainFragment(newPointArr, newYAxisSegmentValue, localPointStartDate);
            }
        });
        t.start();
    }

    /**
     * Installs a finished query result. ClearChartData runs first, so pan and zoom also reset, and
     * then loading is cleared so the draw loop stops showing the loading text.
     */
    public void SetChartData(ArrayList<Point> newPointArr, int newYAxisSegmentValue, Date localPointStartDate) {
        synchronized (renderParams) {
            ClearChartData();
            renderParams.yAxisSegmentValue = newYAxisSegmentValue;
            renderParams.pointArrayList.clear();
            renderParams.pointArrayList.addAll(newPointArr);
            renderParams.pointStartDate = localPointStartDate;
            renderParams.loading = false;
        }
    }

    /**
     * Called from surfaceCreated. Column and row counts come from the surface size, e.g. a 1080 x
     * 1500 surface with 60 px cells gives 18 columns and 25 rows. cellCountY is set before
     * RequestChartData because the query thread uses it to choose the y step.
     */
    public void StartDrawingThread() {
        synchronized (renderParams) {
            renderParams.running = true;
            renderParams.cellCountX = surfaceView.getWidth() / renderParams.cellWidth;
            renderParams.cellCountY = surfaceView.getHeight() / renderParams.cellHeight;
            RequestChartData();
            // The new thread's run method first waits for the renderParams lock, so it starts
            // drawing only after this method has released it.
            drawThread = new Thread(new DrawThreadRunnable());
            drawThread.setPriority(Thread.MIN_PRIORITY);
            drawThread.start();
        }
    }

    /**
     * The draw thread is stopped before the view hierarchy goes away, so it is no longer painting
     * on this fragment's surface.
     */
    @Override
    public void onDestroyView() {
        StopDrawThread();
        // MainActivity.getInstance() can be null here, so the check comes before it is used.
        if(MainActivity.getInstance() != null)
            MainActivity.getInstance().chartMainMovieFragment = null;
        super.onDestroyView();
    }

    /**
     * Updates every button icon and the two date texts from renderParams. The null check on the
     * first button covers landscape, where none of the buttons are bound.
     */
    private void RefreshUi() {
        if (yesFilterImageButton == null)
            return;
        //Set buttons icons
        int yesFilterImageResource;
        // Each group uses the same pattern: the "_sel" drawable marks the active choice, and the
        // selector drawable is used for all the others.
        if (renderParams.extendedSearchParams.wordKnownStatus == 1) {
            yesFilterImageResource = R.drawable.stat_yes_sel;
        } else {
            yesFilterImageResource = R.drawable.stat_yes_button_selector;
        }
        int noFilterImageResource;
        if (renderParams.extendedSearchParams.wordKnownStatus == 2) {
            noFilterImageResource = R.drawable.stat_no_sel;
        } else {
            noFilterImageResource = R.drawable.stat_no_button_selector;
        }
        int maybeFilterImageResource;
        if (renderParams.extendedSearchParams.wordKnownStatus == 3) {
            maybeFilterImageResource = R.drawable.stat_maybe_sel;
        } else {
            maybeFilterImageResource = R.drawable.stat_maybe_button_selector;
        }
        int unknownFilterImageResource;
        if (renderParams.extendedSearchParams.wordKnownStatus == 0) {
            unknownFilterImageResource = R.drawable.stat_unknown_sel;
        } else {
            unknownFilterImageResource = R.drawable.stat_unknown_button_selector;
        }
        int yearScaleImageResource;
        if (renderParams.learnTimeScaleType == 4) {
            yearScaleImageResource = R.drawable.stat_year_sel;
        } else {
            yearScaleImageResource = R.drawable.stat_year_button_selector;
        }
        int monthScaleImageResource;
        if (renderParams.learnTimeScaleType == 3) {
            monthScaleImageResource = R.drawable.stat_month_sel;
        } else {
            monthScaleImageResource = R.drawable.stat_month_button_selector;
        }
        int dayScaleImageResource;
        if (renderParams.learnTimeScaleType == 2) {
            dayScaleImageResource = R.drawable.stat_day_sel;
        } else {
            dayScaleImageResource = R.drawable.stat_day_button_selector;
        }
        int hourScaleImageResource;
        if (renderParams.learnTimeScaleType == 1) {
            hourScaleImageResource = R.drawable.stat_hour_sel;
        } else {
            hourScaleImageResource = R.drawable.stat_hour_button_selector;
        }
        int minScaleImageResource;
        if (renderParams.learnTimeScaleType == 0) {
            minScaleImageResource = R.drawable.stat_min_sel;
        } else {
            minScaleImageResource = R.drawable.stat_min_button_selector;
        }
        yesFilterImageButton.setImageResource(yesFilterImageResource);
        noFilterImageButton.setImageResource(noFilterImageResource);
        maybeFilterImageButton.setImageResource(maybeFilterImageResource);
        unknownFilterImageButton.setImageResource(unknownFilterImageResource);
        yearScaleImageButton.setImageResource(yearScaleImageResource);
        monthScaleImageButton.setImageResource(monthScaleImageResource);
        dayScaleImageButton.setImageResource(dayScaleImageResource);
        hourScaleImageButton.setImageResource(hourScaleImageResource);
        minScaleImageButton.setImageResource(minScaleImageResource);
        filterPrimaryImageButton.setImageResource(renderParams.extendedSearchParams.searchInPrimary ? R.drawable.primary_sel : R.drawable.search_button_filter_primary);
        filterJuniorImageButton.setImageResource(renderParams.extendedSearchParams.searchInJunior ? R.drawable.junior_sel : R.drawable.search_button_filter_junior);
        filterSeniorImageButton.setImageResource(renderParams.extendedSearchParams.searchInSenior ? R.drawable.senior_sel : R.drawable.search_button_filter_senior);
        filterCet4ImageButton.setImageResource(renderParams.extendedSearchParams.searchInCet4 ? R.drawable.cet4_sel : R.drawable.search_button_filter_cet4);
        filterCet6ImageButton.setImageResource(renderParams.extendedSearchParams.searchInCet6 ? R.drawable.cet6_sel : R.drawable.search_button_filter_cet6);
        filterToeicImageButton.setImageResource(renderParams.extendedSearchParams.searchInToeic ? R.drawable.toeic_sel : R.drawable.search_button_filter_toeic);
        filterToeflImageButton.setImageResource(renderParams.extendedSearchParams.searchInToefl ? R.drawable.toefl_sel : R.drawable.search_button_filter_toefl);
        filterIeltsImageButton.setImageResource(renderParams.extendedSearchParams.searchInIelts ? R.drawable.ielts_sel : R.drawable.search_button_filter_ielts);
        filterGreImageButton.setImageResource(renderParams.extendedSearchParams.searchInGre ? R.drawable.gre_sel : R.drawable.search_button_filter_gre);
        //Handle calendar buttons
        String dateTimeStartButtonText = getResources().getString(R.string.calendar_from);
        String dateTimeEndButtonText = getResources().getString(R.string.calendar_to);
        if (renderParams.extendedSearchParams.learnDateTimeStart == null) {
            dateTimeStartButtonText = dateTimeStartButtonText.replace("%", "-");
        } else {
            dateTimeStartButtonText = dateTimeStartButtonText.replace("%", scaleDependentDateFormat[2].format(renderParams.extendedSearchParams.learnDateTimeStart));
        }
        if (renderParams.extendedSearchParams.learnDateTimeEnd == null) {
            dateTimeEndButtonText = dateTimeEndButtonText.replace("%", "-");
        } else {
            dateTimeEndButtonText = dateTimeEndButtonText.replace("%", scaleDependentDateFormat[2].format(renderParams.extendedSearchParams.learnDateTimeEnd));
        }
        dateTimeStartButton.setText(dateTimeStartButtonText);
        dateTimeEndButton.setText(dateTimeEndButtonText);
    }

    /**
     * Clears the running flag under the lock, then joins outside it. Joining while holding the
     * lock would block forever, because the draw loop needs the same lock to read the flag and
     * leave.
     */
    public void StopDrawThread() {
        synchronized (renderParams) {
            renderParams.running = false;
        }
        // Both surfaceDestroyed and onDestroyView call this; the second call finds drawThread null
        // and does nothing.
        if (drawThread != null) {
            boolean retry = true;
            // An interrupted join is logged and retried, so this method returns only after the
            // draw thread has finished.
            while (retry) {
                try {
                    drawThread.join();
                    retry = false;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            drawThread = null;
        }
    }

    /**
     * The inverse of convertPointToPixel, used for tap hit-testing; the caller holds the lock.
     * Example with no pan, cellWidth 60 and x step 1: pixel x 190 gives round((190 - 70) / 60) =
     * 2.
     */
    private Point convertPixelToPoint(Point p) {
        Point result = new Point();
        result.x = Math.round((float) ((p.x - chartShiftX - renderParams.moveShift) * renderParams.xAxisSegmentValue) / (float) renderParams.cellWidth);
        // Pixel y counts upward from the x axis. Example: height 1000, y step 5, cellHeight 60 and
        // pixel y 700 give round(230 * 5 / 60) = 19.
        result.y = Math.round((float) ((surfaceView.getHeight() - chartShiftY - p.y) * renderParams.yAxisSegmentValue) / (float) renderParams.cellHeight);
        return result;
    }

    /**
     * Maps a point (bucket index, count) to surface pixels. Example with no pan, cellWidth 60, y
     * step 5, cellHeight 60 and height 1000: point (2, 10) gives x = 70 + 120 = 190 and y = 1000 -
     * 70 - 2 * 60 = 810.
     */
    private Point convertPointToPixel(Point p) {
        Point result = new Point();
        result.x = Math.round(renderParams.moveShift + chartShiftX + (float) p.x / (float) renderParams.xAxisSegmentValue * (float) renderParams.cellWidth);
        result.y = Math.round(surfaceView.getHeight() - chartShiftY - (float) p.y / (float) renderParams.yAxisSegmentValue * (float) renderParams.cellHeight);
        return result;
    }

    //Date methods
    public static Date DateWithMinPrecision(Date date) {
        // Each DateWith…Precision helper truncates in UTC by zeroing every field below its unit;
        // this one drops only seconds and milliseconds.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTime(date);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Drops the minutes as well, giving the start of the UTC hour.
     */
    public static Date DateWithHourPrecision(Date date) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTime(date);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
    /**
     * Gives midnight UTC of the same UTC day.
     */
    public static Date DateWithDayPrecision(Date date) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Log.e("Calendar","date de riqi is "+date+"cal de riqi is" +cal.getTime() );
        return cal.getTime();
    }
    /**
     * Gives the first of the month at midnight UTC.
     */
    public static Date DateWithMonthPrecision(Date date) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTime(date);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
    /**
     * Gives the first of January at midnight UTC.
     */
    public static Date DateWithYearPrecision(Date date) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTime(date);
        cal.set(Calendar.MONTH, 0);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
    /**
     * Maps scale codes 0 to 4 to the matching truncation; any other code returns the date
     * unchanged.
     */
    public static Date CutDateByScaleType(Date date, int scaleType) {
        if (scaleType == 0) {
            date = DateWithMinPrecision(date);
        } else if (scaleType == 1) {
            date = DateWithHourPrecision(date);
        } else if (scaleType == 2) {
            date = DateWithDayPrecision(date);
        } else if (scaleType == 3) {
            date = DateWithMonthPrecision(date);
        } else if (scaleType == 4) {
            date = DateWithYearPrecision(date);
        }
        return date;
    }
    /**
     * Counts how many bucket boundaries lie between date1 and date2 on the given scale; the result
     * is negative when date2 is earlier. Minute, hour and day use the epoch milliseconds floored
     * to the unit, so 23:00 to 01:00 the next day counts as 1 day even though only 2 hours pass.
     * Scale codes outside 0 to 4 return 0.
     */
    public static int timeDifferenceOnScale(Date date1, Date date2, int scaleType) {
        Calendar startCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar endCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        startCalendar.setTime(date1);
        endCalendar.setTime(date2);
        int result = 0;
        // Flooring both values to whole units first means only the unit indices are compared, not
        // the exact time between the dates.
        if (scaleType == 0) {
            long timeValue1 = date1.getTime() / 60000;
            timeValue1 *= 60000;
            long timeValue2 = date2.getTime() / 60000;
            timeValue2 *= 60000;
            result = (int) ((timeValue2 - timeValue1) / 60000);
        } else if (scaleType == 1) {
            long timeValue1 = date1.getTime() / 3600000;
            timeValue1 *= 3600000;
            long timeValue2 = date2.getTime() / 3600000;
            timeValue2 *= 3600000;
            result = (int) ((timeValue2 - timeValue1) / 3600000);
        } else if (scaleType == 2) {
            long timeValue1 = date1.getTime() / 86400000;
            timeValue1 *= 86400000;
            long timeValue2 = date2.getTime() / 86400000;
            timeValue2 *= 86400000;
            result = (int) ((timeValue2 - timeValue1) / 86400000);
        } else if (scaleType == 3) {
            // Month difference from calendar fields: November of one year to February of the next
            // gives 1 * 12 + 1 - 10 = 3.
            int yearDelta = endCalendar.get(Calendar.YEAR) - startCalendar.get(Calendar.YEAR);
            result = yearDelta * 12 + endCalendar.get(Calendar.MONTH) - startCalendar.get(Calendar.MONTH);
        } else if (scaleType == 4) {
            // Only the year fields are compared, so late December to early January counts as 1.
            result = endCalendar.get(Calendar.YEAR) - startCalendar.get(Calendar.YEAR);
        }
        return result;
    }
    /**
     * Moves startDate forward by add buckets. Minutes, hours and days are fixed lengths in
     * milliseconds; months and years change UTC calendar fields. Scale codes outside 0 to 4 return
     * the current time.
     */
    public static Date timeByAddingScaleValue(Date startDate, int add, int scaleType) {
        Date result = new Date();
        if (scaleType == 0) {
            long timeValue = add * 1000L * 60L;
            result.setTime(startDate.getTime() + timeValue);
        } else if (scaleType == 1) {
            long timeValue = add * 1000L * 60L * 60L;
            result.setTime(startDate.getTime() + timeValue);
        } else if (scaleType == 2) {
            long timeValue = add * 1000L * 60L * 60L * 24L;
            result.setTime(startDate.getTime() + timeValue);
        } else if (scaleType == 3) {
            // Splits add into whole years and leftover months and carries into the next year when
            // the month passes December. Example: October (9) plus 5 gives 9 + 5 = 14 > 11, so the
            // year goes up by one and the month becomes 14 % 12 = 2, March.
            Calendar resultCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            resultCalendar.setTime(startDate);
            int yearAdd = add / 12;
            int monthAdd = add % 12;
            int initialMonth = resultCalendar.get(Calendar.MONTH);
            if (initialMonth + monthAdd > Calendar.DECEMBER) {
                resultCalendar.set(Calendar.YEAR, resultCalendar.get(Calendar.YEAR) + 1 + yearAdd);
                resultCalendar.set(Calendar.MONTH, (initialMonth + monthAdd) % 12);
            } else {
                resultCalendar.set(Calendar.YEAR, resultCalendar.get(Calendar.YEAR) + yearAdd);
                resultCalendar.set(Calendar.MONTH, resultCalendar.get(Calendar.MONTH) + monthAdd);
            }
            result = resultCalendar.getTime();
        } else if (scaleType == 4) {
            Calendar resultCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            resultCalendar.setTime(startDate);
            resultCalendar.set(Calendar.YEAR, resultCalendar.get(Calendar.YEAR) + add);
            result = resultCalendar.getTime();
        }
        return result;
    }
    /**
     * Gives the long label for grid index i: the bucket's start date in the scale's own format,
     * e.g. "yyyy-MMM-dd" on the day scale, or in IsoDateFormat for an unknown scale.
     */
    public static String getExtendedCellValue(Date date, int i, int scaleType) {
        Date newDate = timeByAddingScaleValue(date, i, scaleType);
        if (scaleType < 0 || scaleType > 4)
            return DianbaoApplication.IsoDateFormat.format(newDate);
        else
            return scaleDependentDateFormat[scaleType].format(newDate);
    }
    /**
     * Gives the short label for a grid column: minute number, "H:00", day of month, month name or
     * year, all in UTC; other scale codes print the raw index.
     */
    public static String getCellValue(Date pointStartDate, int value, int scaleType) {
        String cellText;
        if (scaleType == 0) {
            // Whole epoch minutes fit in an int, and taking % 60 of the shifted value gives the
            // minute within the UTC hour, e.g. a start at :58 plus 3 prints "01".
            int startMinutes = (int) (pointStartDate.getTime() / 60000);
            int endMinutes = startMinutes + value;
            cellText = String.format("%02d", endMinutes % 60);
        } else if (scaleType == 1) {
            // The hour of the UTC day comes from whole epoch hours % 24, printed without a leading
            // zero.
            int startHours = (int) (pointStartDate.getTime() / 3600000);
            int endHours = startHours + value;
            cellText = Integer.toString(endHours % 24) + ":00";
        } else if (scaleType == 2) {
            Calendar resultCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            Date resultDate = new Date();
            long timeValue = value * 1000L * 60L * 60L * 24L;
            resultDate.setTime(pointStartDate.getTime() + timeValue);
            resultCalendar.setTime(resultDate);
            cellText = Integer.toString(resultCalendar.get(Calendar.DAY_OF_MONTH));
        } else if (scaleType == 3) {
            // Uses the same year/month carry as timeByAddingScaleValue, then prints only the month
            // name with format 5.
            Calendar resultCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            resultCalendar.setTime(pointStartDate);
            int yearAdd = value / 12;
            int monthAdd = value % 12;
            int initialMonth = resultCalendar.get(Calendar.MONTH);
            if (initialMonth + monthAdd > Calendar.DECEMBER) {
                resultCalendar.set(Calendar.YEAR, resultCalendar.get(Calendar.YEAR) + 1 + yearAdd);
                resultCalendar.set(Calendar.MONTH, (initialMonth + monthAdd) % 12);
            } else {
                resultCalendar.set(Calendar.YEAR, resultCalendar.get(Calendar.YEAR) + yearAdd);
                resultCalendar.set(Calendar.MONTH, resultCalendar.get(Calendar.MONTH) + monthAdd);
            }
            cellText = scaleDependentDateFormat[5].format(resultCalendar.getTime());
        } else if (scaleType == 4) {
            // Adds value to the year field of the start date; months and days are ignored.
            Calendar resultCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            resultCalendar.setTime(pointStartDate);
            cellText = Integer.toString(resultCalendar.get(Calendar.YEAR) + value);
        } else {
            cellText = Integer.toString(value);
        }
        return cellText;
    }
    /**
     * Decides whether a column gets the long second-row label. Index 0 always does, except on the
     * year scale. Any other index gets one when stepping from the previous bucket crosses the next
     * coarser unit: on the hour scale, going from 23:00 to 00:00 gives a day difference of 1, so
     * the new day is labelled.
     */
    public static boolean cellValueMustBeExtended(Date pointStartDate, int value, int scaleType) {
        boolean mustExtend = true;
        if (scaleType == 4) {
            mustExtend = false;
        } else if (value != 0) {
            Date pointPrevDate = timeByAddingScaleValue(pointStartDate, value - 1, scaleType);
            Date pointDate = timeByAddingScaleValue(pointStartDate, value, scaleType);
            // scaleType + 1 is at most 4 here, because the year scale was handled above, so the
            // comparison always uses a defined scale.
            if (timeDifferenceOnScale(pointPrevDate, pointDate, scaleType + 1) <= 0)
                mustExtend = false;
        }
        return mustExtend;
    }

    //Classes
    public class OnWordStatusFilterClickListener implements ImageButton.OnClickListener {
        /**
         * The status code this button selects; it is stored into wordKnownStatus unchanged.
         */
        int filterWordStatus = 0;

        public OnWordStatusFilterClickListener(int filterWordStatus) {
            this.filterWordStatus = filterWordStatus;
        }

        /**
         * Selecting a status replaces the previous one, because only one status is shown at a
         * time, and the chart is rebuilt for it.
         */
        @Override
        public void onClick(View view) {
            synchronized (renderParams) {
                renderParams.extendedSearchParams.wordKnownStatus = filterWordStatus;
                ClearChartData();
                RefreshUi();
                RequestChartData();
            }
        }
    }

    public class OnScaleClickListener implements ImageButton.OnClickListener {
        /**
         * The scale code this button selects, from 0 for minutes to 4 for years.
         */
        int selectedScaleType = 0;

        public OnScaleClickListener(int selectedScaleType) {
            this.selectedScaleType = selectedScaleType;
        }

        /**
         * The new scale changes every bucket boundary, so the old points are dropped and counted
         * again instead of being rescaled.
         */
        @Override
        public void onClick(View view) {
            synchronized(renderParams) {
                renderParams.learnTimeScaleType = selectedScaleType;
                ClearChartData();
                RefreshUi();
                RequestChartData();
            }
        }
    }

    public class LibraryFilterClickListener implements ImageButton.OnClickListener {
        /**
         * The library id passed to ToggleFilter on each click.
         */
        int filteredLibraryId = -1;

        public LibraryFilterClickListener(int filteredLibraryId) {
            this.filteredLibraryId = filteredLibraryId;
        }

        /**
         * A second click on the same button toggles the library back.
         */
        @Override
        public void onClick(View view) {
            synchronized (renderParams) {
                renderParams.extendedSearchParams.ToggleFilter(filteredLibraryId);
                ClearChartData();
                RefreshUi();
                RequestChartData();
            }
        }
    }

    public class OnButtonSurroundTouchListener implements LinearLayout.OnTouchListener {
        /**
         * The button that receives the touches from its surrounding layout.
         */
        ImageButton imageButton = null;

        public OnButtonSurroundTouchListener(ImageButton imageButton) {
            this.imageButton = imageButton;
        }

        /**
         * Passing the raw events on lets the button show its pressed state and fire its click
         * listener; its result tells the layout whether the touch was used.
         */
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            return imageButton.dispatchTouchEvent(motionEvent);
        }
    }

    //ChartView classes
    public class ChartScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

        /**
         * Scales the column width by the pinch factor and stores it as an int with a floor of 5
         * px.
         */
        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            synchronized (renderParams) {
                int oldCellWidth = renderParams.cellWidth;
                renderParams.cellWidth *= scaleGestureDetector.getScaleFactor();
                if (renderParams.cellWidth < 5)
                    renderParams.cellWidth = 5;
                // The ratio is taken from the stored width, not the raw factor, so after rounding
                // or clamping the pan still matches the grid. Example: width 60 to 66 gives 1.1,
                // and moveShift -300 becomes -330, so zoom pivots on the y axis.
                float actualScale = (float) renderParams.cellWidth / oldCellWidth;
                renderParams.moveShift *= actualScale;
            }
            // Tells the surface touch listener to skip the tap/scroll detector for this event.
            scaleHappened = true;
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {

        }

    }
    //Gesture Compat listener
    public class ChartGestureListener implements GestureDetector.OnGestureListener {

        /**
         * The remaining callbacks have no effect on the chart; only taps and scrolls are handled.
         */
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {

        }

        /**
         * Opens the word list for the lamp under a tap, if there is one.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            // The hit area stretches 50 px above and below the finger. After conversion, the upper
            // pixel gives the larger count (pTo) and the lower pixel gives the smaller one
            // (pFrom); with y step 5 and cellHeight 60 that is about ±4 counts.
            Point pixPosFrom = new Point(Math.round(motionEvent.getX()), Math.round(motionEvent.getY() - touchDeltaY));
            Point pixPosTo = new Point(Math.round(motionEvent.getX()), Math.round(motionEvent.getY() + touchDeltaY));
            synchronized (renderParams) {
                Point pTo = convertPixelToPoint(pixPosFrom);
                Point pFrom = convertPixelToPoint(pixPosTo);
                // A point matches when its bucket equals the tapped column and its count lies in
                // the window; only the first match is opened.
                for (int i = 0; i < renderParams.pointArrayList.size(); i++)
                    if (renderParams.pointArrayList.get(i).x == pFrom.x && renderParams.pointArrayList.get(i).y >= pFrom.y && renderParams.pointArrayList.get(i).y <= pTo.y) {
                        // The stored start date is cut to the bucket boundary before adding the
                        // offset, so the search starts exactly at the beginning of the tapped
                        // bucket.
                        Date localPointStartDate = CutDateByScaleType(renderParams.pointStartDate, renderParams.learnTimeScaleType);
                        Log.e("Calendar","localPointStartDate的时间是" + localPointStartDate);
                        String localStartDateText = DianbaoApplication.IsoDateFormat.format(localPointStartDate);
                        Log.e("Calendar","localPointStartDate格式化后的时间是" + localStartDateText);

                        Date currentPointDate = timeByAddingScaleValue(localPointStartDate, renderParams.pointArrayList.get(i).x, renderParams.learnTimeScaleType);
                        Log.e("Calendar","currentPointDate的时间是" + currentPointDate);
                        String timeEndStr = DianbaoApplication.IsoDateFormat.format(currentPointDate);
                        Log.e("Calendar","currentPointDate格式化后的时间是" + timeEndStr);

                        // A copy of the chart's filters is narrowed to one bucket, from its start
                        // to start plus one unit, so the shared search parameters stay unchanged.
                        ExtendedSearchParams localExtendedSearchParams = new ExtendedSearchParams(renderParams.extendedSearchParams);
                        localExtendedSearchParams.learnDateTimeStart = currentPointDate;
                        localExtendedSearchParams.learnDateTimeEnd = timeByAddingScaleValue(localExtendedSearchParams.learnDateTimeStart, 1, renderParams.learnTimeScaleType);
                        Log.e("11SearchWordExtended","onSingleTapUp       "+localExtendedSearchParams.learnDateTimeStart+"  "+localExtendedSearchParams.learnDateTimeEnd );
                        MainActivity.getInstance().openMovieWordLearnedFragment(null, null, -2, localExtendedSearchParams);
                        break;
                    }
            }
            return false;
        }

        /**
         * The third argument is the horizontal scroll distance, positive when the finger moves
         * left; subtracting it makes the chart follow the finger. The pan has no limit in either
         * direction.
         */
        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
            synchronized (renderParams) {
                int localMoveShift = renderParams.moveShift;
                localMoveShift -= (int) v;
                renderParams.moveShift = localMoveShift;
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
            return false;
        }
    }

    //class used for draw thread coordination
    public static class RenderParams {
        /**
         * Data x units per column; it is never changed in this class, so one column is always one
         * bucket.
         */
        int xAxisSegmentValue = 1;
        /**
         * Count represented by one grid row; it is set from the query result and is 1 after a
         * clear.
         */
        int yAxisSegmentValue = 1;
        int cellWidth = startCellWidth;
        /**
         * Fixed row height in pixels; only the column width follows pinch zoom.
         */
        int cellHeight = 60;
        /**
         * The column and row counts are set from the surface size in StartDrawingThread and stay 0
         * before that.
         */
        int cellCountX = 0;
        int cellCountY = 0;
        /**
         * Horizontal pan in pixels added to every x position; it becomes negative as the user
         * drags to see later buckets.
         */
        int moveShift = 0;
        ArrayList<Point> pointArrayList = new ArrayList<Point>();
        /**
         * The date of bucket index 0, the reference for every label and tap lookup.
         */
        Date pointStartDate = new Date();
        /**
         * The chart opens on the day scale.
         */
        int learnTimeScaleType = 2;
        /**
         * Set before the draw thread starts and cleared by StopDrawThread; the draw loop checks it
         * once per frame.
         */
        boolean running = false;
        /**
         * Starts true so the loading text shows until the first result reaches SetChartData.
         */
        boolean loading = true;
        ExtendedSearchParams extendedSearchParams = new ExtendedSearchParams();

        /**
         * The default chart shows status 1 and sets searchOnlyInSelected to 1 in its search
         * parameters.
         */
        public RenderParams() {
            extendedSearchParams.wordKnownStatus = 1;
            extendedSearchParams.searchOnlyInSelected = 1;
        }
    }

    //class used for draw thread coordination
    public static class Point {
        /**
         * x and y are read as bucket index and count for data points, or as pixel positions after
         * conversion; the fields are public and mutable.
         */
        public int x = 0;
        public int y = 0;

        public Point() {

        }

        public Point(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    //class used for drawing coordination
    public class SurfaceDrawingCallback implements SurfaceHolder.Callback {
        /**
         * The surface now has a size, so the column and row counts can be computed and drawing can
         * start.
         */
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            StartDrawingThread();
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

        }

        /**
         * The drawing thread is joined before this callback returns, so it no longer uses the
         * surface once the surface is gone.
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            StopDrawThread();
        }
    }

    //Draw thread main routine
    public class DrawThreadRunnable implements Runnable {
        /**
         * The count label is drawn this many pixels below the lamp's centre.
         */
        static final int lampTextVerticalShift = 55;
        Paint backgroundPaint = new Paint();
        Paint gridLinePaint = new Paint();
        Paint axisLinePaint = new Paint();
        Paint xAxisTextPaint = new Paint();
        Paint yAxisTextPaint = new Paint();
        Paint additionalXAxisTextPaint = new Paint();
        Paint lampBitmapPaint = new Paint();
        Paint lampVerticalLinePaint = new Paint();
        /**
         * Line colours indexed by wordKnownStatus (0 to 3), so the lines match the lamp bitmaps
         * with the same index.
         */
        Paint[] lampPaint = {
                new Paint(),
                new Paint(),
                new Paint(),
                new Paint()
        };
        Paint lampTextPaint = new Paint();
        /**
         * Lamp images indexed by wordKnownStatus; they are decoded from resources each time a
         * runnable is built.
         */
        Bitmap[] lampBitmap = {null, null, null, null};
        Paint loadingTextPaint = new Paint();
        int lampBitmapWidth;
        int lampBitmapHeight;

        public DrawThreadRunnable() {
            backgroundPaint.setColor(Color.rgb(104, 211, 245));
            gridLinePaint.setColor(Color.rgb(173, 233, 252));
            axisLinePaint.setColor(Color.rgb(255, 255, 255));
            xAxisTextPaint.setColor(Color.rgb(246, 247, 241));
            xAxisTextPaint.setTextAlign(Paint.Align.CENTER);
            xAxisTextPaint.setTextSize(20);
            yAxisTextPaint.setColor(Color.rgb(246, 247, 241));
            yAxisTextPaint.setTextAlign(Paint.Align.RIGHT);
            yAxisTextPaint.setTextSize(20);
            additionalXAxisTextPaint.setColor(Color.rgb(246, 247, 241));
            additionalXAxisTextPaint.setTextAlign(Paint.Align.LEFT);
            additionalXAxisTextPaint.setTextSize(20);
            lampVerticalLinePaint.setColor(Color.rgb(255, 255, 255));
            lampVerticalLinePaint.setStrokeWidth(4);
            lampPaint[0].setColor(Color.rgb(165, 199, 228));
            lampPaint[0].setStrokeWidth(4);
            lampPaint[1].setColor(Color.rgb(40, 236, 7));
            lampPaint[1].setStrokeWidth(4);
            lampPaint[2].setColor(Color.rgb(238, 179, 172));
            lampPaint[2].setStrokeWidth(4);
            lampPaint[3].setColor(Color.rgb(233, 213, 142));
            lampPaint[3].setStrokeWidth(4);
            lampTextPaint.setColor(Color.rgb(255, 255, 255));
            lampTextPaint.setTextAlign(Paint.Align.CENTER);
            lampTextPaint.setTextSize(30);
            lampTextPaint.setAntiAlias(true);
            lampTextPaint.setShadowLayer(4, 0, 0, Color.BLACK);
            lampBitmap[0] = BitmapFactory.decodeResource(ChartMainMovieFragment.this.getResources(), R.drawable.light_blue);
            lampBitmap[1] = BitmapFactory.decodeResource(ChartMainMovieFragment.this.getResources(), R.drawable.light_green);
            lampBitmap[2] = BitmapFactory.decodeResource(ChartMainMovieFragment.this.getResources(), R.drawable.light_red);
            lampBitmap[3] = BitmapFactory.decodeResource(ChartMainMovieFragment.this.getResources(), R.drawable.light_yellow);
            // All four lamps are placed using the first bitmap's size, so they are expected to
            // share its dimensions.
            lampBitmapWidth = lampBitmap[0].getWidth();
            lampBitmapHeight = lampBitmap[0].getHeight();
            loadingTextPaint.setColor(Color.rgb(255, 255, 255));
            loadingTextPaint.setTextAlign(Paint.Align.CENTER);
            loadingTextPaint.setTextSize(80);
            loadingTextPaint.setAntiAlias(true);
            loadingTextPaint.setShadowLayer(30, 0, 0, Color.BLACK);
        }

        /**
         * Repaints the whole chart again and again until the shared running flag is seen false.
         */
        @Override
        public void run() {
            boolean running = true;
            synchronized (renderParams) {
                running = renderParams.running;
            }
            while (running) {
                // lockCanvas returns null when no canvas can be had, for example before the
                // surface is ready; that pass draws nothing.
                Canvas canvas = surfaceHolder.lockCanvas();
                if (canvas != null) {
                    canvas.drawRect(0, 0, surfaceView.getWidth(), surfaceView.getHeight(), backgroundPaint);
                    // Only the columns that can be on screen get lines and labels. Example:
                    // moveShift -130, cellWidth 60 and width 1080 give columns 2 up to 21.
                    synchronized (renderParams) {
                        int lowestXAxisIndex = calcLowestXAxisIndex();
                        int highestXAxisIndex = calcHighestXAxisIndex();
                        for (int i = lowestXAxisIndex; i < highestXAxisIndex; i++) {
                            canvas.drawLine(renderParams.moveShift + chartShiftX + renderParams.cellWidth * i, 0, renderParams.moveShift + chartShiftX + renderParams.cellWidth * i, surfaceView.getHeight() - chartShiftY, gridLinePaint);
                            // Extended columns get a tick running below the axis and a
                            // left-aligned long label; the other columns get a short centred label
                            // just under the axis.
                            if (cellValueMustBeExtended(renderParams.pointStartDate, i, renderParams.learnTimeScaleType)) {
                                int extraTextShift = 0;
                                if (i == 0) {
                                    extraTextShift = additionalScaleShiftY;
                                }
                                canvas.drawLine(renderParams.moveShift + chartShiftX + renderParams.cellWidth * i, surfaceView.getHeight() - chartShiftY, renderParams.moveShift + chartShiftX + renderParams.cellWidth * i, surfaceView.getHeight() - chartShiftY + additionalXAxisTextPaint.getTextSize() + additionalScaleShiftY + extraTextShift, axisLinePaint);
                                canvas.drawText(getExtendedCellValue(renderParams.pointStartDate, i, renderParams.learnTimeScaleType), renderParams.moveShift + chartShiftX + renderParams.cellWidth * i - yAxisTextHorizontalShift, surfaceView.getHeight() - chartShiftY + additionalXAxisTextPaint.getTextSize() + additionalScaleShiftY + extraTextShift, additionalXAxisTextPaint);
                            } else {
                                canvas.drawText(getCellValue(renderParams.pointStartDate, i, renderParams.learnTimeScaleType), renderParams.moveShift + chartShiftX + renderParams.cellWidth * i, surfaceView.getHeight() - chartShiftY + xAxisTextPaint.getTextSize(), xAxisTextPaint);
                            }
                        }
                        // Rows start at 1, so the value 0 on the axis is not labelled; row i is
                        // labelled step * i, e.g. 5, 10, 15 for step 5.
                        for (int i = 1; i < renderParams.cellCountY; i++) {
                            canvas.drawLine(chartShiftX, surfaceView.getHeight() - chartShiftY - renderParams.cellHeight * i, surfaceView.getWidth(), surfaceView.getHeight() - chartShiftY - renderParams.cellHeight * i, gridLinePaint);
                            canvas.drawText(Integer.toString(renderParams.yAxisSegmentValue * i), chartShiftX + yAxisTextHorizontalShift, surfaceView.getHeight() - chartShiftY - renderParams.cellHeight * i + yAxisTextPaint.getTextSize() / 2, yAxisTextPaint);
                        }
                        // Joins neighbouring points in list order. A segment is skipped only when
                        // both ends fail the same edge test; otherwise its ends are clipped to the
                        // surface edges before drawing.
                        for (int i = 0; i < renderParams.pointArrayList.size() - 1; i++) {
                            Point p1 = convertPointToPixel(renderParams.pointArrayList.get(i));
                            Point p2 = convertPointToPixel(renderParams.pointArrayList.get(i + 1));
                            // The first helper is true when the centre lies left of x = 0, the
                            // second when it lies past the surface width.
                            if (!lampIsTooFarRight(p1) || !lampIsTooFarRight(p2))
                                if (!lampIsTooFarLeft(p1) || !lampIsTooFarLeft(p2)) {
                                    // The end point is clipped using the already clipped start,
                                    // which lies on the same line, so the slope does not change.
                                    p1 = adjustLineStartPoint(p1, p2);
                                    p2 = adjustLineEndPoint(p1, p2);
                                    canvas.drawLine(p1.x, p1.y, p2.x, p2.y, lampPaint[renderParams.extendedSearchParams.wordKnownStatus]);
                                }
                        }
                        // Each lamp is centred on its point, hangs from a white line starting at
                        // the top edge, and shows its count below itself.
                        for (int i = 0; i < renderParams.pointArrayList.size(); i++) {
                            Point pix = convertPointToBitmapPos(renderParams.pointArrayList.get(i));
                            if (!lampIsTooFar(pix)) {
                                canvas.drawLine(pix.x + lampBitmapWidth / 2, 0, pix.x + lampBitmapWidth / 2, pix.y + lampBitmapHeight / 2, lampVerticalLinePaint);
                                canvas.drawBitmap(lampBitmap[renderParams.extendedSearchParams.wordKnownStatus], pix.x, pix.y, lampBitmapPaint);
                                canvas.drawText(Integer.toString(renderParams.pointArrayList.get(i).y), pix.x + lampBitmapWidth / 2, pix.y + lampBitmapHeight / 2 + lampTextVerticalShift, lampTextPaint);
                            }
                        }
                        // The loading text is drawn on top of the grid and points until
                        // SetChartData clears the flag.
                        if (renderParams.loading) {
                            canvas.drawText(ChartMainMovieFragment.this.getContext().getResources().getString(R.string.loading), surfaceView.getWidth() / 2, surfaceView.getHeight() / 2, loadingTextPaint);
                        }
                        // The flag is read again under the lock at the end of each frame, drawn or skipped,
                        // which is how StopDrawThread ends the loop.
                        running = renderParams.running;
                    }
                    // The axes depend only on constants and the surface size, so they are drawn
                    // outside the lock and on top of everything else.
                    canvas.drawLine(chartShiftX, 0, chartShiftX, surfaceView.getHeight() - chartShiftY, axisLinePaint);
                    canvas.drawLine(0, surfaceView.getHeight() - chartShiftY, surfaceView.getWidth(), surfaceView.getHeight() - chartShiftY, axisLinePaint);
                    // Posting shows the finished frame and releases the canvas for the next pass.
                    surfaceHolder.unlockCanvasAndPost(canvas);
                } else synchronized (renderParams) {
                    running = renderParams.running;
                }
            }
        }

        /**
         * Gives the top-left corner that centres a lamp bitmap on the point's pixel position.
         */
        private Point convertPointToBitmapPos(Point p) {
            Point result = convertPointToPixel(p);
            result.x -= lampBitmapWidth / 2;
            result.y -= lampBitmapHeight / 2;
            return result;
        }

        /**
         * Integer division truncates toward zero, e.g. moveShift -130 and width 60 give 2, and
         * moveShift 130 gives -2.
         */
        private int calcLowestXAxisIndex() {
            return -renderParams.moveShift / renderParams.cellWidth;
        }

        /**
         * Adding one covers the partly visible column at the right edge.
         */
        private int calcHighestXAxisIndex() {
            return (-renderParams.moveShift + surfaceView.getWidth()) / renderParams.cellWidth + 1;
        }

        /**
         * True when the lamp's centre lies outside the surface on either side.
         */
        private boolean lampIsTooFar(Point p) {
            return lampIsTooFarRight(p) || lampIsTooFarLeft(p);
        }

        /**
         * Compares the bitmap centre (x plus half the width) with the left edge at 0.
         */
        private boolean lampIsTooFarRight(Point p) {
            return p.x + lampBitmapWidth / 2 < 0;

        }

        /**
         * Compares the bitmap centre with the surface's right edge.
         */
        private boolean lampIsTooFarLeft(Point p) {
            return p.x + lampBitmapWidth / 2 > surfaceView.getWidth();
        }

        /**
         * Moves a start point left of x = 0 along the segment to x = 0. Example: start (-60, 400)
         * and end (60, 200) give ratio 60 / 120 = 0.5 and y = 200 - (-200) * 0.5 = 300.
         */
        private Point adjustLineStartPoint(Point pStart, Point pEnd) {
            Point result = pStart;
            if (pStart.x < 0) {
                result = new Point();
                float ratio = (float) pEnd.x / (pEnd.x - pStart.x);
                result.x = 0;
                result.y = (int) (pEnd.y - (pEnd.y - pStart.y) * ratio);
            }
            return result;
        }

        /**
         * Moves an end point past the right edge back to the edge. Example: width 1080, start
         * (1000, 200) and end (1200, 600) give ratio 120 / 200 = 0.6 and y = 600 - 400 * 0.6 =
         * 360.
         */
        private Point adjustLineEndPoint(Point pStart, Point pEnd) {
            Point result = pEnd;
            if (pEnd.x > surfaceView.getWidth()) {
                result = new Point();
                float ratio = (float) (pEnd.x - surfaceView.getWidth()) / (pEnd.x - pStart.x);
                result.x = surfaceView.getWidth();
                result.y = (int) (pEnd.y - (pEnd.y - pStart.y) * ratio);
            }
            return result;
        }
    }
}
