/*
 * Holds one user profile as public fields with non-null defaults, and builds one from a server
 * JSON object. CreateFromJson maps null or absent text keys to "" (birthday to "0") and null or
 * absent date keys to null, and parses date strings with the application's shared formats. It
 * reads the numeric keys sex, coins, vipLevel, golds and userType directly, so a missing one
 * raises JSONException. UserProfileDataSource stores and reloads these fields, except province and
 * userType, which it neither writes nor reads.
 */
package taldato.dianbao.db;

import taldato.dianbao.taldato.DianbaoApplication;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileStruct {
    public String name = "";
    public String trueName = "";
    public String nickName = "";
    public String englishName = "";
    public String imToken = "";
    public int sex = 3;
    public String birthday = "0";
    public String email = "";
    public String phone = "";
    public Date createTime = null;
    public String address = "";
    public String photo = "";
    public String province="";
    public String bloodType = "";
    public String star = "";
    public String education = "";
    public String cellPhone = "";
    public String city = "";
    public String profession = "";
    public String signature = "";
    public int coins = 0;
    public int vipLevel = 0;
    public Date vipStartDate = null;
    public Date vipEndDate = null;
	public String inviteCode = "";
    public int golds = 0;
    /**
     * Boxed, so it stays null until CreateFromJson sets it.
     */
    public Integer userType;
    
    public int userId = 0;
	
    public static UserProfileStruct CreateFromJson(JSONObject userJson) throws JSONException, ParseException {
        UserProfileStruct result = new UserProfileStruct();

        result.name = userJson.isNull("name") ? "" : userJson.getString("name");
        result.trueName = userJson.isNull("trueName") ? "" : userJson.getString("trueName");
        result.nickName = userJson.isNull("nickName") ? "" : userJson.getString("nickName");
        result.englishName = userJson.isNull("englishName") ? "" : userJson.getString("englishName");
        result.imToken = userJson.isNull("imToken") ? "" : userJson.getString("imToken");
        result.sex = userJson.getInt("sex");
        result.birthday = userJson.isNull("birthday") ? "0" : userJson.getString("birthday");
        result.email = userJson.isNull("email") ? "" : userJson.getString("email");
        result.phone = userJson.isNull("phone") ? "" : userJson.getString("phone");
        // createTime is parsed with RemoteDateTimeFormat, while the VIP dates below use
        // RemoteDateFormat; an unparseable string throws ParseException out of this method.
        result.createTime = userJson.isNull("createTime") ? null : DianbaoApplication.RemoteDateTimeFormat.parse(userJson.getString("createTime"));
        result.address = userJson.isNull("address") ? "" : userJson.getString("address");
        result.photo = userJson.isNull("photo") ? "" : userJson.getString("photo");
        result.bloodType = userJson.isNull("bloodType") ? "" : userJson.getString("bloodType");
        result.star = userJson.isNull("star") ? "" : userJson.getString("star");
        result.education = userJson.isNull("education") ? "" : userJson.getString("education");
        result.cellPhone = userJson.isNull("cellPhone") ? "" : userJson.getString("cellPhone");
        result.city = userJson.isNull("city") ? "" : userJson.getString("city");
        result.profession = userJson.isNull("profession") ? "" : userJson.getString("profession");
        result.signature = userJson.isNull("signature") ? "" : userJson.getString("signature");
        result.coins = userJson.getInt("coins");
        result.vipLevel = userJson.getInt("vipLevel");
        result.vipStartDate = userJson.isNull("vipStartDate") ? null : DianbaoApplication.RemoteDateFormat.parse(userJson.getString("vipStartDate"));
        result.vipEndDate = userJson.isNull("vipEndDate") ? null : DianbaoApplication.RemoteDateFormat.parse(userJson.getString("vipEndDate"));
        result.inviteCode = userJson.isNull("inviteCode") ? "" : userJson.getString("inviteCode");
        result.golds = userJson.getInt("golds");
        // The server key is "id" rather than "userId"; a null or absent id leaves userId at 0.
        result.userId = userJson.isNull("id") ? 0 : userJson.getInt("id");
        result.province = userJson.isNull("province") ? "" : userJson.getString("province");
        // There is no null check here, unlike userId, so a null or missing userType throws
        // JSONException instead of staying null.
        result.userType = userJson.getInt("userType");
        return result;
    }
}
