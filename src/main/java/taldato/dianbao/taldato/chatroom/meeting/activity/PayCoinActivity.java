/*
 * Shows coin products fetched from the server and starts a WeChat payment for the chosen one.
 * onCreate copies the user's id and coin balance from UserManager, binds the views, installs the
 * list adapter and click handlers, then posts queryProductList. On a "success" reply, the parsed
 * ProductStructure fills the list. Tapping a row stores its product id and reveals the payment
 * panel. The WeChat option posts that id to fetchWxPrePay, saves productId and userId in shared
 * preferences, and hands the returned prepay fields to the IWXAPI as a PayReq.
 */
package taldato.dianbao.taldato.chatroom.meeting.activity;

import taldato.dianbao.bean.Constant;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import taldato.dianbao.R;
import taldato.dianbao.bean.ProductStructure;
import taldato.dianbao.bean.WeiXinPrePay;
import taldato.dianbao.taldato.MainActivity;
import taldato.dianbao.state.UserManager;
import taldato.dianbao.utils.SharedPreferencesUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PayCoinActivity extends AppCompatActivity {
    private PayGoldCoinAdapter payGoldCoinAdapter;
    private ListView listView;
    private LinearLayout ll_pay_popu;
    private ImageView iv_pay_close;
    private RelativeLayout weixinbn, zhifubao;
    /**
     * Stays null until the product list request succeeds; while it is null the adapter reports
     * zero rows.
     */
    private ProductStructure productStructure = null;
    private int userId;
    /**
     * Only a copy of the profile balance, refreshed by getUserId_2 on create and on every resume.
     */
    private int golds;
    /**
     * Set by a row tap and read by the WeChat button, so it holds whichever product was tapped
     * last.
     */
    private String productId;
    private IWXAPI api;

    private TextView tv_counts;
    private ImageView wxim;
    private ImageView zfbim;

    /**
     * Re-reads the profile each time the screen comes back to the front, so a balance changed
     * while another screen was shown appears in the bar.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getUserId_2();
        if (tv_counts != null) {
            tv_counts.setText(golds + "");
        }
    }

    /**
     * Copies userId and golds from the shared UserManager profile into fields; onCreate calls it
     * before the views exist, and the text is set afterwards.
     */
    public void getUserId_2(){
        userId = UserManager.getInstance().userProfileStruct.userId;
        golds = UserManager.getInstance().userProfileStruct.golds;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getUserId_2();
        setContentView(R.layout.activity_paycoin);
        // Built with MainActivity.getInstance() and the same app id that wxPayMoey later
        // registers.
        api = WXAPIFactory.createWXAPI(MainActivity.getInstance(), "YOUR_WX_APP_ID");
        listView = (ListView) findViewById(R.id.listView);
        weixinbn = (RelativeLayout) findViewById(R.id.weixin_button);
        zhifubao = (RelativeLayout) findViewById(R.id.zhifubao_button);
        wxim = (ImageView) findViewById(R.id.weixin_iv);
        zfbim = (ImageView) findViewById(R.id.zhibubao_iv);
        ll_pay_popu = (LinearLayout) findViewById(R.id.ll_payconactt_popu);
        iv_pay_close = (ImageView) findViewById(R.id.iv_pay_close);
        //设置Bar的显示金币
        tv_counts = (TextView) findViewById(R.id.tv_counts);
        tv_counts.setText(golds + "");

        //设置话费显示
        payGoldCoinAdapter = new PayGoldCoinAdapter();
        listView.setAdapter(payGoldCoinAdapter);
        // A row can only be tapped once productStructure is set, because getCount returns 0 while
        // it is null; position indexes productList directly.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ll_pay_popu.setVisibility(View.VISIBLE);
                productId = productStructure.productList.get(position).id;
            }
        });
        //选择支付方式
        showPayMethod();
        // Runs last so the adapter and the row listener already exist when the reply arrives.
        initData();
    }

    /**
     * The close icon hides the panel with INVISIBLE, so it keeps its layout space. The WeChat row
     * starts payment with the current productId and marks its own icon as selected. The other row
     * only swaps the two icons and starts no payment.
     */
    public void showPayMethod() {
        iv_pay_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ll_pay_popu.setVisibility(View.INVISIBLE);
            }
        });
        weixinbn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                weixinPay(productId);
                zfbim.setImageResource(R.drawable.pay_normal);
                wxim.setImageResource(R.drawable.pay_selector);
            }
        });
        zhifubao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zfbim.setImageResource(R.drawable.pay_selector);
                wxim.setImageResource(R.drawable.pay_normal);
            }
        });
    }

    /**
     * One Gson instance shared by the product list and prepay callbacks.
     */
    Gson gson = new Gson();

    /**
     * Posts the user token. If returnInfo is not "success", the list stays empty. If the key is
     * missing, getString throws a JSONException, which is caught and only printed.
     */
    private void initData() {
        RequestParams params = new RequestParams();
        params.addBodyParameter("paraToken", UserManager.getInstance().createToken());
        httpUtils.send(HttpRequest.HttpMethod.POST,
                Constant.SERVER + "/smtweb/product/queryProductList",
                params, new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        Log.e("httpUtils", "onSuccess  - " + responseInfo.result);
                        try {
                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            String info = jsonObject.getString("returnInfo");
                            if ("success".equals(info)) {
                                // The whole response body is decoded a second time, now into
                                // ProductStructure, and notifyDataSetChanged makes getCount pick
                                // up the new list.
                                productStructure = gson.fromJson(responseInfo.result, ProductStructure.class);
                                payGoldCoinAdapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        Log.e("httpUtils", "onFailure----   " + s);
                    }
                });
    }

    /**
     * Asks the server for prepay data for one product. Only a "success" reply reaches the payment
     * call, and a failed request is ignored.
     */
    private void weixinPay(final String productId) {
        String url = Constant.SERVER + "/smtweb/product/fetchWxPrePay";
        RequestParams params = new RequestParams();
        params.addBodyParameter("paraToken", UserManager.getInstance().createToken());
        params.addBodyParameter("productId", productId);
        params.addBodyParameter("appType", "word");
        httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    Log.e("weixinpay", jsonObject.getString("returnInfo"));
                    if ("success".equals(jsonObject.getString("returnInfo"))) {
                        // Both values are persisted before the pay request is sent, so they
                        // outlast this activity.
                        SharedPreferencesUtils.saveString(MainActivity.getInstance().getApplicationContext(), "productId", productId);
                        SharedPreferencesUtils.saveInt(MainActivity.getInstance().getApplicationContext(), "userId", userId);
                        Log.e("paysuccess", productId + userId);
                        // wxPrePayInfo is read with getString, which turns an object value into
                        // its JSON text, and Gson then decodes that text.
                        WeiXinPrePay weixinPrepay = gson.fromJson(jsonObject.getString("wxPrePayInfo"), WeiXinPrePay.class);
                        wxPayMoey(weixinPrepay);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(HttpException e, String s) {
            }
        });
    }

    /**
     * Copies the server's merchant id, prepay id, nonce, timestamp and signature into a PayReq,
     * with a fixed package value. registerApp runs before every sendReq.
     */
    private void wxPayMoey(WeiXinPrePay wx) {
        PayReq req = new PayReq();
        req.appId = "YOUR_WX_APP_ID";
        req.partnerId = wx.getMch_id();
        req.prepayId = wx.getApp_prepay_id();
        req.nonceStr = wx.getApp_nonce_str();
        req.timeStamp = wx.getApp_timeStamp();
        req.packageValue = "Sign=WXPay";
        req.sign = wx.getApp_sign();
        req.extData = "app data";
        api.registerApp(req.appId);
        api.sendReq(req);
    }

    /**
     * Field initializers run before onCreate, so this is ready even though it is declared after
     * its uses.
     */
    HttpUtils httpUtils = new HttpUtils();

    /**
     * Reads productStructure from the enclosing activity. getItem returns null and getItemId
     * returns 0, which is why the click handler looks up the product by position.
     */
    private class PayGoldCoinAdapter extends BaseAdapter {
        /**
         * Only a scratch reference, reassigned on every getView call; the real holder for each row
         * lives in that row's tag.
         */
        Viewhold viewhold = null;

        @Override
        public int getCount() {
            if (productStructure != null) {
                return productStructure.productList.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row already carries its holder in its tag, so the inflate and lookups are
            // done only for new rows.
            if (convertView == null) {
                convertView = LayoutInflater.from(PayCoinActivity.this).inflate(R.layout.paycoinactivity_listview_item, null);
                viewhold = new Viewhold();
                viewhold.gola_coin_count = (TextView) convertView.findViewById(R.id.gola_coin_count);
                viewhold.price = (Button) convertView.findViewById(R.id.price);
                convertView.setTag(viewhold);
            } else {
                viewhold = (Viewhold) convertView.getTag();
            }
            viewhold.gola_coin_count.setText(productStructure.productList.get(position).coins + "");
            // The price is shown with a yuan sign in front, so a price of 6 reads "￥6".
            viewhold.price.setText("￥" + productStructure.productList.get(position).price);
            return convertView;
        }

        private class Viewhold {
            public TextView gola_coin_count;
            public Button price;
        }
    }

}
