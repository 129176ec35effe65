/*
 * Checks lemonFilePicker's two ways of getting a file: a picker started for result on the host
 * activity, and a file another app opens through FileActivity that a later openWithFile call
 * collects. Failures arrive on fail as an object with a string code: 1002 when the file is
 * unreadable or nothing was received, 1003 when permission is refused, and 1004 when the pick is
 * cancelled. Success objects carry code 0 with the file's name, size, extension and path. Each
 * list keeps the first callback argument, compared through fields as the script side would read
 * it.
 */
package uts.sdk.modules

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.Settings
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import uts.sdk.modules.lemonFilePicker.FILE_SELECT_REQUEST_CODE
import uts.sdk.modules.lemonFilePicker.FileActivity
import uts.sdk.modules.lemonFilePicker.InfoOptionsJSONObject
import uts.sdk.modules.lemonFilePicker.fileSelectByJs
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LemonFilePickerTest {
	private val host = startHost()
	private val notes = File(host.filesDir, "notes.txt").apply { writeText("hello") }
	private val success = mutableListOf<Any?>()
	private val fail = mutableListOf<Any?>()
	private val complete = mutableListOf<Any?>()

	private fun select(options: InfoOptionsJSONObject) = fileSelectByJs(options.also {
		it.success = recorder(success)
		it.fail = recorder(fail)
		it.complete = recorder(complete)
	})

	/**
	 * The permission stub decides from actual grants, so tests that skip this get code 1003.
	 */
	private fun grantStorage() = shadowOf(host.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)

	/**
	 * Builds the content URI a picker would return, through the share module's provider.
	 */
	private fun contentUri(file: File) =
		FileProvider.getUriForFile(host, "uts.sdk.modules.uxShare.fileprovider", file)

	private fun dialogTitle() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString()

	@Test
	fun picksAFileAndCopiesItIntoTheCache() {
		grantStorage()
		// The scope becomes the picker's initial folder: Download/sub is encoded as
		// primary%3ADownload%2Fsub inside an external-storage document URI.
		select(InfoOptionsJSONObject().also { it.mimetype = "text/plain"; it.scope = "Download/sub" })

		val started = shadowOf(host).nextStartedActivityForResult
		assertEquals(FILE_SELECT_REQUEST_CODE, started.requestCode)
		assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
		assertEquals("text/plain", started.intent.type)
		assertEquals("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fsub",
			started.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri::class.java).toString())
		shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(contentUri(notes)))

		val picked = fields(success.single())
		assertEquals("0", picked.getString("code"))
		assertEquals("notes.txt", picked.getString("fileName"))
		// notes.txt holds hello, which is five bytes, and the extension is the text after the last
		// dot.
		assertEquals(5L, picked.getLong("fileSize"))
		assertEquals("txt", picked.getString("fileExt"))
		// The picked file is copied into the external cache rather than returned as the content
		// URI.
		assertTrue(picked.getString("filePath").startsWith(host.externalCacheDir!!.path))
		assertEquals("hello", File(picked.getString("filePath")).readText())
		assertEquals(picked, fields(complete.single()))
	}

	@Test
	fun pickedFileThatCannotBeReadFails() {
		grantStorage()
		select(InfoOptionsJSONObject())

		val started = shadowOf(host).nextStartedActivityForResult
		// With no mimetype set, the picker asks for any type.
		assertEquals("*/*", started.intent.type)
		// gone.txt is never written, so the provider URI is well formed but copying from it fails.
		shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK,
			Intent().setData(contentUri(File(host.filesDir, "gone.txt"))))

		assertEquals("1002", fields(fail.single()).getString("code"))
		assertEquals(0, success.size)
	}

	@Test
	fun cancelledPickFails() {
		grantStorage()
		select(InfoOptionsJSONObject())

		shadowOf(host).receiveResult(shadowOf(host).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
		assertEquals("1004", fields(fail.single()).getString("code"))
		assertEquals(fail, complete)
		assertEquals(0, success.size)
	}

	@Test
	fun refusedPermissionFails() {
		select(InfoOptionsJSONObject())

		assertEquals("1003", fields(fail.single()).getString("code"))
		// A refused permission stops before any picker starts.
		assertEquals(null, shadowOf(host).nextStartedActivityForResult)
	}

	@Test
	fun fileOpenedFromAnotherAppIsHandedOver() {
		grantStorage()
		val uri = Uri.fromFile(notes)
		val opened = Robolectric.buildActivity(FileActivity::class.java, Intent(Intent.ACTION_VIEW, uri)).setup().get()

		assertEquals("文件打开成功", dialogTitle())
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
		// Idling the main looper runs anything the click posted before the activity is checked.
		shadowOf(Looper.getMainLooper()).idle()
		assertTrue(opened.isFinishing)

		// The file FileActivity received is kept across calls, so this later openWithFile call
		// returns it: rawPath keeps the URI as received, and filePath keeps its plain path.
		select(InfoOptionsJSONObject().also { it.action = "openWithFile" })
		val received = fields(success.single())
		assertEquals("notes.txt", received.getString("fileName"))
		assertEquals(notes.path, received.getString("filePath"))
		assertEquals(uri.toString(), received.getString("rawPath"))
	}

	@Test
	fun nothingReceivedYetFails() {
		grantStorage()
		select(InfoOptionsJSONObject().also { it.action = "openWithFile" })

		assertEquals("1002", fields(fail.single()).getString("code"))
		assertEquals(0, success.size)
	}

	@Test
	fun missingOrAbsentFileShowsTheFailureDialog() {
		val missing = Uri.fromFile(File(host.filesDir, "gone.txt"))
		Robolectric.buildActivity(FileActivity::class.java, Intent(Intent.ACTION_VIEW, missing)).setup()
		assertEquals("文件打开失败", dialogTitle())

		// An ACTION_VIEW intent without data gets the same failure title as a missing file.
		Robolectric.buildActivity(FileActivity::class.java, Intent(Intent.ACTION_VIEW)).setup()
		assertEquals("文件打开失败", dialogTitle())
	}

	@Test
	fun permissionOpensTheAppDetailsScreen() {
		// permission = true only opens the app's details screen, and no callback runs.
		select(InfoOptionsJSONObject().also { it.permission = true })

		val started = shadowOf(host).nextStartedActivity
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
		assertEquals("package:uts.sdk.modules", started.data.toString())
		assertEquals(0, success.size + fail.size + complete.size)
	}
}
