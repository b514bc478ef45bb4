/*
 * Encrypts and decrypts text with AES in ECB mode without padding, using one hex-encoded key held
 * in a static field that every caller shares. setKey must run before either method. encrypt
 * zero-fills the plaintext to whole blocks and Base64-encodes the result; decrypt reverses this
 * and strips the trailing zero bytes.
 */
package com.talvevel.podgate.cipher;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class PodgateAES {

    /**
     * Hex string that is decoded to key bytes on every call; while it is null, both methods fail
     * with a NullPointerException.
     */
    private static String key = null;
    
    public static String getKey() {
        return key;
    }


    public static void setKey(String key) {
        PodgateAES.key = key;
    }


    /**
     * AES 로 암호화
     *
     * @param data 암호화 대상 텍스트
     * @raturn AES암호화 msg
     */
    public static String encrypt(String data) {
        String msg = null;
        // Any failure, including a null key or null data, is printed and leaves msg null, so
        // callers get null instead of an exception.
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            byte[] keyBytes  = Hex.decodeHex(key.toCharArray());
            SecretKeySpec keyspec = new SecretKeySpec(keyBytes, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, keyspec);
            int blockSize = cipher.getBlockSize();
            byte[] dataBytes = data.getBytes();
            int plaintextLength = dataBytes.length;
            // NoPadding accepts only whole blocks, so the length is rounded up: with a 16-byte
            // block, 20 bytes become 32, and the extra 12 bytes of the new array stay zero.
            if (plaintextLength % blockSize != 0) {
                plaintextLength = plaintextLength + (blockSize - (plaintextLength % blockSize));
            }
            byte[] plaintext = new byte[plaintextLength];
            System.arraycopy(dataBytes, 0, plaintext, 0, dataBytes.length);
            byte[] encrypted = cipher.doFinal(plaintext);
            msg = Base64.encodeToString(encrypted, Base64.DEFAULT);

        } catch(Exception e) {
            e.printStackTrace();
        }

        return msg;
    }

    /**
     * AES 로 복호화
     *
     * @param encoded_string 암호화 대상 텍스트
     * @raturn AES복호화 msg
     */
    public static String decrypt(String encoded_string) throws NoSuchAlgorithmException, NoSuchPaddingException, DecoderException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        byte[] keyBytes  = Hex.decodeHex(key.toCharArray());
        SecretKeySpec keyspec = new SecretKeySpec(keyBytes, "AES");
        cipher.init(Cipher.DECRYPT_MODE, keyspec);
        byte[] decrypted = cipher.doFinal(Base64.decode(encoded_string, Base64.DEFAULT));
        String decrypted_string = new String(decrypted, "UTF-8");
        // Removes the zero bytes that encrypt added; any zeros the original text itself ended with
        // are removed as well.
        return decrypted_string.replaceAll("\0+$", "");
    }

}
