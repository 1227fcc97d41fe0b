package app.camera2

import android.os.Bundle
import android.os.PersistableBundle
import android.preference.Preference
import android.preference.PreferenceActivity
import android.preference.PreferenceFragment

class SettingsActivity : PreferenceActivity() {
    /**
     * Mutable shared names, changeable at runtime by any caller.
     */
    companion object {
        var appName = "CertiEye"
        var noBrainTag = "NoBrainCapture"
    }

    override fun onBuildHeaders(target: MutableList<PreferenceActivity.Header>) {
        super.onBuildHeaders(target)

        val pha = Header().apply {
            title = "CertiEye Internal Perference"
            fragment = SettingsFragment::class.java.name
        }
        target.add(pha)
    }

    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState, persistentState)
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
            manager.sharedPreferencesName = "CertiEyePreference"
            val root = preferenceManager.createPreferenceScreen(this.activity)
            SettingsActivity.noBrainTag
            val sp = Preference(this.activity)
            sp.key = "keyNoBrainCapture"
            sp.setDefaultValue(false)
            sp.title = "No Brain Capture"
            root.addPreference(sp)
            this.preferenceScreen = root
        }
    }

}
