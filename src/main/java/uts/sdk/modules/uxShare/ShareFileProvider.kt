/*
 * FileProvider subclass whose onCreate and getType defer unchanged to the parent, so it behaves as
 * a plain FileProvider.
 */
package uts.sdk.modules.uxShare

import android.net.Uri

import androidx.core.content.FileProvider

/**
 * 自定义 FileProvider
 */
class ShareFileProvider : FileProvider() {
	/**
	 * 重写 onCreate
	 */
	override fun onCreate(): Boolean {
		return super.onCreate()
	}

	/**
	 * 重写 getType
	 */
	override fun getType(uri: Uri): String? {
		return super.getType(uri)
	}
}
