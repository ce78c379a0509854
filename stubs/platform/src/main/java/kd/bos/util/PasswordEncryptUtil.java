// Stand-in of the host platform's API: salted password digest.
package kd.bos.util;

public class PasswordEncryptUtil {

    public static String getEncryptedPassword(String password, String salt) {
        return EncryptUtils.encryptPSW(salt + password);
    }
}
