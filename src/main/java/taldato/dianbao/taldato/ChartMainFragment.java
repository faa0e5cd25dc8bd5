/*
 * Draws a pannable, zoomable line chart of how many word-learning records fall into each minute,
 * hour, day, month or year bucket, on a SurfaceView painted by a background thread. Filter, scale
 * and date buttons edit the search parameters held in one shared RenderParams object, reset the
 * chart and call RequestChartData. RequestChartData starts a worker thread that queries the word
 * library, counts records per bucket, picks a y-axis step and hands the result to
 * MainActivity.TryRefreshChartMainFragment; SetChartData then installs the new points. The UI
 * thread, the query thread and the draw thread share only renderParams, and every read or write of
 * it is made under its monitor. The draw thread starts when the surface is created and is joined
 * when the surface or the view is destroyed; a tap on a point opens a search limited to that one
 * bucket.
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
import taldato.dianbao.db.WordLearnStruct;
import taldato.dianbao.state.ExtendedSearchParams;
import taldato.dianbao.state.UserManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds the view references, the two gesture detectors and the single RenderParams instance whose
 * monitor serialises all chart state between threads.
 */
public class ChartMainFragment extends Fragment {

    /**
     * Integer pair used in two coordinate systems: in chart units x is the bucket offset from
     * pointStartDate and y is the record count, while in pixels it is a surface position; which
     * one applies depends on the converter that produced it.
     */
    public static class Point {

        public int x, y;

        public Point() {
            x = 0;
            y = 0;
        }

