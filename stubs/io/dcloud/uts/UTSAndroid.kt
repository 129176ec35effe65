// Stand-in for the app host's SDK (io.dcloud.uts), which no registry serves: the host's Android
// side, with HostActivity playing the host's activity.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings

import java.io.File

object UTSAndroid {
	internal var activity: Activity? = null
	private val resultListeners = ArrayList<(Int, Int, Intent?) -> Unit>()

	fun getUniActivity(): Activity? = activity

	fun getAppContext(): Context? = activity?.applicationContext

	/**
	 * Decides from the grants Android holds: all granted calls success(true, granted), some
	 * success(false, granted), none fail(false, denied).
	 */
	fun requestSystemPermission(
		activity: Activity,
		permissions: UTSArray<String>,
		success: (Boolean, UTSArray<String>) -> Unit,
		fail: (Boolean, UTSArray<String>) -> Unit
	) {
		val granted = UTSArray<String>()
		val denied = UTSArray<String>()
		for (permission in permissions) {
			if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) granted.add(permission)
			else denied.add(permission)
		}
		if (granted.isEmpty()) fail(false, denied) else success(denied.isEmpty(), granted)
	}

	fun gotoSystemPermissionActivity(activity: Activity, permissions: UTSArray<String>) {
		activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
			Uri.fromParts("package", activity.packageName, null)))
	}

	fun onAppActivityResult(callback: (Int, Int, Intent?) -> Unit) {
		resultListeners.add(callback)
	}

	/** A null callback removes them all. */
	fun offAppActivityResult(callback: ((Int, Int, Intent?) -> Unit)?) {
		if (callback == null) resultListeners.clear() else resultListeners.remove(callback)
	}

	internal fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		ArrayList(resultListeners).forEach { it(requestCode, resultCode, data) }
	}

	fun getResourcePath(path: String): String = convert2AbsFullPath(path)

	/** Absolute paths stay, a file:// prefix goes, relative paths resolve against the files folder. */
	fun convert2AbsFullPath(path: String): String {
		val plain = path.removePrefix("file://")
		return if (plain.startsWith("/")) plain else File(getAppContext()!!.filesDir, plain).path
	}
}

/**
 * The host's activity: the one getUniActivity() returns, handing its results to the listeners.
 */
open class HostActivity : Activity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		UTSAndroid.activity = this
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		UTSAndroid.dispatchActivityResult(requestCode, resultCode, data)
	}
}
