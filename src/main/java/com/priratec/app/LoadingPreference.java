package com.priratec.app;

import android.content.Context;
import android.preference.Preference;

/**
 * A preference row that only swaps its layout for a loading placeholder.
 */
public class LoadingPreference extends Preference {
    public LoadingPreference(Context context) {
        super(context);
        setLayoutResource(R.layout.preference_loading_placeholder);
    }
}
