/*
 * Wraps a private preferences file so every value passes through encrypt on write and decrypt on
 * read, while names, contains and listeners go straight to the file. The constructor reads or
 * creates the key file, so it does file I/O and throws IllegalStateException if the key cannot be
 * kept. Every type is stored as text: the editor turns numbers and booleans into strings and the
 * getters parse them back, so reading a value as a different type than it was written can throw.
 * String sets are refused both ways.
 */
package com.pelrinix.android.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences whose values are kept encrypted at rest: each value is stored as its text,
 * AES-GCM encrypted under a random key of this install (a private file beside the preferences),
 * with a fresh 12-byte nonce in front, Base64-encoded. Names stay readable. edit() returns a
 * SecureEditor.
 */
public class SecurePreferences implements SharedPreferences {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String NAME = "secure_prefs";
    /**
     * encrypt and decrypt both use this length, and they must agree or no stored value decrypts.
     */
    private static final int NONCE_LENGTH = 12;

    private final SharedPreferences preferences;
    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();

    public SecurePreferences(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // The 16 bytes from the key file make an AES-128 key.
        key = new SecretKeySpec(loadKey(new File(context.getFilesDir(), NAME + ".key")), "AES");
    }

    private byte[] loadKey(File file) {
        byte[] bytes = new byte[16];
        try {
            // A key file of any other length, including a missing one (length 0), is replaced by a
            // new random key; values written under the old key then no longer decrypt and read as
            // absent.
            if (file.length() == bytes.length) {
                try (FileInputStream in = new FileInputStream(file)) {
                    if (in.read(bytes) == bytes.length) {
                        return bytes;
                    }
                }
            }
            random.nextBytes(bytes);
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot keep the preferences key", e);
        }
        return bytes;
    }

    private String encrypt(String value) {
        try {
            byte[] nonce = new byte[NONCE_LENGTH];
            random.nextBytes(nonce);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 128 is the tag length in bits; a fresh random nonce for each value keeps nonces from
            // repeating under the one key.
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, nonce));
            byte[] sealed = cipher.doFinal(value.getBytes(UTF8));
            // Layout is 12 nonce bytes, then the ciphertext with the 16-byte tag at its end: a
            // 5-byte value gives 12 + 5 + 16 = 33 bytes, 44 Base64 characters.
            byte[] out = Arrays.copyOf(nonce, NONCE_LENGTH + sealed.length);
            System.arraycopy(sealed, 0, out, NONCE_LENGTH, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Null when the name is absent or its value does not decrypt under this install's key.
     */
    private String decrypt(String name) {
        String stored = preferences.getString(name, null);
        if (stored == null) {
            return null;
        }
        try {
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The nonce is read back from the first 12 bytes and the rest is checked and
            // decrypted; a changed byte, or a value sealed under another key, fails the tag check
            // and gives null.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, NONCE_LENGTH));
            return new String(cipher.doFinal(in, NONCE_LENGTH, in.length - NONCE_LENGTH), UTF8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public Map<String, ?> getAll() {
        // Every value comes back as a decrypted String, whatever put method wrote it, and a value
        // that fails to decrypt is listed with null.
        Map<String, String> all = new HashMap<>();
        for (String name : preferences.getAll().keySet()) {
            all.put(name, decrypt(name));
        }
        return all;
    }

    @Override
    public String getString(String name, String defValue) {
        String value = decrypt(name);
        return value != null ? value : defValue;
    }

    @Override
    public Set<String> getStringSet(String name, Set<String> defValues) {
        throw new UnsupportedOperationException("No string sets are stored");
    }

    @Override
    public int getInt(String name, int defValue) {
        String value = decrypt(name);
        // A value that fails to decrypt gives defValue; one that decrypts but is not a number
        // throws NumberFormatException.
        return value != null ? Integer.parseInt(value) : defValue;
    }

    @Override
    public long getLong(String name, long defValue) {
        String value = decrypt(name);
        return value != null ? Long.parseLong(value) : defValue;
    }

    @Override
    public float getFloat(String name, float defValue) {
        String value = decrypt(name);
        return value != null ? Float.parseFloat(value) : defValue;
    }

    @Override
    public boolean getBoolean(String name, boolean defValue) {
        String value = decrypt(name);
        // Boolean.parseBoolean gives false for any text other than "true" in any case, so unlike
        // the number getters this never throws.
        return value != null ? Boolean.parseBoolean(value) : defValue;
    }

    @Override
    public boolean contains(String name) {
        // Checks the raw name, so it is true even when the stored value no longer decrypts and
        // getString would return the default.
        return preferences.contains(name);
    }

    @Override
    public SecureEditor edit() {
        return new SecureEditor(preferences.edit());
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        // The SharedPreferences handed to the listener is the underlying one, whose values are the
        // encrypted text, so values must be read back through this class.
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Encrypts each value as it is put. A null string or set removes the name.
     */
    public class SecureEditor implements SharedPreferences.Editor {
        private final SharedPreferences.Editor editor;

        private SecureEditor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        private SecureEditor put(String name, String value) {
            // A null value removes the name, so a later get returns the default and encrypt is
            // never given null.
            if (value == null) {
                editor.remove(name);
            } else {
                editor.putString(name, encrypt(value));
            }
            return this;
        }

        @Override
        public SecureEditor putString(String name, String value) {
            return put(name, value);
        }

        @Override
        public SecureEditor putStringSet(String name, Set<String> values) {
            throw new UnsupportedOperationException("No string sets are stored");
        }

        @Override
        public SecureEditor putInt(String name, int value) {
            return put(name, Integer.toString(value));
        }

        @Override
        public SecureEditor putLong(String name, long value) {
            return put(name, Long.toString(value));
        }

        @Override
        public SecureEditor putFloat(String name, float value) {
            return put(name, Float.toString(value));
        }

        @Override
        public SecureEditor putBoolean(String name, boolean value) {
            return put(name, Boolean.toString(value));
        }

        @Override
        public SecureEditor remove(String name) {
            editor.remove(name);
            return this;
        }

        @Override
        public SecureEditor clear() {
            // With Android's editor, clear is done before the puts of the same edit, whatever
            // order they were called in.
            editor.clear();
            return this;
        }

        @Override
        public boolean commit() {
            return editor.commit();
        }

        @Override
        public void apply() {
            editor.apply();
        }
    }
}
