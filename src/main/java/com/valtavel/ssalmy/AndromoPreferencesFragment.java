package com.valtavel.ssalmy;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

	/**
	 * The empty body means this fragment does nothing when onCreatePreferences() is called.
	 */
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}

}
