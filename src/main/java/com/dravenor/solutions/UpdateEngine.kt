/*
 * Checks a remote version descriptor and, if it carries a higher versionCode than the installed
 * app, shows a non-cancellable dialog that can download and install a new APK. The flow runs
 * checkAndDownloadUpdate, then showUpdateDialog, then checkStoragePermissionAndDownload, then
 * startDownloadingUpdate, downloadApk and installApk. The dialog's views are kept in nullable
 * fields set by showUpdateDialog and later changed by the download callbacks. OkHttp runs its
 * callbacks off the main thread, so every view or Toast change is posted through runOnUiThread. If
 * startDownloadingUpdate is called before the dialog exists, the safe calls skip the view updates
 * but the download still runs.
 */
package com.dravenor.solutions

import android.Manifest
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.util.Log
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

class UpdateEngine(private val activity: AppCompatActivity) {

    /**
     * One client serves both the version check and the APK download.
     */
    private val client = OkHttpClient()
    // The JVM system property dravenor.update.url replaces the update server's base URL.
    private val serverUrl = System.getProperty("dravenor.update.url") ?: "https://www.vendor.example"
    /**
     * Both endpoints are fixed when the object is built from serverUrl, so changing the property
     * later has no effect on an existing instance.
     */
    private val UPDATE_URL = "$serverUrl/api/version.json"
    private val APK_DOWNLOAD_URL = "$serverUrl/downloads/app_update.apk"

    /**
     * These stay null until showUpdateDialog runs and are reassigned each time a dialog is shown,
     * so they always point at the most recent dialog.
     */
    private var progressBar: ProgressBar? = null
    private var tvProgressText: TextView? = null
    private var btnUpdate: Button? = null
    private var btnExit: Button? = null
    private var progressContainer: android.view.View? = null

