/*
 * Tests the update flow that MainActivity starts, where the served version.json decides whether a
 * dialog appears. The tests check the dialog's badges and release notes. Its buttons lead to a
 * download from the same MockWebServer, an install intent through FileProvider, a failure toast,
 * an exit, or a storage permission prompt below API 33. Downloads and callbacks run on background
 * threads, so results are awaited with waitFor.
 */
package com.dravenor.solutions

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class UpdateEngineTest : PortalServerTest() {

    /**
     * 20,000 bytes that cycle through all byte values, so a lost or reordered chunk changes the
     * saved file.
     */
    private val apk = ByteArray(20_000) { it.toByte() }
    private lateinit var activity: MainActivity

    @Before
    fun forgetFileProviderRoots() {
        // FileProvider caches its roots statically, and each test has other temporary folders
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    /** Serves this version.json and opens MainActivity as the splash opens it. */
    private fun open(versionJson: String) {
        responses["/api/version.json"] = json(versionJson)
        activity = openMain()
        // Blocks until the engine has fetched version.json, so the dialog check that follows does
        // not run too early.
        request("/api/version.json")
    }

    private fun offer(releaseNotes: String = """["Faster maps","Fixes"]"""): AlertDialog {
        // versionCode 2 is newer than the installed build, while a versionCode of 1 brings no
        // dialog, as the second test shows.
        open("""{"versionCode":2,"versionName":"1.1.0","releaseNotes":$releaseNotes}""")
        waitFor { ShadowDialog.getLatestDialog() != null }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    private fun awaitInstall(): Intent {
        var install: Intent? = null
        // The install screen is the first activity that MainActivity starts after the click.
        waitFor { shadowOf(activity).nextStartedActivity?.also { install = it } != null }
        return install!!
    }

    @Test
    fun updateIsDownloadedAndInstalled() {
        responses["/downloads/app_update.apk"] = MockResponse().setBody(Buffer().write(apk))
        val dialog = offer()
        assertEquals("Current: v1.0.0", dialog.text(R.id.badge_current_version))
        assertEquals("Latest: v1.1.0", dialog.text(R.id.badge_latest_version))
        // A JSON array of notes becomes one bullet line per entry.
        assertEquals("• Faster maps\n• Fixes", dialog.text(R.id.tv_release_notes))

        dialog.findViewById<View>(R.id.btn_update_now)!!.performClick()
        val install = awaitInstall()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is offered through the app's FileProvider authority, not as a file path.
        assertTrue(install.data.toString().startsWith("content://com.dravenor.solutions.fileprovider/"))
        assertEquals("Downloading: 100%", dialog.text(R.id.tv_progress_text))
        // The APK is written to the app's external Downloads folder under a fixed name.
        val saved = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app_update.apk")
        assertArrayEquals(apk, saved.readBytes())
        // Starting the installer also finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun noDialogUnlessTheServerHasANewerVersion() {
        open("""{"versionCode":1,"versionName":"1.0.0"}""")
        // An absent dialog cannot be awaited, so the test gives the check time and then drains the
        // looper.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun plainStringReleaseNotesShowAsTheyAre() {
        assertEquals("Bug fixes", offer(""""Bug fixes"""").text(R.id.tv_release_notes))
    }

    @Test
    fun failedDownloadBringsTheButtonsBack() {
        val dialog = offer()
        val update = dialog.findViewById<View>(R.id.btn_update_now)!!
        update.performClick()
        // No APK is served, so the download gets a 404 and reports it in the toast.
        waitFor { ShadowToast.getTextOfLatestToast() == "Failed to download update. Server returned: 404" }
        assertEquals(View.VISIBLE, update.visibility)
        assertTrue(update.isEnabled)
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.btn_exit_app)!!.visibility)
        // After the failure, the dialog returns to its first state: both buttons are shown and the
        // progress area is gone.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.progress_container)!!.visibility)
    }

    @Test
    fun exitClosesTheApp() {
        offer().findViewById<View>(R.id.btn_exit_app)!!.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun belowApi33TheStoragePermissionIsAskedThenTheDownloadStarts() {
        responses["/downloads/app_update.apk"] = MockResponse().setBody(Buffer().write(apk))
        val dialog = offer()
        // Lowered only around the click and restored in finally, so later code sees API 35 again.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        try {
            dialog.findViewById<View>(R.id.btn_update_now)!!.performClick()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(UpdateEngine.STORAGE_PERMISSION_REQUEST_CODE, asked.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions)
        // Robolectric records the permission prompt as a started activity, and this line also
        // takes that activity off the queue before awaitInstall runs.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).nextStartedActivity.action)

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Delivers the grant as the system would. MainActivity passes it on to the engine, which
        // starts the download.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(Intent.ACTION_VIEW, awaitInstall().action)
    }
}
