/*
 * Lets a script pick a file through the system document picker and reports a JSON result object
 * through success, fail and complete callbacks. fileSelect first requests READ_EXTERNAL_STORAGE,
 * then either replays a result that transUriStart stored in shared preferences (action
 * "openWithFile") or launches the picker through fileSelectStart. The picker result arrives
 * through an activity-result listener, which resolves the URI with getRealPathFromURI. Content
 * URIs are copied by saveFileFromUri into a timestamped folder in the external cache, while file
 * URIs keep their own path. Outcomes are reported by calling success or fail and then complete,
 * with a string code such as "0" for success, "1002" for a missing file and "1004" for a cancelled
 * pick.
 */
package uts.sdk.modules.lemonFilePicker

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore

import com.alibaba.fastjson.JSONObject

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.lastIndexOf
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.replaceAll
import io.dcloud.uts.substring

import java.io.File
import java.io.FileOutputStream

/**
 * Tags the picker launch; the result listener acts only on results that carry this request code.
 */
val FILE_SELECT_REQUEST_CODE = 110

/**
 * When permission is true it only opens the system permission screen and returns without invoking
 * any callback; otherwise it requests the permission and branches on action once it is granted.
 */
fun fileSelect(options: InfoOptions){
	var permissionList = _uA(
		"android.permission.READ_EXTERNAL_STORAGE"
	)

	if(options.permission == true){
		UTSAndroid.gotoSystemPermissionActivity(UTSAndroid.getUniActivity()!!,permissionList)
		return
	}
	// The first callback gets allRight, and a false value reports 1001; the second callback is the
	// failure path and always reports 1003, whatever doNotAskAgain holds.
	UTSAndroid.requestSystemPermission(UTSAndroid.getUniActivity()!!, permissionList, fun(allRight:Boolean, _: UTSArray<String>){
		if (allRight) {
			if(options.action!=null && options.action=="openWithFile"){// 获取接受其他应用传来的文件
				// Reads the JSON string that transUriStart wrote under the same preference file
				// and key; when the key is absent the default "" leads to the 1002 branch.
				val sharedPreferences = UTSAndroid.getUniActivity()?.getSharedPreferences("acmeReceive", Context.MODE_PRIVATE);
				val receiveFileResFromOtherApp = sharedPreferences?.getString("receiveFromOtherApp", "");
				if(receiveFileResFromOtherApp!=null && receiveFileResFromOtherApp!=""){
					// The stored object also carries rawPath, and since the entry is not cleared,
					// later calls return the same file again.
					val obj = UTSJSONObject(JSONObject.parse(receiveFileResFromOtherApp));
					options.success?.invoke(obj)
					options.complete?.invoke(obj)
				}else{
					val notFoundRes = object : UTSJSONObject(){ // 文件选取失败
						val code = "1002";
						val detail = "文件不存在";
						val errMsg = "fileselect:fail";
					}
					options.fail?.invoke(notFoundRes) // 文件不存在
					options.complete?.invoke(notFoundRes) // 文件不存在
				}
			}else if(options.action=="fk"){
				val intent = Intent(UTSAndroid.getUniActivity(), FileActivity::class.java);
			}else{
				fileSelectStart(options);
			}

		} else {
			val deniedRes = object:  UTSJSONObject(){ // 无文件权限
				val code = "1001";
				val detail = "permission denied";
				val errMsg = "fileselect:fail permission denied";
				val rejectPermanently = false;
			}
			options.fail?.invoke(deniedRes)
			options.complete?.invoke(deniedRes)
		}
	}, fun(doNotAskAgain, _){
		val notEnabledRes = object : UTSJSONObject(){ // 文件权限未开启
			val code = "1003";
			val detail = "文件权限未开启,请到设置中开启文件读取权限";
			val errMsg = "fileselect:fail";
		}
		options.fail?.invoke(notEnabledRes)
		options.complete?.invoke(notEnabledRes)
	})
}
/**
 * Takes a URI handed to a FileActivity, resolves or copies the file, stores the result JSON for a
 * later "openWithFile" call and shows a dialog whose confirm button finishes the activity; the
 * cast throws if the context is of another type.
 */
