/*
 * Turns a JSON error object into an ErrorInformation by reading a required Message and three
 * optional fields. Any failure, or a missing Message, yields null rather than an exception.
 */
package mch.careware.android.WCF.JSON;

import mch.careware.android.WCF.ErrorInformation;

import org.json.JSONObject;

public class ErrorInformationJsonDeserializer 
{
	//-------------------------------------------------------------------------------------------------
	public static ErrorInformation Deserialize(JSONObject errorInformation)
	{
		// Without a Message key the object is not treated as error information at all, so callers
		// get null instead of a half-filled result.
		if (JSONUtils.isNullOrEmpty(errorInformation) || !errorInformation.has("Message")) 
		{
			return null;
		}
		
		try
		{
			ErrorInformation ret = new ErrorInformation(errorInformation.getString("Message"));
			
			// isNull is true both for an absent key and for an explicit JSON null, so either case
			// leaves the field unset.
			if (!errorInformation.isNull("ErrorCode")) 
			{
				ret.SetErrorCode(errorInformation.getLong("ErrorCode"));
			}
			
			if (!errorInformation.isNull("HelpLink")) 
			{
				ret.SetHelpLink(errorInformation.getString("HelpLink"));
			}
			
			if (!errorInformation.isNull("OriginalErrorTypeName")) 
			{
				ret.SetOriginalErrorTypeName(errorInformation.getString("OriginalErrorTypeName"));
			}
			
			return ret;
		}
		catch (Exception ex)
		{
			// Conversion failures, such as an ErrorCode that cannot be read as a long, land here
			// and the partly built object is discarded.
			return null;
		}
	}
}
