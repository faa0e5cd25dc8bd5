/*
 * Shows the received-messages list by hosting a RecentContextFragment in the fl_recentlist
 * container. The isService flag is copied from the intent into the fragment's arguments,
 * defaulting to false. The screen also sets its title and closes when the back button is tapped.
 */
package taldato.dianbao.netease;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import com.netease.nim.uikit.common.activity.UI;

import taldato.dianbao.R;

public class RecentenActivity extends UI {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contenxtlist);
		getIntent().getIntExtra("userid", 0);
		getIntent().getStringExtra("isNews");
		boolean isService = getIntent().getBooleanExtra("isService", false);
		RecentContextFragment recentContextFragment = new RecentContextFragment();
		Bundle bundls = new Bundle();
		// The fragment reads isService and "suerId" from this bundle, so the bundle must be
		// attached before the transaction commits.
		bundls.putBoolean("isService", isService);
		bundls.putInt("suerId", 0);
		recentContextFragment.setArguments(bundls);
		getSupportFragmentManager().beginTransaction()
				.add(R.id.fl_recentlist, recentContextFragment, "contenxtlist")
				.commit();
		TextView tvTitle = (TextView) findViewById(R.id.tv_layouttitle_title);
		tvTitle.setText("我收到的消息");
		ImageButton iv_back=(ImageButton) findViewById(R.id.back_imagebutton);
		iv_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				RecentenActivity.this.finish();
			}
		});
		
	}
}
