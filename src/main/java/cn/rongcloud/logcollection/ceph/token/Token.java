package cn.rongcloud.logcollection.ceph.token;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * token = base64url(userId) + "." + base64url(HMAC-SHA256(userId, secureKey)), without padding
 */
public class Token {
    public String userId;

    private Token(String userId) {
        this.userId = userId;
    }

    /**
     * Each failure yields null rather than an exception, so callers treat null as "not verified".
     */
    public static Token fromTokenString(byte[] secureKey, String tokenStr) {
        try {
            // split takes a regex, so the dot is escaped. A string with no dot, such as "dTQy", or
            // with more than one dot, gives other than two parts and is rejected.
            String[] parts = tokenStr.split("\\.");
            if (parts.length != 2) {
                return null;
            }
            Base64.Decoder decoder = Base64.getUrlDecoder();
            byte[] userId = decoder.decode(parts[0]);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secureKey, "HmacSHA256"));
            // MessageDigest.isEqual compares both arrays in full and does not stop at the first
            // differing byte. A signature made with another key fails here.
            if (!MessageDigest.isEqual(mac.doFinal(userId), decoder.decode(parts[1]))) {
                return null;
            }
            return new Token(new String(userId, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }
}
