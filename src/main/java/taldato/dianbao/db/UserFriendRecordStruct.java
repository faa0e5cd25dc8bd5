/*
 * Holds one friend entry with its id, name, nickname, photo string and numeric sex code, built
 * either from the constructor arguments or from a JSON object through createFromJson; toString
 * renders all five fields.
 */
package taldato.dianbao.db;

import org.json.JSONException;
import org.json.JSONObject;

public class UserFriendRecordStruct {
    public int userId = 0;
    public String name = "";
    public String nickName = "";
    public String photo = "";
    /**
     * Boxed Integer, so the constructor accepts null; it is 3 until set.
     */
    public Integer sex = 3;

    public UserFriendRecordStruct() {

    }

    public UserFriendRecordStruct(int _userId, String _name, String _nickName, String _photo, Integer _sex) {
        userId = _userId;
        name = _name;
        nickName = _nickName;
        photo = _photo;
        sex = _sex;
    }

    /**
     * Throws JSONException when any of the five keys is missing or userId or sex is not an int, so
     * no partly filled object reaches the caller.
     */
    public static UserFriendRecordStruct createFromJson(JSONObject jsonObject) throws JSONException {
        UserFriendRecordStruct userFriendRecord = new UserFriendRecordStruct();
        userFriendRecord.userId = jsonObject.getInt("userId");
        userFriendRecord.name = jsonObject.getString("name");
        userFriendRecord.nickName = jsonObject.getString("nickName");
        userFriendRecord.photo = jsonObject.getString("photo");
        userFriendRecord.sex = jsonObject.getInt("sex");

        return userFriendRecord;
    }

    @Override
    public String toString() {
        return "UserFriendRecordStruct{" +
                "userId=" + userId +
                ", name='" + name + '\'' +
                ", nickName='" + nickName + '\'' +
                ", photo='" + photo + '\'' +
                ", sex=" + sex +
                '}';
    }
}
