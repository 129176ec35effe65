/*
 * Payload handed to success callbacks, carrying a non-null msg.
 */
package uts.sdk.modules.uxShare

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class UxShareSuccessCallback (
	@JsonNotNull
	var msg: String
) : UTSObject()
