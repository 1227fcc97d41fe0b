/*
 * Settings screen on the platform's PreferenceActivity with no added behaviour.
 */
package app.camera2

import android.preference.PreferenceActivity

class PreferencesActivity : PreferenceActivity()
