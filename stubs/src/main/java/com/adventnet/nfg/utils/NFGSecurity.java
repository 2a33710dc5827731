// Stand-in for the maker's NFG security library: AES-GCM encryption with a key derived from a key string
// (SHA-256), and random keys. Cipher texts are standard Base64 (never containing '_') of IV + encrypted text.
package com.adventnet.nfg.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class NFGSecurity {

    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private static NFGSecurity instance = null;
    private final SecureRandom random = new SecureRandom();

    private NFGSecurity() {
    }

    public static synchronized NFGSecurity getInstance() {
        if (instance == null) {
            instance = new NFGSecurity();
        }
        return instance;
    }

    public String encryptWithKey(String key, String text) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, deriveKey(key), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (Exception ex) {
            throw new RuntimeException("Encryption failed", ex);
        }
    }

    /** Returns null when the text cannot be decrypted with this key. */
    public String decryptWithKey(String key, String cipherText) {
        try {
            byte[] in = Base64.getDecoder().decode(cipherText);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(key), new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            Logger.getLogger("rcerr").log(Level.SEVERE, "Decryption failed: " + ex);
            return null;
        }
    }

    /** A random key of 32 hexadecimal characters. */
    public String getSecureRandomKey() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    /** 32 random bytes in standard Base64. */
    public String getBase64RandomKey() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static SecretKeySpec deriveKey(String key) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, "AES");
    }
}
