/*
 * Encrypts strings and files with AES in CBC mode with PKCS5 padding, using a key that
 * buildSecretKey pads to 32 characters through padRight. Each call draws a fresh random 16-byte IV
 * and writes it in front of the ciphertext, so a reader has to split off the first 16 bytes before
 * decrypting. encryptAes returns the result as Base64 text and returns null on any error.
 * encryptFile writes raw bytes and lets errors reach the caller.
 */
package app.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtils {
    /**
     * 密钥，最长32位，不足的长度用0补齐
     */
    private static final String MYKEY = "YOUR_AES_KEY";

    /**
     * 编码方式
     */
    public static final Charset charset = StandardCharsets.UTF_8;

    /**
     *  Base64编码
     */
    public static String toBase64(byte[] param) {
        // NO_WRAP keeps the result on one line with no trailing newline.
        return Base64.encodeToString(param, Base64.NO_WRAP);
    }

    /**
     * 生成加密字符串
     *
     * @param input 要加密的字符串
     * @return 加密后的字符串
     */
    public static String encryptAes(String input) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecureRandom secureRandom = new SecureRandom();
            byte[] iv = new byte[16];
            secureRandom.nextBytes(iv);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            SecretKeySpec secretKeySpec = buildSecretKey(MYKEY);
            // 1 is the value of Cipher.ENCRYPT_MODE.
            cipher.init(1, secretKeySpec, ivParameterSpec);
            byte[] encryptInput = input.getBytes(charset);
            byte[] encrypKey = cipher.doFinal(encryptInput);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(iv);
            stream.write(encrypKey);
            byte[] allByte = stream.toByteArray();
            // For "hello", the 5 UTF-8 bytes pad to one 16-byte block, and the 16-byte IV brings
            // the total to 32 bytes, which Base64 turns into 44 characters.
            return toBase64(allByte);
        } catch (Exception e) {
            logError(e);
        }
        return null;
    }

    /**
     * Encrypts a file into another in the form of encryptAes: a random 16-byte IV, then the
     * AES/CBC ciphertext, with the key built from keyStr.
     */
    public static void encryptFile(File input, File output, String keyStr) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        cipher.init(Cipher.ENCRYPT_MODE, buildSecretKey(keyStr), new IvParameterSpec(iv));
        // The whole input file is read into memory before encryption, and the output file is
        // written only after that.
        byte[] plain = java.nio.file.Files.readAllBytes(input.toPath());
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(output)) {
            out.write(iv);
            out.write(cipher.doFinal(plain));
        }
    }

    /**
     * 构建密钥
     *
     * @param keyStr 密钥字符串
     * @return 密钥
     */
    public static SecretKeySpec buildSecretKey(String keyStr) {
        // A short key is padded with "0" to 32 characters: "abc" gets 29 zeros, which for ASCII is
        // 32 bytes and so a 256-bit AES key. Keys of 32 or more characters are passed on
        // unchanged.
        keyStr = padRight(keyStr, 32, "0");
        byte[] bytes = keyStr.getBytes(charset);
        return new SecretKeySpec(bytes, "AES");
    }

    /**
     * 记录错误
     *
     * @param e 错误
     */
    public static void logError(Exception e) {
        e.printStackTrace();
        String tag = "AESUtils";
        String temp = tag + e;
    }

    /**
     * 右补位
     *
     * @param str      源字符串
     * @param size     指定长度
     * @param paddingStr    补位字符串
     * @return 补位后的字符串
     */
    public static String padRight(String str, int size, String paddingStr) {
        int length = str.length();
        if (length < size) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(str);
            // paddingStr is appended once per missing character, so a padding string longer than
            // one character overshoots size: padRight("ab", 4, "xy") gives "abxyxy".
            for (int i = 0; i < size - length; i++) {
                stringBuilder.append(paddingStr);
            }
            str = stringBuilder.toString();
        }
        return str;
    }

}