    /**
     * Fires an asynchronous request and returns at once; nothing happens on failure except a log
     * line, and no dialog appears unless the remote code is strictly greater.
     */
    fun checkAndDownloadUpdate() {
        val request = Request.Builder().url(UPDATE_URL).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("UpdateEngine", "Failed to check update: ${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // A non-2xx status or an empty body ends the check silently.
                    if (!it.isSuccessful) return@onResponse
                    val responseData = it.body?.string() ?: return@onResponse
                    try {
                        val json = JSONObject(responseData)
                        // A missing versionCode defaults to 1, so the comparison below fails for
                        // any installed versionCode of 1 or more and no dialog is shown.
                        val remoteVersionCode = json.optInt("versionCode", 1)
                        val remoteVersionName = json.optString("versionName", "1.0.0")
                        
                        // releaseNotes may be a JSON array or a plain string; for an array like
                        // ["Fix A","","Fix B"] the empty entry is skipped and the result is "• Fix
                        // A\n• Fix B".
                        val releaseNotesJson = json.optJSONArray("releaseNotes")
                        val releaseNotesStr = StringBuilder()
                        if (releaseNotesJson != null) {
                            for (i in 0 until releaseNotesJson.length()) {
                                val note = releaseNotesJson.optString(i)
                                if (note.isNotEmpty()) {
                                    // A newline is added only between entries, so the text never
                                    // starts or ends with one.
                                    if (releaseNotesStr.isNotEmpty()) releaseNotesStr.append("\n")
                                    releaseNotesStr.append("• ").append(note)
                                }
                            }
                        } else {
                            val notesText = json.optString("releaseNotes", "")
                            if (notesText.isNotEmpty()) {
                                releaseNotesStr.append(notesText)
                            }
                        }

                        // A missing package would throw here and end up in the catch below as a
                        // parse error.
                        val packageInfo: PackageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
                        val currentVersionCode = packageInfo.versionCode
                        val currentVersionName = packageInfo.versionName ?: "1.0.0"

                        // Equal codes also leave the dialog hidden, so re-serving the current
                        // build never prompts.
                        if (remoteVersionCode > currentVersionCode) {
                            activity.runOnUiThread {
                                showUpdateDialog(currentVersionName, remoteVersionName, releaseNotesStr.toString())
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("UpdateEngine", "Error parsing update JSON: ${e.message}")
                    }
                }
            }
        })
    }

    /**
     * The dialog cannot be dismissed by back or outside taps, so the user must update or leave the
     * app through Exit.
     */
    private fun showUpdateDialog(currentVersion: String, latestVersion: String, releaseNotes: String) {
        val dialog = AlertDialog.Builder(activity).create()
        val inflater = activity.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_update_premium, null)
        dialog.setView(dialogView)
        dialog.setCancelable(false)

        val tvCurrent = dialogView.findViewById<TextView>(R.id.badge_current_version)
        val tvLatest = dialogView.findViewById<TextView>(R.id.badge_latest_version)
        val tvReleaseNotes = dialogView.findViewById<TextView>(R.id.tv_release_notes)
        btnUpdate = dialogView.findViewById(R.id.btn_update_now)
        btnExit = dialogView.findViewById(R.id.btn_exit_app)
        progressContainer = dialogView.findViewById(R.id.progress_container)
        progressBar = dialogView.findViewById(R.id.download_progress_bar)
        tvProgressText = dialogView.findViewById(R.id.tv_progress_text)

        tvCurrent.text = "Current: v$currentVersion"
        tvLatest.text = "Latest: v$latestVersion"
        // An empty notes string keeps whatever text the layout defines.
        if (tvReleaseNotes != null && releaseNotes.isNotEmpty()) {
            tvReleaseNotes.text = releaseNotes
        }

        // The button is disabled first so repeated taps cannot start parallel downloads.
        btnUpdate?.setOnClickListener {
            btnUpdate?.isEnabled = false
            btnUpdate?.text = "Checking permissions..."
            checkStoragePermissionAndDownload()
        }

        // Exit closes this activity and every activity below it in the same task.
        btnExit?.setOnClickListener {
            activity.finishAffinity()
        }

        dialog.show()
        // The transparent background is set after show(), when the window is in use, so the custom
        // layout's own shape is visible.
        if (dialog.window != null) {
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        }
    }

    fun checkStoragePermissionAndDownload() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // No storage permission is requested on API 33 and above
            startDownloadingUpdate()
        } else {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                startDownloadingUpdate()
            } else {
                // Only the request is made here; nothing in this class resumes the download when
                // the result arrives, so the host must call startDownloadingUpdate on a grant for
                // STORAGE_PERMISSION_REQUEST_CODE.
                ActivityCompat.requestPermissions(activity, 
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), STORAGE_PERMISSION_REQUEST_CODE)
            }
        }
    }

    /**
     * Swaps the buttons for the progress area, then starts the network call; the swap is posted,
     * so it may land after downloadApk has already queued the request.
     */
    fun startDownloadingUpdate() {
        activity.runOnUiThread {
            progressContainer?.visibility = android.view.View.VISIBLE
            btnUpdate?.visibility = android.view.View.GONE
            btnExit?.visibility = android.view.View.GONE
            Toast.makeText(activity, "Downloading update...", Toast.LENGTH_SHORT).show()
        }
        downloadApk()
    }

    private fun downloadApk() {
        val request = Request.Builder().url(APK_DOWNLOAD_URL).build()
        client.newCall(request).enqueue(object : Callback {
            // Network errors restore the buttons and hide progress so the user can retry or exit.
            override fun onFailure(call: Call, e: IOException) {
                Log.e("UpdateEngine", "Failed to download APK: ${e.message}")
                activity.runOnUiThread {
                    Toast.makeText(activity, "Failed to download update: ${e.message}", Toast.LENGTH_LONG).show()
                    btnUpdate?.isEnabled = true
                    btnUpdate?.visibility = android.view.View.VISIBLE
                    btnExit?.visibility = android.view.View.VISIBLE
                    progressContainer?.visibility = android.view.View.GONE
                }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // This return leaves onResponse itself because use is inline; the response is
                    // still closed by use.
                    if (!it.isSuccessful) {
                        activity.runOnUiThread {
                            Toast.makeText(activity, "Failed to download update. Server returned: ${response.code}", Toast.LENGTH_LONG).show()
                            btnUpdate?.isEnabled = true
                            btnUpdate?.visibility = android.view.View.VISIBLE
                            btnExit?.visibility = android.view.View.VISIBLE
                            progressContainer?.visibility = android.view.View.GONE
                        }
                        return
                    }

                    // A null body returns without restoring the buttons, leaving the progress view
                    // shown.
                    val body = it.body ?: return
                    try {
                        // Save to the app-specific Downloads directory on external storage
                        val downloadDir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                        if (downloadDir != null && !downloadDir.exists()) {
                            downloadDir.mkdirs()
                        }
                        // A fixed file name means each download overwrites the previous APK.
                        val apkFile = File(downloadDir, "app_update.apk")
                        
                        val inputStream = body.byteStream()
                        val outputStream = FileOutputStream(apkFile)
                        // contentLength is -1 when the server sends no length, in which case the
                        // loop writes data but never updates progress.
                        val totalBytes = body.contentLength()
                        var downloadedBytes = 0L
                        val buffer = ByteArray(4096)
                        var bytesRead: Int

                        try {
                            // Reads in 4 KB chunks until read returns -1 at end of stream.
                            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                                outputStream.write(buffer, 0, bytesRead)
                                downloadedBytes += bytesRead
                                if (totalBytes > 0) {
                                    // Multiplying before dividing keeps integer precision, for
                                    // example 2048 of 8192 bytes gives 204800 / 8192 = 25 percent.
                                    val progress = ((downloadedBytes * 100) / totalBytes).toInt()
                                    activity.runOnUiThread {
                                        progressBar?.progress = progress
                                        tvProgressText?.text = "Downloading: $progress%"
                                    }
                                }
                            }

                            outputStream.flush()
                        } finally {
                            outputStream.close()
                        }
                        inputStream.close()

                        Log.i("UpdateEngine", "APK downloaded successfully to ${apkFile.absolutePath}")
                        
                        // Installation starts only after the file is fully written and closed.
                        activity.runOnUiThread {
                            Toast.makeText(activity, "Download complete. Starting installation...", Toast.LENGTH_LONG).show()
                            installApk(apkFile)
                            // The app's task is closed right after the installer intent is sent,
                            // so the installer is left in front.
                            activity.finishAffinity()
                        }

                    } catch (e: Exception) {
                        Log.e("UpdateEngine", "Error saving downloaded APK: ${e.message}")
                        activity.runOnUiThread {
                            Toast.makeText(activity, "Error saving downloaded APK: ${e.message}", Toast.LENGTH_LONG).show()
                            btnUpdate?.isEnabled = true
                            btnUpdate?.visibility = android.view.View.VISIBLE
                            btnExit?.visibility = android.view.View.VISIBLE
                            progressContainer?.visibility = android.view.View.GONE
                        }
                    }
                }
            }
        })
    }

    /**
     * Wraps the file in a content URI from the app's FileProvider and asks the system to open it
     * as an APK.
     */
    private fun installApk(file: File) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            // The authority must match the provider declared for this package, or getUriForFile
            // throws and the catch shows a Toast.
            val apkUri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            
            activity.startActivity(intent)
        } catch (e: Exception) {
            Log.e("UpdateEngine", "Failed to launch package installer: ${e.message}")
            activity.runOnUiThread {
                Toast.makeText(activity, "Failed to launch package installer: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    companion object {
        /**
         * Request code for the storage permission prompt, which the host matches in its permission
         * result.
         */
        const val STORAGE_PERMISSION_REQUEST_CODE = 2000
    }
}