fun transUriStart(context:Context, myUri: Uri?){
	val activity = context as FileActivity;
	
	if (myUri != null) {

		var path: String = getRealPathFromURI(context, myUri);

		val file = File(path);

		if (file.exists()) {
			val filePath = file.toString();
			val fileName = file.getName();
			val fileSize = file.length();
			// For example, "report.tar.gz" gives endIndex 10 and fileExt "gz"; a name with no dot
			// keeps fileExt "".
			val endIndex = fileName.lastIndexOf(".");
			var fileExt = "";
			if (!numberEquals(endIndex, -1)) {
				fileExt = fileName.substring(endIndex + 1);
			}


			val myFileInfo: UTSJSONObject = _uO(
				"code" to "0",
				"filePath" to filePath,
				"fileName" to fileName,
				"fileSize" to fileSize,
				"fileExt" to fileExt,
				"rawPath" to myUri.toString(),
				"errMsg" to "fileselect:ok",
				"detail" to "文件读取成功"
			)

			val sharedPreferences = activity.getSharedPreferences("acmeReceive", Context.MODE_PRIVATE);
			val sharedPreferencesEditor = sharedPreferences.edit();
			// Overwrites any earlier received file; apply writes the value asynchronously.
			sharedPreferencesEditor.putString("receiveFromOtherApp",JSON.stringify(myFileInfo));
			sharedPreferencesEditor.apply();

			val dialog = AlertDialog.Builder(activity);
			dialog.setTitle("文件打开成功");
			dialog.setMessage("[" + fileName + "]" + "已保存到应用中")
			dialog.setPositiveButton("确定", DialogListener(fun() {
				activity.finish()
			}))
			dialog.show();
		} else {
			val notFoundInfo: UTSJSONObject = object : UTSJSONObject() {
				var code = "1002";
				var errMsg = "fileselect:fail";
				var detail = "文件不存在";
			}

			val dialog = AlertDialog.Builder(activity);
			dialog.setTitle("文件打开失败");
			dialog.setMessage("文件不存在")
			dialog.setPositiveButton("确定", DialogListener(fun(){
				activity.finish()
			}))
			dialog.show();
			// On this path the failure object is only logged, because there are no caller
			// callbacks to invoke.
			console.log(notFoundInfo);
		}

	} else {
		val nullUriInfo: UTSJSONObject = object : UTSJSONObject() {
			var code = "1005";
			var errMsg = "fileselect:fail";
			var detail = "文件选取出错:myUri为null";
		}

		AlertDialog.Builder(activity).setTitle("文件打开失败").setMessage("文件不存在").setPositiveButton("确定", DialogListener(fun() {
			activity.finish();
		})).show();

		console.log(nullUriInfo);
	}
}
/**
 * Opens ACTION_GET_CONTENT for openable documents, optionally starting in a folder on primary
 * external storage, and turns the result into callbacks.
 */
fun fileSelectStart(options: InfoOptions){
	val context = UTSAndroid.getAppContext(); 
	if(context!=null){
		var intent: Intent = Intent(Intent.ACTION_GET_CONTENT);
		if(options.scope!=null){  
			// scope is a path relative to primary storage with its slashes percent-encoded, so
			// "Download/docs" becomes "primary%3ADownload%2Fdocs"; EXTRA_INITIAL_URI is only a
			// starting hint for the picker.
			val specifiedDirectoryUri = Uri.parse("content://com.android.externalstorage.documents/document/"+"primary%3A"+ options.scope!!.replaceAll("/","%2F"));  
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,specifiedDirectoryUri); 
		}
		intent.setType(options.mimetype ?: "*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE); 
		UTSAndroid.getUniActivity()?.startActivityForResult(intent,FILE_SELECT_REQUEST_CODE); 
		// The listener is registered after launch. Results with another request code reach no options
		// callback; a cancelled pick reports 1004.
		UTSAndroid.onAppActivityResult(fun(requestCode:Int, resultCode:Int, intent:Intent?){
			// Unregistering happens before the request-code check, on whichever result is
			// delivered first.
			UTSAndroid.offAppActivityResult(null)
			if (requestCode == FILE_SELECT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
				if (intent != null) {
					val myUri = intent.data; 
					if(myUri!=null){
						// getRealPathFromURI returns "" when it cannot resolve or copy the file;
						// File("").exists() is false, so that case reports 1002.
						var path: String = getRealPathFromURI(context,myUri); 
						val file : File = File(path);
						if(file.exists()){
							val filePath = file.toString(); 
							var fileName = file.getName();
							val fileSize = file.length();
							val endIndex = fileName.lastIndexOf(".")
							var fileExt = ""
							if (!numberEquals(endIndex, -1)) {
								fileExt = fileName.substring(endIndex + 1);
							}


							val fileInfo  = _uO(
								"code" to "0",
								"filePath" to filePath,
								"fileName" to fileName,
								"fileSize" to fileSize,
								"fileExt" to fileExt,
								"errMsg" to "fileselect:ok",
								"detail" to "文件读取成功"
							)
							options.success?.invoke(fileInfo);
							options.complete?.invoke(fileInfo);
						}else {
							val notFoundRes = object : UTSJSONObject(){ // 文件不存在
								val code = "1002";
								val detail = "文件不存在";
								val errMsg = "fileselect:fail";
							}
							options.fail?.invoke(notFoundRes)
							options.complete?.invoke(notFoundRes)
						}
					}
				}
			} else if (requestCode == FILE_SELECT_REQUEST_CODE) {
				val cancelRes = object : UTSJSONObject(){ // 取消选择文件
					val code = "1004";
					val detail = "取消选择文件";
					val errMsg = "fileselect:fail cancel";
				}
				options.fail?.invoke(cancelRes)
				options.complete?.invoke(cancelRes)
			}
		});

	}else {
		val fileInfo  = object : UTSJSONObject(){
			var code = "1005" ;
			var errMsg = "fileselect:fail";
			var detail = "文件选取出错:context为null";
		}
		options.fail?.invoke(fileInfo);
		options.complete?.invoke(fileInfo);
	} 
}

