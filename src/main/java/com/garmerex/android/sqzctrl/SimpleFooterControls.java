package com.garmerex.android.sqzctrl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The footer of the tablet player and jukebox views: the controls of FooterControls in the
 * smaller footer_simple layout.
 */
public class SimpleFooterControls extends FooterControls {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.footer_simple, container, false);
        setupViews(v);
        return v;
    }
}
