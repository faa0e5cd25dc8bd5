/*
 * Shows the current search result's word followed by its filled-in grammatical forms, all in one
 * text view. onCreateView inflates the layout, keeps the text view and calls RefreshUI. RefreshUI
 * reads the word from the WordPageDataManager singleton and can be called again later to redraw.
 */
package taldato.dianbao.taldato;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import taldato.dianbao.R;
import taldato.dianbao.db.WordExtendedRecordStruct;
import taldato.dianbao.state.WordPageDataManager;

/**
 * 单词页的变形页: 词性与各种变形
 */
public class WordFormsFragment extends Fragment {
    /**
     * Null before onCreateView and after onDestroyView; RefreshUI takes null as its signal to do
     * nothing.
     */
    private TextView formsTextView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_word_forms, container, false);
        formsTextView = (TextView) rootView.findViewById(R.id.formsTextView);
        RefreshUI();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        formsTextView = null;
        super.onDestroyView();
    }

    public void RefreshUI() {
        if (formsTextView == null)
            return;
        WordExtendedRecordStruct word = WordPageDataManager.getInstance().GetCurrentSearchResultItem();
        String[] labels = getResources().getStringArray(R.array.word_form_labels);
        // The order must match the word_form_labels array, because labels[i] is paired with
        // forms[i], so that array needs at least eight entries.
        String[] forms = {word.wordClass, word.plural, word.thirdPers, word.pastSimple, word.presentParticiple,
                word.pastParticiple, word.comparative, word.superlative};
        StringBuilder text = new StringBuilder(word.word);
        for (int i = 0; i < forms.length; i++)
            if (forms[i] != null && forms[i].length() > 0)
                text.append('\n').append(labels[i]).append(forms[i]);
        formsTextView.setText(text);
    }
}
