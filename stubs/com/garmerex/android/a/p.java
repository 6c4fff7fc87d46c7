// Stand-in for the in-app billing helper's Security (the obfuscated name the code calls), which no
// package registry serves. No key is made, so no signature is ever verified.
package com.garmerex.android.a;

public class p {
    public static boolean a(String base64PublicKey, String signedData, String signature) {
        return false;
    }
}