        public Point(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * All mutable chart state shared by the UI, query and draw threads; every access in this class
     * happens inside synchronized (renderParams), and any new field needs the same treatment.
     */
    public static class RenderParams {

        /**
         * xAxisSegmentValue is never assigned in this class, so one x unit is always one cell;
         * yAxisSegmentValue is the count per horizontal grid line, chosen by RequestChartData.
         */
        int xAxisSegmentValue = 1;
        int yAxisSegmentValue = 1;
        /**
         * Starts at startCellWidth, is scaled by pinching with a floor of 5 pixels, and is
         * restored by ClearChartData.
         */
        int cellWidth = startCellWidth;
        /**
         * Fixed, so the number of horizontal grid rows depends only on the surface height.
         */
        final int cellHeight = 60;
        /**
         * Both counts are computed once in StartDrawingThread from the surface size; cellCountY
         * bounds the horizontal grid lines and the choice of y step.
         */
        int cellCountX = 0;
        int cellCountY = 0;
        /**
         * Horizontal pan offset in pixels, added to every x position; dragging right makes it
         * larger and moves the chart right.
         */
        int moveShift = 0;
        /**
         * Points in chart units, sorted by x because they are built from SparseArray order; the
         * line loop joins neighbours in list order.
         */
        ArrayList<Point> pointArrayList = new ArrayList<Point>();
        /**
         * Date of bucket 0; every x offset and axis label is measured from it.
         */
        Date pointStartDate = new Date();
        /**
         * The numeric code is used directly as an index into scaleDependentDateFormat and by the
         * date helpers at the bottom of the class.
         */
        int learnTimeScaleType = 2; // 0 - minute, 1 - hour, 2 - day, 3 - month, 4 - year
        boolean running = false;
        /**
         * Number of the latest query; a query thread whose number is no longer the latest drops
         * its result.
         */
        int requestId = 0;
        /**
         * True from ClearChartData until SetChartData arrives; while true the draw thread overlays
         * the loading text.
         */
        boolean loading = true;
        ExtendedSearchParams extendedSearchParams = new ExtendedSearchParams();
        {
            // Instance initializer: the chart opens on status 1, the status the yes button
            // selects, and with searchOnlyInSelected set.
            extendedSearchParams.wordKnownStatus = 1;
            extendedSearchParams.searchOnlyInSelected = 1;
        }
    };

    /**
     * chartShiftX and chartShiftY are the pixel margins left of the y axis and below the x axis;
     * touchDeltaY is half the vertical tap tolerance; additionalScaleShiftY pushes the long date
     * labels below the short ones.
     */
    private final static int yAxisTextHorizontalShift = -6, chartShiftX = 70, chartShiftY = 70, touchDeltaY = 50,
            startCellWidth = 60, additionalScaleShiftY = 22;

    /**
     * Entries 0 to 4 are indexed by learnTimeScaleType for the long column labels; entry 5 prints
     * only the month abbreviation for the short month-scale labels. Locale.US keeps month
     * abbreviations in English on any device.
     */
    public final static DateFormat[] scaleDependentDateFormat = {
        new SimpleDateFormat("yyyy-MMM-dd HH:mm", Locale.US),
        new SimpleDateFormat("yyyy-MMM-dd HH:00", Locale.US),
        new SimpleDateFormat("yyyy-MMM-dd", Locale.US),
        new SimpleDateFormat("yyyy-MMM", Locale.US),
        new SimpleDateFormat("yyyy", Locale.US),
        new SimpleDateFormat("MMM", Locale.US),
    };

    static {
        // All six formats print in UTC so that labels agree with the UTC calendars used for
        // bucketing and date arithmetic.
        scaleDependentDateFormat[0].setTimeZone(TimeZone.getTimeZone("UTC"));
        scaleDependentDateFormat[1].setTimeZone(TimeZone.getTimeZone("UTC"));
        scaleDependentDateFormat[2].setTimeZone(TimeZone.getTimeZone("UTC"));
        scaleDependentDateFormat[3].setTimeZone(TimeZone.getTimeZone("UTC"));
        scaleDependentDateFormat[4].setTimeZone(TimeZone.getTimeZone("UTC"));
        scaleDependentDateFormat[5].setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * These stay null in landscape, since only the portrait branch of onCreateView looks them up;
     * RefreshUi tests yesFilterImageButton for that reason.
     */
    private ImageButton yesFilterImageButton, noFilterImageButton, maybeFilterImageButton, unknownFilterImageButton,
            yearScaleImageButton, monthScaleImageButton, dayScaleImageButton, hourScaleImageButton,
            minScaleImageButton;
    private ImageButton filterClearImageButton, filterPrimaryImageButton, filterJuniorImageButton,
            filterSeniorImageButton, filterCet4ImageButton, filterCet6ImageButton,
            filterToeicImageButton, filterToeflImageButton, filterIeltsImageButton, filterGreImageButton;
    private Button dateTimeStartButton, dateTimeEndButton;
    private ImageButton backImageButton;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    /**
     * The one render thread; set in StartDrawingThread and reset to null after StopDrawThread has
     * joined it.
     */
    private Thread drawThread = null;
    RenderParams renderParams = new RenderParams();
    GestureDetectorCompat mDetector;
    ScaleGestureDetector mScaleDetector;

    /**
     * Read from the fragment arguments; when true, movie-word records are appended to the query
     * results and the flag is passed on to the tap search.
     */
    boolean isTotal = false;

    /**
     * Redraws the whole chart in a loop, as fast as lockCanvas hands out canvases, until
     * renderParams.running turns false; paints and bitmaps are built once per runnable.
     */
    public class DrawThreadRunnable implements Runnable {

        /**
         * Pixels below a lamp's centre at which its count is drawn.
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
         * lampPaint and lampBitmap are indexed by wordKnownStatus 0 to 3, so line and lamp colour
         * follow the status filter.
         */
        Paint[] lampPaint = {new Paint(), new Paint(), new Paint(), new Paint()};
        Paint lampTextPaint = new Paint();
        Bitmap[] lampBitmap = {null, null, null, null};
        int lampBitmapWidth, lampBitmapHeight;
        Paint loadingTextPaint = new Paint();

        {
            // The initializer calls getResources, so a runnable can only be built while the
            // fragment is attached.
            backgroundPaint.setColor(Color.rgb(104, 211, 245));
            gridLinePaint.setColor(Color.rgb(173, 233, 252));
            axisLinePaint.setColor(Color.rgb(255, 255, 255));
            xAxisTextPaint.setColor(Color.rgb(246, 247, 241));
            xAxisTextPaint.setTextAlign(Paint.Align.CENTER);
            xAxisTextPaint.setTextSize(20.0f);
            yAxisTextPaint.setColor(Color.rgb(246, 247, 241));
            yAxisTextPaint.setTextAlign(Paint.Align.RIGHT);
            yAxisTextPaint.setTextSize(20.0f);
            additionalXAxisTextPaint.setColor(Color.rgb(246, 247, 241));
            additionalXAxisTextPaint.setTextAlign(Paint.Align.LEFT);
            additionalXAxisTextPaint.setTextSize(20.0f);
            lampVerticalLinePaint.setColor(Color.rgb(255, 255, 255));
            lampVerticalLinePaint.setStrokeWidth(4.0f);
            lampPaint[0].setColor(Color.rgb(165, 199, 228));
            lampPaint[0].setStrokeWidth(4.0f);
            lampPaint[1].setColor(Color.rgb(40, 236, 7));
            lampPaint[1].setStrokeWidth(4.0f);
            lampPaint[2].setColor(Color.rgb(238, 179, 172));
            lampPaint[2].setStrokeWidth(4.0f);
            lampPaint[3].setColor(Color.rgb(233, 213, 142));
            lampPaint[3].setStrokeWidth(4.0f);
            lampTextPaint.setColor(Color.rgb(255, 255, 255));
            lampTextPaint.setTextAlign(Paint.Align.CENTER);
            lampTextPaint.setTextSize(30.0f);
            lampTextPaint.setAntiAlias(true);
            lampTextPaint.setShadowLayer(4.0f, 0.0f, 0.0f, Color.BLACK);
            // Lamp size is taken from the first bitmap and used for all four, so the four
            // drawables are assumed to share one size.
            lampBitmap[0] = BitmapFactory.decodeResource(getResources(), R.drawable.light_blue);
            lampBitmap[1] = BitmapFactory.decodeResource(getResources(), R.drawable.light_green);
            lampBitmap[2] = BitmapFactory.decodeResource(getResources(), R.drawable.light_red);
            lampBitmap[3] = BitmapFactory.decodeResource(getResources(), R.drawable.light_yellow);
            lampBitmapWidth = lampBitmap[0].getWidth();
            lampBitmapHeight = lampBitmap[0].getHeight();
            loadingTextPaint.setColor(Color.rgb(255, 255, 255));
            loadingTextPaint.setTextAlign(Paint.Align.CENTER);
            loadingTextPaint.setTextSize(80.0f);
            loadingTextPaint.setAntiAlias(true);
            loadingTextPaint.setShadowLayer(30.0f, 0.0f, 0.0f, Color.BLACK);
        }

        /**
         * running is copied once before the loop and refreshed inside the lock at the end of each
         * frame, drawn or skipped, so a stop request is noticed after at most one more frame.
         */
        public void run() {

            boolean running;

            synchronized (renderParams) {
                running = renderParams.running;
            }

            while (running) {

                // lockCanvas returns null when the surface cannot be drawn, and the frame is then
                // skipped.
                Canvas canvas = surfaceHolder.lockCanvas();
                if (canvas != null) {
                    // Filling the whole surface erases the previous frame before anything else is
                    // drawn.
                    canvas.drawRect(0, 0, surfaceView.getWidth(), surfaceView.getHeight(), backgroundPaint);

                    // Only the columns visible under the current pan and zoom are drawn, from
                    // these two indexes.
                    int lowestXAxisIndex = calcLowestXAxisIndex();
                    int highestXAxisIndex = calcHighestXAxisIndex();
                    synchronized (renderParams) {
                        // Column i has its grid line at moveShift + chartShiftX + cellWidth * i
                        // and a label under the x axis at the same x.
                        for (int i = lowestXAxisIndex; i < highestXAxisIndex; ++i) {
                            canvas.drawLine(
                                    renderParams.moveShift + chartShiftX + renderParams.cellWidth * i, 0,
                                    renderParams.moveShift + chartShiftX + renderParams.cellWidth * i, surfaceView.getHeight() - chartShiftY, gridLinePaint
                            );

                            // At column 0 and wherever the next larger unit changes, such as
                            // midnight on the hour scale, a longer white tick and a full date
                            // label replace the short label.
                            if (cellValueMustBeExtended(renderParams.pointStartDate, i, renderParams.learnTimeScaleType)) {
                                // Column 0 gets an extra drop so its long label sits lower than
                                // the others.
                                int extraShift = i == 0 ? additionalScaleShiftY : 0;
                                canvas.drawLine(
                                        renderParams.moveShift + chartShiftX + renderParams.cellWidth * i, surfaceView.getHeight() - chartShiftY,
                                        renderParams.moveShift + chartShiftX + renderParams.cellWidth * i, surfaceView.getHeight() - chartShiftY + additionalXAxisTextPaint.getTextSize() + additionalScaleShiftY + extraShift, axisLinePaint
                                );
                                canvas.drawText(
                                        getExtendedCellValue(renderParams.pointStartDate, i, renderParams.learnTimeScaleType),
                                        renderParams.moveShift + chartShiftX + renderParams.cellWidth * i + 6, surfaceView.getHeight() - chartShiftY + additionalXAxisTextPaint.getTextSize() + additionalScaleShiftY + extraShift, additionalXAxisTextPaint
                                );
                            }
                            else {
                                canvas.drawText(
                                        getCellValue(renderParams.pointStartDate, i, renderParams.learnTimeScaleType),
                                        renderParams.moveShift + chartShiftX + renderParams.cellWidth * i, surfaceView.getHeight() - chartShiftY + xAxisTextPaint.getTextSize(), xAxisTextPaint
                                );
                            }
                        }
                        // Rows 1 to cellCountY - 1 get a grid line and the label yAxisSegmentValue
                        // * i; with step 5 the labels read 5, 10, 15 and so on.
                        for (int i = 1; i < renderParams.cellCountY; ++i) {
                            canvas.drawLine(
                                    chartShiftX, surfaceView.getHeight() - chartShiftY - renderParams.cellHeight * i,
                                    surfaceView.getWidth(), surfaceView.getHeight() - chartShiftY - renderParams.cellHeight * i, gridLinePaint
                            );
                            String s = Integer.toString(renderParams.yAxisSegmentValue * i);
                            canvas.drawText(
                                    s,
                                    chartShiftX + yAxisTextHorizontalShift, surfaceView.getHeight() - chartShiftY - renderParams.cellHeight * i + (yAxisTextPaint.getTextSize() / 2.0f), yAxisTextPaint
                            );
                        }
                        // A segment is dropped only when both ends pass lampIsTooFarRight or both
                        // pass lampIsTooFarLeft; otherwise an end lying before x = 0 or past the
                        // surface width is moved onto that edge.
                        for (int i = 0; i < renderParams.pointArrayList.size() - 1; ++i) {
                            Point p1 = convertPointToPixel(renderParams.pointArrayList.get(i));
                            Point p2 = convertPointToPixel(renderParams.pointArrayList.get(i + 1));
                            if (!lampIsTooFarRight(p1) || !lampIsTooFarRight(p2)) {
                                if (!lampIsTooFarLeft(p1) || !lampIsTooFarLeft(p2)) {
                                    // The start is clipped first and the end is then computed from
                                    // the clipped start; both lie on the same line, so the drawn
                                    // segment is unchanged.
                                    p1 = adjustLineStartPoint(p1, p2);
                                    p2 = adjustLineEndPoint(p1, p2);
                                    canvas.drawLine(
                                            p1.x, p1.y, p2.x, p2.y, lampPaint[renderParams.extendedSearchParams.wordKnownStatus]
                                    );
                                }
                            }
                        }
                        // Each visible point gets a white line from the top edge down to its
                        // centre, the lamp bitmap, and its count written below the lamp.
                        for (int i = 0; i < renderParams.pointArrayList.size(); ++i) {
                            Point pix = convertPointToBitmapPos(renderParams.pointArrayList.get(i));
                            if (!lampIsTooFar(pix)) {
                                canvas.drawLine(
                                        pix.x + lampBitmapWidth / 2, 0,
                                        pix.x + lampBitmapWidth / 2, pix.y + lampBitmapHeight / 2,
                                        lampVerticalLinePaint
                                );
                                canvas.drawBitmap(lampBitmap[renderParams.extendedSearchParams.wordKnownStatus], pix.x, pix.y, lampBitmapPaint);
                                canvas.drawText(Integer.toString(renderParams.pointArrayList.get(i).y), pix.x + lampBitmapWidth / 2, pix.y + lampBitmapHeight / 2 + lampTextVerticalShift, lampTextPaint);
                            }
                        }

                        // The loading text is centred on the surface over the grid while a query
                        // is pending.
                        if (renderParams.loading) {
                            canvas.drawText(getContext().getResources().getString(R.string.loading), surfaceView.getWidth() / 2, surfaceView.getHeight() / 2, loadingTextPaint);
                        }

                        // Refreshed inside the lock so that the write made by StopDrawThread is
                        // seen.
                        running = renderParams.running;
                    }
                    // Axes are drawn last, outside the lock, so they lie on top of grid lines,
                    // segments and lamps.
                    canvas.drawLine(
                            chartShiftX, 0,
                            chartShiftX, surfaceView.getHeight() - chartShiftY, axisLinePaint
                    );
                    canvas.drawLine(
                            0, surfaceView.getHeight() - chartShiftY,
                            surfaceView.getWidth(), surfaceView.getHeight() - chartShiftY, axisLinePaint
                    );

                    surfaceHolder.unlockCanvasAndPost(canvas);
                } else synchronized (renderParams) {
                    running = renderParams.running;
                }
            }
        }

        /**
         * Top-left corner at which to draw a lamp so that its centre falls on the point's pixel
         * position.
         */
        private Point convertPointToBitmapPos(Point p) {
            Point result = convertPointToPixel(p);
            result.x -= lampBitmapWidth / 2;
            result.y -= lampBitmapHeight / 2;
            return result;
        }

        /**
         * Integer division truncates toward zero: moveShift -130 and cellWidth 60 give 2, and
         * column 2 lands at pixel -130 + 70 + 120 = 60; a positive moveShift gives a negative
         * index, so columns before bucket 0 are drawn too.
         */
        private int calcLowestXAxisIndex() {
            return -renderParams.moveShift / renderParams.cellWidth;
        }

        /**
         * The +1 takes in the column cut by the right edge, since the loop bound is exclusive;
         * moveShift 0, width 600 and cellWidth 60 give 11, so columns 0 to 10.
         */
        private int calcHighestXAxisIndex() {
            return (-renderParams.moveShift + surfaceView.getWidth()) / renderParams.cellWidth + 1;
        }

        /**
         * A lamp is skipped when its centre x lies left of 0 or right of the surface width.
         */
        private boolean lampIsTooFar(Point p) {
            return lampIsTooFarRight(p) || lampIsTooFarLeft(p);
        }

        private boolean lampIsTooFarRight(Point p) {
            return p.x + lampBitmapWidth / 2 < 0;
        }

        private boolean lampIsTooFarLeft(Point p) {
            return p.x + lampBitmapWidth / 2 > surfaceView.getWidth();
        }

        /**
         * When the start is left of x = 0, k is the fraction of the segment between x = 0 and the
         * end; start (-40,100) and end (60,200) give k = 60 / 100 = 0.6 and y = 200 - 100 * 0.6 =
         * 140, so the start becomes (0,140).
         */
        private Point adjustLineStartPoint(Point pStart, Point pEnd) {
            Point point;
            if (pStart.x < 0) {
                point = new Point();
                float k = (float)pEnd.x / (pEnd.x - pStart.x);
                point.x = 0;
                point.y = (int)(pEnd.y - (pEnd.y - pStart.y) * k);
            }
            else {
                point = pStart;
            }
            return point;
        }

        /**
         * When the end lies past the surface width, k is the fraction of the segment beyond the
         * edge; width 600, start (500,100) and end (700,300) give k = 100 / 200 = 0.5 and the end
         * becomes (600,200).
         */
        private Point adjustLineEndPoint(Point pStart, Point pEnd) {
            Point point;
            if (pEnd.x > surfaceView.getWidth()) {
                point = new Point();
                float k = (float)(pEnd.x - surfaceView.getWidth()) / (pEnd.x - pStart.x);
                point.x = surfaceView.getWidth();
                point.y = (int)(pEnd.y - (pEnd.y - pStart.y) * k);
            }
            else {
                point = pEnd;
            }
            return point;
        }
    }

    /**
     * Copies the search parameters, scale type and cellCountY under the lock, then runs the query
     * and the counting without holding it, so drawing goes on during a slow query. Every call
     * starts a new thread and nothing cancels an earlier one.
     */
    private void RequestChartData() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ExtendedSearchParams localExtendedSearchParams;
                int localScaleType, localCellCountY, localRequestId;
                synchronized (renderParams) {
                    localRequestId = ++renderParams.requestId;
                    localExtendedSearchParams = new ExtendedSearchParams(renderParams.extendedSearchParams);
                    localScaleType = renderParams.learnTimeScaleType;
                    localCellCountY = renderParams.cellCountY;
                }
                ArrayList<WordLearnStruct> wordLearnStructArr;
                // Status 0 goes to the unknown-word search; every other status goes to the learn
                // search with the same copied parameters.
                if (localExtendedSearchParams.wordKnownStatus == 0) {

                    wordLearnStructArr = DianbaoApplication.wordLibraryDataSource.SearchWordUnknownExtended(localExtendedSearchParams, UserManager.getInstance().getCurrentUserName());

                    // Movie-word records are turned into WordLearnStruct objects with user name,
                    // status and learn time, and appended to the same list before counting.
                    if (isTotal) {
                        ArrayList<MovieWordLearnStruct> movieWordLearnStructArr = DianbaoApplication.wordLibraryDataSource.SearchMovieWordUnknownExtended(localExtendedSearchParams, UserManager.getInstance().getCurrentUserName());
                        for (MovieWordLearnStruct movieWord : movieWordLearnStructArr) {
                            WordLearnStruct wordLearnStruct = new WordLearnStruct(movieWord.userName, movieWord.status, movieWord.learnDateTime);
                            wordLearnStructArr.add(wordLearnStruct);
                        }
                    }


                } else {

                    wordLearnStructArr = DianbaoApplication.wordLibraryDataSource.SearchWordLearnExtended(localExtendedSearchParams, UserManager.getInstance().getCurrentUserName());

                    if (isTotal) {
                        ArrayList<MovieWordLearnStruct> movieWordLearnStructArr = DianbaoApplication.wordLibraryDataSource.SearchMovieWordUnknownExtended(localExtendedSearchParams, UserManager.getInstance().getCurrentUserName());
                        for (MovieWordLearnStruct movieWord : movieWordLearnStructArr) {
                            WordLearnStruct wordLearnStruct = new WordLearnStruct(movieWord.userName, movieWord.status, movieWord.learnDateTime);
                            wordLearnStructArr.add(wordLearnStruct);
                        }
                    }

                }
                // With an empty result these defaults survive: no points, step 1, and the current
                // time as bucket 0.
                ArrayList<Point> newPointArr = new ArrayList<Point>();
                int newYAxisSegmentValue = 1;
                Date localPointStartDate = new Date();
                if (wordLearnStructArr.size() > 0) {
                    SparseArray<Integer> sparseArray = new SparseArray<Integer>();
                    // Without a chosen start date, bucket 0 is the first returned record's learn
                    // time cut to the scale unit by CutDateByScaleType.
                    if (localExtendedSearchParams.learnDateTimeStart == null) {
                        localPointStartDate = CutDateByScaleType(wordLearnStructArr.get(0).learnDateTime, localScaleType);
                        Date date = null;
                        try {
                            date = DianbaoApplication.IsoDateFormat.parse("20160606 14:01:24");
                            Log.e("localPointStartDate", "实验" + "    " + date);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        Log.e("localPointStartDate", "原始时间" + "    " + wordLearnStructArr.get(0).learnDateTime + "处理后的时间" + "   " + localPointStartDate);
                    }
                    else {
                        // With a chosen start date, bucket 0 is that date as stored, which the
                        // date picker sets to UTC midnight.
                        localPointStartDate = localExtendedSearchParams.learnDateTimeStart;
                    }
                    // Builds a histogram keyed by bucket index; on the day scale with bucket 0 at
                    // midnight, records at 01:00 and 23:00 that day and at 10:00 the next day give
                    // {0: 2, 1: 1}.
                    for (int i = 0; i < wordLearnStructArr.size(); ++i) {
                        int timeDiff = timeDifferenceOnScale(localPointStartDate, wordLearnStructArr.get(i).learnDateTime, localScaleType);
                        sparseArray.put(timeDiff, sparseArray.get(timeDiff, 0) + 1);
                    }

                    // Both trackers start from entry 0, which exists because the list was
                    // non-empty; maxValue, the highest count, decides the y step.
                    int maxKey = sparseArray.keyAt(0), maxValue = sparseArray.valueAt(0);

                    for (int i = 0; i < sparseArray.size(); ++i) {

                        int key = sparseArray.keyAt(i);
                        if (maxKey < key) {
                            maxKey = key;
                        }

                        int value = sparseArray.get(key);
                        if (maxValue < value) {
                            maxValue = value;
                        }

                        // SparseArray walks its keys in ascending order, so the points come out
                        // sorted by x.
                        newPointArr.add(new Point(key, value));
                    }

                    int curSegmentValue;

                    // Candidate y steps follow a 1, 2, 5 series up to 100000.
                    int[] possiblleCellSegmentValueArray = {1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000, 100000};

                    // Pick the smallest segment value whose grid fits the highest count, or the largest one available
                    for (int i = 0; ; ++i) {
                        // Two grid rows are kept free as headroom; cellCountY 10 and maxValue 37
                        // try 8 * 1, 8 * 2 and then 8 * 5 = 40, which fits, so the step is 5. With
                        // cellCountY of 2 or less nothing fits a positive count and the last step
                        // is used.
                        newYAxisSegmentValue = curSegmentValue = possiblleCellSegmentValueArray[i];
                        if ((localCellCountY - 2) * curSegmentValue >= maxValue) {
                            break;
                        }
                        if (i + 1 == possiblleCellSegmentValueArray.length) {
                            break;
                        }
                    }
                }

                // Points, step and start date are passed on to MainActivity unless a newer query
                // has started; this worker thread itself touches no view.
                synchronized (renderParams) {
                    if (localRequestId != renderParams.requestId) {
                        return;
                    }
                }
                MainActivity.TryRefreshChartMainFragment(newPointArr, newYAxisSegmentValue, localPointStartDate);
            }
        });
        thread.start();
    }

