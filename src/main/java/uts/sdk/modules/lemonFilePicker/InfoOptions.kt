/*
 * Holds the options for fileSelect: picker start folder, permission-screen flag, MIME filter,
 * action selector and the three result callbacks.
 */
package uts.sdk.modules.lemonFilePicker

import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

open class InfoOptions (
	var scope : String? = null,
	var permission : Boolean? = null,
	var mimetype : String? = null,
	var action : String? = null,
	var success: ((info:UTSJSONObject) -> Unit)? = null, 
	var fail: ((err:UTSJSONObject) -> Unit)? = null, 
	var complete: ((com:UTSJSONObject) -> Unit)? = null,
) : UTSObject()
