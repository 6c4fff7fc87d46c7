// Stand-in for the analytics SDK's tracker (the name the code calls), which no package registry serves.
// It records and sends nothing.
package com.google.analytics.tracking.android;

public class bm {
    public void a(String category, String action, String label, Long value) {
    }

    public void a() {
    }

    public void c(String view) {
    }
}
