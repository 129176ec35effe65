/*
 * Options for shareWithSystem. Type is required and selects image, file or text sharing; the other
 * fields and the three callbacks may be null.
 */
package uts.sdk.modules.uxShare

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class UxShareWithSystemOptions (
	@JsonNotNull
	var type: String,
	var title: String? = null,
	var summary: String? = null,
	var href: String? = null,
	var imageUrl: String? = null,
	var success: ((res: UxShareSuccessCallback) -> Unit)? = null,
	var fail: ((err: UxShareFailCallback) -> Unit)? = null,
	var complete: ((res: UxShareCompleteCallback) -> Unit)? = null
) : UTSObject()
