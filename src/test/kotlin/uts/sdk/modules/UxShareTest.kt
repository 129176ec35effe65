/*
 * Checks uxShare's shareWithSystemByJs for its text, image and file types, reading the chooser it
 * starts on the host activity and the ACTION_SEND intent inside it. Text and image shares report
 * success as soon as the chooser starts. A file share starts the chooser for result and decides
 * between success and cancel only when the result comes back. Success and complete carry a msg,
 * while failures put an errMsg on both fail and complete.
 */
package uts.sdk.modules

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.uxShare.SHARE_FILE_REQUEST_CODE
import uts.sdk.modules.uxShare.UxShareCompleteCallback
import uts.sdk.modules.uxShare.UxShareFailCallback
import uts.sdk.modules.uxShare.UxShareSuccessCallback
import uts.sdk.modules.uxShare.UxShareWithSystemOptionsJSONObject
import uts.sdk.modules.uxShare.shareWithSystemByJs
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UxShareTest {
	private val host = startHost()
	private val success = mutableListOf<Any?>()
	private val fail = mutableListOf<Any?>()
	private val complete = mutableListOf<Any?>()

	/**
	 * configure runs after the callbacks are set, so a test fills in only the fields it needs.
	 */
	private fun share(type: String, configure: (UxShareWithSystemOptionsJSONObject) -> Unit = {}) =
		shareWithSystemByJs(UxShareWithSystemOptionsJSONObject().also {
			it.type = type
			it.success = recorder(success)
			it.fail = recorder(fail)
			it.complete = recorder(complete)
			configure(it)
		})

	/**
	 * The chooser holds the real share intent in EXTRA_INTENT; asserting ACTION_CHOOSER first
	 * makes a bare share fail here.
	 */
	private fun shared(chooser: Intent): Intent {
		assertEquals(Intent.ACTION_CHOOSER, chooser.action)
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
	}

	private fun assertSucceeded() {
		assertEquals("shareWithSystem:success", (success.single() as UxShareSuccessCallback).msg)
		assertEquals("shareWithSystem:success", (complete.single() as UxShareCompleteCallback).msg)
	}

	@Test
	fun sharesTextAndLink() {
		// Summary and href are joined with a newline into EXTRA_TEXT, so Hi and u give Hi\nu,
		// while the title goes on the chooser.
		share("text") { it.title = "T"; it.summary = "Hi"; it.href = "u" }

		val chooser = shadowOf(host).nextStartedActivity
		assertEquals("T", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
		val send = shared(chooser)
		assertEquals(Intent.ACTION_SEND, send.action)
		assertEquals("text/plain", send.type)
		assertEquals("Hi\nu", send.getStringExtra(Intent.EXTRA_TEXT))
		assertSucceeded()
	}

	@Test
	fun sharesAnImageThroughTheProvider() {
		File(host.filesDir, "pic.png").writeBytes(byteArrayOf(1, 2, 3))
		// A relative imageUrl resolves against the files folder, so pic.png is the file written
		// above.
		share("image") { it.imageUrl = "pic.png" }

		val send = shared(shadowOf(host).nextStartedActivity)
		assertEquals("image/*", send.type)
		val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
		assertEquals("uts.sdk.modules.uxShare.fileprovider", uri.authority)
		// Querying the provider URI must report the file's name and its size of three bytes.
		host.contentResolver.query(uri, null, null, null, null)!!.use {
			it.moveToFirst()
			assertEquals("pic.png", it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
			assertEquals(3L, it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
		}
		assertEquals(listOf<Byte>(1, 2, 3), host.contentResolver.openInputStream(uri)!!.use { it.readBytes() }.toList())
		assertSucceeded()
	}

	@Test
	fun imageWithoutUrlFails() {
		share("image")

		assertEquals("shareWithSystem:imageUrl is null", (fail.single() as UxShareFailCallback).errMsg)
		assertEquals("shareWithSystem:imageUrl is null", (complete.single() as UxShareCompleteCallback).errMsg)
		// The missing URL is caught before any chooser starts.
		assertNull(shadowOf(host).nextStartedActivity)
	}

	@Test
	fun sharesAFileAndSucceedsOnItsResult() {
		File(host.filesDir, "report.pdf").writeText("%PDF")
		share("file") { it.href = "report.pdf" }

		val started = shadowOf(host).nextStartedActivityForResult
		assertEquals(SHARE_FILE_REQUEST_CODE, started.requestCode)
		val send = shared(started.intent)
		assertEquals("application/pdf", send.type)
		// The read grant lets the receiving app open the provider URI.
		assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
		val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
		assertEquals("%PDF", host.contentResolver.openInputStream(uri)!!.use { it.reader().readText() })
		// Nothing is reported until the chooser's result arrives.
		assertEquals(0, success.size)

		shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK, Intent())
		assertSucceeded()
	}

	@Test
	fun cancelledFileShareFails() {
		File(host.filesDir, "report.pdf").writeText("%PDF")
		share("file") { it.href = "report.pdf" }

		// A cancelled result with no data becomes a cancel errMsg on both fail and complete.
		shadowOf(host).receiveResult(shadowOf(host).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
		assertEquals("shareWithSystem:cancel", (fail.single() as UxShareFailCallback).errMsg)
		assertEquals("shareWithSystem:cancel", (complete.single() as UxShareCompleteCallback).errMsg)
		assertEquals(0, success.size)
	}
}
