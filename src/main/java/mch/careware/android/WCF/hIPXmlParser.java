/*
 * Pulls a security token and its expiry out of a SOAP trust response by walking a fixed path. The
 * path goes from the root element to its s:Body child, then to the first child of that child's
 * first child, scanning those nodes for RequestedSecurityToken and Lifetime. Results are
 * name/value pairs keyed by KEY_TOKEN and KEY_EXPIRE. Without an s:Body it returns null. On parser
 * configuration, SAX or I/O errors it prints the trace and returns the pairs collected so far,
 * possibly none.
 */
package mch.careware.android.WCF;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class hIPXmlParser {

    public static String KEY_TOKEN = "Token";
    public static String KEY_EXPIRE = "Expires";

    public static List<BasicNameValuePair> parse(String xml) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // Reject DTDs so no external entities get resolved
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // Feature not supported by this parser
        }

        List<BasicNameValuePair> tokenData = new ArrayList<BasicNameValuePair>();

        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
           
            InputStream is = new ByteArrayInputStream(xml.getBytes());
            Document doc = builder.parse(is);
            
            // Takes the document's first node as the envelope element and looks only at its direct
            // children.
            NodeList nl= doc.getFirstChild().getChildNodes();
            Node nodebody= null;
            for(int i=0;i<nl.getLength();i++)
            {
               // getNodeName includes the prefix, so the match needs the literal s: prefix, though
               // case is ignored.
               if(nl.item(i).getNodeName().equalsIgnoreCase("s:Body"))
               {
            	   nodebody = nl.item(i);
            	   break;
               }
            }
            
            if(nodebody==null)
            {
            	return null;
            }else
            {
            	
        	    // Expects the body's first child and that node's first child to be elements.
        	    // Whitespace text between tags would change which node is reached.
        	    NodeList trustresponce = nodebody.getFirstChild().getFirstChild().getChildNodes();
        	    
        	    // Every matching element adds a pair, so repeated elements produce repeated keys
        	    // in the list.
        	    for(int i=0;i<trustresponce.getLength();i++)
        	    {
        	    	if(trustresponce.item(i).getNodeName().equalsIgnoreCase("trust:RequestedSecurityToken"))
        	    	{
        	    		// The token is the text content of the first child of
        	    		// RequestedSecurityToken, which includes all text nested beneath that
        	    		// child.
        	    		tokenData.add(new BasicNameValuePair(KEY_TOKEN,trustresponce.item(i).getFirstChild().getTextContent()));
        	    	}else if(trustresponce.item(i).getNodeName().equalsIgnoreCase("trust:Lifetime"))
        	    	{
        	    		NodeList lifetime = trustresponce.item(i).getChildNodes();
        	    		for(int n=0;n<lifetime.getLength(); n++)
        	    		{
        	    			if(lifetime.item(n).getNodeName().equalsIgnoreCase("wsu:Expires"))
        	    			{
        	    				// The expiry is kept as raw text, and no date parsing happens
        	    				// here.
        	    				tokenData.add(new BasicNameValuePair(KEY_EXPIRE,lifetime.item(n).getTextContent()));
        	    			}
        	    			
        	    		}
        	    	}
        	    	
        	    }
            	
            }

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

       
        return tokenData;
    }
}
