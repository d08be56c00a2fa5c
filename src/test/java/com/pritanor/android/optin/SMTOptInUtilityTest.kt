/*
 * Runs SMTOptInUtility.checkPNPermissionEnabledAndShowOptIn on a Robolectric activity after
 * writing the opt-in URLs and intervals to preferences. The result is read as the latest dialog
 * that is still showing. A button press calls the JsBridge that the dialog's WebView registers
 * under SmartechSDK, passing an action code. One test walks through the two prompts in order; the
 * other covers the cases that show nothing.
 */
package com.pritanor.android.optin

import android.app.Activity
import android.app.Dialog
import android.view.ViewGroup
import android.webkit.WebView
import com.pritanor.android.SmartechInternal
import com.pritanor.android.TestSupport
import com.pritanor.android.bridge.JsBridge
import com.pritanor.android.preference.SMTPreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SMTOptInUtilityTest {

    private val permission = android.Manifest.permission.POST_NOTIFICATIONS
    /**
     * Fetched again on each use, so it follows resetSingletons and the application of the current
     * test.
     */
    private val preferences get() = SMTPreferenceHelper.getAppPreferenceInstance(TestSupport.context, null)
    private lateinit var activity: Activity

    /** The SDK's configuration side writes the opt-in values; the host app creates the SDK in Application.onCreate. */
    @Before
    fun setUp() {
        TestSupport.resetSingletons()
        preferences.setBoolean("enable", true)
        // Written straight into the smt_app_preferences file; commit stores it synchronously.
        RuntimeEnvironment.getApplication().getSharedPreferences("smt_app_preferences", 0).edit()
            .putString("optIn1Url", "https://example.test/optin1").putString("optIn2Url", "https://example.test/optin2").commit()
        preferences.setInt("optIn1Interval", 7)
        preferences.setInt("optIn2Interval", 7)
        SmartechInternal.getInstance(TestSupport.context)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    private fun check(isEnabled: Boolean = false, isSkipCount: Boolean = false): Dialog? {
        // Clears earlier dialogs, so a null result means this very call showed none.
        ShadowDialog.reset()
        SMTOptInUtility.checkPNPermissionEnabledAndShowOptIn(activity, isEnabled, isSkipCount)
        // A dialog created but already dismissed counts as none.
        return ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
    }

    /**
     * Expects the WebView as the first child of the dialog's content; the cast fails otherwise.
     */
    private fun Dialog.webView() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

    /**
     * Calls the bridge object directly, as script in the page would.
     */
    private fun Dialog.press(action: Int) = (shadowOf(webView()).getJavascriptInterface("SmartechSDK") as JsBridge).onOptInAction(action)

    @Test
    fun promptsOneThenTwoAndAllowRequestsThePermissionThenOpensSettings() {
        // The first check loads the optIn1Url page and stores optIn1Viewed.
        val first = check()!!
        assertEquals("https://example.test/optin1", shadowOf(first.webView()).lastLoadedUrl)
        assertTrue(preferences.getBoolean("optIn1Viewed", false))
        // Rationale is set to true before the press; the press of 77 then gives a permission
        // request and stores the rationale flag.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(permission, true)
        first.press(77)
        assertEquals(77, preferences.getInt("optIn1Action", 0))
        assertEquals(listOf(permission), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertTrue(preferences.getBoolean("smt_requested_rationale_pn_permission", false))
        assertFalse(first.isShowing)

        // A plain check now shows nothing, while isSkipCount true brings up the optIn2Url page.
        assertNull(check())
        val second = check(isSkipCount = true)!!
        assertEquals("https://example.test/optin2", shadowOf(second.webView()).lastLoadedUrl)
        // Pressing 77 on the second prompt opens the app's notification settings for this package,
        // and the dialog closes.
        second.press(77)
        assertEquals(77, preferences.getInt("optIn2Action", 0))
        val settings = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.action)
        assertEquals(activity.packageName, settings.getStringExtra("android.provider.extra.APP_PACKAGE"))
        assertFalse(second.isShowing)

        assertNull(check())
        // After resetOptInViewedTimestamp a plain check shows a prompt again; its press of 78 is
        // stored as optIn2Action, so it is the second prompt.
        SMTOptInUtility.resetOptInViewedTimestamp(activity)
        check()!!.press(78)
        assertEquals(78, preferences.getInt("optIn2Action", 0))
    }

    @Test
    fun showsNothingWhenAllowedDisabledOrWithoutUrl() {
        // isEnabled true shows nothing, and so does enable false even with isSkipCount.
        assertNull(check(isEnabled = true))
        preferences.setBoolean("enable", false)
        assertNull(check(isSkipCount = true))
        preferences.setBoolean("enable", true)
        // An empty optIn1Url shows nothing, and optIn1Viewed stays false.
        RuntimeEnvironment.getApplication().getSharedPreferences("smt_app_preferences", 0).edit().putString("optIn1Url", "").commit()
        assertNull(check())
        assertFalse(preferences.getBoolean("optIn1Viewed", false))
    }
}
