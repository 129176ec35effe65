/*
 * Holds the source path and optional success, fail and complete callbacks that saveFile invokes.
 */
package uts.sdk.modules.bajieFile

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class SaveFileOptions (
    @field:JsonNotNull
    open var path: String,
    open var success: ((res: Any) -> Unit)? = null,
    open var fail: ((res: Any) -> Unit)? = null,
    open var complete: ((res: Any) -> Unit)? = null,
) : UTSObject()