    /**
     * Called with query results; because ClearChartData also resets pan and zoom, every new data
     * set is shown unscrolled at startCellWidth, and clearing loading removes the overlay.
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
     * Must run once the surface has a size, since the cell counts come from its width and height;
     * cellCountY is set before RequestChartData because the query thread copies it.
     */
    public void StartDrawingThread() {

        synchronized (renderParams) {
            renderParams.running = true;
            renderParams.cellCountX = surfaceView.getWidth() / renderParams.cellWidth;
            renderParams.cellCountY = surfaceView.getHeight() / renderParams.cellHeight;

            RequestChartData();

            drawThread = new Thread(new DrawThreadRunnable());
            // Minimum priority keeps the endless redraw loop from competing with the UI thread.
            drawThread.setPriority(Thread.MIN_PRIORITY);
            drawThread.start();
        }
    }

    /**
     * Joins the draw thread before the view goes away and drops the chartMainFragment reference
     * that onCreateView set on MainActivity.
     */
    @Override
    public void onDestroyView() {

        StopDrawThread();

        if (MainActivity.getInstance() != null)
            MainActivity.getInstance().chartMainFragment = null;

        super.onDestroyView();
    }

    /**
     * Callers hold the lock; resets data, pan and zoom and turns loading on, but leaves the search
     * parameters and the scale type alone.
     */
    private void ClearChartData() {
        renderParams.yAxisSegmentValue = 1;
        renderParams.pointArrayList.clear();
        renderParams.pointStartDate = new Date();
        renderParams.moveShift = 0;
        renderParams.cellWidth = startCellWidth;
        renderParams.loading = true;
    }

