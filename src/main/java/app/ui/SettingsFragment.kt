/*
 * Shows the settings screen from the preference XML, always loaded from the root.
 */
package app.ui

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import p.niska.core.R

class SettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preference, null)
    }
}