/**
 * Document URIs from the three recognized providers and plain content URIs are copied into the
 * cache, and file URIs return their path; any other case, including document URIs of other
 * authorities, yields "".
 */
@SuppressLint("NewApi")
fun getRealPathFromURI(context: Context, uri: Uri): String {
	if (DocumentsContract.isDocumentUri(context, uri)) {

		if (isExternalStorageDocument(uri)) {
			console.log("isExternalStorageDocument");
			return saveFileFromUri(context, uri);
		}else if (isDownloadsDocument(uri)) {
			console.log("isDownloadsDocument");
			return saveFileFromUri(context, uri);
		}else if (isMediaDocument(uri)) {
			console.log("isMediaDocument");
			return saveFileFromUri(context, uri);
		}
	}
	else if ("content".equals(uri.scheme)) { // MediaStore (and general)
		console.log("content");
		return saveFileFromUri(context, uri);

	} else if ("file".equals(uri.scheme)) {// File
		return uri.path ?: "";
	}
	return "";
}
/**
 * @param uri The Uri to check.
 * @return Whether the Uri authority is ExternalStorageProvider.
 *
 */
fun isExternalStorageDocument(uri: Uri): Boolean {
	return "com.android.externalstorage.documents" == uri.authority;
}

/**
 * @param uri The Uri to check.
 * @return Whether the Uri authority is DownloadsProvider.
 *
 */
fun isDownloadsDocument(uri: Uri): Boolean {
	return "com.android.providers.downloads.documents" == uri.authority;
}

/**
 * @param uri The Uri to check.
 * @return Whether the Uri authority is MediaProvider.
 *
 */
fun isMediaDocument(uri: Uri): Boolean {
	return "com.android.providers.media.documents" == uri.authority;
}

/**
 * 获取文件的显示名称
 *
 */
@SuppressLint("Range")
fun getFileName(context: Context, uri: Uri): String {

	// Queries only the display-name column and returns "" when there is no cursor, no row or an
	// exception.
	val projection : Array<String> = arrayOf(MediaStore.MediaColumns.DISPLAY_NAME);
	val cursor : Cursor? = context.contentResolver.query(uri, projection, null, null, null);
	if (cursor != null) {
		try {
			if (cursor.moveToFirst()) {
				// If the column is missing, getColumnIndex gives -1; the exception that follows is
				// caught and turned into "".
				val displayName = cursor.getString(cursor.getColumnIndex(projection[0]));
				return displayName;
			}
		} catch (e: Throwable) {
			console.log(e);
			return ""
		} finally {
			cursor.close();
		}
	}
	return "";
}
/**
 * Copies the content to externalCache/<millis>/<name> and returns the absolute path, or "" when
 * the query finds no row, the stream is null or the copy throws.
 */
fun saveFileFromUri(context: Context, uri: Uri): String {
	val contentResolver = context.contentResolver;
	val cursor = contentResolver.query(uri, null, null, null, null);
	// This first cursor only checks that a row exists, and use closes it right away.
	if (cursor != null && cursor.use { it.moveToFirst() }) {
		val fileName = getFileName(context, uri);
		try {
			val originInputStream = contentResolver.openInputStream(uri);
			originInputStream?.use {
				// Each call gets a new folder named by the current time in milliseconds, so
				// same-named files from separate picks do not overwrite each other.
				val copyFolder = File(context.getExternalCacheDir()?.getAbsolutePath() + "/" + System.currentTimeMillis())
				if (!copyFolder.exists()) {
					copyFolder.mkdir()
				}
				// 只取名称部分，防止路径穿越
				val copyFile = File(copyFolder.path, File(fileName).name);
				FileOutputStream(copyFile).use { fileOutputStream ->
					android.os.FileUtils.copy(originInputStream, fileOutputStream);
				}
				return copyFile.absolutePath;
			}
		} catch (error: Throwable) {
			console.log(error);
		}
	}
	return "";
}
/**
 * Converts the JSON-object form of the options into InfoOptions and wraps each callback so the
 * caller's function receives the same argument.
 */
fun fileSelectByJs(options: InfoOptionsJSONObject){
	fileSelect(InfoOptions(
		options.scope,
		options.permission,
		options.mimetype,
		options.action,
		success = fun(info) { options.success?.invoke(info) },
		fail = fun(err) { options.fail?.invoke(err) },
		complete = fun(com) { options.complete?.invoke(com) }
	))
}
