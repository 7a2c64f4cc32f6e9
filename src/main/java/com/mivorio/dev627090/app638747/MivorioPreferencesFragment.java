package com.mivorio.dev627090.app638747;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    /**
     * Final and empty, so subclasses cannot add behavior to onCreatePreferences().
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