    /**
     * The landscape layout only gets the chart surface and its gestures; the portrait layout also
     * wires the status, scale, library, date and back controls. getArguments() is dereferenced
     * directly, so the fragment needs an arguments bundle.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView;
        if (MainActivity.OrientationIsLandscape()) {
            rootView = inflater.inflate(R.layout.fragment_chart_main_horizontal, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_chart_main, container, false);

            yesFilterImageButton = (ImageButton) rootView.findViewById(R.id.yesFilterImageButton);
            noFilterImageButton = (ImageButton) rootView.findViewById(R.id.noFilterImageButton);
            maybeFilterImageButton = (ImageButton) rootView.findViewById(R.id.maybeFilterImageButton);
            unknownFilterImageButton = (ImageButton) rootView.findViewById(R.id.unknownFilterImageButton);
            yearScaleImageButton = (ImageButton) rootView.findViewById(R.id.yearScaleImageButton);
            monthScaleImageButton = (ImageButton) rootView.findViewById(R.id.monthScaleImageButton);
            dayScaleImageButton = (ImageButton) rootView.findViewById(R.id.dayScaleImageButton);
            hourScaleImageButton = (ImageButton) rootView.findViewById(R.id.hourScaleImageButton);
            minScaleImageButton = (ImageButton) rootView.findViewById(R.id.minScaleImageButton);

            //类型

            filterClearImageButton = (ImageButton) rootView.findViewById(R.id.filterClearImageButton);
            filterPrimaryImageButton = (ImageButton) rootView.findViewById(R.id.filterPrimaryImageButton);
            filterJuniorImageButton = (ImageButton) rootView.findViewById(R.id.filterJuniorImageButton);
            filterSeniorImageButton = (ImageButton) rootView.findViewById(R.id.filterSeniorImageButton);
            filterCet4ImageButton = (ImageButton) rootView.findViewById(R.id.filterCet4ImageButton);
            filterCet6ImageButton = (ImageButton) rootView.findViewById(R.id.filterCet6ImageButton);
            filterToeicImageButton = (ImageButton) rootView.findViewById(R.id.filterToeicImageButton);
            filterToeflImageButton = (ImageButton) rootView.findViewById(R.id.filterToeflImageButton);
            filterIeltsImageButton = (ImageButton) rootView.findViewById(R.id.filterIeltsImageButton);
            filterGreImageButton = (ImageButton) rootView.findViewById(R.id.filterGreImageButton);

            dateTimeStartButton = (Button) rootView.findViewById(R.id.dateTimeStartButton);
            dateTimeEndButton = (Button) rootView.findViewById(R.id.dateTimeEndButton);

            backImageButton = (ImageButton) rootView.findViewById(R.id.backImageButton);

            LinearLayout yesFilterLayout = (LinearLayout) rootView.findViewById(R.id.yesFilterLayout);
            LinearLayout noFilterLayout = (LinearLayout) rootView.findViewById(R.id.noFilterLayout);
            LinearLayout maybeFilterLayout = (LinearLayout) rootView.findViewById(R.id.maybeFilterLayout);
            LinearLayout unknownFilterLayout = (LinearLayout) rootView.findViewById(R.id.unknownFilterLayout);
            LinearLayout yearScaleLayout = (LinearLayout) rootView.findViewById(R.id.yearScaleLayout);
            LinearLayout monthScaleLayout = (LinearLayout) rootView.findViewById(R.id.monthScaleLayout);
            LinearLayout dayScaleLayout = (LinearLayout) rootView.findViewById(R.id.dayScaleLayout);
            LinearLayout hourScaleLayout = (LinearLayout) rootView.findViewById(R.id.hourScaleLayout);
            LinearLayout minScaleLayout = (LinearLayout) rootView.findViewById(R.id.minScaleLayout);

            // Status codes 1, 2, 3 and 0 match the highlight checks in RefreshUi and the lamp
            // colour indexes.
            yesFilterImageButton.setOnClickListener(new OnWordStatusFilterClickListener(1));
            noFilterImageButton.setOnClickListener(new OnWordStatusFilterClickListener(2));
            maybeFilterImageButton.setOnClickListener(new OnWordStatusFilterClickListener(3));
            unknownFilterImageButton.setOnClickListener(new OnWordStatusFilterClickListener(0));

            // Scale codes 4 down to 0 are the learnTimeScaleType values: year, month, day, hour,
            // minute.
            yearScaleImageButton.setOnClickListener(new OnScaleClickListener(4));
            monthScaleImageButton.setOnClickListener(new OnScaleClickListener(3));
            dayScaleImageButton.setOnClickListener(new OnScaleClickListener(2));
            hourScaleImageButton.setOnClickListener(new OnScaleClickListener(1));
            minScaleImageButton.setOnClickListener(new OnScaleClickListener(0));

            // Every filter handler follows the same order under the lock: change the parameters,
            // ClearChartData, RefreshUi, RequestChartData; the draw thread never sees a
            // half-applied change, and the query thread makes its copy once the lock is free.
            filterClearImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    synchronized (renderParams) {
                        renderParams.extendedSearchParams.ClearLibraryFilter();
                        ClearChartData();
                        RefreshUi();
                        RequestChartData();
                    }
                }
            });

            // Library ids 0 to 8 are handed to ToggleFilter, so each tap flips that library on or
            // off.
            filterPrimaryImageButton.setOnClickListener(new LibraryFilterClickListener(0));
            filterJuniorImageButton.setOnClickListener(new LibraryFilterClickListener(1));
            filterSeniorImageButton.setOnClickListener(new LibraryFilterClickListener(2));
            filterCet4ImageButton.setOnClickListener(new LibraryFilterClickListener(3));
            filterCet6ImageButton.setOnClickListener(new LibraryFilterClickListener(4));
            filterToeicImageButton.setOnClickListener(new LibraryFilterClickListener(5));
            filterToeflImageButton.setOnClickListener(new LibraryFilterClickListener(6));
            filterIeltsImageButton.setOnClickListener(new LibraryFilterClickListener(7));
            filterGreImageButton.setOnClickListener(new LibraryFilterClickListener(8));

            // The picker opens on the current start bound, or on now when there is none; its
            // callbacks run later, so each one takes the lock again before changing state.
            dateTimeStartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Date initDate = new Date();
                    synchronized (renderParams) {
                        if (renderParams.extendedSearchParams.learnDateTimeStart != null) {
                            initDate = renderParams.extendedSearchParams.learnDateTimeStart;
                        }
                    }
                    MainActivity.getInstance().OpenDatePickerDialogFragment(initDate, new DatePickerDialogFragment.OnDateSetListener() {
                        @Override
                        public void OnSetDate(int year, int monthOfYear, int dayOfMonth) {
                            // A fresh Calendar carries the current time of day, so hour, minute,
                            // second and millisecond are zeroed to give UTC midnight of the chosen
                            // day; monthOfYear goes straight into Calendar.MONTH, which counts
                            // from 0.
                            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                            calendar.set(Calendar.YEAR, year);
                            calendar.set(Calendar.MONTH, monthOfYear);
                            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            calendar.set(Calendar.HOUR_OF_DAY, 0);
                            calendar.set(Calendar.MINUTE, 0);
                            calendar.set(Calendar.SECOND, 0);
                            calendar.set(Calendar.MILLISECOND, 0);
                            synchronized (renderParams) {
                                renderParams.extendedSearchParams.learnDateTimeStart = calendar.getTime();
                                ClearChartData();
                                RefreshUi();
                                RequestChartData();
                            }
                        }
                        @Override
                        public void OnClearDate() {
                            synchronized (renderParams) {
                                // Clearing the start bound makes RequestChartData take bucket 0
                                // from the first returned record.
                                renderParams.extendedSearchParams.learnDateTimeStart = null;
                                ClearChartData();
                                RefreshUi();
                                RequestChartData();
                            }
                        }
                    });
                }
            });
            // Same flow as the start button, but for the end bound of the search.
            dateTimeEndButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Date initDate = new Date();
                    synchronized (renderParams) {
                        if (renderParams.extendedSearchParams.learnDateTimeEnd != null) {
                            initDate = renderParams.extendedSearchParams.learnDateTimeEnd;
                        }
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

            // Touches on the layout around each button are forwarded to the button, so the whole
            // cell works as its tap area.
            yesFilterLayout.setOnTouchListener(new OnButtonSurroundTouchListener(yesFilterImageButton));
            noFilterLayout.setOnTouchListener(new OnButtonSurroundTouchListener(noFilterImageButton));
            maybeFilterLayout.setOnTouchListener(new OnButtonSurroundTouchListener(maybeFilterImageButton));
            unknownFilterLayout.setOnTouchListener(new OnButtonSurroundTouchListener(unknownFilterImageButton));
            yearScaleLayout.setOnTouchListener(new OnButtonSurroundTouchListener(yearScaleImageButton));
            monthScaleLayout.setOnTouchListener(new OnButtonSurroundTouchListener(monthScaleImageButton));
            dayScaleLayout.setOnTouchListener(new OnButtonSurroundTouchListener(dayScaleImageButton));
            hourScaleLayout.setOnTouchListener(new OnButtonSurroundTouchListener(hourScaleImageButton));
            minScaleLayout.setOnTouchListener(new OnButtonSurroundTouchListener(minScaleImageButton));

            backImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.getInstance().onBackPressed();
                }
            });
        }

        isTotal = getArguments().getBoolean("isTotal", false);

        // Both detectors are fed from the surface's touch listener below; neither sees events on
        // its own.
        mDetector = new GestureDetectorCompat(getContext(), new ChartGestureListener());
        mScaleDetector = new ScaleGestureDetector(getContext(), new ChartScaleGestureListener());

        surfaceView = (SurfaceView) rootView.findViewById(R.id.surfaceView);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(new SurfaceDrawingCallback());
        // The scale detector sees each event first, and when it reports a pinch the gesture
        // detector is skipped, so a pinch neither pans nor taps; returning true keeps the event
        // stream coming.
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scaleHappened = false;
                mScaleDetector.onTouchEvent(event);
                if (!scaleHappened) {
                    mDetector.onTouchEvent(event);
                }
                return true;
            }
        });

        // Registers this fragment with MainActivity, the reference onDestroyView clears.
        MainActivity.getInstance().chartMainFragment = this;
        RefreshUi();

        return rootView;
    }





    /**
     * Per-event flag, cleared by the surface touch listener and set by onScale, both on the UI
     * thread.
     */
    boolean scaleHappened;

