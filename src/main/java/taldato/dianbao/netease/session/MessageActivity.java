/*
 * Shows one account's message history from the IM SDK in a ListView and lets the user send text.
 * refresh reloads the whole list into messages and notifies the adapter. It runs after creation,
 * after each send, and whenever messages arrive through the observer registered in onCreate and
 * unregistered in onDestroy. The call button starts a video call through AVChatActivity and is
 * shown only when canTalk is true.
 */
package taldato.dianbao.netease.session;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.nim.uikit.common.activity.UI;
import com.netease.nim.uikit.session.viewholder.MsgViewHolderBase;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.ArrayList;
import java.util.List;

import taldato.dianbao.R;
import taldato.dianbao.netease.CommentsActivity;
import taldato.dianbao.netease.avchat.activity.AVChatActivity;

/**
 * The chat with one account (extra "account"): the messages of both sides, each kept by the IM SDK, a text to send,
 * and a video call when the other side may be called (extra "canTalk").
 */
public class MessageActivity extends UI {
    private String account;
    /**
     * Cleared and refilled in place, so the adapter keeps reading the same list reference.
     */
    private final List<IMMessage> messages = new ArrayList<>();
    private BaseAdapter adapter;

    private final Observer<List<IMMessage>> incoming = new Observer<List<IMMessage>>() {
        @Override
        public void onEvent(List<IMMessage> list) {
            refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        account = getIntent().getStringExtra("account");
        ((TextView) findViewById(R.id.tv_layouttitle_title)).setText(account);
        findViewById(R.id.back_imagebutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        View call = findViewById(R.id.bt_call);
        call.setVisibility(getIntent().getBooleanExtra("canTalk", false) ? View.VISIBLE : View.GONE);
        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AVChatActivity.start(MessageActivity.this, account, AVChatType.VIDEO.getValue(), CommentsActivity.FROM_INTERNAL);
            }
        });
        final EditText text = (EditText) findViewById(R.id.et_message);
        findViewById(R.id.bt_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field sends nothing. After a send the field is cleared and the list
                // reloaded, so the sent message shows.
                if (text.length() > 0) {
                    NIMClient.getService(MsgService.class).sendMessage(MessageBuilder.createTextMessage(account, text.getText().toString()), false);
                    text.setText("");
                    refresh();
                }
            }
        });
        // Must be built before the first refresh, which calls notifyDataSetChanged on it.
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return messages.size();
            }

            @Override
            public Object getItem(int position) {
                return messages.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                IMMessage message = messages.get(position);
                // When MsgViewHolderBase.of finds a holder for the message (SessionHelper
                // registers one for red packets), that holder builds the row. Any other message
                // falls back to a padded TextView, aligned left when incoming and right when
                // outgoing.
                MsgViewHolderBase holder = MsgViewHolderBase.of(message);
                if (holder != null)
                    return holder.getView(MessageActivity.this, message, parent);
                // convertView is not reused; each row is a new view.
                TextView row = new TextView(MessageActivity.this);
                row.setPadding(20, 10, 20, 10);
                row.setGravity(message.isIncoming() ? Gravity.LEFT : Gravity.RIGHT);
                row.setText(message.getContent());
                return row;
            }
        };
        ((ListView) findViewById(R.id.lv_message)).setAdapter(adapter);
        // Registered before the first refresh and paired with the unregister in onDestroy.
        NIMClient.getService(MsgServiceObserve.class).observeReceiveMessage(incoming, true);
        refresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NIMClient.getService(MsgServiceObserve.class).observeReceiveMessage(incoming, false);
    }

    /**
     * Cleared before adding what queryMessageList returns, so each reload replaces the rows rather
     * than appending to them.
     */
    private void refresh() {
        messages.clear();
        messages.addAll(NIMClient.getService(MsgService.class).queryMessageList(account));
        adapter.notifyDataSetChanged();
    }
}
