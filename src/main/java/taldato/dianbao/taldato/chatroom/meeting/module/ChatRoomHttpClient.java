/*
 * Posts the room's requests with xUtils and reports each outcome through a ChatRoomHttpCallback.
 * closeRoom sends a fresh token from UserManager together with the room id and creator. The reply
 * body is parsed as JSON and counts as success only when returnInfo equals "success"; on success
 * the callback gets the raw reply text.
 */
package taldato.dianbao.taldato.chatroom.meeting.module;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

import taldato.dianbao.bean.Constant;
import taldato.dianbao.state.UserManager;

/**
 * The room's requests to the backend.
 */
public class ChatRoomHttpClient {
    /**
     * onFailed's code is 0 when the request itself failed, and 200 when the server answered but
     * refused or sent something that is not valid JSON.
     */
    public interface ChatRoomHttpCallback<T> {
        void onSuccess(T t);

        void onFailed(int code, String errorMsg);
    }

    private static final ChatRoomHttpClient instance = new ChatRoomHttpClient();

    public static ChatRoomHttpClient getInstance() {
        return instance;
    }

    /** Ends the class of this room; only its creator may. */
    public void closeRoom(String roomId, String creator, final ChatRoomHttpCallback<String> callback) {
        RequestParams params = new RequestParams();
        params.addBodyParameter("paraToken", UserManager.getInstance().createToken());
        params.addBodyParameter("roomId", roomId);
        params.addBodyParameter("creator", creator);
        new HttpUtils().send(HttpRequest.HttpMethod.POST, Constant.SERVER + "/smtweb/live/closeLiveRoom", params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject json = new JSONObject(responseInfo.result);
                    // A missing returnInfo throws and ends in the catch below. A missing errorInfo
                    // gives an empty message.
                    if ("success".equals(json.getString("returnInfo")))
                        callback.onSuccess(responseInfo.result);
                    else
                        callback.onFailed(200, json.optString("errorInfo"));
                } catch (JSONException e) {
                    callback.onFailed(200, e.getMessage());
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // s is the failure text from xUtils; the HttpException itself is not passed on.
                callback.onFailed(0, s);
            }
        });
    }
}