    /**
     * Passes every touch event on the surrounding view to the given button and returns the
     * button's result.
     */
    public class OnButtonSurroundTouchListener implements View.OnTouchListener {

        ImageButton imageButton = null;

        public OnButtonSurroundTouchListener(ImageButton _imageButton) {
            imageButton = _imageButton;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return imageButton.dispatchTouchEvent(event);
        }
    }

    /**
     * Ties the draw thread's lifetime to the surface's; surfaceChanged does nothing, so the cell
     * counts computed at creation stay in use after a resize.
     */
    public class SurfaceDrawingCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            StartDrawingThread();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            StopDrawThread();
        }
    }

    /**
     * The flag is cleared under the lock but the join happens outside it, because the draw thread
     * takes the same lock every frame. The join is retried after an interrupt, and a second call
     * does nothing once drawThread is null.
     */
    public void StopDrawThread() {

        synchronized (renderParams) {
            renderParams.running = false;
        }

        if (drawThread != null) {
            boolean retry = true;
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
     * Pinch zoom changes only the cell width, that is the horizontal scale; row height and y step
     * stay as they are.
     */
    public class ChartScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning true accepts every pinch, so onScale is called for it.
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            synchronized (renderParams) {
                final double factor = 1.05;
                final double antinegFactor = 0.40;

                int oldCellWidth = renderParams.cellWidth;
                // Shrinking is damped by pulling the factor 40 percent of the way back to 1, so
                // 0.9 acts as 0.94; growing is boosted by 5 percent, so 1.1 acts as 1.155.
                // cellWidth 60 at 0.9 gives (int) 56.4 = 56.
                renderParams.cellWidth = (int)(renderParams.cellWidth * (detector.getScaleFactor() < 1.0f ? (detector.getScaleFactor() + (1.0f - detector.getScaleFactor()) * antinegFactor) : factor * detector.getScaleFactor()));
                if (renderParams.cellWidth < 5) {
                    renderParams.cellWidth = 5;
                }

                // The ratio is taken after truncation and the floor, and moveShift is scaled by it
                // so the content keeps its place relative to the axis; 60 to 56 turns moveShift
                // -300 into -280, truncated back to int by the compound assignment.
                float actualScale = (float)renderParams.cellWidth / oldCellWidth;
                renderParams.moveShift *= actualScale;
            }
            scaleHappened = true;
            return true;
        }
    }

    /**
     * Only single taps and scrolls do anything; the other callbacks are empty or return false.
     */
    public class ChartGestureListener implements GestureDetector.OnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        /**
         * The tap is widened by touchDeltaY up and down and both ends are turned into chart units;
         * a point matches when its x equals the tapped bucket and its count lies between the two
         * converted counts, and only the first match opens a search.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Point pixPosFrom = new Point(Math.round(e.getX()), Math.round(e.getY() - touchDeltaY));
            Point pixPosTo = new Point(Math.round(e.getX()), Math.round(e.getY() + touchDeltaY));

            synchronized (renderParams) {
                Point pTo = convertPixelToPoint(pixPosFrom);
                Point pFrom = convertPixelToPoint(pixPosTo);
                for (int i = 0; i < renderParams.pointArrayList.size(); ++i) {
                    if (renderParams.pointArrayList.get(i).x == pFrom.x) {
                        if (renderParams.pointArrayList.get(i).y >= pFrom.y && renderParams.pointArrayList.get(i).y <= pTo.y) {

                            // The bucket's start is pointStartDate cut to the scale unit plus x
                            // units, built by timeByAddingScaleValue.
                            Date localPointStartDate = CutDateByScaleType(renderParams.pointStartDate, renderParams.learnTimeScaleType);

                            DianbaoApplication.IsoDateFormat.format(localPointStartDate);
                            Date currentPointDate = timeByAddingScaleValue(localPointStartDate, renderParams.pointArrayList.get(i).x, renderParams.learnTimeScaleType);
                            DianbaoApplication.IsoDateFormat.format(currentPointDate);
                            // A copy is edited so the chart's own search parameters keep their
                            // date bounds.
                            ExtendedSearchParams localExtendedSearchParams = new ExtendedSearchParams(renderParams.extendedSearchParams);
                            // Record from this moment.
                            localExtendedSearchParams.learnDateTimeStart = currentPointDate;
                            // Until one scale step later.
                            localExtendedSearchParams.learnDateTimeEnd = timeByAddingScaleValue(localExtendedSearchParams.learnDateTimeStart, 1, renderParams.learnTimeScaleType);
                            MainActivity.getInstance().OpenChartSearchFragment(localExtendedSearchParams, isTotal);
                            break;
                        }
                    }
                }
            }
            return false;
        }

        /**
         * distanceX is the previous x minus the current x, so subtracting it moves the chart with
         * the finger; the cast drops fractions of a pixel at every event.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            synchronized (renderParams) {
                renderParams.moveShift -= (int)distanceX;
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    }

    /**
     * Picks which status is searched, which also selects lamp and line colours, and reloads the
     * chart.
     */
    public class OnWordStatusFilterClickListener implements View.OnClickListener {

        int filterWordStatus = 0;

        public OnWordStatusFilterClickListener(int _filterWordStatus) {
            filterWordStatus = _filterWordStatus;
        }

        @Override
        public void onClick(View v) {
            synchronized (renderParams) {
                renderParams.extendedSearchParams.wordKnownStatus = filterWordStatus;
                ClearChartData();
                RefreshUi();
                RequestChartData();
            }
        }
    }

    /**
     * Switches the bucket size and reloads the chart, since both bucketing and labels depend on
     * it.
     */
    public class OnScaleClickListener implements View.OnClickListener {

        int selectedScaleType = 0;

        public OnScaleClickListener(int _selectedScaleType) {
            selectedScaleType = _selectedScaleType;
        }

        @Override
        public void onClick(View v) {
            synchronized (renderParams) {
                renderParams.learnTimeScaleType = selectedScaleType;
                ClearChartData();
                RefreshUi();
                RequestChartData();
            }
        }
    }

    /**
     * Toggles one library in the search filter and reloads the chart.
     */
    public class LibraryFilterClickListener implements View.OnClickListener {

        int filteredLibraryId = -1;

        public LibraryFilterClickListener(int _filteredLibraryId) {
            filteredLibraryId = _filteredLibraryId;
        }

        @Override
        public void onClick(View v) {
            synchronized (renderParams) {
                renderParams.extendedSearchParams.ToggleFilter(filteredLibraryId);
                ClearChartData();
                RefreshUi();
                RequestChartData();
            }
        }
    }

    /**
     * Does nothing in landscape, where the buttons were never looked up; it sets images and text,
     * so it has to run on the UI thread, and the click handlers call it while holding the lock.
     */
    private void RefreshUi() {
        if (yesFilterImageButton != null) {
            final int yesFilterImageResource = renderParams.extendedSearchParams.wordKnownStatus == 1 ? R.drawable.stat_yes_sel : R.drawable.stat_yes_button_selector;
            final int noFilterImageResource = renderParams.extendedSearchParams.wordKnownStatus == 2 ? R.drawable.stat_no_sel : R.drawable.stat_no_button_selector;
            final int maybeFilterImageResource = renderParams.extendedSearchParams.wordKnownStatus == 3 ? R.drawable.stat_maybe_sel : R.drawable.stat_maybe_button_selector;
            final int unknownFilterImageResource = renderParams.extendedSearchParams.wordKnownStatus == 0 ? R.drawable.stat_unknown_sel : R.drawable.stat_unknown_button_selector;
            final int yearScaleImageResource = renderParams.learnTimeScaleType == 4 ? R.drawable.stat_year_sel : R.drawable.stat_year_button_selector;
            final int monthScaleImageResource = renderParams.learnTimeScaleType == 3 ? R.drawable.stat_month_sel : R.drawable.stat_month_button_selector;
            final int dayScaleImageResource = renderParams.learnTimeScaleType == 2 ? R.drawable.stat_day_sel : R.drawable.stat_day_button_selector;
            final int hourScaleImageResource = renderParams.learnTimeScaleType == 1 ? R.drawable.stat_hour_sel : R.drawable.stat_hour_button_selector;
            final int minScaleImageResource = renderParams.learnTimeScaleType == 0 ? R.drawable.stat_min_sel : R.drawable.stat_min_button_selector;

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

            // Each label resource holds a "%" that is replaced by the bound in the day format, or
            // by "-" when no bound is set.
            String dateTimeStartButtonText = getResources().getString(R.string.calendar_from);
            String dateTimeEndButtonText = getResources().getString(R.string.calendar_to);
            if (renderParams.extendedSearchParams.learnDateTimeStart == null) {
                dateTimeStartButtonText = dateTimeStartButtonText.replace("%", "-");
            }
            else {
                dateTimeStartButtonText = dateTimeStartButtonText.replace("%", scaleDependentDateFormat[2].format(renderParams.extendedSearchParams.learnDateTimeStart));
            }
            if (renderParams.extendedSearchParams.learnDateTimeEnd == null) {
                dateTimeEndButtonText = dateTimeEndButtonText.replace("%", "-");
            }
            else {
                dateTimeEndButtonText = dateTimeEndButtonText.replace("%", scaleDependentDateFormat[2].format(renderParams.extendedSearchParams.learnDateTimeEnd));
            }
            dateTimeStartButton.setText(dateTimeStartButtonText);
            dateTimeEndButton.setText(dateTimeEndButtonText);
        }
    }

    /**
     * Inverse of convertPointToPixel, rounded to the nearest unit; moveShift 0, cellWidth 60 and x
     * 200 give (200 - 70) / 60 = 2.17, so 2; height 700, step 5 and y 500 give (700 - 70 - 500) *
     * 5 / 60 = 10.83, so 11.
     */
    private Point convertPixelToPoint(Point p) {
        Point result = new Point();

        result.x = Math.round((float)((p.x - chartShiftX - renderParams.moveShift) * renderParams.xAxisSegmentValue) / renderParams.cellWidth);
        result.y = Math.round((float)((surfaceView.getHeight() - chartShiftY - p.y) * renderParams.yAxisSegmentValue) / renderParams.cellHeight);
        return result;
    }

    /**
     * x 3 with moveShift -60 and cellWidth 60 lands at -60 + 70 + 180 = 190; y 20 with step 5 and
     * height 700 lands at 700 - 70 - 240 = 390, since y pixels grow downward.
     */
    private Point convertPointToPixel(Point p) {
        Point result = new Point();

        result.x = Math.round(renderParams.moveShift + chartShiftX + (float)p.x / renderParams.xAxisSegmentValue * renderParams.cellWidth);
        result.y = Math.round(surfaceView.getHeight() - chartShiftY - ((float)p.y / renderParams.yAxisSegmentValue) * renderParams.cellHeight);

        return result;
    }

    /**
     * Drops seconds and milliseconds in UTC, leaving the start of the minute.
     */
    public static Date DateWithMinPrecision(Date date) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTime(date);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Drops everything below the hour in UTC.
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
     * Cuts to UTC midnight; a null date leaves the calendar at the current instant, which is
     * returned without cutting.
     */
    public static Date DateWithDayPrecision(Date date) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        if (date != null) {
            cal.setTime(date);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
        }
        Log.e("Calendar", "date de riqi is " + date + "cal de riqi is" + cal.getTime());
        return cal.getTime();
    }


    /**
     * Cuts to the first of the month at UTC midnight; null gives the current instant unchanged.
     */
    public static Date DateWithMonthPrecision(Date date) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        if (date != null) {
            cal.setTime(date);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
        }
        return cal.getTime();

    }

    /**
     * Cuts to the first of January at UTC midnight; null gives the current instant unchanged.
     */
    public static Date DateWithYearPrecision(Date date) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        if (date != null) {
            cal.setTime(date);
            cal.set(Calendar.MONTH, 0); // January is zero
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
        }
        return cal.getTime();
    }

    /**
     * Maps scale codes 0 to 4 to the precision helpers; any other code returns the date unchanged.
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
     * Minute, hour and day floor both timestamps to whole units since the epoch and subtract, so
     * 23:59 and 00:01 the next day differ by 1 day; month uses years * 12 plus the month
     * difference, so November to the next February is 12 + 1 - 10 = 3; year subtracts years; any
     * other code gives 0.
     */
    public static int timeDifferenceOnScale(Date date1, Date date2, int scaleType) {
        Calendar cal1 = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar cal2 = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal1.setTime(date1);
        cal2.setTime(date2);

        int diff = 0;
        if (scaleType == 0) {
            final long msInMinute = 60 * 1000;
            final long margin1 = date1.getTime() / msInMinute * msInMinute;
            final long margin2 = date2.getTime() / msInMinute * msInMinute;
            diff = (int) ((margin2 - margin1) / msInMinute);
        } else if (scaleType == 1) {
            final long msInHour = 60 * 60 * 1000;
            final long margin1 = date1.getTime() / msInHour * msInHour;
            final long margin2 = date2.getTime() / msInHour * msInHour;
            diff = (int) ((margin2 - margin1) / msInHour);
        } else if (scaleType == 2) {
            final long msInDay = 24 * 60 * 60 * 1000;
            final long margin1 = date1.getTime() / msInDay * msInDay;
            final long margin2 = date2.getTime() / msInDay * msInDay;
            diff = (int) ((margin2 - margin1) / msInDay);
        } else if (scaleType == 3) {
            final int diffYear = cal2.get(Calendar.YEAR) - cal1.get(Calendar.YEAR);
            diff = diffYear * 12 + cal2.get(Calendar.MONTH) - cal1.get(Calendar.MONTH);
        } else if (scaleType == 4) {
            diff = cal2.get(Calendar.YEAR) - cal1.get(Calendar.YEAR);
        }
        return diff;
    }


    /**
     * Minute, hour and day add a fixed number of milliseconds, which UTC makes exact. Month splits
     * add into whole years and months and carries a year past December, so November (10) plus 3
     * gives month 13 % 12 = 1, February, of the next year; add -1 from January sets month -1,
     * which the lenient Calendar rolls to December of the year before. Any other code returns the
     * current time.
     */
    public static Date timeByAddingScaleValue(Date startDate, int add, int scaleType) {
        Date result = new Date();

        if (scaleType == 0) {
            final long msInMinute = 1000 * 60;
            result.setTime(startDate.getTime() + msInMinute * add);
        } else if (scaleType == 1) {
            final long msInHour = 1000 * 60 * 60;
            result.setTime(startDate.getTime() + msInHour * add);
        } else if (scaleType == 2) {
            final long msInDay = 1000 * 60 * 60 * 24;
            result.setTime(startDate.getTime() + msInDay * add);
        } else if (scaleType == 3) {
            Calendar resultCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            resultCalendar.setTime(startDate);
            final int yearAdd = add / 12, monthAdd = add % 12;
            final int initialMonth = resultCalendar.get(Calendar.MONTH);
            if (initialMonth + monthAdd > Calendar.DECEMBER) {
                resultCalendar.set(Calendar.YEAR, resultCalendar.get(Calendar.YEAR) + 1 + yearAdd);
                resultCalendar.set(Calendar.MONTH, (initialMonth + monthAdd) % 12);
            }
            else {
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
     * Full date of column i in the format chosen by the scale code; codes outside 0 to 4 fall back
     * to IsoDateFormat.
     */
    public static String getExtendedCellValue(Date date, int i, int scaleType) {
        Date newDate = timeByAddingScaleValue(date, i, scaleType);
        return (scaleType >= 0 && scaleType <= 4) ? scaleDependentDateFormat[scaleType].format(newDate) : DianbaoApplication.IsoDateFormat.format(newDate);
    }

    /**
     * Short column label: minute of the hour zero-padded, so a 10:58 start and value 3 give "01";
     * hour of the UTC day plus ":00", so a 22:00 start and value 3 give "1:00"; day of the month;
     * month abbreviation through format 5; or the year plus value.
     */
    public static String getCellValue(Date pointStartDate, int value, int scaleType) {
        String s;
        if (scaleType == 0) {
            final int minute = (int) (pointStartDate.getTime() / (1000 * 60)) + value;
            s = String.format("%02d", minute % 60);
        } else if (scaleType == 1) {
            final int hour = (int) (pointStartDate.getTime() / (1000 * 60 * 60)) + value;
            s = Integer.toString(hour % 24) + ":00";
        } else if (scaleType == 2) {
            Calendar resultCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            Date resultDate = new Date();

            final long msInDay = 1000 * 60 * 60 * 24;
            resultDate.setTime(pointStartDate.getTime() + msInDay * value);

            resultCalendar.setTime(resultDate);
            s = Integer.toString(resultCalendar.get(Calendar.DAY_OF_MONTH));
        } else if (scaleType == 3) {
            Calendar resultCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            resultCalendar.setTime(pointStartDate);
            final int yearAdd = value / 12, monthAdd = value % 12;
            final int initialMonth = resultCalendar.get(Calendar.MONTH);
            if (initialMonth + monthAdd > Calendar.DECEMBER) {
                resultCalendar.set(Calendar.YEAR, resultCalendar.get(Calendar.YEAR) + 1 + yearAdd);
                resultCalendar.set(Calendar.MONTH, (initialMonth + monthAdd) % 12);
            }
            else {
                resultCalendar.set(Calendar.YEAR, resultCalendar.get(Calendar.YEAR) + yearAdd);
                resultCalendar.set(Calendar.MONTH, resultCalendar.get(Calendar.MONTH) + monthAdd);
            }
            // The month step repeats the carry logic of timeByAddingScaleValue, so labels match
            // the dates used for bucketing.
            s = scaleDependentDateFormat[5].format(resultCalendar.getTime());
        } else if (scaleType == 4) {
            Calendar resultCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            resultCalendar.setTime(pointStartDate);
            s = Integer.toString(resultCalendar.get(Calendar.YEAR) + value);
        } else {
            s = Integer.toString(value);
        }

        return s;
    }

    /**
     * True at column 0 and wherever the next larger unit changes between column i - 1 and column
     * i, measured with scale code + 1; on the hour scale from 22:00, column 2 is midnight and the
     * day difference is 1, so it gets a long label. The year scale never does.
     */
    public static boolean cellValueMustBeExtended(Date pointStartDate, int value, int scaleType) {
        boolean result = true;

        if (scaleType == 4) {
            result = false;
        }
        else if (value != 0) {
            Date pointPrevDate = timeByAddingScaleValue(pointStartDate, value - 1, scaleType);
            Date pointDate = timeByAddingScaleValue(pointStartDate, value, scaleType);
            if (timeDifferenceOnScale(pointPrevDate, pointDate, scaleType + 1) <= 0) {
                result = false;
            }
        }

        return result;

    }
}
