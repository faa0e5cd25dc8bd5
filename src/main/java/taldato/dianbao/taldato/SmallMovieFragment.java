/*
 * Shows one movie clip for a word page: a still picture with subtitles, and, when asked, a video
 * that plays with timed subtitle changes. Picture and video are fetched through WebCacheManager,
 * using URLs built from the templates, the movie name at moviePositionaa and that position's
 * sentence index; results come back through UpdateResourceMap for the picture and
 * NotifyResourceReady for the video. Each instance registers itself in WordMainAltFragment's
 * preparedSmallMovieFragmentArr under its position, and the static methods reach instances through
 * that map. A state field guarded by a one-permit semaphore decides what PlayVideo and
 * DestroyVideo do, while moviePagerState picks picture or video view. onCreateView must run first,
 * since it reads the arguments and binds the views the other methods use.
 */
package taldato.dianbao.taldato;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import taldato.dianbao.R;
import taldato.dianbao.state.ImagePopulateCallback;
import taldato.dianbao.state.NotifyResourceReadyCallback;
import taldato.dianbao.state.WebCacheManager;
import taldato.dianbao.state.WordPageDataManager;
import taldato.dianbao.state.realmrelated.SentencesStruct;
import taldato.dianbao.utils.SharedPreferencesUtils;

