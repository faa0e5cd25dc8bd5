/*
 * Builds a plain ListView of recent contacts from the IM SDK and rebuilds it whenever a message
 * arrives or the fragment resumes. refresh replaces the recent list and installs a fresh
 * SimpleAdapter together, so a tap's position indexes the same list the rows came from. The
 * receive observer is registered when the view is made and unregistered when the view is
 * destroyed.
 */
package taldato.dianbao.netease;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import taldato.dianbao.netease.extension.RedPackageAttachment;
import taldato.dianbao.netease.session.SessionHelper;

/** The recent chats that RecentenActivity shows: the other account and the last message of each, the latest first; a tap opens the chat. */
public class RecentContextFragment extends Fragment {
    private ListView listView;
    /**
     * Starts empty and has no adapter until the first refresh, so there is no row to tap before
     * then; refresh replaces this list rather than clearing it.
     */
    private List<IMMessage> recent = new ArrayList<>();

    private final Observer<List<IMMessage>> incoming = new Observer<List<IMMessage>>() {
        @Override
        public void onEvent(List<IMMessage> messages) {
            refresh();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getActivity());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SessionHelper.startP2PSession(getActivity(), recent.get(position).getSessionId(), false);
            }
        });
        // Registered here and unregistered in onDestroyView, so observers do not pile up when the
        // view is recreated.
        NIMClient.getService(MsgServiceObserve.class).observeReceiveMessage(incoming, true);
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        NIMClient.getService(MsgServiceObserve.class).observeReceiveMessage(incoming, false);
    }

    private void refresh() {
        recent = NIMClient.getService(MsgService.class).queryRecentContacts();
        List<Map<String, String>> rows = new ArrayList<>();
        for (IMMessage message : recent) {
            Map<String, String> row = new HashMap<>();
            row.put("account", message.getSessionId());
            // A red-packet attachment shows as a fixed label instead of the message content.
            row.put("content", message.getAttachment() instanceof RedPackageAttachment ? "[红包]" : message.getContent());
            rows.add(row);
        }
        // A new adapter is set each time instead of notifying, since rows is rebuilt whole; text1
        // holds the account and text2 the content.
        listView.setAdapter(new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2,
                new String[]{"account", "content"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }
}
