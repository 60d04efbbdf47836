/*
 * Builds tokens in the format Token.fromTokenString reads and checks that it gives back the user
 * id only when the signing key matches. token() is also used by the application tests to make
 * valid and forged file names.
 */
package cn.rongcloud.logcollection.ceph.token;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

public class TokenTest {

    /** base64url(userId) "." base64url(HMAC-SHA256(userId, secureKey)), no padding */
    public static String token(String secureKey, String userId) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secureKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] user = userId.getBytes(StandardCharsets.UTF_8);
        // No padding is written, so the token holds only URL-safe Base64 characters and one dot.
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString(user) + "." + encoder.encodeToString(mac.doFinal(user));
    }

    @Test
    void fromTokenStringVerifiesWithTheSecureKey() throws Exception {
        byte[] key = "secureKey".getBytes();
        // A non-ASCII user id survives the round trip because both sides use UTF-8.
        assertEquals("用户-42", Token.fromTokenString(key, token("secureKey", "用户-42")).userId);
        // A token signed with "anotherKey" gives null.
        assertNull(Token.fromTokenString(key, token("anotherKey", "u42")));
        // "dTQy" has no dot, so it splits into one part and gives null.
        assertNull(Token.fromTokenString(key, "dTQy"));
        // "%%%" is not Base64, so the decoder throws and the result is null.
        assertNull(Token.fromTokenString(key, "dTQy.%%%"));
    }
}
