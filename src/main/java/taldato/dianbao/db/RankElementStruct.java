/*
 * Holds one user's entry in a ranking and builds it from a JSON object.
 */
package taldato.dianbao.db;

import org.json.JSONException;
import org.json.JSONObject;

public class RankElementStruct {
    public int userId;
    public String name;
    public String nickName;
    public String photo;
    public int userRank;

    public RankElementStruct() {
        this.userId = 0;
        this.name = "";
        this.nickName = "";
        this.photo = "";
        this.userRank = 0;

    }

    public RankElementStruct (
            int userId,
            String name,
            String nickName,
            String photo,
            int userRank
    ) {
        this.userId = userId;
        this.name = name;
        this.nickName = nickName;
        this.photo = photo;
        this.userRank = userRank;
    }

    /**
     * getInt and getString throw JSONException when a key is absent or its value cannot be
     * converted. All five keys must therefore be present, or the whole parse fails and the
     * exception reaches the caller.
     */
    public static RankElementStruct CreateFromJson(
            JSONObject json
    ) throws JSONException {
        RankElementStruct result = new RankElementStruct();
        result.userId = json.getInt ("userId");
        result.name = json.getString("name") != null ? json.getString("name") : "";
        result.nickName = json.getString("nickName") != null ? json.getString("nickName") : "";
        result.photo = json.getString("photo") != null ? json.getString("photo") : "";
        result.userRank = json.getInt ("userRank");
        return result;
    }
}
