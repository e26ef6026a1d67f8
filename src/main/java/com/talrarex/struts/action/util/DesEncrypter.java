/*
 * Encrypts strings with DES into Base64 text and decrypts them back, under one key per
 * installation. The first construction generates a key and saves it in the settings store; every
 * construction then reads the key back from there. encrypt and decrypt share one cipher routine,
 * so text only round-trips under the same stored key.
 */
package com.talrarex.struts.action.util;

import com.valdador.pwfl.config.properties.PropertiesStore;
import com.valdador.pwfl.util.SpringContext;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts stored passwords with DES, under a key that this installation makes on first use and
 * keeps in its settings ("des.key").
 */
public class DesEncrypter {

    private static final String ALGORITHM = "DES";
    private static final String KEY_SETTING = "des.key";

    private final SecretKey key;

    public DesEncrypter() {
        PropertiesStore settings = SpringContext.getBean(PropertiesStore.class);
        // The class lock means two first constructions in this JVM create only one key. Without
        // it, both could write different keys.
        synchronized (DesEncrypter.class) {
            if (!settings.contains(KEY_SETTING)) {
                try {
                    byte[] newKey = KeyGenerator.getInstance(ALGORITHM).generateKey().getEncoded();
                    settings.set(KEY_SETTING, Base64.getEncoder().encodeToString(newKey));
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // Read back from the settings rather than from newKey, so every instance uses the stored
        // value.
        this.key = new SecretKeySpec(Base64.getDecoder().decode(settings.get(KEY_SETTING)), ALGORITHM);
    }

    public String encrypt(String text) {
        // The UTF-8 bytes are encrypted and returned as Base64, and decrypt reverses both steps.
        return Base64.getEncoder().encodeToString(run(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8)));
    }

    public String decrypt(String encrypted) {
        return new String(run(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
    }

    private byte[] run(int mode, byte[] input) {
        try {
            // A new Cipher is made per call because a Cipher object is not thread-safe. "DES"
            // alone takes the provider's default mode and padding.
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(mode, key);
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
