/*
 * Implements the device side of ECDH-based message encryption on the P-256 curve through the
 * Spongy Castle provider, plus key import/export and zlib helpers. encryptData and decryptData
 * each combine a static secret with a per-message ephemeral ECDH secret. The static secret comes
 * from the device private key and the server public key; it is cached in staticSecret and shared
 * by both directions. The combined secret is hashed with SHA-256 together with direction-specific
 * metadata from buildOtherInfo, and the digest is split into an AES-128 key and a 96-bit GCM
 * nonce. The same metadata bytes go to GCM as additional authenticated data. KeyChain supplies the
 * keys and calls clearStaticSecret when it clears them.
 */
package com.pelrinix.android.encryption;

import com.pelrinix.android.models.SecureMessages;
import com.squareup.wire.Wire;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.KeyAgreement;

import okio.ByteString;

import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.engines.AESFastEngine;
import org.spongycastle.crypto.modes.GCMBlockCipher;
import org.spongycastle.crypto.params.AEADParameters;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.jce.ECNamedCurveTable;
import org.spongycastle.jce.interfaces.ECPointEncoder;
import org.spongycastle.jce.interfaces.ECPublicKey;
import org.spongycastle.jce.spec.ECParameterSpec;
import org.spongycastle.jce.spec.ECPublicKeySpec;
import org.spongycastle.math.ec.ECPoint;
import org.spongycastle.util.encoders.Base64;

public class KeyUtility {

    private static final String KEYGEN_ALG = "ECDH";
    private static final String PROVIDER = "SC"; //spongy castle
    private static final String CURVE_NAME = "secp256r1"; // NIST P-256 curve
    /**
     * Fed to SHA-256 ahead of the shared secret in createSecretWithKDF.
     */
    private static final byte[] FIXED_KDF_CONSTANT = {0x00, 0x00, 0x00, 0x01};
    /**
     * The diversifiers lead the metadata and give each direction its own key and nonce: 1 for data
     * sent to the server, 2 for data received from it.
     */
    private static final byte[] DIVERSIFIER_TO_SERVER = {0x00, 0x00, 0x00, 0x01};
    private static final byte[] DIVERSIFIER_TO_DEVICE = {0x00, 0x00, 0x00, 0x02};
    /**
     * Serves as the server's identity string in the metadata. It is the receiver ID when
     * encrypting and the sender ID when decrypting; the API key fills the other role.
     */
    private static final String SERVER_ID = "vpCloud";

    /**
     * Created once in the constructor and reused by every public and private key import.
     */
    private KeyFactory keyFactory;
    // Static part of the shared secret, cached between messages
    private byte[] staticSecret;
    private Wire wire;



    public KeyUtility(){
        try {
            keyFactory = KeyFactory.getInstance(KEYGEN_ALG, PROVIDER);
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            e.printStackTrace();
        }
        wire = new Wire();
    }


    public String exportPrivateKeyToBase64EncodedString(PrivateKey privKey){
        if (privKey == null) {
            return null;
        }
        // getEncoded on an EC private key yields its PKCS#8 encoding, which matches the
        // PKCS8EncodedKeySpec used by createECPrivateKey.
        byte[] encoding = privKey.getEncoded();
        return Base64.toBase64String(encoding);
    }

    public String exportPublicKeyToBase64EncodedString(PublicKey pubKey){
        if(pubKey == null) {
            return null;
        }
        // Public keys are exported compressed rather than X.509-encoded, so the string holds a
        // bare curve point that createECPublicKey(byte[]) decodes.
        byte[] comp = compressECPublicKey(pubKey);
        return Base64.toBase64String(comp);
    }


