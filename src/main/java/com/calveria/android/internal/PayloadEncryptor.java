package com.calveria.android.internal;

import android.annotation.SuppressLint;
import android.util.Base64;

import androidx.annotation.NonNull;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * This class does the fingerprint payload encryption obfuscation
 */
public class PayloadEncryptor {

    private final NativeUtils nativeUtils;

    public PayloadEncryptor(NativeUtils nativeUtils) {
        this.nativeUtils = nativeUtils;
    }

    /**
     * Encrypts the given payload using AES/GCM/NoPadding, or the native transformation when available.
     *
     * @param payload    The payload to be encrypted
     * @param iv         The initialization vector used for encryption
     * @param secretKey  The secret key used for encryption
     * @return The encrypted payload as a UTF - 8 string
     */
    @SuppressLint("GetInstance")
    private String encryptAes(@NonNull String payload, byte[] iv,
                              SecretKey secretKey)
            throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // Both paths use the caller's IV and return Base64 text; only the transformation name
        // differs. payload.getBytes() uses the platform default charset, which is UTF-8 on
        // Android.
        if (isNativeEnabled()) {
            IvParameterSpec spec = new IvParameterSpec(iv);
            Cipher aes = Cipher.getInstance(nativeUtils.getPayloadTransformation());
            aes.init(Cipher.ENCRYPT_MODE, secretKey, spec);
            return toUtf8String(base64Encode(aes.doFinal(payload.getBytes())));
        }
        IvParameterSpec spec = new IvParameterSpec(iv);
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, secretKey, spec);
        return toUtf8String(base64Encode(aes.doFinal(payload.getBytes())));
    }

    /**
     * Converts a byte array to a UTF - 8 string
     *
     * @param data The byte array to be converted
     * @return The converted UTF - 8 string
     */
    private String toUtf8String(byte[] data) {
        // Base64 output is plain ASCII, so this conversion never alters it.
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * Loads the public key from a base64 encoded string.
     *
     * @return The loaded public key
     * @throws NoSuchAlgorithmException If the algorithm is not supported
     * @throws InvalidKeySpecException  If the key specification is invalid
     */
    @SuppressLint("GetInstance")
    private PublicKey loadPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        if (isNativeEnabled()) {
            // Whitespace is stripped so that key text split over lines decodes as one X.509
            // encoded key.
            byte[] decoded = base64Decode(nativeUtils.getPb().replaceAll("\\s+", ""));
            X509EncodedKeySpec spec = new X509EncodedKeySpec(decoded);
            return KeyFactory.getInstance(nativeUtils.getKeyFormat()).generatePublic(spec);
        }
        // The built-in key is Base64 encoded twice. The outer decode yields the Base64 key text,
        // and the inner decode yields the X.509 bytes.
        byte[] decoded = base64Decode(toUtf8String(base64Decode("TUlHZk1BMEdDU3FHU0liM0RRRUJBUVVBQTRHTkFEQ0JpUUtCZ1FERzcxTE9WYzRpM2xXUWorQm1PNEQ3NGd1M1VPV2tlN3cybjNqcUxRTFdHZThaM05VVnRCc3hXTE9obHhvenpOOWhNMlJvUUZqaGoySDNZSFNVK2oxK0dzRTlYbFpzYjJaaERLY1FJc0tidzh2RzA3b1laaFl2THRRd21Wb1ZEdVVJdG85dmpQVHI0K1NROTlCZ1E2Yk0zUDRVZCtyenZmcFEvb2ZFWDkvVXhRSURBUUFC"))
                .replaceAll("\\s+", ""));
        X509EncodedKeySpec spec = new X509EncodedKeySpec(decoded);
        return KeyFactory.getInstance("RSA").generatePublic(spec);
    }

    /**
     * Decodes a Base64 encoded string into a byte array
     *
     * @param encoded The Base64 encoded string to be decoded
     * @return The decoded byte array
     */
    private byte[] base64Decode(@NonNull String encoded) {
        // NO_WRAP means no line breaks are expected or produced.
        return Base64.decode(encoded, Base64.NO_WRAP);
    }

    /**
     * Checks if native encryption is enabled.
     *
     * @return True if native encryption is enabled, false otherwise
     */
    private boolean isNativeEnabled() {
        return nativeUtils.isLoaded();
    }

    /**
     * Encodes a string into a byte array using Base64 encoding.
     *
     * @param s The string to be encoded
     * @return The encoded byte array
     */
    private byte[] base64EncodeString(@NonNull String s) {
        return Base64.encode(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Encodes a byte array using Base64 encoding
     *
     * @param data The byte array to be encoded
     * @return The encoded byte array
     */
    private byte[] base64Encode(@NonNull byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }

    /**
     * Encrypts a string using AES/GCM/NoPadding and then encrypts the IV and key using RSA.
     *
     * @param data The string to be encrypted
     * @return The encrypted data as a UTF - 8 string
     */
    @SuppressLint("GetInstance")
    public String encrypt(@NonNull String data) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (isNativeEnabled()) {
            KeyGenerator keyGen = KeyGenerator.getInstance(nativeUtils.getPayloadFormat());
            // A fresh 256-bit key and a random 12-byte IV are made on every call. This means a key
            // and IV pair is never reused, which GCM requires.
            keyGen.init(256);
            SecretKey mKey = keyGen.generateKey();
            byte[] mIv = new byte[12];
            SecureRandom random = new SecureRandom();
            random.nextBytes(mIv);
            String aesResult = encryptAes(data, mIv, mKey);
            String formatKey = toUtf8String(base64Encode(mKey.getEncoded()));
            // IV and key are joined as "base64(iv):base64(key)" and RSA-encrypted together. That
            // is 16 + 1 + 44 = 61 bytes, which must fit the OAEP SHA-1 limit of modulus bytes
            // minus 42.
            String rsaResult = encryptRsa((toUtf8String(base64Encode(mIv)) + ":" + formatKey).getBytes());
            // The result is Base64 of "aesResult:rsaResult". Neither half can contain ':' because
            // the Base64 alphabet lacks it, so a receiver can split on the single colon.
            return toUtf8String(base64EncodeString(aesResult + ":" + rsaResult));
        }
        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        keyGen.init(256);
        SecretKey mKey = keyGen.generateKey();
        byte[] mIv = new byte[12];
        SecureRandom random = new SecureRandom();
        random.nextBytes(mIv);
        String aesResult = encryptAes(data, mIv, mKey);
        String formatKey = toUtf8String(base64Encode(mKey.getEncoded()));
        String rsaResult = encryptRsa((toUtf8String(base64Encode(mIv)) + ":" + formatKey).getBytes());
        return toUtf8String(base64EncodeString(aesResult + ":" + rsaResult));
    }

    /**
     * Encrypts data using RSA.
     *
     * @param data The data to be encrypted
     * @return The encrypted data as a UTF - 8 string
     */
    @SuppressLint("GetInstance")
    public String encryptRsa(byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The matching private key must decrypt with OAEP SHA-1/MGF1 padding. The public key is
        // parsed again on every call.
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, loadPublicKey());
        return toUtf8String(base64Encode(rsa.doFinal(data)));
    }
}
