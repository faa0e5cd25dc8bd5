package taldato.dianbao.netease.extension;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;

import org.json.JSONException;
import org.json.JSONObject;

/** A red packet sent in a session: how much, and the words with it; as JSON {"money":..., "money_des":...}. */
public class RedPackageAttachment implements MsgAttachment {
    private final String money;
    private final String money_des;

    public RedPackageAttachment(String money, String money_des) {
        this.money = money;
        this.money_des = money_des;
    }

    public String getMoney() {
        return money;
    }

    public String getMoney_des() {
        return money_des;
    }

    @Override
    public String toJson() {
        return "{\"money\":" + JSONObject.quote(money) + ",\"money_des\":" + JSONObject.quote(money_des) + "}";
    }

    /** The app's reader of custom attachments: the red packet is the one kind there is. */
    public static RedPackageAttachment parse(String json) {
        try {
            JSONObject attachment = new JSONObject(json);
            return new RedPackageAttachment(attachment.getString("money"), attachment.optString("money_des"));
        } catch (JSONException e) {
            return null;
        }
    }
}
