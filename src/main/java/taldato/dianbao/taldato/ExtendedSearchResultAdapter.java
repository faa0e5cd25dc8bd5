/*
 * Binds word search results to list rows: each row shows the word, its meaning and its bracketed
 * pronunciation, a play button and a tappable known-status icon. The row count and every record
 * come from the WordPageDataManager singleton, not from the list handed to the constructor. One
 * MediaPlayer per adapter is shared by all rows, so starting one word's audio resets whatever was
 * playing. Tapping the status icon cycles the record's status and passes the new value back to
 * WordPageDataManager, with a flag saying whether the row falls in the library part of the
 * results.
 */
package taldato.dianbao.taldato;

import android.content.Context;
import android.media.MediaPlayer;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import taldato.dianbao.R;
import taldato.dianbao.bean.Constant;
import taldato.dianbao.db.WordExtendedRecordStruct;
import taldato.dianbao.state.WordPageDataManager;

import java.io.IOException;
import java.util.ArrayList;

public class ExtendedSearchResultAdapter extends BaseAdapter {
    /**
     * Set by the constructors, but the status click handler overwrites it from the row position
     * before each use.
     */
    private boolean isMovie = false;

    /**
     * Caches a row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    private class ViewHold {
        public TextView wordTextView;
        public TextView meaningTextView;
        public ImageButton knownImageButton;
        public ImageButton voiceImageButton;
        public TextView pronunciationTextView;
    }

    /**
     * A single field reused by every getView call; it points at the holder of whichever row was
     * bound last.
     */
    ExtendedSearchResultAdapter.ViewHold viewHolder;
    /**
     * Created once with the adapter; each play click resets and reloads this same player rather
     * than making a new one.
     */
    MediaPlayer mediaPlayer=new MediaPlayer();
    ArrayList<WordExtendedRecordStruct> wordExtendedRecordStruct = new ArrayList<WordExtendedRecordStruct>();

    public Context context;

    public ExtendedSearchResultAdapter(Context aContext, boolean isMov) {
        context = aContext;
        isMovie = isMov;
    }

    public ExtendedSearchResultAdapter(Context aContext, boolean isMov, ArrayList<WordExtendedRecordStruct> str) {
        wordExtendedRecordStruct = str;
        context = aContext;
        isMovie=isMov;
    }

    /**
     * The size comes from WordPageDataManager, so it must agree with getSearchResultItem, which
     * getView calls with positions 0 to count-1.
     */
    public int getCount() {
        return WordPageDataManager.getInstance().getSearchResultSize();

    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * Builds the holder for a new row or reads it from a recycled row's tag, then fills every
     * field and sets fresh listeners, so nothing left over from the row's previous position stays.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.word_list_item, null);

            viewHolder = new ExtendedSearchResultAdapter.ViewHold();

            viewHolder.wordTextView = (TextView) convertView
                    .findViewById(R.id.wordTextView);

            viewHolder.meaningTextView = (TextView) convertView
                    .findViewById(R.id.meaningTextView);

            viewHolder.knownImageButton = (ImageButton) convertView
                    .findViewById(R.id.knownImageButton);

            viewHolder.voiceImageButton = (ImageButton) convertView
                    .findViewById(R.id.voiceImageButton);

            viewHolder.pronunciationTextView=(TextView) convertView
                    .findViewById(R.id.pronunciation_TextView);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ExtendedSearchResultAdapter.ViewHold) convertView.getTag();
        }

        // Final so both click listeners below can capture the record bound to this row.
        final WordExtendedRecordStruct recordStruct = WordPageDataManager.getInstance().getSearchResultItem(position);
        viewHolder.wordTextView.setText(recordStruct.word);

        viewHolder.wordTextView.setTextColor(ContextCompat.getColor(DianbaoApplication.getContext(), R.color.search_item_text_color_normal));

        viewHolder.meaningTextView.setText(recordStruct.meaning);

        viewHolder.meaningTextView.setTextColor(ContextCompat.getColor(DianbaoApplication.getContext(), R.color.search_item_text_color_normal));


        // A pronunciation of "ab" shows as "[ab]"; a null pronunciation shows as "[null]" through
        // Java string concatenation.
        String dealPronunciation = "[" + recordStruct.pronunciation + "]";
        viewHolder.pronunciationTextView.setText(dealPronunciation);
        viewHolder.pronunciationTextView.setTextColor(ContextCompat.getColor(DianbaoApplication.getContext(), R.color.search_item_text_color_normal));

        String wordPronunciationUrl="";
        // Requires a non-empty word: substring(0,1) on an empty string throws
        // StringIndexOutOfBoundsException. For "apple" the initial is "A", and both placeholders
        // in the template are filled from it and from the word.
        final String initial = recordStruct.word.substring(0,1).toUpperCase();
        wordPronunciationUrl = "http://word-media.example/media/pronunciation/American/%INITIAL%/%WORD_CONTENT%.mp3".replace("%INITIAL%", initial).replace("%WORD_CONTENT%", recordStruct.word);
        final String finalWordPronunciationUrl = wordPronunciationUrl;
        viewHolder.voiceImageButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {


                try {
                    // reset returns the shared player to its idle state, which setDataSource needs
                    // when a clip was set up or playing before.
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(Constant.media(finalWordPronunciationUrl));
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        public void onPrepared(MediaPlayer mp) {
                            mp.start();
                        }
                    });
                    // Prepares in the background; playback starts only in onPrepared, so the UI
                    // thread never waits on the network.
                    mediaPlayer.prepareAsync();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        });

        // Status 1, 2 and 3 each have their own icon; 0 and any other value show the unknown icon.
        if (recordStruct.status == 1) {
            viewHolder.knownImageButton.setImageResource(R.drawable.word_list_yes);
        } else if (recordStruct.status == 2) {
            viewHolder.knownImageButton.setImageResource(R.drawable.word_list_no);
        } else if (recordStruct.status == 3) {
            viewHolder.knownImageButton.setImageResource(R.drawable.word_list_maybe);
        } else {
            viewHolder.knownImageButton.setImageResource(R.drawable.word_list_unknown);
        }
        viewHolder.knownImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Rows with an id of zero or less ignore taps, so their status never changes.
                if (recordStruct.id > 0) {
                    // Cycles 0→1→2→3→0; a value above 3, such as 5, gives 6 and wraps to 0.
                    int newStatus = recordStruct.status + 1;
                    if (newStatus > 3) {
                        newStatus = 0;
                    }
                    // Trailing entries of the result list come from the library search
                    if (position < (WordPageDataManager.getInstance().getSearchResultSize() - WordPageDataManager.getInstance().getLibrarySearchResultSize())) {
                        isMovie = false;
                    } else {
                        isMovie = true;
                    }
                    // Hands the position, new status and section flag to WordPageDataManager; with
                    // 10 results of which 4 come from the library, positions 0–5 send false and
                    // 6–9 send true.
                    WordPageDataManager.getInstance().ChangeSearchResultStatus(position,newStatus,isMovie);
                    // Redraws only the tapped button from newStatus, so the icon changes at once
                    // without rebinding the list.
                    if (newStatus == 1) {
                        ((ImageButton) v).setImageResource(R.drawable.word_list_yes);
                    } else if (newStatus == 2) {
                        ((ImageButton) v).setImageResource(R.drawable.word_list_no);
                    } else if (newStatus == 3) {
                        ((ImageButton) v).setImageResource(R.drawable.word_list_maybe);
                    } else {
                        ((ImageButton) v).setImageResource(R.drawable.word_list_unknown);
                    }
                }
            }
        });
        return convertView;
    }
}
