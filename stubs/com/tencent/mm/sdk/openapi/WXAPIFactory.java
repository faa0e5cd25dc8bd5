// Stand-in for the WeChat SDK (sign-in and pay services that can't run here): the members the app calls.
// There is no WeChat client here. A sign-in request is granted at once for this device's WeChat account
// (an openid made once per installation and kept): the answer comes back, as from WeChat, by starting
// the app's <package>.wxapi.WXEntryActivity, whose handleIntent reads it. A pay request is kept in
// payRequests and answered unpaid (the user cancelled: there is no WeChat to pay in), as from WeChat, to the
// app's <package>.wxapi.WXPayEntryActivity if it has one; only a test may set paid.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class WXAPIFactory {
    public static final List<PayReq> payRequests = new CopyOnWriteArrayList<>();
    /** whether a pay request is paid; false but in tests */
    public static boolean paid;

    public static IWXAPI createWXAPI(final Context context, String appId) {
        return new IWXAPI() {
            public boolean registerApp(String appId) {
                return true;
            }

            public boolean sendReq(BaseReq req) {
                if (req instanceof PayReq) {
                    payRequests.add((PayReq) req);
                    Intent answer = new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("wx.command", 5)
                            .putExtra("wx.errCode", paid ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL)
                            .putExtra("wx.prepayId", ((PayReq) req).prepayId);
                    if (context.getPackageManager().resolveActivity(answer, 0) != null)
                        context.startActivity(answer);
                    return true;
                }
                if (!(req instanceof SendAuth.Req))
                    return false;
                SharedPreferences preferences = context.getSharedPreferences("wx_stand_in", Context.MODE_PRIVATE);
                String openId = preferences.getString("openid", null);
                if (openId == null) {
                    openId = "o" + UUID.randomUUID().toString().replace("-", "");
                    preferences.edit().putString("openid", openId).apply();
                }
                Intent intent = new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("wx.command", 1)
                        .putExtra("wx.errCode", BaseResp.ErrCode.ERR_OK)
                        .putExtra("wx.openId", openId)
                        .putExtra("wx.code", UUID.randomUUID().toString());
                context.startActivity(intent);
                return true;
            }

            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent.getIntExtra("wx.command", 0) == 5) {
                    PayResp resp = new PayResp();
                    resp.errCode = intent.getIntExtra("wx.errCode", BaseResp.ErrCode.ERR_USER_CANCEL);
                    resp.prepayId = intent.getStringExtra("wx.prepayId");
                    handler.onResp(resp);
                    return true;
                }
                if (intent.getIntExtra("wx.command", 0) != 1)
                    return false;
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.errCode = intent.getIntExtra("wx.errCode", BaseResp.ErrCode.ERR_OK);
                resp.openId = intent.getStringExtra("wx.openId");
                resp.code = intent.getStringExtra("wx.code");
                handler.onResp(resp);
                return true;
            }
        };
    }
}
