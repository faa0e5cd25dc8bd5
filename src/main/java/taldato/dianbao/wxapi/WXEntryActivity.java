/*
 * Sends a WeChat authorization request, and is also the activity WeChat opens with its answers.
 * onCreate passes the intent to the WeChat API, which calls onResp, and then the activity finishes
 * at once. A successful authorization becomes a login bundle built from the openId and handed to
 * MainActivity. Any other answer only removes the login fragment's progress bar.
 */
package taldato.dianbao.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import taldato.dianbao.taldato.MainActivity;

// WeChat starts this activity with its answers
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String APP_ID = "YOUR_WX_APP_ID";

    /**
     * Builds the API on MainActivity's instance, not on this activity, so it works without this
     * activity ever having started.
     */
    public void logInWX() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "dianbao";
        WXAPIFactory.createWXAPI(MainActivity.getInstance(), APP_ID).sendReq(req);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, APP_ID).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Without a MainActivity instance the answer is dropped.
        if (MainActivity.getInstance() == null)
            return;
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            Bundle user = new Bundle();
            // The openId is both the user name, after the wx_ prefix, and the password.
            user.putString("name", "wx_" + resp.openId);
            user.putString("nickName", "微信用户");
            user.putString("password", resp.openId);
            user.putString("inviteCode", "");
            user.putString("registType", "wx");
            user.putInt("sex", 3);
            MainActivity.getInstance().QQWXWBlogin(user);
        } else if (MainActivity.loginAltFragment != null) {
            MainActivity.loginAltFragment.RemoveProgressBar();
        }
    }
}
