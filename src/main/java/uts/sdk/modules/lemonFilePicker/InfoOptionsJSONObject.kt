package uts.sdk.modules.lemonFilePicker

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * The options of fileSelectByJs, as the host hands them in from script.
 */
open class InfoOptionsJSONObject : UTSJSONObject() {
	var scope : String? = null
	var permission : Boolean? = null
	var mimetype : String? = null
	var action : String? = null
	var success : UTSCallback?= null
	var fail : UTSCallback?= null
	var complete : UTSCallback?= null
}
