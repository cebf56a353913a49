/*
 * Shows the settings screen from the preferences XML and hooks its shareit entry to ShareListener;
 * the XML must define that key, or findPreference returns null.
 */
package ksm.plylab.Util;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import ksm.plylab.Gaiawllp.R;

public final class KsmPreferenceActivity extends PreferenceActivity {
	@SuppressWarnings("deprecation")
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        
        findPreference("shareit").setOnPreferenceClickListener(new ShareListener(this));
	}
}
