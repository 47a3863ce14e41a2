package ch.landerel.ccorebtlib;

import android.support.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class handles the AES decryption and encryption. It also generates SHA256 Hashes.
 *
 */
class AesHandler {
    private static final String TAG = "AES-Handler";
    private final Logger logger = Logger.getDefault();
    private final byte[] DEFAULT_IV = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private final byte[] DEFAULT_KEY = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private final byte[] DEFAULT_AUTH = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private byte[] iv;
    private byte[] key;



    AesHandler() {
        setIv(CCoreBtService.getIV());
        setKey(CCoreBtService.getAesKey());
    }

    /**
     * Creates a AES handler with the given iv / key.
     *
     * @param iv Byte array with iv. In case null, default iv is set.
     * @param key Byte array with key. In case null, default key is set.
     */
    AesHandler(byte[] iv, byte[] key) {
        setIv(iv);
        setKey(key);
    }

    /**
     * Sets the AES key. In case null, the default key is set.
     *
     * @param key AES key
     */
    private void setKey(byte[] key) {
        if (key == null)
            this.key = DEFAULT_KEY;
        else
            this.key = key;
    }

    /**
     * Sets the initial vector IV. In case null, the default IV is set.
     *
     * @param iv AES IV
     */
    private void setIv(byte[] iv) {
        if (iv == null) {
            this.iv = DEFAULT_IV;
        } else {
            this.iv = iv;
        }
    }

    /**
     * Decrypts a byte array with the "AES/CFB/NoPadding" mode and the set AES key and IV.
     *
     * @param encryptedBytes encrypted byte array
     * @return Decrypted byte array or null, if it could not be decrypted.
     */
    @Nullable
    byte[] decrypt(byte[] encryptedBytes) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(encryptedBytes);
        } catch (Exception e) {
            logger.e(TAG, "Error decrypting.\n" + e.getMessage());
            return null;
        }
    }

    /**
     * Encrypts a byte array with the "AES/CFB/NoPadding" mode and the set AES key and IV.
     *
     * @param bytesToBeEncrypted Byte array to be encrypted
     * @return Encrypted byte array or null, if it could not be encrypted.
     */
    @Nullable
    byte[] encrypt(byte[] bytesToBeEncrypted) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(bytesToBeEncrypted);
        } catch (Exception e) {
            logger.e(TAG, "Error encrypting.\n" + e.getMessage());
            return null;
        }
    }

    /**
     * Generates SHA256 hashes.
     *
     * @param input Input needed to generate Hash
     * @return SHA256 Hashed value.
     */
    @Nullable
    static byte[] getSHA256Hash(byte[] input) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Logger.getDefault().e(TAG, "Could not start MessageDigest!!");
            return null;
        }
        if (digest != null) {
            digest.reset();
            return digest.digest(input);
        } else {
            Logger.getDefault().e(TAG, "Could not generate hash!!");
            return null;
        }
    }

    /**
     * Converts a String into UTF-8 coded byte array.
     *
     * @param input A string
     * @return UTF-8 byte array
     */
    @Nullable
    static byte[] ToByte(String input) {
        try {
            return input.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Converts a HEX value in a string to a byte array. If the input is odd, a leading 0 is added.
     *
     * @param s A String with a Hex value.
     * @return Byte array with the value.
     */
    public static byte[] HexInputToByte(String s) {
        int len = s.length();
        if (len % 2 != 0) {
            s = "0" + s;
            len = s.length();
        }
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[data.length - 1 - (i) / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }
}
