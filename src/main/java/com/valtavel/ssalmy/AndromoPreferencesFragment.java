package com.valtavel.ssalmy;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

	/**
	 * The empty body means this fragment does nothing when a() is called.
	 */
	@Override
	public final void a() {
	}

}
