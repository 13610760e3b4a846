package com.norlaren.android.advisor.upgrade;

/**
 * Decodes the Base64 text UpgradeVerifier reads, through the platform's decoder.
 */
public class Base64 {
    private Base64() {}

    public static byte[] decode(String s) throws Base64DecoderException {
        try {
            return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
