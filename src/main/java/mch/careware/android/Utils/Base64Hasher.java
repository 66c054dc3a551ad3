/*
 * Turns values into Base64 text of their MD5 or SHA-1 digests. Each value is first reduced to a
 * string: an iterable becomes one line per element, each ending in CRLF; an ICSVStringer uses
 * ToCSVString; anything else uses toString. CreateBase64Hash then digests that string and encodes
 * the result. The MD5 helpers catch NoSuchAlgorithmException and return null, while the SHA-1
 * helpers pass it on to the caller.
 */
package mch.careware.android.Utils;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public final class Base64Hasher
{
	/**
	 * A null map is skipped, and then no hash is computed.
	 */
	public static <T extends Object> void AddMD5Base64HashTo(Map<String, String> csvData, String key, T data)
	{
		if(csvData != null)
			csvData.put(key, CreateMD5Base64HashFrom(data));
	}

	public static <T extends Object> String CreateMD5Base64HashFrom(T data)
	{
		// The Iterable test comes first, so an object that is both Iterable and ICSVStringer is
		// hashed element by element.
		if (data instanceof Iterable<?>)
			return CreateMD5Base64HashFromIEnumerable((Iterable<T>) data);
		else if (data instanceof ICSVStringer)
			return CreateMD5Base64Hash((ICSVStringer) data);

		return CreateMD5Base64Hash(data);
	}

	public static <T extends Object> String CreateMD5Base64HashFromIEnumerable(Iterable<T> data)
	{
	    String complete = createIterableString(data);

		try
		{
			return CreateBase64Hash(complete, "MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
		}
		return null;
	}

	public static String CreateMD5Base64Hash(ICSVStringer data)
	{
		try
		{
			// A null argument gives the empty string, not the digest of an empty string.
			return (data != null ? CreateBase64Hash(data.ToCSVString(), "MD5") : "");
		}
		catch (NoSuchAlgorithmException e)
		{
		}
		return null;
	}

	public static <T extends Object> String CreateMD5Base64Hash(T data)
	{
		try
		{
			return (data != null ? CreateBase64Hash(data.toString(), "MD5") : "");
		}
		catch (NoSuchAlgorithmException e)
		{
		}
		return null;
	}

	public static <T extends Object> String CreateGenericSHA1Base64Hash(Iterable<T> data) throws NoSuchAlgorithmException
	{
		String complete = createIterableString(data);

		return CreateBase64Hash(complete, "SHA-1");
	}

	public static <T extends Object> String CreateSHA1Base64Hash(T data) throws NoSuchAlgorithmException
	{
		return (data != null ? CreateBase64Hash(data.toString(), "SHA-1") : "");
	}

	public static String CreateSHA1Base64Hash(char[] data) throws NoSuchAlgorithmException
	{
		return (data != null ? CreateBase64Hash(new String(data), "SHA-1") : "");
	}

	private static String CreateBase64Hash(String data, String hashAlgorithm) throws NoSuchAlgorithmException
	{
		MessageDigest crypt = MessageDigest.getInstance( (hashAlgorithm != null ? hashAlgorithm : ""));

		crypt.update(data.getBytes(), 0, data.length());
		// NO_WRAP keeps the output on one line with no trailing newline: a 16-byte MD5 digest
		// gives 24 characters and a 20-byte SHA-1 digest gives 28, padding included.
		String md5 = Base64.encodeToString(crypt.digest(), Base64.NO_WRAP);

		return md5;
	}

	private static <T extends Object> String createIterableString(Iterable<T> iterable) {
	    if (iterable == null)
	        return "";

        StringBuilder sb = new StringBuilder();

        // Every element gets a CRLF, the last one included, so [a, b] becomes "a\r\nb\r\n"; an
        // empty iterable gives the empty string.
        for (T data : iterable)
        {
            if(data instanceof ICSVStringer)
                sb.append(((ICSVStringer)data).ToCSVString());
            else
                sb.append(data.toString());

            sb.append("\r\n");
        }

        return sb.toString();
    }

	/**
	 * Takes the same digest-and-encode path for a plain String, but prints the stack trace before
	 * returning null if MD5 is unavailable.
	 */
	public static String MD5(String data)
	{
		try
		{
			MessageDigest crypt = MessageDigest.getInstance("MD5");

			crypt.update(data.getBytes(), 0, data.length());
			return Base64.encodeToString(crypt.digest(), Base64.NO_WRAP);
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
