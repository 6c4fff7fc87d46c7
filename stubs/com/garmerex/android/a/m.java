// Stand-in for the in-app billing helper's IabResult (the obfuscated name the code calls), which
// no package registry serves.
package com.garmerex.android.a;

public class m {
    private final int response;
    private final String message;

    public m(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int a() {
        return response;
    }

    public String b() {
        return message;
    }

    public boolean c() {
        return response == 0;
    }
}
