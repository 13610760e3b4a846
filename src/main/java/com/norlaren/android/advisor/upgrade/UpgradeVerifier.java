package com.norlaren.android.advisor.upgrade;

import android.text.TextUtils;

import com.norlaren.android.advisor.utils.Log;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks RSA signatures on purchase data against the embedded public key.
 */
public class UpgradeVerifier {

    private static final String TAG = "UpgradeVerifier";

    /**
     * Base64 text of an X.509-encoded RSA public key. It is decoded again on every verifyPurchase
     * call.
     */
    public static final String APPKEY = "MIIBIjANBgkqhkiG9w0ZKCJAULCZMQ5DZCQLUzLNYTGS098lnkA/fhfZkVd1uJ1V6HJLB8oMLuM6EwPOV5IR4uc4E+K4lbzKlDixDnSqGRUj3i8rZTgK7c7AKsTkHqVcYLAnwfcwUV00GT3C5VDqmcIoC/1EDDsaYL8uWe/UCAZuRBtvhu0ioJpkVKzAt/ChYvMGGayJybsZWnvLg6VNFogPLiBwMGAjPJoJHxdNhCRPcymOyEkIvUHPerxNj2fjPqfmbB8v7yKEznHWVdsmHFp9lhY+0V5feCp6KJjqffw2hLpDItwMAeu7FsqFWhi+cGLjgjO76ro3BD4wKqA4+Pt0X3IB02LvhfuaW+ML8hXqKob4bHh8oSPLayZVGo0ceVCFBEBD";
    /**
     * Must match the algorithm used to create the signatures, or every valid signature fails.
     */
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    private static final String KEY_FACTORY_ALGORITHM = "RSA";

    /**
     * Checks that the data was signed with the private key corresponding to the
     * public key specified above.
     *
     * @param signedData signed data
     * @param signature  Base64-encoded signature
     * @return True if the signature is valid.
     */

    public static boolean verifyPurchase(String signedData, String signature) {
        // Null or empty input returns false before any key work is done.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.e(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        // A key that cannot be decoded throws IllegalArgumentException here, rather than returning
        // false.
        PublicKey key = UpgradeVerifier.generatePublicKey(APPKEY);
        return UpgradeVerifier.verify(key, signedData, signature);
    }

    /**
     * Generates a PublicKey instance from a string containing the
     * Base64-encoded public key.
     *
     * @param encodedPublicKey Base64-encoded public key
     * @throws IllegalArgumentException if encodedPublicKey is invalid
     */
    public static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide an RSA KeyFactory, so this case is treated as
            // unrecoverable.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            Log.e(TAG, "Invalid key specification.");
            throw new IllegalArgumentException(e);
        } catch (Base64DecoderException e) {
            Log.e(TAG, "Base64 decoding failed.");
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Verifies that the signature from the server matches the computed
     * signature on the data.  Returns true if the data is correctly signed.
     *
     * @param publicKey    public key associated with the developer account
     * @param signedData   signed data from server
     * @param signature    server signature
     * @return true if the data and signature match
     */
    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        try {
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            // getBytes uses the default charset, UTF-8 on Android. The bytes must equal those that
            // were signed.
            sig.update(signedData.getBytes());
            // Malformed Base64 in the signature ends in the Base64DecoderException branch and
            // returns false.
            if (!sig.verify(Base64.decode(signature))) {
                Log.e(TAG, "Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
            Log.e(TAG, "Invalid key specification.");
        } catch (SignatureException e) {
            Log.e(TAG, "Signature exception.");
        } catch (Base64DecoderException e) {
            Log.e(TAG, "Base64 decoding failed.");
        }
        // Every exception path ends here, so verify reports failure as false rather than throwing.
        return false;
    }
}
