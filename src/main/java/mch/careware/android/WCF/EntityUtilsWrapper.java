/*
 * Turns HTTP response bodies into strings, JSON values and numbers. TryUncompress reads the
 * Content-Encoding header and decompresses gzip or raw deflate bodies with UncompressEntityValue,
 * or otherwise reads the body as text with EntityUtils. It consumes the entity in every case. The
 * parse methods throw or return null or 0 on blank input, while the tryParse methods turn any
 * failure into a caller-given default or null. Every public method reads the entity once, so an
 * entity cannot be passed to a second method.
 */
package mch.careware.android.WCF;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import mch.careware.android.Utils.StringUtils;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EntityUtilsWrapper {
    private EntityUtilsWrapper(){}
    
    /**
     * Selectors only: UncompressEntityValue treats any value other than COMPRESSED_DEFLATE as
     * gzip.
     */
    private final static int COMPRESSED_GZIP = 1;
    private final static int COMPRESSED_DEFLATE = 0;

    /**
     * Reads raw deflate data (no zlib header); closing the stream also ends its Inflater, which
     * InflaterInputStream leaves to the garbage collector when the Inflater is handed in.
     */
    public static InputStream RawDeflateStream(InputStream stream) {
        return new InflaterInputStream(stream, new Inflater(true)) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    inf.end();
                }
            }
        };
    }
    
    /**
     * Returns null only when neither known encoding matched and EntityUtils yields null. Any other
     * Content-Encoding value, or none, falls back to a plain text read.
     */
    private static String TryUncompress(HttpEntity ent) throws ParseException, IOException {
        
        try {
            String result = null;
            
            Header contentEncoding = ent.getContentEncoding();
            if(contentEncoding != null){
                
                String value = contentEncoding.getValue();
                if(String.CASE_INSENSITIVE_ORDER.compare(value, "deflate") == 0){
                    result = UncompressEntityValue(ent.getContent(), COMPRESSED_DEFLATE);
                }
                else if(String.CASE_INSENSITIVE_ORDER.compare(value, "gzip") == 0){
                    result = UncompressEntityValue(ent.getContent(), COMPRESSED_GZIP);
                }
            }
            if(result == null){
              result =  EntityUtils.toString(ent);
            }
            
            return result;
            
        }
        finally{
            // The entity is always consumed, even when reading or decompressing throws, so its
            // connection is released.
            if(ent != null)
            ent.consumeContent();
        }
        
    }

    private static String UncompressEntityValue(InputStream input, int compression) throws IOException{

        // A missing content stream gives an empty string rather than null, which stops
        // TryUncompress from reading the entity a second time.
        if(input == null){
            return "";
        }
        
        ByteArrayOutputStream stream = null;
        InputStream unpacker = null;
        try{
            
            //Decide which method to use
            if(compression == COMPRESSED_DEFLATE){
                unpacker = RawDeflateStream(input);
            }
            else{
                unpacker = new GZIPInputStream(input);
            }
            
            stream = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for(;;){
                int size = unpacker.read(buf);
                if(size < 0){
                  break;
                }
                stream.write(buf, 0, size);
            }           

            // The decompressed bytes are decoded with the platform default charset.
            return stream.toString();            

        }
        finally{
            if(stream != null){
                stream.close();
                stream = null;
            }
            if(unpacker != null){
                unpacker.close();
            }
        }
    }
    
    
    /**
     * Extracts a JSONObject from the entity. The entity is consumed.
     */
    public static JSONObject parseJSONObject(HttpEntity entity) throws JSONException, ParseException, IOException {
        String stringEntity = TryUncompress(entity);

        // A blank body and the JSON literal null both give null rather than an exception.
        if(StringUtils.IsNullOrWhiteSpace(stringEntity) || stringEntity.equals("null")){
            return null;
        }
        
        return new JSONObject(stringEntity);
    }
    
    /**
     * Extracts a JSONArray from the entity. The entity is consumed.
     */
    public static JSONArray parseJSONArray(HttpEntity entity) throws JSONException, ParseException, IOException {
        String stringEntity = TryUncompress(entity);

        if(StringUtils.IsNullOrWhiteSpace(stringEntity) || stringEntity.equals("null")){
            return null;
        }
        
        return new JSONArray(stringEntity);
    }
    
    /**
     * Parses the value from the entity, and returns it. The entity is consumed.
     */
    public static boolean parseBoolean(HttpEntity entity) throws ParseException, IOException {
        String stringEntity = TryUncompress(entity);
        
        // Anything other than "true" in any letter case, including a blank body, gives false.
        return Boolean.parseBoolean(stringEntity);
    }
    
    /**
     * Parses the value from the entity, and returns it. The entity is consumed.
     */
    public static short parseShort(HttpEntity entity) throws NumberFormatException, ParseException, IOException {
        String stringEntity = TryUncompress(entity);
        // A blank body yields 0; other text that is not a number throws NumberFormatException. The
        // same rule holds in the integer, long, double and float parsers below.
        if(StringUtils.IsNullOrWhiteSpace(stringEntity)){
            return 0;
        }
        
        return Short.parseShort(stringEntity);
    }
    
    /**
     * Parses the value from the entity, and returns it. The entity is consumed.
     */
    public static int parseInteger(HttpEntity entity) throws NumberFormatException, ParseException, IOException {
        String stringEntity = TryUncompress(entity);
        if(StringUtils.IsNullOrWhiteSpace(stringEntity)){
            return 0;
        }
        
        return Integer.parseInt(stringEntity);
    }
    
    /**
     * Parses the value from the entity, and returns it. The entity is consumed.
     */
    public static long parseLong(HttpEntity entity) throws NumberFormatException, ParseException, IOException {
        String stringEntity = TryUncompress(entity);
        if(StringUtils.IsNullOrWhiteSpace(stringEntity)){
            return 0;
        }
        
        return Long.parseLong(stringEntity);
    }
    
    /**
     * Parses the value from the entity, and returns it. The entity is consumed.
     */
    public static double parseDouble(HttpEntity entity) throws NumberFormatException, ParseException, IOException {
        String stringEntity = TryUncompress(entity);
        if(StringUtils.IsNullOrWhiteSpace(stringEntity)){
            return 0D;
        }
        
        return Double.parseDouble(stringEntity);
    }

    /**
     * Parses the value from the entity, and returns it. The entity is consumed.
     */
    public static float parseFloat(HttpEntity entity) throws NumberFormatException, ParseException, IOException {
        String stringEntity = TryUncompress(entity);
        if(StringUtils.IsNullOrWhiteSpace(stringEntity)){
            return 0F;
        }
        
        return Float.parseFloat(stringEntity);
    }

    /**
     * Unlike parseJSONObject, blank or "null" bodies are not treated specially; they fail to
     * parse, and null is returned.
     */
    public static JSONObject tryParseJSONObject(HttpEntity entity) {
        try{
            String stringEntity = TryUncompress(entity);
            return new JSONObject(stringEntity);
        }
        catch(JSONException | NumberFormatException | ParseException | IOException ex){
            return null;
        }
    }
    
    public static short tryParseShort(HttpEntity entity, short defaultValue) {
        try{
            // Any failure, including a blank or null body, returns defaultValue; the numeric
            // tryParse methods below behave the same way.
            return Short.parseShort(TryUncompress(entity));
        }
        catch(NumberFormatException | ParseException | IOException ex){
            return defaultValue;
        }
    }
    
    public static int tryParseInteger(HttpEntity entity, int defaultValue) {
        try{
            return Integer.parseInt(TryUncompress(entity));
        }
        catch(NumberFormatException | ParseException | IOException ex){
            return defaultValue;
        }
    }
    
    public static long tryParseLong(HttpEntity entity, long defaultValue) {
        try{
            return Long.parseLong(TryUncompress(entity));
        }
        catch(NumberFormatException | ParseException | IOException ex){
            return defaultValue;
        }
    }
    
    public static double tryParseDouble(HttpEntity entity, double defaultValue) {
        try{
            return Double.parseDouble(TryUncompress(entity));
        }
        catch(NumberFormatException | ParseException | IOException ex){
            return defaultValue;
        }
    }
    
    public static float tryParseFloat(HttpEntity entity, float defaultValue) {
        try{
            return Float.parseFloat(TryUncompress(entity));
        }
        catch(NumberFormatException | ParseException | IOException ex){
            return defaultValue;
        }
    }
    
    public static String parseJSONString(HttpEntity httpEntity) throws IOException {
        try{
            String result = TryUncompress(httpEntity);
            // Only the escaped slash is undone; other escape sequences are left as they are.
            result = result.replace("\\/", "/");
            
            // Strip the surrounding quotes of a JSON string value
            if(result.length() > 1 && result.charAt(0) == '"' && result.charAt(result.length() -1) == '"'){
                // For example, the body "a\/b" enclosed in double quotes becomes a/b. The length
                // check keeps a lone quote character unchanged.
                return result.substring(1, result.length() -1);
            }
            
            return result;
        }
        catch(IOException ex){
            throw ex;
        }
    }

}
