/*
 * Drives bajieFile's saveFileByJs the way script would, and checks where a small report from the
 * files folder ends up and which callbacks fire. On Q and later, the file is expected as a
 * MediaStore Downloads entry whose output stream the shadow resolver captures. Below Q, which
 * saveBeforeQ forces, it is expected as a plain copy in a public Downloads subfolder. Each list
 * keeps the first argument its callback received.
 */
package uts.sdk.modules

import android.content.ContentUris
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.util.ReflectionHelpers
import uts.sdk.modules.bajieFile.SaveFileOptionsJSONObject
import uts.sdk.modules.bajieFile.saveFileByJs
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream

@RunWith(RobolectricTestRunner::class)
class BajieFileTest {
	private val host = startHost()
	private val resolver = shadowOf(host.applicationContext.contentResolver)
	private val report = File(host.filesDir, "report.pdf").apply { writeText("sleep data") }
	// what the first insert into MediaStore.Downloads returns under Robolectric
	private val entry = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1)
	private val success = mutableListOf<Any?>()
	private val fail = mutableListOf<Any?>()
	private val complete = mutableListOf<Any?>()

	private fun save(path: String) = saveFileByJs(SaveFileOptionsJSONObject().also {
		it.path = path
		it.success = recorder(success)
		it.fail = recorder(fail)
		it.complete = recorder(complete)
	})

	/**
	 * Fakes SDK_INT as P (28) for one save and restores the real level in finally, so a save that
	 * throws can't leave the fake level behind.
	 */
	private fun saveBeforeQ(path: String) {
		val sdk = Build.VERSION.SDK_INT
		ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
		try {
			save(path)
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
		}
	}

	/**
	 * This is where the pre-Q copy must land; the Q-and-later test expects the same folder as
	 * RELATIVE_PATH.
	 */
	private val downloadFolder =
		File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "八戒睡眠报告")

	@Test
	fun savesIntoMediaStoreDownloads() {
		val written = ByteArrayOutputStream()
		resolver.registerOutputStream(entry, written)

		save(Uri.fromFile(report).toString())

		val values = (resolver.statements.single() as ShadowContentResolver.InsertStatement).contentValues
		assertEquals("report.pdf", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
		assertEquals("Download/八戒睡眠报告", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
		assertEquals("sleep data", written.toString())
		assertEquals(listOf<Any?>(""), success)
		assertEquals(listOf<Any?>(""), complete)
	}

	@Test
	fun failedWriteRemovesTheEntryAndFails() {
		val full = object : OutputStream() {
			// Every write throws, so copying into the entry fails on its first byte.
			override fun write(b: Int) = throw IOException("disk full")
		}
		resolver.registerOutputStream(entry, full)

		save(report.path)

		// The inserted entry must be deleted, and fail receives the exception itself.
		assertEquals(listOf(entry), resolver.deletedUris)
		assertEquals("disk full", (fail.single() as Throwable).message)
		assertEquals(0, success.size)
	}

	@Test
	fun copiesIntoTheDownloadFolderBeforeQ() {
		saveBeforeQ(report.path)

		assertEquals("sleep data", File(downloadFolder, "report.pdf").readText())
		assertEquals(listOf<Any?>(""), success)
	}

	@Test
	fun failedCopyBeforeQFails() {
		// A directory cannot be opened for writing as a file, which forces the copy error.
		File(downloadFolder, "report.pdf").mkdirs() // a folder where the copy should go

		saveBeforeQ(report.path)

		assertEquals("文件复制失败", (fail.single() as Throwable).message)
		assertEquals(fail, complete)
		assertEquals(0, success.size)
	}

	@Test
	fun missingFileFails() {
		save(File(host.filesDir, "none.pdf").path)

		// A missing source reports a plain message string rather than a Throwable.
		assertEquals(listOf<Any?>("文件不存在"), fail)
		assertEquals(fail, complete)
		assertEquals(0, success.size)
	}
}