import io.vov.vitamio.Vitamio;
import io.vov.vitamio.widget.CenterLayout;
import io.vov.vitamio.widget.VideoView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmallMovieFragment extends Fragment implements ImagePopulateCallback, NotifyResourceReadyCallback {

    /**
     * Playback speed parsed from the "speed" preference (default "1"); applied when the player is
     * prepared and again after every seek.
     */
    private float speeds ;
    /**
     * Read from the "isCircle" preference; when true a finished clip restarts from 0, otherwise
     * the parent is asked to show its controls.
     */
    private boolean isCircle;
    TextView subtitleEnTextView;
    TextView subtitleZhTextView;
    ImageView imageView;
    ProgressBar progressBar;
    SurfaceView surfaceView;
    int searchResultPos = 0;
    /**
     * 0 shows the still image and hides the video view; any other value does the reverse.
     * PlayVideo and PlayOneVideoAndDestroyOther set it to 1, DestroyVideo resets it to 0.
     */
    int moviePagerState = 0;
    /**
     * Static, so every instance shares it and it holds the position of the most recently created
     * fragment; the per-instance copy used for data lookups is moviePositionaa.
     */
    private static int moviePosition = 0;
    private VideoView surfaceView1;
    public int movieResId = 0;
    Button errorButton;
    ViewGroup errorLayout;
    private LruCache<String, Bitmap> mMemoryCache;

    private DisplayImageOptions options;// 显示图像的配置
    private CenterLayout cl_layout;

    /**
     * %MOVIE_NAME% is replaced with the URL-encoded movie name and %SENTENCE_IDX% with the
     * sentence index at this fragment's position.
     */
    public static final String picsHttpUrlTemplate = "http://media-bucket.example/media/split-encrypt/%MOVIE_NAME%/1/pic/%SENTENCE_IDX%.jpg";
    /**
     * Indexed by currentSentenceCountSelector, so that value must be 0 to 3 or the lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final String[] videoHttpUrlTemplate = {
            "http://media-bucket.example/media/split-encrypt/%MOVIE_NAME%/1/video/%SENTENCE_IDX%.mp4",
            "http://media-bucket.example/media/split-encrypt/%MOVIE_NAME%/3/video/%SENTENCE_IDX%.mp4",
            "http://media-bucket.example/media/split-encrypt/%MOVIE_NAME%/5/video/%SENTENCE_IDX%.mp4",
            "http://media-bucket.example/media/split-encrypt/%MOVIE_NAME%/7/video/%SENTENCE_IDX%.mp4",
    };

    private int moviePositionaa=0;
    /**
     * Static selector copied from DianbaoApplication; it picks the video template, picks
     * first-sentence (0) or three-sentence subtitles, and only the value 1 starts the subtitle
     * timer.
     */
    public static int currentSentenceCountSelector;
    private Uri videoUri;
    View rootView;
    boolean playRequested = false;
    MediaPlayer mediaPlayer = null;
    /**
     * Last subtitle step applied, 0 to 4; a timer task acts only when its step is higher, so a
     * late task cannot move subtitles backwards. Reset by CancelSubtitleTimer.
     */
    int currentTiming = 0;
    /**
     * Replaced on every cancel, because a cancelled java.util.Timer cannot schedule new tasks.
     */
    Timer subtitleTimer = new Timer();
    /**
     * Position whose play request arrived before its fragment was registered; -1 means none
     * recorded.
     */
    public static int requestedPlayWhenLoaded = -1;    // 当前下载完视频是否点击了播放按钮
    /**
     * Keyed by the "small_" cache key from getInageUrl; SetupUi shows the picture only when that
     * key is present.
     */
    public HashMap<String, Bitmap> ResourceMap = new HashMap<>();
    /**
     * Id of the outstanding picture request; empty means none. It is cancelled before a new
     * request and when the view is destroyed.
     */
    String token = "";
    String videoResourceRequestToken = "";
    /**
     * Serialises reads and writes of state between PlayVideo and DestroyVideo.
     */
    Semaphore moviePreloadMutex = new Semaphore(1);
    SurfaceHolder surfaceHolder = null;

    final int STATE_EMPTY_SURFACE_IS_NOT_READY = 0;
    final int STATE_WAITING_FOR_SURFACE = 1;
    final int STATE_EMPTY_SURFACE_IS_READY = 2;
    final int STATE_PRELOADING_FINISHED = 3;
    final int STATE_PLAYING = 4;
    final int STATE_ERROR = 5;
    /**
     * PlayVideo moves NOT_READY to WAITING_FOR_SURFACE and PRELOADING_FINISHED to PLAYING;
     * DestroyVideo returns every state to NOT_READY.
     */
    int state = STATE_EMPTY_SURFACE_IS_NOT_READY;
    boolean isStop=false;
    /**
     * Flipped by each tap on cl_layout; it starts false, so the first tap resumes the video.
     */
    boolean isShow=false;//字幕是否显示，默认不现实

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Vitamio.isInitialized(MainActivity.getInstance().getApplicationContext());

        Log.e("getInstance","onCreateView我开始下载了sssss"+moviePositionaa);
        // Must come before the registration and RefreshUI below, which read the positions it sets;
        // a fragment created without arguments throws NullPointerException here.
        restoreStateFromArguments();

        rootView = inflater.inflate(R.layout.fragment_small_movie, container, false);

        isCircle = SharedPreferencesUtils.getBoolean(getContext(), "isCircle", false);
        subtitleEnTextView = (TextView) rootView.findViewById(R.id.subtitleEnTextView);
        subtitleZhTextView = (TextView) rootView.findViewById(R.id.subtitleZhTextView);
        imageView = (ImageView) rootView.findViewById(R.id.imageView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        surfaceView1 = (VideoView) rootView.findViewById(R.id.surfaceView);
        errorButton = (Button) rootView.findViewById(R.id.errorButton);
        errorLayout = (ViewGroup) rootView.findViewById(R.id.errorLayout);
        cl_layout = (CenterLayout) rootView.findViewById(R.id.cl_smallmovie);

        errorLayout.setVisibility(View.GONE);
        String speed = SharedPreferencesUtils.getString(getContext(), "speed", "1");
        // Throws NumberFormatException if the stored preference is not a number.
        speeds = Float.parseFloat(speed);
        errorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TryReloadVideo();
            }
        });


        currentSentenceCountSelector = DianbaoApplication.getCurrentSentenceCountSelector();

        WordMainAltFragment wordMainAltFragment = MainActivity.getInstance().wordMainAltFragment;
        // The key is the static moviePosition, which restoreStateFromArguments has just set to
        // this fragment's position.
        wordMainAltFragment.preparedSmallMovieFragmentArr.put(moviePosition, this);


        cl_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When isShow is true the tap calls showOrHid(false) and pauses; otherwise it
                // calls showOrHid(true) and resumes.
                if (isShow){
                    MainActivity.getInstance().wordMainAltFragment.showOrHid(false);
                    surfaceView1.pause();
                    isShow=false;
                } else {
                    MainActivity.getInstance().wordMainAltFragment.showOrHid(true);
                    surfaceView1.resume();
                    isShow=true;
                }
            }
        });

        Log.e("speeds",""+this.speeds);

        // SetupUi either displays the cached picture or starts its download; RefreshUI picks which
        // view is visible and puts the first subtitles.
        SetupUi();
        RefreshUI();

        ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(getActivity());
        ImageLoader.getInstance().init(configuration);

        // The placeholder drawable is shown while loading and on failure; RGB_565 stores 2 bytes
        // per pixel instead of 4.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_mivoe_picture)
                .showImageOnFail(R.drawable.default_mivoe_picture)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        return rootView;
    }



    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void UpdateResourceMap(HashMap<String, Bitmap> newResourceMap) {
        ResourceMap.clear();
        ResourceMap.putAll(newResourceMap);
        token = "";
        SetupUi();

        Log.e("WordPageddDataManager"," 9");
    }

    @Override
    public void NotifyResourceReady() {
        InnerPlayVideo();
    }

    /**
     * Both position fields come from the same "moviePosition" argument; the static one is
     * overwritten by every newly created fragment.
     */
    private void restoreStateFromArguments(){
        moviePositionaa = getArguments().getInt("moviePosition");
        moviePosition = getArguments().getInt("moviePosition");
        searchResultPos = getArguments().getInt("searchResultPos");
        Log.e("currentMoviePos","得到的位置   "+moviePagerState);
    }

    /**
     * Returns early before the view exists and after onDestroyView has nulled rootView. The timer
     * in StartSubtitleTimer later replaces the subtitles put here.
     */
    public void RefreshUI() {
        if (getContext() == null){
            return;
        }
        if (rootView == null){
            return;
        }
        if (surfaceView1 == null){
            return;
        }
        if (moviePagerState == 0) {
            imageView.setVisibility(View.VISIBLE);
            surfaceView1.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.GONE);
            surfaceView1.setVisibility(View.VISIBLE);
        }

        if (currentSentenceCountSelector == 0) {
            PutSubtitles(WordPageDataManager.getInstance().getFirstSentenceOf1(moviePositionaa));
        } else {
            PutSubtitles(WordPageDataManager.getInstance().getSentenceOf3(moviePositionaa, 0));
        }

    }

    /**
     * Builds the picture's cache key. Example: movie name "Up & Down", sentence index 12 gives
     * "small_" plus the template with "Up+%26+Down" and "12" filled in, ending
     * ".../Up+%26+Down/1/pic/12.jpg". Java requires UTF-8 support, so the catch does not run in
     * practice.
     */
    private String getInageUrl(){
        Log.e("currentMoviePos","图片"+moviePosition);
        String httpUrl = picsHttpUrlTemplate;
        try {
            // 缓存键带有 "small_" 前缀
            httpUrl = "small_" + httpUrl.replace("%MOVIE_NAME%",
                    URLEncoder.encode(WordPageDataManager.getInstance().GetMovieNameAtPos(moviePositionaa), "UTF-8"));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        httpUrl = httpUrl.replace("%SENTENCE_IDX%", Integer.toString(WordPageDataManager.getInstance().GetSentenceIdxAtPos(moviePositionaa)));
        return httpUrl;
    }

    /**
     * Found: the key is mapped to a local file name by WebCacheManager, wrapped as a file URI and
     * handed to ImageLoader; the progress bar is hidden only in picture mode. Not found: the
     * download is started.
     */
    public void SetupUi() {
        String httpUrl = getInageUrl();
        Log.e("WordPageddDataManager"," 10");
        if (ResourceMap.containsKey(httpUrl)) {
            Log.e("WordPageddDataManager"," 11");
            if (moviePagerState == 0) {
                progressBar.setVisibility(View.GONE);
            }
            WebCacheManager.getInstance();
            String filePath = WebCacheManager.ResourceUrlToFileName(httpUrl);
            String cacheFileUri = ImageDownloader.Scheme.FILE.wrap(DianbaoApplication.getContext().getFileStreamPath(filePath).getAbsolutePath());
            ImageLoader.getInstance().displayImage(cacheFileUri, imageView, options);
        } else {
            PopulateResources();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        CancelSubtitleTimer();
        rootView = null;
        if (videoResourceRequestToken.length() > 0) {
            WebCacheManager.getInstance().UnregisterVideoDownloadCallback(videoResourceRequestToken);
        }
        if (token.length() > 0) {
            WebCacheManager.getInstance().CancelRequest(token);
        }
        DestroyVideo();
        ClearResourceMap();
        super.onDestroyView();
    }



    /**
     * Used by the error button: DestroyVideo puts state back to NOT_READY so PlayVideo starts a
     * fresh preload.
     */
    public void TryReloadVideo() {
        DestroyVideo();
        PlayVideo();
    }

    public void RequestPlayVideo() {
        InnerPlayVideo();
    }

    /**
     * Each call starts a new thread running PreloadMediaPlayer off the UI thread; view work there
     * is posted back with runOnUiThread.
     */
    public void InnerPlayVideo() {
        progressBar.setVisibility(View.VISIBLE);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                PreloadMediaPlayer();
            }
        });
        thread.start();
    }

    /**
     * A null URI means the video is not ready: a download callback is registered and, through
     * NotifyResourceReady and InnerPlayVideo, this method runs again. Otherwise the player is set
     * up on the UI thread, unless the fragment is already detached.
     */
    public void PreloadMediaPlayer() {
        String videoHttpUrl = videoHttpUrlTemplate[currentSentenceCountSelector];
        try {
            videoHttpUrl = videoHttpUrl.replace("%MOVIE_NAME%",
                    URLEncoder.encode(WordPageDataManager.getInstance().GetMovieNameAtPos(moviePositionaa), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        videoHttpUrl = videoHttpUrl.replace("%SENTENCE_IDX%", Integer.toString(WordPageDataManager.getInstance().GetSentenceIdxAtPos(moviePositionaa)));
        final Uri videoUri = WebCacheManager.getInstance().requestDecodedVideoUriByUrl(videoHttpUrl);
        if (videoUri == null) {
            PopulateVideoResource();
        } else {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    surfaceView1.setVideoURI(videoUri);
                    surfaceView1.requestFocus();
                    // 512*1024 = 524288 bytes.
                    surfaceView1.setBufferSize(512*1024);
                    surfaceView1.setOnSeekCompleteListener(new io.vov.vitamio.MediaPlayer.OnSeekCompleteListener() {
                        @Override
                        public void onSeekComplete(io.vov.vitamio.MediaPlayer mp) {
                            mp.setPlaybackSpeed(speeds);
                        }
                    });
                    surfaceView1.setVideoLayout(1, 0);
                    surfaceView1.setOnPreparedListener(new io.vov.vitamio.MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(io.vov.vitamio.MediaPlayer mp) {
                            // Pause, seek to 0 and start so the clip plays from its beginning, and
                            // only then start the subtitle timer, so its offsets count from that
                            // start.
                            mp.setPlaybackSpeed(speeds);
                            progressBar.setVisibility(View.GONE);
                            surfaceView1.pause();
                            surfaceView1.seekTo(0);
                            surfaceView1.start();
                            StartSubtitleTimer();
                        }
                    });
                    surfaceView1.setOnCompletionListener(new io.vov.vitamio.MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(io.vov.vitamio.MediaPlayer mp) {

                            // 播放完后循环播放
                            if (isCircle==true){
                                progressBar.setVisibility(View.GONE);
                                surfaceView1.pause();
                                surfaceView1.seekTo(0);
                                surfaceView1.start();
                            }else {
                                // Looping is off, so the parent is asked to show its controls.
                                MainActivity.getInstance().wordMainAltFragment.showOrHid(true);
                            }
                        }
                    });
                }
            });

        }

    }

    public void PlayVideo() {
        // Switches to the video view before the state check, so the progress bar and video are
        // visible while loading. It touches views, so it must be called on the UI thread.
        moviePagerState = 1;
        RefreshUI();
        try {
            moviePreloadMutex.acquire();
            // WAITING_FOR_SURFACE and ERROR fall through every branch, so a tap while loading does
            // nothing. InnerPlayVideo only starts a thread, so the permit is released quickly.
            if (state == STATE_EMPTY_SURFACE_IS_NOT_READY) {
                Log.e("currentMoviePos:", " STATE_EMPTY_SURFACE_IS_NOT_READY *******  ");
                state = STATE_WAITING_FOR_SURFACE;
                progressBar.setVisibility(View.VISIBLE);
                InnerPlayVideo();
            } else if (state == STATE_EMPTY_SURFACE_IS_READY) {
                Log.e("currentMoviePos:", " STATE_EMPTY_SURFACE_IS_READY *******  ");
                progressBar.setVisibility(View.VISIBLE);
                InnerPlayVideo();
            } else if (state == STATE_PRELOADING_FINISHED) {
                Log.e("currentMoviePos:", " STATE_PRELOADING_FINISHED *******  ");
                // 如果已经准备好了
                state = STATE_PLAYING;
                progressBar.setVisibility(View.GONE);
                surfaceView1.start();
                StartSubtitleTimer();
            } else if (state == STATE_PLAYING) {
                Log.e("currentMoviePos:", " STATE_PLAYING *******  ");
                // 如果重复点击了播放键
                progressBar.setVisibility(View.GONE);
                surfaceView1.pause();
                surfaceView1.seekTo(0);
                surfaceView1.start();
                StartSubtitleTimer();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }finally {
            moviePreloadMutex.release();
        }
    }

    /**
     * Pauses only this fragment's video view.
     */
    public void stopAllMediaPlayer() {
        surfaceView1.pause();
    }


    /**
     * Requests the picture only after the word clip data has loaded and only for a non-empty movie
     * name; the result arrives in UpdateResourceMap.
     */
    public void PopulateResources() {
        if (token.length() > 0) {
            // 取消掉原来的，再从头下载
            WebCacheManager.getInstance().CancelRequest(token);
            token = "";
        }
        if (WordPageDataManager.getInstance().WordClipLoaded()) {
            ArrayList<String> httpUrlArr = new ArrayList<>();
            String httpUrl = getInageUrl();
            if (WordPageDataManager.getInstance().GetMovieNameAtPos(moviePositionaa).length() != 0) {
                httpUrlArr.add(httpUrl);
                Log.e("ResourceMap","电影图片又要去下载啦");
                token = WebCacheManager.getInstance().RequestPopulateSmallImage(this, httpUrlArr, true, true);
            }
        }
    }

    /**
     * Builds the same URL as PreloadMediaPlayer, so the download callback refers to the clip that
     * method asked for; an earlier callback is unregistered first.
     */
    public void PopulateVideoResource() {
        if (videoResourceRequestToken.length() > 0) {
            WebCacheManager.getInstance().UnregisterVideoDownloadCallback(videoResourceRequestToken);
            videoResourceRequestToken = "";
        }
        if (WordPageDataManager.getInstance().WordClipLoaded()) {
            ArrayList<String> httpUrlArr = new ArrayList<>();
            String httpUrl = videoHttpUrlTemplate[currentSentenceCountSelector];
            if (WordPageDataManager.getInstance().GetMovieNameAtPos(moviePositionaa).length() > 0) {
                try {
                    httpUrl = httpUrl.replace("%MOVIE_NAME%",
                            URLEncoder.encode(WordPageDataManager.getInstance().GetMovieNameAtPos(moviePositionaa), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                httpUrl = httpUrl.replace("%SENTENCE_IDX%", Integer.toString(WordPageDataManager.getInstance().GetSentenceIdxAtPos(moviePositionaa)));
                httpUrlArr.add(httpUrl);
                Log.e("下载视频","1     PopulateVideoResource");
                videoResourceRequestToken = WebCacheManager.getInstance().RegisterVideoDownloadCallback(this, httpUrlArr);
            }
        }
    }

    /**
     * Only for selector 1 it schedules four steps: clear sentence 1, show sentence index 1, clear
     * it, show index 2. Example: offsets 2000, 2300, 4500 and 4800 ms give a blank at 2.0 s, the
     * second sentence at 2.3 s, a blank at 4.5 s and the third at 4.8 s. A negative offset makes
     * Timer.schedule throw IllegalArgumentException.
     */
    public void StartSubtitleTimer() {
        if (currentSentenceCountSelector == 1) {
            int clearSentence1Ms = WordPageDataManager.getInstance().GetMsToClearSentence1(moviePositionaa);
            int startSentence2Ms = WordPageDataManager.getInstance().GetMsToStartSentence2(moviePositionaa);
            int clearSentence2Ms = WordPageDataManager.getInstance().GetMsToClearSentence2(moviePositionaa);
            int startSentence3Ms = WordPageDataManager.getInstance().GetMsToStartSentence3(moviePositionaa);
            // Cancelling first discards the previous run's tasks and resets currentTiming to 0;
            // the new Timer is captured after the replacement.
            CancelSubtitleTimer();
            final Timer timer = subtitleTimer;
            subtitleTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    MainActivity.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // timer == subtitleTimer makes a task that was already queued on the
                            // UI thread do nothing once its timer has been replaced.
                            if (timer == subtitleTimer && currentTiming < 1) {
                                currentTiming = 1;
                                ClearSubtitles();
                            }
                        }
                    });
                }
            }, clearSentence1Ms);
            subtitleTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    MainActivity.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (timer == subtitleTimer && currentTiming < 2) {
                                currentTiming = 2;
                                PutSubtitles(WordPageDataManager.getInstance().getSentenceOf3(moviePositionaa, 1));
                            }
                        }
                    });
                }
            }, startSentence2Ms);
            subtitleTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    MainActivity.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (timer == subtitleTimer && currentTiming < 3) {
                                currentTiming = 3;
                                ClearSubtitles();
                            }
                        }
                    });
                }
            }, clearSentence2Ms);
            subtitleTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    MainActivity.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (timer == subtitleTimer && currentTiming < 4) {
                                currentTiming = 4;
                                PutSubtitles(WordPageDataManager.getInstance().getSentenceOf3(moviePositionaa, 2));
                            }
                        }
                    });
                }
            }, startSentence3Ms);
        }
    }

    public void ClearSubtitles() {
        subtitleEnTextView.setText("");
        subtitleZhTextView.setText("");
    }

    /**
     * The Chinese line is set as is; in the English line the first matching word form is coloured.
     */
    public void PutSubtitles(SentencesStruct Sentence) {
        subtitleZhTextView.setText(Sentence.getSubtitleChi());
        Spannable styledText = new SpannableString(Sentence.getSubtitle());
        int searchStart = -1;
        int searchEnd = -1;
        ArrayList<String> possibleWordForms = WordPageDataManager.getInstance().GetPossibleWordForms(moviePositionaa);
        for (String possibleWordForm : possibleWordForms) {
            // The form must stand alone: it is preceded by the start or a non-alphanumeric
            // character and followed by the end or one; (?i) makes it case-insensitive. Example:
            // forms ["run", "ran"] and "Ran home." give no match for "run", then "ran" at 0..3,
            // which is coloured; "rang" would not match.
            Pattern resuletPattern = Pattern.compile("(?<=^|[^a-zA-Z0-9])(?i)" + possibleWordForm + "(?=$|[^a-zA-Z0-9])");
            Matcher matcher = resuletPattern.matcher(Sentence.getSubtitle());
            // Forms are tried in list order, and the first form that matches anywhere wins, at its
            // first occurrence.
            if (matcher.find()) {
                searchStart = matcher.start();
                searchEnd = matcher.end();
                break;
            }
        }
        if (searchStart != -1 && searchEnd != -1) {
            int mColor = MainActivity.getInstance().getResources().getColor(R.color.app_library_ielts_color);
            styledText.setSpan(new ForegroundColorSpan(mColor), searchStart, searchEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            subtitleEnTextView.setText(styledText, TextView.BufferType.SPANNABLE);
        } else {
            subtitleEnTextView.setText(Sentence.getSubtitle());
        }
    }


    /**
     * Stops no other fragment itself. When nothing is registered, or not this position, the
     * position is stored in requestedPlayWhenLoaded and the call returns.
     */
    public static void PlayOneVideoAndDestroyOther(int moviePosition) {
        WordMainAltFragment wordMainAltFragment = MainActivity.getInstance().wordMainAltFragment;
        if (wordMainAltFragment.preparedSmallMovieFragmentArr.size() > 0) {
            currentSentenceCountSelector = DianbaoApplication.getCurrentSentenceCountSelector();

            WordMainAltFragment wordMainAltFragment2 = MainActivity.getInstance().wordMainAltFragment;
            if (wordMainAltFragment2.preparedSmallMovieFragmentArr.get(moviePosition) == null) {
                requestedPlayWhenLoaded = moviePosition;
                return;
            }
            wordMainAltFragment2.preparedSmallMovieFragmentArr.get(moviePosition).moviePagerState = 1;

            WordMainAltFragment wordMainAltFragment3 = MainActivity.getInstance().wordMainAltFragment;
            wordMainAltFragment3.preparedSmallMovieFragmentArr.get(moviePosition).RefreshUI();

            WordMainAltFragment wordMainAltFragment4 = MainActivity.getInstance().wordMainAltFragment;
            // RequestPlayVideo calls InnerPlayVideo directly, so this path skips PlayVideo's state
            // check and semaphore.
            wordMainAltFragment4.preparedSmallMovieFragmentArr.get(moviePosition).RequestPlayVideo();

        } else {
            requestedPlayWhenLoaded = moviePosition;
        }
    }

    /**
     * Keys are probed as 0 up to size()-1, so entries are reached only when their position is
     * below the entry count. Each one found stops its video, reloads its picture and returns to
     * picture mode.
     */
    public static void DestroyAllVideo() {
        WordMainAltFragment wordMainAltFragment = MainActivity.getInstance().wordMainAltFragment;
        if (wordMainAltFragment.preparedSmallMovieFragmentArr == null) {
            return;
        }
        WordMainAltFragment wordMainAltFragment2;
        for (int i = 0; i < MainActivity.getInstance().wordMainAltFragment.preparedSmallMovieFragmentArr.size(); i++) {
            wordMainAltFragment2 = MainActivity.getInstance().wordMainAltFragment;
            if (wordMainAltFragment2.preparedSmallMovieFragmentArr.get(i) == null) {
                continue;
            }
            WordMainAltFragment wordMainAltFragment3 = MainActivity.getInstance().wordMainAltFragment;
            wordMainAltFragment3.preparedSmallMovieFragmentArr.get(i).DestroyVideo();

            WordMainAltFragment wordMainAltFragment4 = MainActivity.getInstance().wordMainAltFragment;
            wordMainAltFragment4.preparedSmallMovieFragmentArr.get(i).SetupUi();

            WordMainAltFragment wordMainAltFragment5 = MainActivity.getInstance().wordMainAltFragment;
            wordMainAltFragment5.preparedSmallMovieFragmentArr.get(i).RefreshUI();
        }
    }


    public void DestroyVideo() {
        CancelSubtitleTimer();
        // Blanks the picture; SetupUi refills it when called afterwards, as DestroyAllVideo does.
        imageView.setImageResource(R.drawable.transparent);
        playRequested = false;
        moviePagerState = 0;
        RefreshUI();
        try {
            moviePreloadMutex.acquire();
            // Every branch sets NOT_READY and none checks NOT_READY, so at most one of these ifs
            // runs.
            if (state == STATE_PLAYING) {
                surfaceView1.stopPlayback();
                state = STATE_EMPTY_SURFACE_IS_NOT_READY;
            }
            if (state == STATE_PRELOADING_FINISHED) {
                surfaceView1.stopPlayback();
                state = STATE_EMPTY_SURFACE_IS_NOT_READY;
            }
            if (state == STATE_EMPTY_SURFACE_IS_READY) {
                progressBar.setVisibility(View.GONE);
                state = STATE_EMPTY_SURFACE_IS_NOT_READY;
            }
            if (state == STATE_ERROR) {
                errorLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                state = STATE_EMPTY_SURFACE_IS_NOT_READY;
            }
            if (state == STATE_WAITING_FOR_SURFACE) {
                progressBar.setVisibility(View.GONE);
                state = STATE_EMPTY_SURFACE_IS_NOT_READY;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }finally {
            // Playback is stopped in every case, even when the state was not PLAYING or
            // PRELOADING_FINISHED.
            surfaceView1.stopPlayback();
            moviePreloadMutex.release();
        }
    }

    public void CancelSubtitleTimer() {
        currentTiming = 0;
        subtitleTimer.cancel();
        subtitleTimer = new Timer();
    }

    /**
     * Uses the current selector, so it deletes the file only if the selector still matches the one
     * used for the download.
     */
    public void ClearVideoTempFile() {
        String httpUrl = videoHttpUrlTemplate[currentSentenceCountSelector];
        try {
            httpUrl = httpUrl.replace("%MOVIE_NAME%",
                    URLEncoder.encode(WordPageDataManager.getInstance().GetMovieNameAtPos(moviePositionaa), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        httpUrl = httpUrl.replace("%SENTENCE_IDX%", Integer.toString(WordPageDataManager.getInstance().GetSentenceIdxAtPos(moviePositionaa)));
        WebCacheManager.getInstance().DeleteVideoTempFile(httpUrl);
    }

    /**
     * Also cancels the outstanding picture request, so its callback cannot refill the map that was
     * just cleared.
     */
    public void ClearResourceMap() {
        ResourceMap.clear();
        if (token.length() > 0) {
            WebCacheManager.getInstance().CancelRequest(token);
        }
        token = "";
    }

}
