/*
 * Opens the two settings activities and the AndroidX settings fragment. SettingsActivity is first
 * shown as a header list. The first header's fragment name is passed back through
 * EXTRA_SHOW_FRAGMENT to open the framework SettingsFragment, whose checkbox preference is found
 * by key and written through its editor. The AndroidX SettingsFragment is added to a plain
 * activity, and a click on its checkbox should be stored in the fragment's shared preferences.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.preference.PreferenceActivity
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.CheckBoxPreference
import app.camera2.PreferencesActivity
import app.camera2.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun settingsActivityOpensItsFragmentThroughTheHeader() {
        val headers = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Item 0 of the list adapter is the first header.
        val header = headers.listAdapter.getItem(0) as PreferenceActivity.Header
        assertEquals("CertiEye Internal Perference", header.title)

        val intent = Intent(context, SettingsActivity::class.java).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, header.fragment)
        val screen = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        // Opening the header's fragment should leave exactly one fragment in the framework
        // fragment manager.
        val fragment = screen.fragmentManager.fragments.single() as SettingsActivity.SettingsFragment
        val preference = fragment.findPreference("keyNoBrainCapture")
        assertEquals("No Brain Capture", preference.title)

        // The value is written through the preference's own editor and then read back from the
        // named preferences file. This shows which file the framework screen stores to.
        preference.editor.putBoolean(preference.key, true).commit()
        assertTrue(context.getSharedPreferences("CertiEyePreference", Context.MODE_PRIVATE).getBoolean("keyNoBrainCapture", false))
    }

    @Test
    fun preferencesActivityOpens() {
        val activity = Robolectric.buildActivity(PreferencesActivity::class.java).setup().get()
        assertFalse(activity.isFinishing)
        // The activity has not finished and its list view is on screen.
        assertTrue(activity.listView.isShown)
    }

    @Test
    fun settingsFragmentShowsAndStoresThePreferenceXml() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = SettingsFragment()
        // commitNow creates the fragment, and with it the preference screen, before findPreference
        // runs. A plain commit would leave the lookup empty until the looper ran.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val preference = fragment.findPreference<CheckBoxPreference>("keyNoBrainCapture")!!
        assertEquals("No Brain Capture", preference.title)

        // The checkbox starts unchecked, so one click sets it to true and stores it.
        preference.performClick()
        assertTrue(fragment.preferenceManager.sharedPreferences.getBoolean("keyNoBrainCapture", false))
    }
}
