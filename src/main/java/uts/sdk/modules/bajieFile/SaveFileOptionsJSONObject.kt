/*
 * JSON-object form of save options; saveFileByJs wraps its callbacks into SaveFileOptions.
 */
package uts.sdk.modules.bajieFile

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class SaveFileOptionsJSONObject : UTSJSONObject() {
	lateinit var path: String
	var success : UTSCallback?= null
	var fail : UTSCallback?= null
	var complete : UTSCallback?= null
}
