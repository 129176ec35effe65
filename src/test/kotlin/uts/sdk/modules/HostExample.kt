/*
 * Runs the three modules one after another against the same host activity, each through its real
 * entry point, and prints what their callbacks receive so the flows can be followed by eye. Unlike
 * the tests, it asserts nothing. Results that need the host's activity result are played back by
 * hand with receiveResult.
 */
package uts.sdk.modules

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.provider.MediaStore
import androidx.core.content.FileProvider
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.bajieFile.SaveFileOptionsJSONObject
import uts.sdk.modules.bajieFile.saveFileByJs
import uts.sdk.modules.lemonFilePicker.InfoOptionsJSONObject
import uts.sdk.modules.lemonFilePicker.fileSelectByJs
import uts.sdk.modules.uxShare.UxShareWithSystemOptionsJSONObject
import uts.sdk.modules.uxShare.shareWithSystemByJs
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * The start: plays the app host once, calling each module from "script" and printing what its
 * callbacks receive. Run with `mvn -B test -Dtest=HostExample`.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
	/**
	 * Prints the callback name and the JSON of its first argument; any later arguments are
	 * ignored.
	 */
	private fun printing(name: String) = UTSCallback { println("$name: " + JSON.stringify(it.firstOrNull())) }

	@Test
	fun run() {
		val host = startHost()
		// Without this grant, the picker's permission request sees nothing granted and fails
		// before any picker starts.
		shadowOf(host.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
		val report = File(host.filesDir, "sleep-report.pdf").apply { writeText("%PDF-1.4 sleep report") }

		println("== bajieFile.saveFileByJs(${report.path})")
		val saved = ByteArrayOutputStream()
		// The first Downloads insert gets id 1, so this stream receives the saved bytes printed
		// below.
		shadowOf(host.applicationContext.contentResolver)
			.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), saved)
		saveFileByJs(SaveFileOptionsJSONObject().also {
			it.path = report.path
			it.success = printing("success")
			it.fail = printing("fail")
			it.complete = printing("complete")
		})
		println("Downloads entry holds: $saved")

		println("== lemonFilePicker.fileSelectByJs(mimetype application/pdf)")
		fileSelectByJs(InfoOptionsJSONObject().also {
			it.mimetype = "application/pdf"
			it.success = printing("success")
			it.fail = printing("fail")
			it.complete = printing("complete")
		})
		val picker = shadowOf(host).nextStartedActivityForResult
		println("picker started: ${picker.intent.action} ${picker.intent.type} request ${picker.requestCode}")
		val picked = FileProvider.getUriForFile(host, "uts.sdk.modules.uxShare.fileprovider", report)
		// The result reaches the host's onActivityResult, which passes it to the registered result
		// listeners; only then do the picker's callbacks print.
		shadowOf(host).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))

		println("== uxShare.shareWithSystemByJs(type text)")
		shareWithSystemByJs(UxShareWithSystemOptionsJSONObject().also {
			it.type = "text"
			it.title = "分享到"
			it.summary = "八戒睡眠报告"
			it.href = "https://example.com/report"
			it.success = printing("success")
			it.fail = printing("fail")
			it.complete = printing("complete")
		})
		val chooser = shadowOf(host).nextStartedActivity
		// The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT, and its text extra is
		// what the share built from summary and href.
		val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
		println("chooser started: ${send.action} ${send.type} text=${send.getStringExtra(Intent.EXTRA_TEXT)}")
	}
}
