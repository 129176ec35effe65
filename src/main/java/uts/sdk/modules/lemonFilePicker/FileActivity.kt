package uts.sdk.modules.lemonFilePicker

import android.app.Activity
import android.os.Bundle

/**
 * Started by Android when another app opens a file with this app (ACTION_VIEW). The file is
 * handed to transUriStart, whose dialog finishes this activity.
 */
open class FileActivity : Activity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		transUriStart(this, intent?.data)
	}
}
