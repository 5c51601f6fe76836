// Stands in for us.ihmc.net.ssl.PKIParams: the reversible password encryption of the
// account profile (AES with a key fixed here, output as Base64 so that it is safe XML text).
package us.ihmc.net.ssl;

import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PKIParams {
    private static Cipher cipher(int mode) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest("xmlconfig password key".getBytes("UTF-8"));
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key, 0, 16, "AES"));
        return c;
    }

    public static String encryptPassword(String plain) {
        try {
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }

    public static String decryptPassword(String stored) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(stored)), "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }
}
