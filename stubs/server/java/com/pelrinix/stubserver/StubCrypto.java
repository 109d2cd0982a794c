/*
 * Part of a stand-in for the app's server, which cannot be had. The server's side of the
 * encryption in encryption/KeyUtility.java: ECDH P-256 (static and ephemeral), the SHA-256 KDF
 * over the otherInfo, AES-128-GCM with the otherInfo as additional data, in a SecureMessages.
 */
package com.pelrinix.stubserver;

import com.pelrinix.android.encryption.KeyUtility;
import com.pelrinix.android.models.SecureMessages;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.util.Arrays;
import java.util.List;

import javax.crypto.KeyAgreement;

import okio.ByteString;

import org.spongycastle.crypto.engines.AESFastEngine;
import org.spongycastle.crypto.modes.GCMBlockCipher;
import org.spongycastle.crypto.params.AEADParameters;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.util.encoders.Base64;

/**
 * One server key pair lives as long as the instance, so a device must register with and talk to
 * the same instance. Each message key comes from two ECDH secrets joined with the static-static
 * one first, and otherInfo names the sender first. decrypt reads only the first SecureMessage, and
 * encrypt sends a list of one. A wrong key or altered bytes make the GCM tag check in doFinal
 * throw.
 */
class StubCrypto {
    private static final byte[] KDF_CONSTANT = {0, 0, 0, 1};
    private static final byte[] TO_SERVER = {0, 0, 0, 1};
    private static final byte[] TO_DEVICE = {0, 0, 0, 2};
    private static final String SERVER_ID = "vpCloud";

    static {
        // KeyUtility needs the "SC" provider; adding it again is a no-op.
        Security.addProvider(new BouncyCastleProvider());
    }

    final KeyUtility keyUtility = new KeyUtility();
    private final KeyPair serverKeys = keyUtility.createECKeyPair();

    String serverKey() {
        return keyUtility.exportPublicKeyToBase64EncodedString(serverKeys.getPublic());
    }

    /** The plain bytes a device sent, or an exception when they do not decrypt. */
    byte[] decrypt(byte[] body, PublicKey deviceKey, String apiKey) throws Exception {
        SecureMessages messages = keyUtility.getWire().parseFrom(body, SecureMessages.class);
        SecureMessages.SecureMessage message = messages.secureMessage.get(0);
        PublicKey ephemeralKey = keyUtility.createECPublicKey(message.ephemeral_key.toByteArray());
        byte[] secret = concat(agree(serverKeys.getPrivate(), deviceKey), agree(serverKeys.getPrivate(), ephemeralKey));
        byte[] otherInfo = concat(TO_SERVER, apiKey.getBytes(), compressed(ephemeralKey),
                SERVER_ID.getBytes(), compressed(serverKeys.getPublic()));
        return gcm(false, secret, otherInfo, message.encrypted_data.toByteArray());
    }

    /** A SecureMessages for the device, under a fresh ephemeral key. */
    byte[] encrypt(byte[] data, PublicKey deviceKey, String apiKey) throws Exception {
        KeyPair ephemeral = keyUtility.createECKeyPair();
        byte[] secret = concat(agree(serverKeys.getPrivate(), deviceKey), agree(ephemeral.getPrivate(), deviceKey));
        byte[] otherInfo = concat(TO_DEVICE, SERVER_ID.getBytes(), compressed(ephemeral.getPublic()),
                apiKey.getBytes(), compressed(deviceKey));
        SecureMessages.SecureMessage message = new SecureMessages.SecureMessage.Builder()
                .encrypted_data(ByteString.of(gcm(true, secret, otherInfo, data)))
                .ephemeral_key(ByteString.of(compressed(ephemeral.getPublic())))
                .build();
        return new SecureMessages(List.of(message)).toByteArray();
    }

    /** Key = digest bytes 0-15, nonce = bytes 16-27 of SHA-256(1 || secret || otherInfo). */
    private static byte[] gcm(boolean encrypt, byte[] secret, byte[] otherInfo, byte[] input) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(concat(KDF_CONSTANT, secret, otherInfo));
        GCMBlockCipher cipher = new GCMBlockCipher(new AESFastEngine());
        cipher.init(encrypt, new AEADParameters(new KeyParameter(Arrays.copyOf(digest, 16)), 128,
                Arrays.copyOfRange(digest, 16, 28), otherInfo));
        byte[] output = new byte[cipher.getOutputSize(input.length)];
        int length = cipher.processBytes(input, 0, input.length, output, 0);
        length += cipher.doFinal(output, length);
        return Arrays.copyOf(output, length);
    }

    private static byte[] agree(PrivateKey privateKey, PublicKey publicKey) throws Exception {
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH", "SC");
        agreement.init(privateKey);
        agreement.doPhase(publicKey, true);
        return agreement.generateSecret();
    }

    private byte[] compressed(PublicKey key) {
        return Base64.decode(keyUtility.exportPublicKeyToBase64EncodedString(key));
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }
}
