/*
 * Shows the words learned in a movie as a list and opens a word page when one is tapped.
 * onCreateView binds the views, registers itself in MainActivity's static field, and calls
 * initData, which reads the arguments to choose the header style and the title. When the arguments
 * say isCurrent is false, initData asks DianbaoApplication to start a task for this movie and
 * library; otherwise it fills the list at once. RefreshMovieWordLearnedFragment rebuilds the
 * adapter over wordExtendedRecordStruct, and onDestroy clears the static reference.
 */
package taldato.dianbao.taldato;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import taldato.dianbao.R;
import taldato.dianbao.db.WordExtendedRecordStruct;
import taldato.dianbao.state.ExtendedSearchParams;
import taldato.dianbao.state.WordPageDataManager;

import java.util.ArrayList;

public class MovieWordLearnedFragment extends Fragment {
    ListView mListView;
    Button uploadBoreButton;
    private ExtendedSearchResultAdapter adapter;
    String library;
    final boolean isMovie = true;
    private ImageButton mImageButton;
    private TextView mTextView;
    private String title;
    private FrameLayout mFrameLayout;
    private FrameLayout fl_movie;
    private TextView iv_back;
    private ImageButton ib_back;
    /**
     * The adapter is built over this list; with nothing added, the list shows empty.
     */
    ArrayList<WordExtendedRecordStruct> wordExtendedRecordStruct = new ArrayList<>();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_movieword_learned, container, false);

        // Static reference kept until onDestroy sets it back to null.
        MainActivity.movieWordLearnedFragment = this;
        mListView = (ListView) view.findViewById(R.id.listView);
        ib_back = (ImageButton) view.findViewById(R.id.back_imagebutton);
        iv_back = (TextView) view.findViewById(R.id.tv_movie_word);
        fl_movie = (FrameLayout) view.findViewById(R.id.fm_movielayout);
        // Must run after the views are found, since it sets their visibility, and before
        // setText(title), since it assigns title.
        initData();

        LayoutInflater downloadLayout = LayoutInflater.from(getActivity());
        LinearLayout layout = (LinearLayout) downloadLayout.inflate(R.layout.download_more, null);
        Button downloadButton = (Button) layout.findViewById(R.id.download_more_button);

        downloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });


        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        ib_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        iv_back.setText(title);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the row position is passed; WordPageDataManager resolves which word it is
                // before the word page opens.
                WordPageDataManager.getInstance().SelectSearchResult(position);
                MainActivity.getInstance().OpenWordFragment();
            }
        });

        return view;
    }

    /**
     * Makes a new adapter on each call and needs mListView, so it only works between onCreateView
     * and onDestroy.
     */
    public void RefreshMovieWordLearnedFragment() {
        adapter = new ExtendedSearchResultAdapter(getContext(), isMovie, wordExtendedRecordStruct);
        mListView.setAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mListView = null;
        adapter = null;
        MainActivity.movieWordLearnedFragment = null;
    }

    public void initData(){
        // Arguments must be set before the view is created, or the reads below throw.
        Bundle bundle = getArguments();
        boolean isCurrent;
        String movieId;
        isCurrent = bundle.getBoolean("isCurrent", false);
        movieId = bundle.getString("movieId");
        library = bundle.getString("library",null);
        title = bundle.getString("title","当前");
        String tag  = bundle.getString("tag","");
        // Tag "0" shows the plain text title as the back control; any other tag, including a
        // missing one, shows the frame with the image back button.
        if("0".equals(tag)){
            fl_movie.setVisibility(View.GONE);
            iv_back.setVisibility(View.VISIBLE);
        }else{
            fl_movie.setVisibility(View.VISIBLE);
            iv_back.setVisibility(View.GONE);
        }

        // Not current: the search parameters are restored from the same arguments, and status
        // defaults to -1 when absent.
        if (!isCurrent) {
            ExtendedSearchParams extendedSearchParams = ExtendedSearchParams.restoreFromArguments(getArguments());
            DianbaoApplication.getInstance().startExtendedGetMovieWordLearnTask(movieId, library, false, bundle.getInt("status", -1), extendedSearchParams);
        } else {
            RefreshMovieWordLearnedFragment();
        }
    }
}
