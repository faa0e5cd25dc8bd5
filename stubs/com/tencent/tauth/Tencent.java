// Stand-in for the QQ sign-in SDK (a sign-in service that can't run here): the members the app calls.
// There is no QQ client here: login() signs this device's QQ account in at once and answers its openid,
// which is made once per installation and kept.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    private final Context context;

    private Tencent(Context context) {
        this.context = context;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(context);
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        SharedPreferences preferences = context.getSharedPreferences("qq_stand_in", Context.MODE_PRIVATE);
        String openId = preferences.getString("openid", null);
        if (openId == null) {
            openId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            preferences.edit().putString("openid", openId).apply();
        }
        try {
            listener.onComplete(new JSONObject().put("ret", 0).put("openid", openId));
        } catch (JSONException e) {
            listener.onError(new UiError(e.getMessage()));
        }
        return 0;
    }
}
