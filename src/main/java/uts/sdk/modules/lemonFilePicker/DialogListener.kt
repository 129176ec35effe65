/*
 * Dialog click listener that runs the given callback for any button, ignoring which.
 */
package uts.sdk.modules.lemonFilePicker

import android.content.DialogInterface

internal open class DialogListener(cb : ()-> Unit) : DialogInterface.OnClickListener {
	open lateinit var callback: ()-> Unit
	init {
		callback = cb
	}
	override fun onClick(dialog: DialogInterface, which: Int) {
		callback()
	}
}
