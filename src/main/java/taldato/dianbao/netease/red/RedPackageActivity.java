package taldato.dianbao.netease.red;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.netease.nim.uikit.common.activity.UI;

import taldato.dianbao.R;

/** The page of a red packet opened from a session: its money and its words (extras money, money_des). */
public class RedPackageActivity extends UI {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_red_package);
        ((TextView) findViewById(R.id.tv_money)).setText(getIntent().getStringExtra("money") + "元");
        ((TextView) findViewById(R.id.tv_money_des)).setText(getIntent().getStringExtra("money_des"));
        findViewById(R.id.back_imagebutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