    /**
     * Generates a fresh P-256 key pair seeded from a new SecureRandom; encryptData uses one pair
     * per message as its ephemeral key.
     */
    public KeyPair createECKeyPair(){

        KeyPairGenerator generator = null;
        ECGenParameterSpec ecGenSpec = new ECGenParameterSpec(CURVE_NAME);

        try {
            generator = KeyPairGenerator.getInstance(KEYGEN_ALG, PROVIDER);
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            e.printStackTrace();
        }

        KeyPair keyPair = null;
        try {
            generator.initialize(ecGenSpec, new SecureRandom());
            keyPair = generator.generateKeyPair();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        return keyPair;
    }


    public PublicKey createECPublicKey(String pubKeyBase64Encoded){
        if (pubKeyBase64Encoded == null) {
            return null;
        }
        return createECPublicKey(Base64.decode(pubKeyBase64Encoded));
    }

    public PublicKey createECPublicKey(byte[] pubKeyBytes) {

        ECParameterSpec spec = ECNamedCurveTable.getParameterSpec(CURVE_NAME);
        // decodePoint reads a SEC1-encoded point, such as the 33-byte compressed form from
        // compressECPublicKey or the 65-byte uncompressed form.
        ECPoint publicPoint = spec.getCurve().decodePoint(pubKeyBytes); // Q

        ECPublicKeySpec pubSpec = new ECPublicKeySpec(publicPoint, spec);
        PublicKey pubKey = null;
        try {
            pubKey = keyFactory.generatePublic(pubSpec);
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }

        return pubKey;
    }



    public PrivateKey createECPrivateKey(String privateKeyBase64Encoded){
        if (privateKeyBase64Encoded == null) {
            return null;
        }
        return createECPrivateKey(Base64.decode(privateKeyBase64Encoded));
    }

    /**
     * Returns null for null bytes or an invalid PKCS#8 spec. The String overload returns null for
     * a null string before any decoding.
     */
    public PrivateKey createECPrivateKey(byte[] privateKeyBytes){

        PrivateKey priv = null;
        if(privateKeyBytes != null) {
            PKCS8EncodedKeySpec kspec = new PKCS8EncodedKeySpec(privateKeyBytes);
            try {
                priv = keyFactory.generatePrivate(kspec);
            } catch (InvalidKeySpecException e) {
                e.printStackTrace();
            }
        }
        return priv;
    }


    /**
     * Compresses to zlib format with default Deflater settings, and returns null if writing fails.
     */
    public byte[] zlibCompress(byte[] data){
        ByteArrayOutputStream compressedData = new ByteArrayOutputStream();
        byte[] compressedBuffer;
        DeflaterOutputStream compressor = new DeflaterOutputStream(compressedData, new Deflater());
        try {
            compressor.write(data);
            // Closing the deflater stream finishes the compressed data and writes the zlib
            // trailer, so it has to come before toByteArray; otherwise the output would be
            // incomplete.
            compressor.close();
            compressedBuffer = compressedData.toByteArray();
            compressedData.close();
        } catch (IOException e) {
            compressedBuffer = null;
            e.printStackTrace();
        }
        return compressedBuffer;
    }

    public String zlibDecompress(byte[] dataToDecompress){
        String decompressedString= null;

        ByteArrayInputStream dataAsInputStream = new ByteArrayInputStream(dataToDecompress);

        InflaterInputStream inflater = new InflaterInputStream(dataAsInputStream);
        ByteArrayOutputStream decompressedData = new ByteArrayOutputStream();

        try {
            int nextByte;
            // Reads one byte at a time until the inflater reports end of stream. Input that is not
            // valid zlib raises a ZipException, an IOException, and the method then returns null.
            while ((nextByte = inflater.read()) != -1) {
                decompressedData.write(nextByte);
            }

            final byte[] raw = decompressedData.toByteArray();
            // Decodes with the platform default charset, unlike decryptData, which names UTF-8.
            decompressedString = new String(raw);

            dataAsInputStream.close();
            inflater.close();
            decompressedData.close();
        } catch (IOException e) {
            e.printStackTrace();
            decompressedString = null;
        }

        return decompressedString;

    }


    /**
     * Returns a SecureMessages list holding one message. It carries the GCM ciphertext with its
     * 16-byte tag and the compressed ephemeral public key, which the receiver needs to repeat the
     * ephemeral ECDH.
     */
    public SecureMessages encryptData(byte[] dataBytes, KeyChain keyChain) {

        PrivateKey devicePrivateKey = keyChain.getDevicePrivateKey();
        PublicKey serverPublicKey = keyChain.getServerPublicKey();
        String apiKey = keyChain.getApiKey();

        // Create ephemeral keys
        KeyPair ephemeralKeys = createECKeyPair();
        // Compute shared secret
        if(staticSecret == null) { // Static part is computed once and cached
            // Device private with server public is the same ECDH value whichever side computes it.
            // So one cached result serves both encryptData and decryptData until clearStaticSecret
            // resets it.
            staticSecret = computeSecret(devicePrivateKey, serverPublicKey);
        }
        // P-256 ECDH yields 32 bytes, so the concatenation on the next line is 64 bytes, static
        // part first; the KDF output depends on that order.
        byte[] ephemeralSecret = computeSecret(ephemeralKeys.getPrivate(), serverPublicKey);
        byte[] sharedSecret = concatByteArrays(staticSecret, ephemeralSecret); // Concat shared secret
        // Here the server is the receiver and the API key is the sender ID. decryptData swaps both
        // roles and uses the other diversifier, so the two directions derive different keys from
        // the same secrets.
        byte[] finalSecret = createSecretWithKDF(serverPublicKey, ephemeralKeys.getPublic(), SERVER_ID, apiKey,
                DIVERSIFIER_TO_SERVER, sharedSecret); // Session key
        // The SHA-256 digest is 32 bytes, so the remaining bytes 28 to 31 are left unused.
        byte[] AESkey = Arrays.copyOf(finalSecret, 16); // 16 first bytes, create 128 bit key
        byte[] AESIV = Arrays.copyOfRange(finalSecret, 16, 28); // bytes 16 to 27, create AEAD 96 bit nonce
        // The GCM additional data is the same otherInfo the KDF hashed, so any change to the
        // identities or keys makes tag verification fail.
        byte[] additionalData = buildOtherInfo(DIVERSIFIER_TO_SERVER, serverPublicKey, ephemeralKeys.getPublic(),
                SERVER_ID, apiKey);
        byte[] encryptedData = runAESGCM(dataBytes, true, AESkey, AESIV, additionalData);
        byte[] compressedPublicKey = compressECPublicKey(ephemeralKeys.getPublic());

        SecureMessages.SecureMessage secureMessage = new SecureMessages.SecureMessage.Builder()
                .encrypted_data(ByteString.of(encryptedData))
                .ephemeral_key(ByteString.of(compressedPublicKey))
                .build();

        ArrayList<SecureMessages.SecureMessage> secureMessageArrayList = new ArrayList<>();
        secureMessageArrayList.add(secureMessage);
        SecureMessages secureMessages = new SecureMessages(secureMessageArrayList);

        return secureMessages;
    }


    /**
     * Mirrors encryptData in the to-device direction: the ephemeral key comes from the message and
     * the device private key is used in both ECDH steps. Returns null when the tag check fails,
     * because runAESGCM then yields null and the NullPointerException from new String is caught.
     */
    public String decryptData(SecureMessages.SecureMessage message, KeyChain keyChain) {

        // Get data from message object
        byte[] encryptedData = message.encrypted_data.toByteArray();
        byte[] ephemeralKey = message.ephemeral_key.toByteArray();

        // Get device keys
        PrivateKey devicePrivateKey = keyChain.getDevicePrivateKey();
        PublicKey devicePublicKey = keyChain.getDevicePublicKey();
        PublicKey serverPublicKey = keyChain.getServerPublicKey();

        // Get ephemeral key
        PublicKey ephemeralPublicKey = createECPublicKey(ephemeralKey);

        // Compute shared secret
        if(staticSecret == null) {
            staticSecret = computeSecret(devicePrivateKey, serverPublicKey);
        }
        // The device private key with the sender's ephemeral public key gives the same value the
        // sender got from its ephemeral private key and the device public key.
        byte[] ephemeralSecret = computeSecret(devicePrivateKey, ephemeralPublicKey);
        byte[] sharedSecret = concatByteArrays(staticSecret, ephemeralSecret); // Concat secrets

        String apiKey = keyChain.getApiKey();
        // Here the device public key and API key are the receiver side, SERVER_ID is the sender,
        // and DIVERSIFIER_TO_DEVICE is used. These must match the sender's choices exactly or the
        // tag check fails.
        byte[] finalSecret = createSecretWithKDF(devicePublicKey, ephemeralPublicKey, apiKey, SERVER_ID,
                DIVERSIFIER_TO_DEVICE, sharedSecret); // Session key
        byte[] AESkey = Arrays.copyOf(finalSecret, 16); // 16 first bytes, create 128 bit key
        byte[] AESIV = Arrays.copyOfRange(finalSecret, 16, 28); // bytes 16 to 27, create AEAD nonce
        byte[] additionalData = buildOtherInfo(DIVERSIFIER_TO_DEVICE, devicePublicKey, ephemeralPublicKey,
                apiKey, SERVER_ID);

        byte[] realData =
                runAESGCM(encryptedData, false, AESkey, AESIV, additionalData);

        String returnData = null;
        try {
            returnData = new String(realData, "UTF-8"); // Internal string is UTF-8
        } catch (NullPointerException | UnsupportedEncodingException e) {
           e.printStackTrace();
        }

        return returnData;
    }


    /**
     * Has to be called whenever the device or server key changes; otherwise the value cached from
     * the old keys keeps being used.
     */
    public void clearStaticSecret() {
        staticSecret = null;
    }

    public Wire getWire() {
        return wire;
    }

    /**
     * The casts require a Spongy Castle EC public key. The rebuilt point carries no curve and is
     * used only to produce the compressed encoding.
     */
    private byte[] compressECPublicKey(PublicKey publicKey) {
        // convert to compressed format (i.e. only x-coordinate stored)
        ECPublicKey ecPubKey = (ECPublicKey) publicKey;
        ((ECPointEncoder)ecPubKey).setPointFormat("COMPRESSED");
        // remove y-coordinate from public key point encoding
        ECPoint ecPointQ = ecPubKey.getQ();
        // For P-256, getEncoded then gives 33 bytes: a prefix byte 0x02 or 0x03 for the parity of
        // y, followed by the 32-byte x.
        ECPoint ecPoint = new ECPoint.Fp(null, ecPointQ.getX(), ecPointQ.getY(), true);

        return ecPoint.getEncoded();
    }


    /**
     * Runs one ECDH agreement and returns the raw shared secret, 32 bytes on P-256. Returns null
     * if the provider or a key is rejected.
     */
    private byte[] computeSecret(PrivateKey privKey, PublicKey pubKey) {

        byte[] secret = null;
        try  {
            KeyAgreement ka = KeyAgreement.getInstance(KEYGEN_ALG, PROVIDER);
            ka.init(privKey);
            ka.doPhase(pubKey, true);
            secret = ka.generateSecret();
        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidKeyException e) {
            e.printStackTrace();
        }

        return secret;
    }


    /**
     * Returns a new array holding a's bytes followed by b's. For example, lengths 4 and 7 give 11
     * bytes, with b starting at index 4. Neither argument may be null.
     */
    private byte[] concatByteArrays(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        for (int i=0;i<result.length;i++) {
            result[i] = (i < a.length) ? a[i] : b[i-a.length];
        }
        return result;
    }


    /**
     * Computes SHA-256(FIXED_KDF_CONSTANT || sharedSecret || otherInfo) and returns the 32-byte
     * digest, or null if SHA-256 is unavailable.
     */
    private byte[] createSecretWithKDF(PublicKey receiverPubkey, PublicKey senderPubkey, String receiverId,
                                       String senderId, byte[] diversifier, byte[] sharedSecret) {

        byte[] finalSecret = null;
        try {
            MessageDigest sha256md = MessageDigest.getInstance("SHA-256");

            // start with public constant
            sha256md.update(FIXED_KDF_CONSTANT);

            // add shared secret
            sha256md.update(sharedSecret);

            // appends additional metadata to the calculation to bind the resulting key to the specific transaction
            byte[] additionalData = buildOtherInfo(diversifier, receiverPubkey, senderPubkey, receiverId, senderId);

            sha256md.update(additionalData);

            finalSecret = sha256md.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return finalSecret;
    }


    /**
     * Layout is the diversifier (4 bytes), the sender ID bytes, the compressed sender key (33),
     * the receiver ID bytes, then the compressed receiver key (33). For example, with sender ID
     * "vpCloud" (7 bytes) and an n-byte API key, the result is 77 + n bytes. Both IDs must be
     * non-null; getBytes uses the platform default charset.
     */
    private byte[] buildOtherInfo(byte[] diversifier, PublicKey receiverPubKey, PublicKey senderPubKey, String receiverId, String senderId) {

        byte[] otherInfo = Arrays.copyOf(diversifier, diversifier.length);

        // Add sender ID;
        otherInfo = concatByteArrays(otherInfo, senderId.getBytes());

        // Add compressed sender ephemeral public key
        byte[] compressedSenderPublicKey = compressECPublicKey(senderPubKey);
        otherInfo = concatByteArrays(otherInfo, compressedSenderPublicKey);

        // Add receiver ID
        otherInfo = concatByteArrays(otherInfo, receiverId.getBytes());

        // Add compressed receiver public key
        byte[] compressedReceiverPublicKey = compressECPublicKey(receiverPubKey);
        otherInfo = concatByteArrays(otherInfo, compressedReceiverPublicKey);

        return otherInfo;
    }


    /**
     * Uses a 128-bit tag. Encryption appends it after the ciphertext; decryption expects it as the
     * last 16 input bytes and checks it, returning null on failure.
     */
    private byte[] runAESGCM(byte[] input, boolean encrypt, byte[] key, byte[] nonce, byte[] additionalData) {

        AEADParameters parameters = new AEADParameters(new KeyParameter(key), 128, nonce, additionalData);
        final AESFastEngine engine = new AESFastEngine();
        GCMBlockCipher cipher = new GCMBlockCipher(engine);

        cipher.init(encrypt, parameters);

        byte[] result;
        // GCM appends a 16 byte authentication tag
        if(encrypt) {
            result = new byte[input.length + 16];
        }
        else {
            // An input shorter than 16 bytes makes this size negative, and the array creation
            // throws.
            result = new byte[input.length - 16];
        }

        // processBytes may hold back part of the input, such as the trailing tag when decrypting,
        // so doFinal writes the rest starting at the count returned here.
        int noOfBytesWritten = cipher.processBytes(input, 0, input.length, result, 0);

        try {
            // doFinal appends the tag on encryption or verifies it on decryption. result is
            // already sized exactly, so the count it returns is not needed.
            cipher.doFinal(result, noOfBytesWritten);
        } catch (InvalidCipherTextException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }



}
