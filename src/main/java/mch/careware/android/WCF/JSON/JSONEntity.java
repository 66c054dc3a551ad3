/*
 * Wraps a JSON object or array as a UTF-8 string request body whose reported Content-Type is
 * always application/json with the charset from contentCharSet.
 */
package mch.careware.android.WCF.JSON;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;

class JSONEntity extends StringEntity {

    String contentCharSet = "utf-8";
    public JSONEntity(JSONObject jsonobj) throws UnsupportedEncodingException{
        super(jsonobj.toString(), "utf-8");
    }

    public JSONEntity(JSONArray jsonobj) throws UnsupportedEncodingException{
        super(jsonobj.toString(), "utf-8");
    }

    /**
     * Any header passed in is ignored and replaced with the JSON content type.
     */
    @Override
    public void setContentType(Header header) {
    	super.setContentType(new BasicHeader("Content-Type",
                "application/json; charset=" + contentCharSet));
    }

    @Override
    public Header getContentType(){
        return new BasicHeader("Content-Type",
                "application/json; charset=" + contentCharSet);
    	}
}
