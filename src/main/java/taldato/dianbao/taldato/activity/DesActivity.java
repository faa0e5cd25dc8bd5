/*
 * Shows another user's picture, nickname, account name and description. Each is taken from a
 * string extra of the starting intent: "icon" holds the picture's url, then "nickName", "name" and
 * "des". A missing extra arrives as null.
 */
package taldato.dianbao.taldato.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import taldato.dianbao.R;
import taldato.dianbao.taldato.chatroom.im.ui.widget.AvatarImageView;

/**
 * A user's home page: picture, nickname, account name and description, as the opener hands them.
 */
public class DesActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById lookups below can find anything.
        setContentView(R.layout.activity_des);
        ((AvatarImageView) findViewById(R.id.des_icon)).loadAvatarByUrl(getIntent().getStringExtra("icon"));
        ((TextView) findViewById(R.id.des_nickname)).setText(getIntent().getStringExtra("nickName"));
        ((TextView) findViewById(R.id.des_name)).setText(getIntent().getStringExtra("name"));
        ((TextView) findViewById(R.id.des_des)).setText(getIntent().getStringExtra("des"));
    }
}
