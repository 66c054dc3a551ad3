/*
 * Converts between org.json objects and typed Java values, and posts JSON requests to a web
 * service. The get methods return null for a JSON null and rethrow parse errors. Each opt method
 * wraps a get method and returns a fallback when it throws. Each put method writes JSONObject.NULL
 * for a null value. Login and Appointments build a request object, send it with doPost, read the
 * body with convertStreamToString and take the array held in the response's first property,
 * printing errors rather than throwing them.
 */
package mch.careware.android.WCF.JSON;

import android.graphics.PointF;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import mch.careware.android.Classes.Appointment;
import mch.careware.android.Classes.Employee;
import mch.careware.android.Utils.ReferenceUtils;
import mch.careware.android.Utils.StringUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {
	
	/**
	 * Base address that Login and Appointments append their method paths to, such as "/LogonJSON";
	 * it is an instance field, so those two methods need an instance while the rest are static.
	 */
	private String URL = "https://service.example/test/AndroidService/Service.asmx";
	
	/** JSON utility methods **/
	public static Byte getByte(JSONObject reader, String name) throws NumberFormatException, JSONException {
		// Reads the value as text and parses it, so both 5 and "5" give 5, while "200" is outside
		// -128..127 and throws NumberFormatException.
		Byte value = null;
		// isNullOrEmpty treats an object with no keys like null, so this getter and the others
		// return null for {} without looking at the name.
		if ( !isNullOrEmpty(reader) && !StringUtils.IsNullOrWhiteSpace(name) ) {
			// There is no has() check here, so an absent key reaches getString and throws
			// JSONException instead of returning null, unlike getInteger.
			if ( reader.isNull(name) ) { return null; }
			try {
	        	value = Byte.parseByte(reader.getString(name));
	    	}
	    	catch (JSONException JEx) { throw JEx; }
	    	catch (NumberFormatException NFEx) { throw NFEx; }
		}
        return value;
	}
	public static Integer getInteger(JSONObject reader, String name) throws NumberFormatException, JSONException {
		Integer value = null;
		if ( !isNullOrEmpty(reader) && !StringUtils.IsNullOrWhiteSpace(name) ) {
			// Both an absent key and JSON null return null here.
			if ( !reader.has(name) || reader.isNull(name) ) { return null; }
			try {
				value = reader.getInt(name);
	    	}
	    	catch (JSONException JEx) { throw JEx; }
	    	catch (Throwable Ex) { throw new NumberFormatException(Ex.getMessage()); }
		}
        return value;
	}
	public static Character getCharacter(JSONObject reader, String name) throws JSONException {
		Character value = null;
		if ( !isNullOrEmpty(reader) && !StringUtils.IsNullOrWhiteSpace(name) ) {
			if ( !reader.has(name) || reader.isNull(name) ) { return null; }
			try {
				String text = reader.getString(name);
				// Only the first character is kept, so "abc" gives 'a'; an empty or
				// whitespace-only string gives '\0' rather than null.
				value = StringUtils.IsNullOrWhiteSpace(text) ? '\0' : text.charAt(0);
	    	}
	    	catch (JSONException JEx) { throw JEx; }
		}
        return value;
	}
	public static String getString(JSONObject reader, String name) throws JSONException {
		String value = null;
		if ( !isNullOrEmpty(reader) && !StringUtils.IsNullOrWhiteSpace(name) ) {
			// An absent key is not checked, so getString throws JSONException for it; only an
			// explicit JSON null returns null.
			if ( reader.isNull(name) ) { return null; }
			value = reader.getString(name);
		}
        return value;
	}
	public static BigDecimal getBigDecimal(JSONObject reader, String name) throws NumberFormatException, JSONException {
		BigDecimal value = null;
		if ( !isNullOrEmpty(reader) && !StringUtils.IsNullOrWhiteSpace(name) ) {
			if ( reader.isNull(name) ) { return null; }
			try {
				// Parsing the text keeps the exact decimal digits, so "0.10" stays 0.10 with scale
				// 2 instead of passing through a double.
				value = new BigDecimal(reader.getString(name));
	    	}
	    	catch (JSONException JEx) { throw JEx; }
	    	catch (NumberFormatException NFEx) { throw NFEx; }
		}
        return value;
	}
	public static Double getDouble(JSONObject reader, String name) throws NumberFormatException, JSONException {
		Double value = null;
		if ( !isNullOrEmpty(reader) && !StringUtils.IsNullOrWhiteSpace(name) ) {
			if ( !reader.has(name) || reader.isNull(name) ) { return null; }
			try {
				// Parsed from the value's text, so "1e3" gives 1000.0 and non-numeric text throws
				// NumberFormatException.
				value = Double.parseDouble(reader.getString(name));
	    	}
	    	catch (JSONException JEx) { throw JEx; }
	    	catch (NumberFormatException NFEx) { throw NFEx; }
		}
        return value;
	}
	public static Float getFloat(JSONObject reader, String name) throws NumberFormatException, JSONException {
		Float value = null;
		if ( !isNullOrEmpty(reader) && !StringUtils.IsNullOrWhiteSpace(name) ) {
			if ( !reader.has(name) || reader.isNull(name) ) { return null; }
			try {
				value = Float.parseFloat(reader.getString(name));
	    	}
	    	catch (JSONException JEx) { throw JEx; }
	    	catch (NumberFormatException NFEx) { throw NFEx; }
		}
        return value;
	}
	public static String getCharacterAsString(JSONObject reader, String name) throws JSONException {
		String value = null;
		// Null from getCharacter stays null; blank text arrives as '\0' and becomes a
		// one-character string holding it.
		Character character = getCharacter(reader, name);
		if (character != null) {
			value = character.toString();
		}
		return value;
	}
	public static String getBigDecimalAsString(JSONObject reader, String name) throws NumberFormatException, JSONException {
		String value = null;
		// Dutch format uses "." for grouping and "," for decimals with at most three fraction
		// digits, so 1234.5678 becomes "1.234,568".
		NumberFormat format = NumberFormat.getNumberInstance(new Locale("nl"));
		BigDecimal decimal = getBigDecimal(reader, name);
		if (decimal != null) {
			value = format.format(decimal);
		}
		return value;
	}
	
	public static Byte optByte(JSONObject reader, String name) {
		return optByte(reader, name, null);
	}
	/**
	 * Only an exception from getByte gives the fallback; a JSON null or an empty reader still
	 * returns null, not the fallback.
	 */
	public static Byte optByte(JSONObject reader, String name, Byte fallback) {
		try {
            return getByte(reader, name);
        } catch (Throwable t) {
            return fallback;
        }
	}
	
	public static Integer optInteger(JSONObject reader, String name) throws JSONException {
		return optInteger(reader, name, null);
	}
	public static Integer optInteger(JSONObject reader, String name, Integer fallback) {
		try {
            // A null from getInteger is returned as it is; the fallback replaces only thrown
            // failures.
            return getInteger(reader, name);
        } catch (Throwable t) {
            return fallback;
        }
	}
	public static int optInt(JSONObject reader, String name, int fallback) {
		try {
			Integer value = getInteger(reader, name);
			// Unlike optInteger, a null result is also replaced by the fallback, because an int
			// cannot hold null.
			return value == null ? fallback : value;
        } catch (Throwable t) {
            return fallback;
        }
	}
	
	public static Character optCharacter(JSONObject reader, String name) {
		return optCharacter(reader, name, null);
	}
	public static Character optCharacter(JSONObject reader, String name, Character fallback) {
		try {
            return getCharacter(reader, name);
        } catch (Throwable t) {
            return fallback;
        }
	}
	
	public static String optString(JSONObject reader, String name) {
		try {
            return optString(reader, name, null);
        } catch (Throwable t) {
            return null;
        }
	}
	public static String optString(JSONObject reader, String name, String fallback) {
		try {
			String value = getString(reader, name);
            // Both a null result and an exception give the fallback, so an absent key, which
            // throws, and a JSON null behave the same here.
            return value == null ? fallback : value;
        } catch (Throwable t) {
            return fallback;
        }
	}
	
	public static BigDecimal optBigDecimal(JSONObject reader, String name) {
		return optBigDecimal(reader, name, null);
	}
	public static BigDecimal optBigDecimal(JSONObject reader, String name, BigDecimal fallback) {
		try {
            return getBigDecimal(reader, name);
        } catch (Throwable t) {
            return fallback;
        }
	}
	
	public static String optCharacterAsString(JSONObject reader, String name) {
		return optCharacterAsString(reader, name, null);
	}
	public static String optCharacterAsString(JSONObject reader, String name, String fallback) {
		try {
            return getCharacterAsString(reader, name);
        } catch (Throwable t) {
            return fallback;
        }
	}
	
	public static String optBigDecimalAsString(JSONObject reader, String name) {
		return optBigDecimalAsString(reader, name, null);
	}
	public static String optBigDecimalAsString(JSONObject reader, String name, String fallback) {
		try {
            return getBigDecimalAsString(reader, name);
        } catch (Throwable t) {
            return fallback;
        }
	}
	
	public static Double optDouble(JSONObject reader, String name) {
		return optDouble(reader, name, null);
	}
	public static Double optDouble(JSONObject reader, String name, Double fallback) {
		try {
            return getDouble(reader, name);
        } catch (Throwable t) {
            return fallback;
        }
	}
	
	public static Float optFloat(JSONObject reader, String name) {
		return optFloat(reader, name, null);
	}
	public static Float optFloat(JSONObject reader, String name, Float fallback) {
		try {
            return getFloat(reader, name);
        } catch (Throwable t) {
            return fallback;
        }
	}
	
	public static PointF optPointF(JSONObject reader, String name) {
		return optPointF(reader, name, null);
	}
	public static PointF optPointF(JSONObject reader, String name, PointF fallback) {
		try {
            // Any failure in getPointF, such as an absent key or a value that is not an object,
            // returns the fallback.
            return getPointF(reader, name);
        } catch (Throwable t) {
            return fallback;
        }
	}
	public static PointF getPointF(JSONObject reader, String name) throws JSONException {
		PointF point = null;
		if ( !isNullOrEmpty(reader) && !StringUtils.IsNullOrWhiteSpace(name) ) {
			// getJSONObject throws JSONException when the value is absent or not an object.
			JSONObject genericPoint = reader.getJSONObject(name);
			// Accept both lower-case and upper-case coordinate keys
			if(genericPoint.has("x")) {
				// Lower-case "x" is checked first, so {"x":"1","y":"2","X":"9"} gives (1,2); an
				// object with neither "x" nor "X" gives null. Coordinates go through getFloat, so
				// numbers and numeric strings both work.
				point = new PointF(getFloat(genericPoint, "x"), getFloat(genericPoint, "y"));
			} else if(genericPoint.has("X")) {
				point = new PointF(getFloat(genericPoint, "X"), getFloat(genericPoint, "Y"));
			}
		}
		return point;
	}
	
	public static void putByte(JSONObject writer, String name, Byte value) throws JSONException {
		// Because isNullOrEmpty is used, nothing is written into a writer that has no keys yet;
		// putInteger and putString check only for null, so an object built from scratch needs one
		// of those calls first.
		if ( !isNullOrEmpty(writer) && !StringUtils.IsNullOrWhiteSpace(name) ) {
			// Stored as text, so 7 becomes "7", which getByte parses back.
			writer.put(name, value == null ? JSONObject.NULL : Byte.toString(value));
		}
	}
	public static void putInteger(JSONObject writer, String name, Integer value) throws JSONException {
		if ( writer != null && !StringUtils.IsNullOrWhiteSpace(name) ) {
			// Stores a JSON number rather than text, and also writes into a writer with no keys.
			writer.put(name, value == null ? JSONObject.NULL : value);
		}
	}
	public static void putBigDecimal(JSONObject writer, String name, BigDecimal value) throws JSONException {
		if ( !isNullOrEmpty(writer) && !StringUtils.IsNullOrWhiteSpace(name) ) {
			// The value is formatted with the default locale's integer format, so the stored text
			// differs from the BigDecimal's own string.
			NumberFormat format = NumberFormat.getIntegerInstance();
			writer.put(name, value == null ? JSONObject.NULL : format.format(value));
		}
	}
	public static void putCharacter(JSONObject writer, String name, Character value) throws JSONException {
		if ( !isNullOrEmpty(writer) && !StringUtils.IsNullOrWhiteSpace(name) ) {
			writer.put(name, value == null ? JSONObject.NULL : Character.toString(value));
		}
	}
	public static void putPointF(JSONObject writer, String name, PointF value) throws JSONException {
		if ( !isNullOrEmpty(writer) && !StringUtils.IsNullOrWhiteSpace(name) ) {
			if(value == null) {
				writer.put(name, JSONObject.NULL);
			} else {
				JSONObject p = new JSONObject();
				// Coordinates are stored as strings under lower-case keys, the form getPointF
				// checks first.
				p.put("x", Float.toString(value.x));
				p.put("y", Float.toString(value.y));
				writer.put(name, p);
			}
		}
	}
	public static void putString(JSONObject writer, String name, String value) throws JSONException {
		// Like putInteger, this checks only that the writer is not null, so it can add the first
		// key to a new object.
		if ( writer != null && !StringUtils.IsNullOrWhiteSpace(name) ) {
			writer.put(name, value == null ? JSONObject.NULL : value);
		}
	}
	public static void putMap(JSONObject writer, String name, Map<String, String> value) throws JSONException {
		// A null or empty map writes nothing, not even a null. For {"a":"1"} the Web API form is
		// {"a":"1"}, and the other form is [{"Key":"a","Value":"1"}].
		if ( writer != null && !StringUtils.IsNullOrWhiteSpace(name) && value != null && value.size() != 0 ) {
			// Web API expects a plain object, the older service a list of Key/Value pairs
			if(ReferenceUtils.IsWebApi()) {
				JSONObject map = new JSONObject();
				for(Map.Entry<String, String> i : value.entrySet()) {
					if(ReferenceUtils.IsWebApi()) {
						map.put(i.getKey(), i.getValue());
					}
				}
				writer.put(name, map);
			} else {
				JSONArray map = new JSONArray();
				JSONObject entry = new JSONObject();
				for(Map.Entry<String, String> i : value.entrySet()) {
					entry = new JSONObject();
					entry.put("Key", i.getKey());
					entry.put("Value", i.getValue());
					map.put(entry);
				}
				writer.put(name, map);
			}
		}
	}
	public static boolean isNull(JSONObject reader) {
		return reader == null || JSONObject.NULL.equals(reader);
	}
	public static boolean isNull(JSONArray reader) {
		return reader == null || JSONObject.NULL.equals(reader);
	}
	/**
	 * An object with no keys counts as empty; the getters and several put methods rely on this.
	 */
	public static boolean isNullOrEmpty(JSONObject reader) {
		return isNull(reader) || (reader.length() == 0);
	}
	public static boolean isNullOrEmpty(JSONArray reader) {
		return isNull(reader) || (reader.length() == 0);
	}
	public static boolean isNull(JSONObject reader, String name) {
		// True when the reader is missing, the key is absent or the key holds JSON null.
		return reader == null || JSONObject.NULL.equals(reader) || !reader.has(name) || reader.isNull(name);
	}
	public static boolean isNullOrEmpty(JSONObject reader, String name) {
		return isNull(reader, name) || (reader.length() == 0);
	}
	
	
	public static <T> JSONArray toJSONArray(Iterable<T> collection) throws JSONException {
		return toJSONArray(collection, false);
	}
	public static <T> JSONArray toJSONArray(Iterable<T> collection, boolean RemoveLazyLoadTypes) throws JSONException {
		// A null collection returns null rather than an empty array.
		if(collection == null) {
			return null;
		}
		JSONArray jsonArray = new JSONArray();
		for(T i : collection) {
			// Items implementing IJSONTransformer are converted with WriteToJSON, passing the flag
			// through; other items are put as they are.
			if(i instanceof IJSONTransformer) {
				jsonArray.put(((IJSONTransformer)i).WriteToJSON(RemoveLazyLoadTypes));
			} else {
				jsonArray.put(i);
			}
		}
		return jsonArray;
	}
	
	public static JSONObject merge(JSONObject source, JSONObject target) throws JSONException {
	    // If either object is null or has no keys, target is returned untouched, so merging into
	    // an empty object copies nothing.
	    if(!isNullOrEmpty(source) && !isNullOrEmpty(target)) {
			String key;
		    Iterator<?> keys = source.keys();
		    while(keys.hasNext()){
		        key = (String)keys.next();
		        // Keys present in both objects take the source value; target is changed in place
		        // and the same object is returned.
		        target.put(key, source.get(key));
		    }
	    }
	    return target;
	}

	    public String[][] convertJSONtoStringArray(JSONArray json){
	
			// One row per array element; a JSONException on an element is printed and leaves that
			// row null.
			String[][] data = new String[json.length()][];
			
			for (int i=0; i<json.length();i++)
			{
				try {
					data[i] = (String[]) json.get(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			
			}	
		
		return data;
	    }
    
    	public Employee[] Login(String Login, String Pass)
    	{
	
	    	HttpPost request = new HttpPost(URL+"/LogonJSON");
	    	request.setHeader("Content-Type","application/jsonrequest; charset=utf-8" );
	    	
	    	JSONObject jLogin = new JSONObject();
	    	try {
	    		// The request body carries the user and password as given, plus fixed
	    		// "AndroidTest" values for imei and cellid.
	    		jLogin.put("user", Login);
				jLogin.put("password", Pass);
				jLogin.put("imei", "AndroidTest");
				jLogin.put("cellid", "AndroidTest");
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    	
			Employee[] employees = null;
			
			try {
				HttpResponse response = doPost(URL + "/LogonJSON", jLogin);
	            HttpEntity resEntity = response.getEntity();
	
	        	if (resEntity != null)
	        	{
	        		InputStream is = resEntity.getContent();
	
	        	    String responseText = convertStreamToString(is);
	
	        	    JSONObject resultJson = new JSONObject(responseText);
	        	    
	        	    // The result array is the value of the response's first property
	        	    JSONArray keys = resultJson.toJSONArray(resultJson.names());
	        	    // Element 0's text is parsed again as an array, so the property may hold
	        	    // either a JSON array or a string containing one.
	        	    JSONArray jarray = new JSONArray(keys.get(0).toString());
	        	    	        	    
	        	    if (jarray.length()>0)
	        	    {
	        	    	employees = new Employee[jarray.length()];
	        	    for (int i=0; i<jarray.length(); i++)
	        	    {
	        	    }
	        	    

	          	}	      
	        	    
	        	    is.close();
	        		
	          	}	      
	            
			}
			catch (ClientProtocolException e) { 
				e.printStackTrace();
			} 
			catch (IOException e){ 
				e.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		    
		    return employees;
		   }
    	
    	public Appointment[] Appointments(Date Dt, int ContractId)
    	{
    		Appointment[] appointments = null;
    		
    		HttpPost request = new HttpPost(URL+"/AppointmentsJSON");
	    	request.setHeader("Content-Type","application/jsonrequest; charset=utf-8" );
	    	
	    	JSONObject jApp = new JSONObject();
	    	try {
	    		// Only the day is sent, formatted in the device's default time zone; the contract
	    		// id goes as a JSON number.
	    		SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd");
	    		jApp.put("date", dformat.format(Dt));         
	    		jApp.put("employeecontract", ContractId);         
	    		
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    	
			try {
				HttpResponse response = doPost(URL + "/AppointmentsJSON", jApp);
	            HttpEntity resEntity = response.getEntity();
			  
	        	if (resEntity != null){
	        		InputStream is = resEntity.getContent();
	
	        	    String responseText = convertStreamToString(is);
	        	    
	        	    JSONObject resultJson = new JSONObject(responseText);
	        	    
	        	    // The result array is the value of the response's first property
	        	    JSONArray keys = resultJson.toJSONArray(resultJson.names());
	        	    JSONArray jarray = new JSONArray(keys.get(0).toString());
	        	    	        	    
	        	    // An empty result array leaves appointments null rather than returning an
	        	    // empty array.
	        	    if (jarray.length()>0)
	        	    {
	        	    	appointments = new Appointment[jarray.length()];
	        	    for (int i=0; i<jarray.length(); i++)
	        	    {
	        	    	JSONObject itemObject = jarray.getJSONObject(i);	        	    	
	        	    	// Each element must be a JSON object; getJSONObject throws otherwise, and
	        	    	// Appointment builds itself from the object.
	        	    	appointments[i] = new Appointment(itemObject);
	        	    }	        	    

	          	}	    
	        	    is.close();
	        		
	          	}	      
	            
			}
			catch (ClientProtocolException e) { 
				e.printStackTrace();
			} 
			catch (IOException e){ 
				e.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
				// A failure such as a malformed element discards any partly filled array, so the
				// caller gets null.
				appointments = null;
			}
    		
    		
    		return appointments;
    	}
    	
    	private static String convertStreamToString(InputStream is)
    	{
    	    // The reader uses the platform default charset.
    	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    	    StringBuilder sb = new StringBuilder();
    	    String line = null;
    	    try {
    	        while ((line = reader.readLine()) != null) {
    	            // A newline is appended after every line, so "a\r\nb" becomes "a\nb\n".
    	            sb.append(line + "\n");
    	        }
    	    } catch (IOException e) {
    	        // A read error is printed and the text read so far is still returned.
    	        e.printStackTrace();
    	    } finally {
    	        try {
    	            // The stream is closed here in every case.
    	            is.close();
    	        } catch (IOException e) {
    	            e.printStackTrace();
    	        }
    	    }
    	    return sb.toString();
    	}
    	
    	public static HttpResponse doPost(String fUrl, JSONObject json) throws ClientProtocolException, IOException
    	{
	       	// A new DefaultHttpClient is created on each call.
	       	HttpClient client = new DefaultHttpClient();
	        HttpPost post = new HttpPost(fUrl);
	        StringEntity stringEntity = new StringEntity(json.toString());
	        stringEntity.setContentEncoding(new BasicHeader(
	            HTTP.CONTENT_TYPE, "application/json"));
	        post.setEntity(stringEntity);
	        post.setHeader(new BasicHeader(HTTP.CONTENT_TYPE,
	         "application/json"));
	        // The response is returned with its entity unread, so the caller reads and closes the
	        // content.
	        return client.execute(post);
      }
      
	}
