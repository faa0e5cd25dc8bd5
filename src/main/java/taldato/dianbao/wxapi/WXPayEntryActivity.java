/*
 * Receives WeChat's answer to a pay request. onCreate passes the intent to the WeChat API, which
 * calls onResp, then finishes at once. onResp forwards only the error code to MainActivity and
 * drops it when there is no instance.
 */
package taldato.dianbao.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import taldato.dianbao.taldato.MainActivity;

// WeChat starts this activity with the answer to a pay request
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID").handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (MainActivity.getInstance() != null)
            MainActivity.getInstance().OnPayResult(resp.errCode);
    }
}
