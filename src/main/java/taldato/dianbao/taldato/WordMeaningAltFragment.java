/*
 * Shows the current word held by WordPageDataManager: its spelling, library, meaning, optional
 * second meaning, pronunciation, three status buttons and a favorites box, and it plays American
 * or British audio for the word. RefreshUI reads the current search result each time a view
 * exists, rebuilds both audio URLs from the word, and repaints the buttons; onCreateView and
 * onViewStateRestored both call it. Each audio click starts a worker thread that, under
 * mPlayerLock, resets, loads, prepares and starts the one shared MediaPlayer. Status clicks
 * repaint at once and write the new status to the data manager. The favorites box writes its
 * checked state to the data manager and sets favoritesIsChangedBeforeUpdate, which keeps later
 * refreshes from overwriting the box until ResetFavoritesWasChanged clears it.
 */
package taldato.dianbao.taldato;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import taldato.dianbao.R;
import taldato.dianbao.bean.Constant;
import taldato.dianbao.db.WordExtendedRecordStruct;
import taldato.dianbao.state.WordPageDataManager;

import java.io.IOException;

public class WordMeaningAltFragment extends Fragment {
    /**
     * Templates with two placeholders that RefreshUI fills in. onDestroyView also uses them as the
     * reset value for the per-word URL fields.
     */
    private static final String AMERICAN_PRO_URL_TEMPLATE = "http://cdn.example/media/pronunciation/American/%INITIAL%/%WORD_CONTENT%.mp3";
    private static final String BRITISH_PRO_URL_TEMPLATE = "http://cdn.example/media/pronunciation/British/%INITIAL%/%WORD_CONTENT%.mp3";

    //界面UI视图
    View rootView = null;
    TextView wordTextView = null;
    TextView meaningTextView = null;
    TextView meaning2TextView = null;
    TextView library_TextView = null;
    ImageButton americanVoiceButton = null;
    ImageButton britishVoiceButton = null;
    CheckBox favoritesCheckBox  = null;
    ImageButton setNotKnownImageButton = null;
    ImageButton setMaybeKnownImageButton = null;
    ImageButton setKnownImageButton = null;
    /**
     * The single player is shared by both audio buttons. A new instance is made in onCreateView
     * and released in onDestroyView.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Both worker threads lock on this object, so one reset-load-prepare-start sequence never
     * interleaves with another on the shared player.
     */
    private final Object mPlayerLock = new Object();

    //状态
    boolean  favoritesIsChangedBeforeUpdate = false;
    TextView textView;

