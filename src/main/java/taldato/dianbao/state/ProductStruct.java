/*
 * Plain product record with an id, name, description and integer price, filled from a JSON object.
 */
package taldato.dianbao.state;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductStruct {

    public String id = "";
    public String name = "";
    public String desc = "";
    public int price = 0;

    /**
     * Every key is required, since org.json getString and getInt throw JSONException when a key is
     * missing or price cannot be read as an int.
     */
    public static ProductStruct CreateFromJson(JSONObject productJsonObj) throws JSONException {

        ProductStruct newProduct = new ProductStruct();

        newProduct.id = productJsonObj.getString("id");
        newProduct.name = productJsonObj.getString("name");
        newProduct.desc = productJsonObj.getString("desc");
        newProduct.price = productJsonObj.getInt("price");

        return newProduct;

    }
}
