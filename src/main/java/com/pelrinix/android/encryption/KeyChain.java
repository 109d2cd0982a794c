/*
 * Holds the device's EC key pair, the server's EC public key and an API key in memory, and mirrors
 * each one into SecurePreferences so they survive restarts. The constructor reads the four
 * preference entries back and rebuilds the key objects through KeyUtility. Each setter updates its
 * field first and then writes a Base64 form, or null. Private keys are stored as PKCS#8 and public
 * keys as compressed points. clearAllKeys also tells the shared KeyUtility to drop its cached
 * static secret, because that secret was derived from the keys being cleared.
 */
package com.pelrinix.android.encryption;

import com.pelrinix.android.prefs.SecurePreferences;

import java.security.PrivateKey;
import java.security.PublicKey;

/*
Wrapper for obtaining and storing keys in a secure manner.
*/
public class KeyChain {
    private SecurePreferences securePreferences;
    private KeyUtility keyUtility;
    private String apiKey;
    private PrivateKey devicePrivateKey;
    private PublicKey devicePublicKey;
    private PublicKey serverPublicKey;

    /**
     * Missing entries leave the matching field null. Because loading goes through the setters,
     * each loaded value is written straight back to preferences. The API key setter runs even when
     * the stored value is null.
     */
    public KeyChain(SecurePreferences preferences, KeyUtility keyUtility) {
        securePreferences = preferences;
        this.keyUtility = keyUtility;
        String devicePublicKeyString = securePreferences.getString("PREF_DEVICE_PUBLIC_KEY", null);
        if (devicePublicKeyString != null) {
            setDevicePublicKey(keyUtility.createECPublicKey(devicePublicKeyString));
        }

        String devicePrivateKeyString = securePreferences.getString("PREF_DEVICE_PRIVATE_KEY", null);
        if (devicePrivateKeyString != null) {
            setDevicePrivateKey(keyUtility.createECPrivateKey(devicePrivateKeyString));
        }

        String serverPublicKeyString = securePreferences.getString("PREF_SERVER_PUBLIC_KEY", null);
        if (serverPublicKeyString != null) {
            setServerPublicKey(keyUtility.createECPublicKey(serverPublicKeyString));
        }

        setApiKey(securePreferences.getString("PREF_API_KEY", null));
    }

    /**
     * The public keys in full; the device private key and the API key are secrets, so only whether
     * they are set.
     */
    @Override
    public String toString() {
        return "KeyChain: " +
                "\nDevice Public Key = " + securePreferences.getString("PREF_DEVICE_PUBLIC_KEY", null) +
                "\nDevice Private Key set = " + (devicePrivateKey != null) +
                "\nServer Public Key = " + securePreferences.getString("PREF_SERVER_PUBLIC_KEY", null) +
                "\nApi Key set = " + (apiKey != null);
    }

    /**
     * Runs all four setters with null, which empties both memory and preferences. It then resets
     * KeyUtility's cached static secret, which encryptData and decryptData would otherwise keep
     * using with the old keys.
     */
    public void clearAllKeys() {
        setDevicePublicKey(null);
        setDevicePrivateKey(null);
        setServerPublicKey(null);
        setApiKey(null);
        keyUtility.clearStaticSecret();
    }

    /**
     * The device public key is not tested here. These three are what encryptData reads: the
     * private key and server key for the ECDH secrets, and the API key as the sender ID.
     */
    public boolean isDeviceRegistered() {
        return apiKey != null && serverPublicKey != null && devicePrivateKey != null;
    }

    public PrivateKey getDevicePrivateKey() {
        return devicePrivateKey;
    }

    /**
     * The field is assigned before exporting, so getDevicePrivateKey reflects the change at once.
     * A non-null key is stored as the Base64 of its getEncoded bytes, the PKCS#8 form that
     * createECPrivateKey parses back.
     */
    public void setDevicePrivateKey(PrivateKey privateKey) {
        this.devicePrivateKey = privateKey;
        SecurePreferences.SecureEditor securePreferencesEditor = (SecurePreferences.SecureEditor) securePreferences.edit();
        if (devicePrivateKey != null) {
            String base64EncodedKey = keyUtility.exportPrivateKeyToBase64EncodedString(devicePrivateKey);
            securePreferencesEditor.putString("PREF_DEVICE_PRIVATE_KEY", base64EncodedKey);
        } else {
            securePreferencesEditor.putString("PREF_DEVICE_PRIVATE_KEY", null);
        }
        securePreferencesEditor.apply();
    }

    public PublicKey getDevicePublicKey() {
        return devicePublicKey;
    }

    public void setDevicePublicKey(PublicKey publicKey) {
        this.devicePublicKey = publicKey;
        SecurePreferences.SecureEditor securePreferencesEditor = (SecurePreferences.SecureEditor) securePreferences.edit();
        if (devicePublicKey != null) {
            // Stored as the Base64 of the 33-byte compressed point, which
            // createECPublicKey(String) decodes on the next construction.
            String base64EncodedKey = keyUtility.exportPublicKeyToBase64EncodedString(devicePublicKey);
            securePreferencesEditor.putString("PREF_DEVICE_PUBLIC_KEY", base64EncodedKey);
        } else {
            securePreferencesEditor.putString("PREF_DEVICE_PUBLIC_KEY", null);
        }
        securePreferencesEditor.apply();
    }

    public PublicKey getServerPublicKey() {
        return serverPublicKey;
    }

    public void setServerPublicKey(PublicKey publicKey) {
        this.serverPublicKey = publicKey;
        SecurePreferences.SecureEditor securePreferencesEditor = (SecurePreferences.SecureEditor) securePreferences.edit();
        if (serverPublicKey != null) {
            String base64EncodedKey = keyUtility.exportPublicKeyToBase64EncodedString(serverPublicKey);
            securePreferencesEditor.putString("PREF_SERVER_PUBLIC_KEY", base64EncodedKey);
        } else {
            securePreferencesEditor.putString("PREF_SERVER_PUBLIC_KEY", null);
        }
        securePreferencesEditor.apply();
    }

    public String getApiKey() {
        return apiKey;
    }

    /**
     * Unlike the key setters, the string is stored as given with no conversion, including null.
     */
    public void setApiKey(String key) {
        this.apiKey = key;
        SecurePreferences.SecureEditor securePreferencesEditor = (SecurePreferences.SecureEditor) securePreferences.edit();
        securePreferencesEditor.putString("PREF_API_KEY", apiKey);
        securePreferencesEditor.apply();
    }
}
