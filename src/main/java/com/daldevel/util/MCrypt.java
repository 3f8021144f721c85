package com.daldevel.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a password before a sign-in form sends it: AES-128 in CBC mode with this app's fixed key
 * and IV. The UTF-8 text is padded with zero bytes to a whole number of 16-byte blocks and
 * encrypted without further padding; the server decrypts with the same key and IV
 * and drops the trailing zero bytes. Callers send the result as lowercase hex (bytesToHex).
 */
public class MCrypt {

    private static final String KEY = "NEzcXi4VJfcCf0U5";
    private static final String IV = "mE3yRe5HuQRR4Yax";
    private static final int BLOCK_SIZE = 16;

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private final SecretKeySpec mKeySpec;
    private final IvParameterSpec mIvSpec;

    public MCrypt() {
        mKeySpec = new SecretKeySpec(KEY.getBytes(StandardCharsets.US_ASCII), "AES");
        mIvSpec = new IvParameterSpec(IV.getBytes(StandardCharsets.US_ASCII));
    }

    public byte[] encrypt(String text) throws Exception {
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        int paddedLength = ((plain.length + BLOCK_SIZE - 1) / BLOCK_SIZE) * BLOCK_SIZE;
        byte[] padded = Arrays.copyOf(plain, paddedLength);

        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, mKeySpec, mIvSpec);
        return cipher.doFinal(padded);
    }

    public static String bytesToHex(byte[] data) {
        if (data == null) {
            return null;
        }
        char[] hex = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            int v = data[i] & 0xFF;
            hex[i * 2] = HEX_DIGITS[v >>> 4];
            hex[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hex);
    }
}
