package uts.sdk.modules.uxShare

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * The options of shareWithSystemByJs, as the host hands them in from script.
 */
open class UxShareWithSystemOptionsJSONObject : UTSJSONObject() {
	lateinit var type: String
	var title: String? = null
	var summary: String? = null
	var href: String? = null
	var imageUrl: String? = null
	var success : UTSCallback?= null
	var fail : UTSCallback?= null
	var complete : UTSCallback?= null
}
