/*
 * Preference screen with one header whose fragment builds a single preference, kept in a named
 * shared-preferences file. The companion strings are mutable and global.
 */
package app.camera2

import android.os.Bundle
import android.preference.Preference
import android.preference.PreferenceActivity
import android.preference.PreferenceFragment

class SettingsActivity : PreferenceActivity() {
    companion object {
        var appName = "CertiEye"
        var noBrainTag = "NoBrainCapture"
    }

    override fun onBuildHeaders(target: MutableList<PreferenceActivity.Header>) {
        super.onBuildHeaders(target)

        // The header carries the fragment class name, which the framework instantiates when the
        // header is chosen.
        val header = Header().apply {
            title = "CertiEye Internal Perference"
            fragment = SettingsFragment::class.java.name
        }
        target.add(header)
    }


    /**
     * Every fragment name passes, including the header's.
     */
    override fun isValidFragment(fragmentName: String?): Boolean = true


    class SettingsFragment : PreferenceFragment() {
        /**
         * Runs on creation: stores into the "CertiEyePreference" file one item with key
         * keyNoBrainCapture, defaulting to false.
         */
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            val manager = preferenceManager
            // The file name is set before the screen and preference are created, so the preference
            // reads and writes that file rather than the default one.
            manager.sharedPreferencesName = "CertiEyePreference"
            val root = preferenceManager.createPreferenceScreen(this.activity)
            val preference = Preference(this.activity)
            preference.key = "keyNoBrainCapture"
            preference.setDefaultValue(false)
            preference.title = "No Brain Capture"
            root.addPreference(preference)
            this.preferenceScreen = root
        }
    }

}
