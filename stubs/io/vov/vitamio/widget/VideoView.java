// Stand-in for Vitamio's VideoView (see io.vov.vitamio.Vitamio): Android's VideoView, with Vitamio's
// listener types and calls handed on to it and to its MediaPlayer.
package io.vov.vitamio.widget;

import android.content.Context;
import android.util.AttributeSet;

import io.vov.vitamio.MediaPlayer;

public class VideoView extends android.widget.VideoView {
    public static final int VIDEO_LAYOUT_ORIGIN = 0;
    public static final int VIDEO_LAYOUT_SCALE = 1;
    public static final int VIDEO_LAYOUT_STRETCH = 2;
    public static final int VIDEO_LAYOUT_ZOOM = 3;

    private MediaPlayer.OnPreparedListener onPrepared;
    private MediaPlayer.OnSeekCompleteListener onSeekComplete;
    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdate;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // the seek and buffering listeners belong to the player, which exists once the video is prepared
        super.setOnPreparedListener(mp -> {
            final MediaPlayer player = new MediaPlayer(mp);
            if (onSeekComplete != null)
                mp.setOnSeekCompleteListener(m -> onSeekComplete.onSeekComplete(player));
            if (onBufferingUpdate != null)
                mp.setOnBufferingUpdateListener((m, percent) -> onBufferingUpdate.onBufferingUpdate(player, percent));
            if (onPrepared != null)
                onPrepared.onPrepared(player);
        });
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        onPrepared = listener;
    }

    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        onSeekComplete = listener;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        onBufferingUpdate = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        super.setOnCompletionListener(mp -> listener.onCompletion(new MediaPlayer(mp)));
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        super.setOnErrorListener((mp, what, extra) -> listener.onError(new MediaPlayer(mp), what, extra));
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        super.setOnInfoListener((mp, what, extra) -> listener.onInfo(new MediaPlayer(mp), what, extra));
    }

    public void seekTo(long msec) {
        super.seekTo((int) msec);
    }

    // Android's VideoView buffers and scales on its own: the view's layout decides its size
    public void setBufferSize(int bufSize) {
    }

    public void setVideoLayout(int layout, float aspectRatio) {
    }
}
