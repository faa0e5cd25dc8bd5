/*
 * Plays a video full screen in landscape, with English and Chinese subtitle lines that follow the
 * playback position. getResource reads the URL and start position from the arguments and the
 * sentence list from MainActivity. onCreateView builds a window of up to two upcoming sentences,
 * and playVideo sets up the player so that onPrepared seeks to the saved position and starts a
 * timer. The timer posts the position every 10 ms to handler, whose putSubtitle shows the window's
 * sentence or advances the window; after a seek, seekToSubtitle rebuilds it. onPause stops the
 * timer and player and hands the position back to MainActivity.
 */
package taldato.dianbao.taldato;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import taldato.dianbao.R;
import taldato.dianbao.bean.SubtitleStruct;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class FullScreenPlayerFragment extends Fragment {

    /**
     * Index in mMediaSentenceList of the last sentence placed in currentSubtitle; the next
     * sentence appended is the one after it.
     */
    private int mCurrentSubtitle = 0;
    private VideoView mVideoView;
    private TextView englishSubtitleTextview;
    private TextView chineseSubtitleTextview;
    Timer timer;
    public String mRealFilmResourceUrl;
    public ArrayList<SubtitleStruct.MediaSentence> mMediaSentenceList = null;
    private int mVideoLayout = 0;
    /**
     * Start position from the arguments. startVideoPlayback consumes it once, and onPause sets it
     * again.
     */
    private long mPosition=0;
    /**
     * Sliding window of at most two sentences: index 0 is the sentence being shown or awaited,
     * index 1 the one after it.
     */
    ArrayList<SubtitleStruct.MediaSentence> currentSubtitle = new ArrayList<SubtitleStruct.MediaSentence>();
    Uri uri;

    /**
     * The handler is built with the no-argument constructor, so it uses the Looper of the thread
     * that creates the fragment, not the timer's thread. msg.what carries the playback position.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int currentPosition = msg.what;
            putSubtitle(currentPosition);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Vitamio.isInitialized(getActivity().getApplication());
        View rootView = inflater.inflate(R.layout.fragment_fullscreen_player, container, false);
        // Forces landscape unless it is already the requested orientation.
        if(MainActivity.getInstance().getRequestedOrientation()!= ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

         mVideoView = (VideoView) rootView.findViewById(R.id.surface_view);
        chineseSubtitleTextview = (TextView) rootView.findViewById(R.id.chinese_subtitle_textview);
        englishSubtitleTextview = (TextView) rootView.findViewById(R.id.english_subtitle_textview);

        // Must run before the subtitle window below, which needs mMediaSentenceList, and before
        // playVideo, which needs the URL.
        getResource();

        rootView.findViewById(R.id.fullscreen_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles the counter through 0, 1, 2, 3 and back to 0, then applies it as the
                // video layout.
                mVideoLayout++;
                if (mVideoLayout == 4)
                    mVideoLayout = 0;
                switch (mVideoLayout) {
                    case VideoView.VIDEO_LAYOUT_ORIGIN:
                        mVideoLayout = VideoView.VIDEO_LAYOUT_ORIGIN;
                        break;
                    case VideoView.VIDEO_LAYOUT_SCALE:
                        mVideoLayout = VideoView.VIDEO_LAYOUT_SCALE;
                        break;
                    case VideoView.VIDEO_LAYOUT_STRETCH:
                        mVideoLayout = VideoView.VIDEO_LAYOUT_STRETCH;
                        break;
                    case VideoView.VIDEO_LAYOUT_ZOOM:
                        mVideoLayout = VideoView.VIDEO_LAYOUT_ZOOM;
                        break;
                }
                mVideoView.setVideoLayout(mVideoLayout, 0);
            }
        });

        // Seeds the window with sentence 0 and, when present, sentence 1, leaving mCurrentSubtitle
        // at 1. With a single sentence it stays at 0.
        if(mCurrentSubtitle <mMediaSentenceList.size()){
            currentSubtitle.add(mMediaSentenceList.get(mCurrentSubtitle));
            if(mCurrentSubtitle+1 <mMediaSentenceList.size())
                currentSubtitle.add(mMediaSentenceList.get(++mCurrentSubtitle));
        }
        playVideo();
        return rootView;
    }

    public void playVideo() {

        Log.e("mRealFilmResourceUrl", " 33startVideoPlayback       " + mRealFilmResourceUrl);
        Uri videoUri = Uri.parse(mRealFilmResourceUrl);
        mVideoView.setVideoURI(videoUri);
        mVideoView.requestFocus();
        mVideoView.setMediaController(new MediaController(getActivity()));
        // 512*1024 = 524288.
        mVideoView.setBufferSize(512*1024);
        Log.e("mRealFilmResourceUrl", "22 startVideoPlayback       ");

        mVideoView.setVideoLayout(VideoView.VIDEO_LAYOUT_STRETCH, 0);


        mVideoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                return true;
            }
        });
        mVideoView.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                Log.e("mRealFilmResourceUrl", " onSeekComplete   走了       " );
                // A seek jumps the position, so the window is rebuilt from the sentence list
                // instead of advancing one step.
                seekToSubtitle((int) mVideoView.getCurrentPosition());

            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

            }
        });
        int[] loadRate = {0};
        mVideoView.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, final int percent) {
                Log.e("loadRateView", "setOnBufferingUpdateListener走了    " + percent + "%");

            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {

                Log.e("exists", "setOnErrorListener");
                return true;
            }
        });

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {

                mediaPlayer.setPlaybackSpeed(1.0f);
                final int duration = (int) mVideoView.getDuration();

                Log.e("mRealFilmResourceUrl", " 11startVideoPlayback       " );
                // Playback starts only once the player reports it is prepared.
                startVideoPlayback();
            }
        });
    }
    private void startVideoPlayback() {
        // A saved position is applied once and then zeroed, so a later prepare starts without
        // seeking. The seek in turn triggers onSeekComplete, which realigns the subtitles.
        if(mPosition>0){
            mVideoView.seekTo(mPosition);
            mPosition = 0;
        }
        mVideoView.start();
        // Each call creates a new Timer that fires immediately and then every 10 ms.
        timer=new Timer();
        // poll the playback position so subtitles can follow it on the UI thread
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                long currentPosition = mVideoView.getCurrentPosition();
                Message message = handler.obtainMessage();
                // The position is narrowed to int to fit in msg.what, and putSubtitle compares it
                // against the sentences' timeStartMS and timeEndMS.
                message.what = (int) currentPosition;
                message.sendToTarget();
            }
        },0,10);
    }

    public void getResource(){
        // Defaults to position 0, and to a null URL when the arguments lack one.
        mPosition = getArguments().getLong("position", 0);
        mRealFilmResourceUrl = getArguments().getString("url", null);
        mMediaSentenceList = MainActivity.getInstance().mMediaSentenceList;
        Log.e("mRealFilmResourceUrl",mPosition+ "        "+mRealFilmResourceUrl);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The timer is stopped first so that no positions are posted after playback stops.
        if (timer!=null) {
            timer.cancel();
        }
        mPosition = mVideoView.getCurrentPosition();
        // The position is handed to MainActivity so that a later player can resume from it.
        MainActivity.getInstance().mPosition = mPosition;
        mVideoView.stopPlayback();
        // mMediaSentenceList refers to this same list object, so clear() empties the fragment's
        // list as well.
        if(MainActivity.getInstance().mMediaSentenceList!=null){
            MainActivity.getInstance().mMediaSentenceList.clear();
            MainActivity.getInstance().mMediaSentenceList = null;
        }
    }
    /**
     * Finds the sentence for the position reached by a seek. For example, with sentences at
     * 0–1000, 1500–3000 and 3200–4000, a seek to 1200 falls in the gap after sentence 0, which
     * gives window [1,2] and mCurrentSubtitle 2. A seek past 4000 matches nothing and leaves the
     * window unchanged.
     */
    private void seekToSubtitle(int endProgress){
        for(int i=0;i<mMediaSentenceList.size();i++){
            // Matches when the position is before the first sentence or inside sentence i; the
            // window then starts at i.
            if((i==0&&endProgress< mMediaSentenceList.get(0).timeStartMS)||(endProgress>= mMediaSentenceList.get(i).timeStartMS&&endProgress< mMediaSentenceList.get(i).timeEndMS)){
                currentSubtitle.clear();
                currentSubtitle.addAll(mMediaSentenceList.subList(i, Math.min(i+2, mMediaSentenceList.size())));
                mCurrentSubtitle = i+1;
                break;
            }else if(i+1<mMediaSentenceList.size()&&endProgress>= mMediaSentenceList.get(i).timeEndMS&&endProgress< mMediaSentenceList.get(i+1).timeStartMS){
                // The position is in the gap after sentence i, so the window starts at the next
                // sentence.
                currentSubtitle.clear();
                currentSubtitle.addAll(mMediaSentenceList.subList(i+1, Math.min(i+3, mMediaSentenceList.size())));
                mCurrentSubtitle = i+2;
                break;
            }
        }
    }
    /**
     * Toggled by putSubtitle: false while a sentence is on screen, true after the lines are
     * cleared.
     */
    boolean isFirst = true;

    /**
     * For example, with window [0–1000, 1500–3000] and mCurrentSubtitle 1: at 500 sentence 0
     * shows; at 1100 the lines clear, sentence 0 drops, sentence 2 is appended and
     * mCurrentSubtitle becomes 2; at 1600 sentence 1 shows.
     */
    public void putSubtitle(int currentPosition){
        if(currentSubtitle.size()>0){
            if(currentSubtitle.get(0).timeStartMS<=currentPosition&&currentSubtitle.get(0).timeEndMS>currentPosition){
                englishSubtitleTextview.setText(currentSubtitle.get(0).subtitle);
                chineseSubtitleTextview.setText(currentSubtitle.get(0).subtitleChi);

                if(isFirst){
                    isFirst=false;
                }
            }else if(currentSubtitle.get(0).timeEndMS<=currentPosition&&(currentSubtitle.size()<2||currentSubtitle.get(1).timeEndMS>currentPosition)){
                // Past the first sentence's end and before the second's end, or with no second:
                // the lines are cleared. The window slides by one only when two sentences remain,
                // so a lone last sentence stays in place.
                isFirst=true;
                englishSubtitleTextview.setText("");
                chineseSubtitleTextview.setText("");
                if(currentSubtitle.size()>1){
                    currentSubtitle.remove(0);
                    if(mCurrentSubtitle+1<mMediaSentenceList.size())
                        currentSubtitle.add(mMediaSentenceList.get(++mCurrentSubtitle));
                }
            }
        }
    }
}
