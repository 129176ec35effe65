/*
 * Error payload handed to fail callbacks, carrying a non-null errMsg.
 */
package uts.sdk.modules.uxShare

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class UxShareFailCallback (
	@JsonNotNull
	var errMsg: String
) : UTSObject()
