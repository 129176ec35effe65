/*
 * Shares text, an image or a file through the Android system chooser and reports the outcome
 * through the optional success, fail and complete callbacks. The type field picks the branch. The
 * "image" and "file" branches turn a path into a content URI from the provider at the package name
 * plus ".uxShare.fileprovider", and any other type sends plain text. Image and text report success
 * once the chooser starts, while file waits for the activity result under SHARE_FILE_REQUEST_CODE.
 */
package uts.sdk.modules.uxShare

import android.app.Activity
import android.content.Intent

import androidx.core.content.FileProvider

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console

import java.io.File

/**
 * Request code that ties the file chooser launched below to the activity-result listener that
 * reports its outcome.
 */
val SHARE_FILE_REQUEST_CODE: Int = 120

/**
 * 系统分享图文链接
 */
val shareWithSystem: (options: UxShareWithSystemOptions) -> Unit = fun(options: UxShareWithSystemOptions): Unit {
    val shareIntent = Intent();
    shareIntent.setAction(Intent.ACTION_SEND)
    if ("image" == options.type) {
        if (options.imageUrl == null) {
            val failCallback = UxShareFailCallback("shareWithSystem:imageUrl is null")
            val completeCallback = UxShareCompleteCallback("shareWithSystem:imageUrl is null")
            options.fail?.invoke(failCallback)
            options.complete?.invoke(completeCallback)
            return;
        }
        // The path is tried as given, then as a resource path, then as an absolute full path; the
        // last candidate is used even if it does not exist.
        var imageFile = File(options.imageUrl!!);
        if (!imageFile.exists()) {
            val resourcePath = UTSAndroid.getResourcePath(options.imageUrl!!);
            imageFile = File(resourcePath);
            if (!imageFile.exists()) {
                val fullPath = UTSAndroid.convert2AbsFullPath(options.imageUrl!!)
                imageFile = File(fullPath)
            }
        }
        // The authority must match a FileProvider declared in the manifest, or getUriForFile
        // throws.
        val imageUri = FileProvider.getUriForFile(
            UTSAndroid.getAppContext()!!,
            UTSAndroid.getAppContext()!!.getPackageName() + ".uxShare.fileprovider",
            imageFile
        );
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        shareIntent.setType("image/*");
    } else if ("file" == options.type) {
        if (options.href == null) {
            // A missing href reports fail then complete, and nothing is launched.
            val failCallback = UxShareFailCallback("shareWithSystem:href is null")
            val completeCallback = UxShareCompleteCallback("shareWithSystem:href is null")
            options.fail?.invoke(failCallback)
            options.complete?.invoke(completeCallback)
            return;
        }
        // Unlike the image branch, href is converted directly with no existence fallback, and the
        // MIME type is fixed to PDF whatever the file is.
        val absolutePath = UTSAndroid.convert2AbsFullPath(options.href!!)
        val shareFile = File(absolutePath)
        val shareFileUri = FileProvider.getUriForFile(
            UTSAndroid.getAppContext()!!,
            UTSAndroid.getAppContext()!!.getPackageName() + ".uxShare.fileprovider",
            shareFile
        );
        val intent = Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, shareFileUri);
        intent.setType("application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        val chooserIntent = Intent.createChooser(intent, "分享到");
        UTSAndroid.getUniActivity()!!.startActivityForResult(
            chooserIntent,
            SHARE_FILE_REQUEST_CODE
        );
        // Success needs this request code with RESULT_OK and non-null data; any other result for it
        // (a cancelled chooser) reports fail.
        UTSAndroid.onAppActivityResult({ requestCode: Int, resultCode: Int, data: Intent? ->
            UTSAndroid.offAppActivityResult(null)
            // The listener is detached before this check, so it handles one result only; a result
            // with another request code triggers no callback.
            if (requestCode == SHARE_FILE_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
                console.log("onAppActivityResult  -  requestCode:" + requestCode + " -resultCode:" + resultCode + " -data:" + JSON.stringify(
                    data
                ));
                val successCallback = UxShareSuccessCallback("shareWithSystem:success")
                val completeCallback = UxShareCompleteCallback(null, "shareWithSystem:success")
                options.success?.invoke(successCallback)
                options.complete?.invoke(completeCallback)
            } else if (requestCode == SHARE_FILE_REQUEST_CODE) {
                val failCallback = UxShareFailCallback("shareWithSystem:cancel")
                val completeCallback = UxShareCompleteCallback("shareWithSystem:cancel")
                options.fail?.invoke(failCallback)
                options.complete?.invoke(completeCallback)
            }
        })
        // Returns here so the shared startActivity and the immediate success report below do not
        // run for files.
        return;
    } else {
        var title = options.summary ?: "";
        // For example, summary "Hi" and href "u" give "Hi\nu", and an empty summary gives just
        // "u". A null or empty href leaves the summary alone.
        if (options.href ?: "" != "") {
            if (title == "") {
                title = options.href as String;
            } else {
                title += ("\n" + (options.href as String));
            }
        }
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, title);
    }
    // Success is reported right after the chooser starts, not after a target is picked, so it does
    // not confirm that anything was shared.
    UTSAndroid.getUniActivity()!!.startActivity(
        Intent.createChooser(
            shareIntent,
            options.title ?: ""
        )
    );
    val successCallback = UxShareSuccessCallback("shareWithSystem:success")
    val completeCallback = UxShareCompleteCallback(null, "shareWithSystem:success")
    options.success?.invoke(successCallback)
    options.complete?.invoke(completeCallback)
    return;
}

/**
 * Copies the JSON-shaped options into UxShareWithSystemOptions and wraps each callback, so a null
 * callback in the source is skipped.
 */
fun shareWithSystemByJs(options: UxShareWithSystemOptionsJSONObject): Unit {
    shareWithSystem(UxShareWithSystemOptions(
        type = options.type,
        title = options.title,
        summary = options.summary,
        href = options.href,
        imageUrl = options.imageUrl,
        success = { res ->
            options.success?.invoke(res)
        },
        fail = { err ->
            options.fail?.invoke(err)
        },
        complete = { res ->
            options.complete?.invoke(res)
        }
    ))
}
