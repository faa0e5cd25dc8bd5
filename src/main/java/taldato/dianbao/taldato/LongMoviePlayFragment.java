/*
 * Builds a movie's page from its argument bundle: the titles, plus a cover only if MainActivity
 * already cached it. It then asks for the subtitle JSON asynchronously. Until that answer
 * succeeds, movieFile stays null, so play can use only a downloaded copy and download does
 * nothing. On success the sentence list and the media URL are kept in fields that the button
 * handlers read when tapped.
 */
package taldato.dianbao.taldato;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import taldato.dianbao.R;
import taldato.dianbao.bean.Constant;
import taldato.dianbao.bean.SubtitleStruct;
import taldato.dianbao.service.DownLoadService;
import taldato.dianbao.state.WordPageDataManager;

import java.io.File;
import java.util.ArrayList;

/**
 * 长视频: a movie's page, opened from LongMovieFragment with its bundle (realSubtitleUrl, filmTitle, movieId,
 * fileImageUrl, partTitle). It fetches the movie's subtitles and file (the film's words not yet met go to the lamp's
 * movie words), and opens the full-screen player (the downloaded copy when there is one), the comments, and the movie's
 * download.
 */
public class LongMoviePlayFragment extends Fragment {
    /**
     * Empty until the subtitles arrive, so playing before then hands the player an empty list.
     */
    private ArrayList<SubtitleStruct.MediaSentence> subtitles = new ArrayList<>();
    /**
     * Null until a successful subtitle answer; play and download both check it.
     */
    private String movieFile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle movie = getArguments();
        final String movieId = movie.getString("movieId");
        View rootView = inflater.inflate(R.layout.fragment_long_movie_play, container, false);
        ((TextView) rootView.findViewById(R.id.tv_movie_title)).setText(movie.getString("filmTitle"));
        ((TextView) rootView.findViewById(R.id.tv_movie_part)).setText(movie.getString("partTitle"));
        // Only a cover that MainActivity already holds, keyed by the image URL, is shown;
        // otherwise the layout's default stays.
        Bitmap cover = MainActivity.getInstance().longMovieImages.get(movie.getString("fileImageUrl"));
        if (cover != null)
            ((ImageView) rootView.findViewById(R.id.iv_movie_cover)).setImageBitmap(cover);

        new HttpUtils().send(HttpRequest.HttpMethod.GET, movie.getString("realSubtitleUrl"), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                SubtitleStruct subtitle = new Gson().fromJson(responseInfo.result, SubtitleStruct.class);
                // Any other returnInfo leaves subtitles and movieFile as they were, so the page
                // keeps working with no streaming URL.
                if ("success".equals(subtitle.returnInfo)) {
                    subtitles = subtitle.mediaSentenceList;
                    movieFile = Constant.media(subtitle.movieFile);
                    WordPageDataManager.getInstance().addMovieWordLearn(DianbaoApplication.wordLibraryDataSource.requestOnlyMovieWord(subtitle.mediaWordList), movie.getString("filmTitle"));
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // A failed fetch is only logged; the buttons then behave as if the subtitles never
                // came.
                error.printStackTrace();
            }
        });

        rootView.findViewById(R.id.bt_movie_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A local copy wins over streaming, e.g. movieId 42 looks for
                // <filesDir>/movie/download/42.mp4.
                File downloaded = new File(getActivity().getFilesDir(), "movie/download/" + movieId + ".mp4");
                String url = downloaded.exists() ? Uri.fromFile(downloaded).toString() : movieFile;
                // With no local file and no subtitle answer yet there is nothing to play.
                if (url == null)
                    return;
                // the player empties the list it is given when it stops
                MainActivity.getInstance().mMediaSentenceList = new ArrayList<>(subtitles);
                MainActivity.getInstance().openFullScreenPlayerFragment(url);
            }
        });
        rootView.findViewById(R.id.bt_movie_comments).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getInstance().openMovieCommentsFragment(movieId);
            }
        });
        rootView.findViewById(R.id.bt_movie_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The service needs the streaming URL, so download waits for the subtitle answer.
                if (movieFile == null)
                    return;
                Intent intent = new Intent(getActivity(), DownLoadService.class);
                // DownLoadService reads these extras: the "start" command, the id, the URL, and
                // the name and cover URL for the stored entry.
                intent.putExtra("isstop", "start");
                intent.putExtra("movieId", movieId);
                intent.putExtra("movieurl", movieFile);
                intent.putExtra("moviename", movie.getString("filmTitle"));
                intent.putExtra("imageurl", movie.getString("fileImageUrl"));
                getActivity().startService(intent);
            }
        });
        return rootView;
    }
}
