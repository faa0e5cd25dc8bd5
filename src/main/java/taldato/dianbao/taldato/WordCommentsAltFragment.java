/*
 * Shows the current word's list of comments or memory aids and lets the user post a new one, with
 * the commentType argument choosing the list and the hint. Sending disables the button and hands
 * the text to WordPageDataManager, and UnlockAddCommentUi must be called afterwards to re-enable
 * the button, clear the field and reload the list. Both public methods do nothing once the view is
 * destroyed, because listView serves as the liveness check.
 */
package taldato.dianbao.taldato;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import taldato.dianbao.R;
import taldato.dianbao.db.WordCommentDataSource;
import taldato.dianbao.state.WordPageDataManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 单词页的评论页 (commentType 0) 与助记法页 (commentType 1): 列表和发表
 */
public class WordCommentsAltFragment extends Fragment {
    private int commentType = 0;
    private ListView listView = null;
    private EditText commentEditText = null;
    private Button sendButton = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments() must be non-null here; a missing key falls back to 0, the comment list.
        commentType = getArguments().getInt("commentType", 0);
        View rootView = inflater.inflate(R.layout.fragment_word_comments, container, false);
        listView = (ListView) rootView.findViewById(R.id.listView);
        commentEditText = (EditText) rootView.findViewById(R.id.commentEditText);
        commentEditText.setHint(commentType == 1 ? R.string.add_memory_way : R.string.add_comment);
        sendButton = (Button) rootView.findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = commentEditText.getText().toString().trim();
                // Empty or whitespace-only input is dropped and the button stays enabled.
                if (text.length() == 0)
                    return;
                // The button stays disabled until UnlockAddCommentUi runs, so repeated taps cannot
                // submit the same text twice while a post is pending.
                sendButton.setEnabled(false);
                MainActivity.HideKeyboardFor(commentEditText);
                WordPageDataManager.getInstance().AddCommentToCurrentWord(text, commentType);
            }
        });
        RefreshUI();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Only listView is cleared because it alone is the flag both public methods test.
        listView = null;
        super.onDestroyView();
    }

    public void UnlockAddCommentUi() {
        if (listView == null)
            return;
        sendButton.setEnabled(true);
        commentEditText.setText("");
        RefreshUI();
    }

    public void RefreshUI() {
        if (listView == null)
            return;
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        for (WordCommentDataSource.WordComment comment : WordPageDataManager.getInstance().GetCommentList(commentType)) {
            HashMap<String, String> row = new HashMap<>();
            row.put("name", comment.userNickName);
            // A comment with no date gets an empty time column instead of failing.
            row.put("time", comment.commentDateTime == null ? "" : DianbaoApplication.IsoDateFormat.format(comment.commentDateTime));
            row.put("text", comment.commentText);
            rows.add(row);
        }
        // The key and id arrays pair by position: name to tv_comment_name, time to
        // tv_comment_time, text to tv_comment_contant.
        listView.setAdapter(new SimpleAdapter(getContext(), rows, R.layout.item_comment, new String[]{"name", "time", "text"},
                new int[]{R.id.tv_comment_name, R.id.tv_comment_time, R.id.tv_comment_contant}));
    }
}
