package uts.sdk.modules.uxShare

import io.dcloud.uts.UTSObject

/**
 * Passed to complete: errMsg after a failure, msg after a success.
 */
open class UxShareCompleteCallback (
	var errMsg: String? = null,
	var msg: String? = null
) : UTSObject()