    /**
     * These hold the raw template until RefreshUI fills them. A click before that passes the
     * unfilled template to Constant.media.
     */
    String mWordAmericanProURL = AMERICAN_PRO_URL_TEMPLATE;
    String mWordBritishProURL = BRITISH_PRO_URL_TEMPLATE;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(
                R.layout.fragment_word_meaning_alt, container, false);
        mMediaPlayer = new MediaPlayer();
        wordTextView = (TextView)rootView.findViewById(R.id.wordTextView);
        meaningTextView = (TextView)rootView.findViewById(R.id.meaningTextView);
        meaning2TextView = (TextView)rootView.findViewById(R.id.meaning2TextView);
        library_TextView  = (TextView)rootView.findViewById(R.id.library_TextView);
        americanVoiceButton = (ImageButton)rootView.findViewById(R.id.americanVoiceButton);
        britishVoiceButton  = (ImageButton)rootView.findViewById(R.id.britishVoiceButton);
        // The toast is shown on the UI thread; the network load runs on a new thread so that
        // prepare() does not block the UI.
        americanVoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(MainActivity.getInstance(), "美式发音请求中...",
                        Toast.LENGTH_SHORT).show();
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        synchronized (mPlayerLock) {
                        try {
                            // reset() returns the player to its idle state, so setDataSource can
                            // be called again after an earlier clip has played.
                            mMediaPlayer.reset();
                            mMediaPlayer.setDataSource(Constant.media(mWordAmericanProURL));
                            // prepare() is synchronous and waits until the remote clip can play,
                            // which is why this runs off the UI thread.
                            mMediaPlayer.prepare();
                            mMediaPlayer.start();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        }
                    }
                }).start();


            }
        });

        // This view shows the pronunciation text that RefreshUI fills in.
        textView = (TextView)rootView.findViewById(R.id.pronunciation_TextView);
        britishVoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(MainActivity.getInstance(), "英式发音请求中...",
                        Toast.LENGTH_SHORT).show();
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        synchronized (mPlayerLock) {
                        try {
                            mMediaPlayer.reset();
                            mMediaPlayer.setDataSource(Constant.media(mWordBritishProURL));
                            mMediaPlayer.prepare();
                            mMediaPlayer.start();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        }
                    }
                }).start();
            }
        });

        favoritesCheckBox = (CheckBox)rootView.findViewById(R.id.favoritesCheckBox);
        setNotKnownImageButton = (ImageButton)rootView.findViewById(R.id.setNotKnownImageButton);
        setMaybeKnownImageButton  = (ImageButton)rootView.findViewById(R.id.setMaybeKnownImageButton);
        setKnownImageButton  = (ImageButton)rootView.findViewById(R.id.setKnownImageButton);

        //设置三个UI按钮的响应
        setNotKnownImageButton.setOnClickListener(new WordStatusChangeClickListener(2));
        setMaybeKnownImageButton.setOnClickListener(new WordStatusChangeClickListener(3));
        setKnownImageButton.setOnClickListener(new WordStatusChangeClickListener(1));

        // This first fill happens only after every view is looked up, because RefreshUI writes to
        // all of them.
        RefreshUI();
        return rootView;
    }



    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        RefreshUI(); // the page made again on an update gets the old page's saved box state: the word's own state goes over it
    }

    @Override
    public void onDestroyView() {
        // A null rootView turns RefreshUI into a no-op while no view exists.
        rootView = null;
        // After release() the player cannot be used again; the next onCreateView makes a new one.
        mMediaPlayer.release();
        mWordAmericanProURL = AMERICAN_PRO_URL_TEMPLATE;
        mWordBritishProURL = BRITISH_PRO_URL_TEMPLATE;
        super.onDestroyView();
    }

    /**
     * Called from outside this fragment. Clearing the flag lets the next RefreshUI read the
     * favorites state from the data manager again.
     */
    public void ResetFavoritesWasChanged()
    {
        favoritesIsChangedBeforeUpdate  = false;
    }
    public void RefreshUI()
    {


        if( rootView != null )
        {
            // The current item must not be null, and its word text must not be null, because its
            // fields are read directly.
            WordExtendedRecordStruct word = WordPageDataManager.getInstance().GetCurrentSearchResultItem();
            //设置单词
            wordTextView.setText(word.word);
            library_TextView.setText("[" +(word.library) + "]");
            //设置当前的单词释义
            meaningTextView.setText(word.meaning);
            //设置当前单词音标
            textView.setText("[" + word.pronunciation + "]" );
            // The first character is uppercased to fill %INITIAL%, and the whole word fills
            // %WORD_CONTENT%. For example, "apple" gives "A" and "apple". An empty word makes
            // substring throw.
            String wordContent = word.word.substring(0,1).toUpperCase();
            mWordAmericanProURL =AMERICAN_PRO_URL_TEMPLATE.replace("%INITIAL%",wordContent).replace("%WORD_CONTENT%", word.word);
            mWordBritishProURL   =BRITISH_PRO_URL_TEMPLATE.replace("%INITIAL%",wordContent).replace("%WORD_CONTENT%",word.word);

            //若存在二级释义则显示二级释义
            if( word.meaning2!= null && word.meaning2.length() > 0 )
            {
                meaning2TextView.setText(word.meaning2);
                meaning2TextView.setVisibility(View.VISIBLE);
            }
            else
            {
                meaning2TextView.setVisibility(View.GONE);
            }

            //根据单词状态刷新按钮
            RefreshButtonsAccordingToStatus(word.status);

            //刷新收藏的记录状态
            // 如果之前没有改变，选择从API中直接同步
            // 如果之前有改变，则不应用此结果
            if( favoritesIsChangedBeforeUpdate == false )
            {
              RefreshFavoritesCheckBox();
            }
        }
    }

    /**
     * 根据状态刷新按钮图标
     * @param status
     */
    private void RefreshButtonsAccordingToStatus(int status ) {
        //刷新三个button
        if( status == 1 )
        {
            // Each branch sets all three images, so the previous highlight is always cleared.
            // Status 1 highlights known, 2 not known, 3 maybe, and any other value highlights
            // none.
            setNotKnownImageButton.setImageResource(R.drawable.no);
            setMaybeKnownImageButton.setImageResource(R.drawable.maybe);
            setKnownImageButton.setImageResource(R.drawable.yes_sel);
        }
        else if( status == 2 )
        {
            setNotKnownImageButton.setImageResource(R.drawable.no_sel);
            setMaybeKnownImageButton.setImageResource(R.drawable.maybe);
            setKnownImageButton.setImageResource(R.drawable.yes);
        }
        else if( status == 3 )
        {
            setNotKnownImageButton.setImageResource(R.drawable.no);
            setMaybeKnownImageButton.setImageResource(R.drawable.maybe_sel);
            setKnownImageButton.setImageResource(R.drawable.yes);
        }
        else
        {
            setNotKnownImageButton.setImageResource(R.drawable.no);
            setMaybeKnownImageButton.setImageResource(R.drawable.maybe);
            setKnownImageButton.setImageResource(R.drawable.yes);
        }

    }
    /**
     * Each button gets its own instance that carries a fixed status. onClick repaints the buttons
     * from that value directly instead of reading it back from the data manager.
     */
    public class WordStatusChangeClickListener implements View.OnClickListener
    {
        int newStatus = 0;
        public WordStatusChangeClickListener( int newStatus )
        {
            super();
            this.newStatus = newStatus;
        }
        @Override
        public void onClick(View v) {
            //改变UI的状态
            RefreshButtonsAccordingToStatus(newStatus);
            //改变数据中心的状态
            WordPageDataManager.getInstance().ChangeCurrentSearchResultStatus(newStatus);
        }
    }
    /**
     * This sets the box from the stored favorites state and then installs a click listener,
     * replacing any listener set by an earlier call. setChecked does not fire an OnClickListener,
     * so the sync writes nothing back. In the listener, the box's checked state has already been
     * toggled by the click, so isChecked() is the new value.
     */
    public void RefreshFavoritesCheckBox() {

        // 1. 收藏的记录状态
        favoritesCheckBox.setChecked(WordPageDataManager.getInstance().GetCurrentWordFavoritesStatus());

        //2. 为收藏按钮设置点击监听器
        favoritesCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //1. 改变当前的收藏状态
                WordPageDataManager.getInstance().ChangeCurrentWordFavoritesStatus(((CheckBox)v).isChecked() );
                //2. 记录收藏状态已被更改
                favoritesIsChangedBeforeUpdate = true;
            }
        });
    }
}
