/*
 * Shows the closed room's id in the finished page's layout, read from the "roomId" string extra of
 * the starting intent.
 */
package taldato.dianbao.taldato.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import taldato.dianbao.R;

/**
 * The page the teacher sees after closing the class's room.
 */
public class LiveFinishedActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_finished);
        ((TextView) findViewById(R.id.live_finished_room)).setText(getIntent().getStringExtra("roomId"));
    }
}
