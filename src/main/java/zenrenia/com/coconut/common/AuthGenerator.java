/*
 * Builds request authentication values. generateNonce yields a nonce from the clock plus an offset
 * that increases on every call in the process, and generateSignature signs the method, the path
 * with its query, the nonce and the JSON body with HMAC-SHA256 keyed by the API secret, returned
 * as lowercase hex. The nonce given to generateSignature is part of the signed text, so it must be
 * the value sent with the request. lastNonce is static and shared by all callers.
 */
package zenrenia.com.coconut.common;

import android.net.Uri;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class AuthGenerator
{
    private static long lastNonce = 0;

    // generate nonce
    public static long generateNonce(long timeOffset)
    {
        // The offset is in milliseconds and is added before scaling to microseconds; e.g. a clock
        // of 1000 ms with offset 0 gives 1000000.
        long nonce = (System.currentTimeMillis() + timeOffset) * 1000;
        // Keeps nonces strictly increasing across calls in the same millisecond; a repeat is
        // bumped by 100 above the last nonce.
        if (nonce <= lastNonce)
            nonce = lastNonce + 100;
        lastNonce = nonce;
        return nonce;
    }

    // generate signature
    public static String generateSignature(String apiSecret, String method, String url, long nonce, JSONObject params)
    {
        // JSONObject.toString escapes slashes as \/, and this turns each one back into / so the
        // signed text has plain slashes.
        String query = (params != null) ? params.toString().replace("\\/", "/") : "";

        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        if (!TextUtils.isEmpty(uri.getQuery()))
            path = path + "?" + uri.getQuery();

        // Example: method GET, url path /a/b with query x=1, nonce 5 and no params gives the
        // message GET/a/b?x=15.
        String message = method + path + String.valueOf(nonce) + query;
        return hmacSHA256(apiSecret, message);
    }

    // compute Hmac256 hash in hex lower string
    private static String hmacSHA256(String key, String data)
    {
        try
        {
            SecretKeySpec secret = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(secret);
            return bytesToHex(mac.doFinal(data.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        } catch (InvalidKeyException e)
        {
            e.printStackTrace();
        }

        // Reached only after one of the caught exceptions, so callers get null instead of a
        // signature.
        return null;
    }

    // convert bytes to hex lower
    private static String bytesToHex(byte[] bytes)
    {
        final char[] hexArray = "0123456789abcdef".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++)
        {
            // Masking with 0xFF makes the byte unsigned; e.g. byte -1 becomes 255, which gives the
            // chars f and f.
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
