/*
 * Copies a local file into a "八戒睡眠报告" folder under the public Downloads directory and reports the
 * result through optional success, fail and complete callbacks. saveFile first checks that the
 * source exists. On Android Q and later, or when isHarmonyOs returns true, it writes through a
 * MediaStore Downloads record via saveFileToCustomFolder. Otherwise it creates the folder with
 * createSleepReportFolder and copies bytes with copyFileToFolder. Errors thrown by these helpers
 * are caught in saveFile and passed to fail and then complete. saveFileByJs adapts a JSON options
 * object into this flow.
 */
package uts.sdk.modules.bajieFile

import android.content.ContentResolver
import android.content.ContentValues
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSError

import java.io.File
import java.io.FileInputStream
import java.net.URI

fun saveFile(options: SaveFileOptions) {
	try {
		var sourceFile = File(URI.create(options.path).path);
		// A missing source file calls fail, then complete, with "文件不存在".
		if(!sourceFile.exists()) {
			if (options.fail != null) {
				options.fail!!("文件不存在")
			}
			if (options.complete != null) {
				options.complete!!("文件不存在")
			}
			return
		}
		else {
			val resolver = UTSAndroid.getAppContext()?.getContentResolver()
			// mimeType stays null when there is no app context or no type is found, and it is
			// stored as-is in the MediaStore record.
			val mimeType = resolver?.getType(android.net.Uri.fromFile(sourceFile))
			
			// Q is API 29, where the MediaStore Downloads collection with RELATIVE_PATH is used
			// instead of direct file paths.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || isHarmonyOs()) {
				saveFileToCustomFolder(resolver,sourceFile, "八戒睡眠报告", mimeType)
			}
			else {
				var folder = createSleepReportFolder();
				if(folder != null) {
					// copyFileToFolder signals any failure by returning null, so it is turned into
					// a thrown error that the catch reports.
					if(copyFileToFolder(sourceFile, folder) == null) {
						throw UTSError("文件复制失败")
					}
				}
				else {
					if(options.fail != null) {
						options.fail!!("目标文件夹不存在")
					}
					if(options.complete != null) {
						options.complete!!("目标文件夹不存在")
					}
					return
				}
			}

			if(options.success != null)
				// On success, both success and complete receive an empty string.
				options.success!!("")
			if(options.complete != null)
				options.complete!!("")
				
			return
		}
	}
	catch (error : Throwable) {
		// In the error path, callbacks receive the Throwable itself rather than a message string.
		if(options.fail != null) {
			options.fail!!(error)
		}
		if(options.complete != null) {
			options.complete!!(error)
		}
	}
}

fun isHarmonyOs(): Boolean {
    try {
		// On devices without this class, forName throws and the function returns false.
		val buildEx = Class.forName("com.huawei.system.BuildEx")
        val osBrand = buildEx.getMethod("getOsBrand").invoke(buildEx)
        // Any brand value other than exactly "harmony", including null, gives false.
        return osBrand == ("harmony")
    } catch (error: Throwable) {
        return false
    }
}
/**
 * 创建文件夹
 */
fun createSleepReportFolder(): File? {
    // 获取下载目录路径
    val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    if(downloadsDir == null) {
		throw UTSError("目标路径为空")
    }
    // 创建目标文件夹
    val sleepReportFolder = File(downloadsDir, "八戒睡眠报告")
    
    // 检查文件夹是否存在，不存在则创建
    if (!sleepReportFolder.exists()) {
        // mkdirs returns false when creation fails, which becomes an error rather than a null
        // return.
        val created = sleepReportFolder.mkdirs()
        if (created) {
            return sleepReportFolder
        } else {
			throw UTSError("文件夹创建失败")
        }
    } else {
        // 文件夹已存在，直接返回
        return sleepReportFolder
    }
}
	/**
	 * 保存文件至公共目录
	 */
fun saveFileToCustomFolder(
	resolver: ContentResolver?,
	sourceFile: File,
	folderName: String,
	mimeType: String?
) {
	val fileName = sourceFile.name
	 // uri is declared outside the try so the catch can remove the inserted record.
	 var uri: android.net.Uri? = null
	var outputStream: java.io.OutputStream? = null
	var inputStream: FileInputStream? = null
	// 1. 准备ContentValues
	try {
		val values = ContentValues().apply {
			// 文件名
			put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
			// MIME类型（根据文件类型设置）
			put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
			// 目标路径：Download/自定义文件夹名
			put(MediaStore.MediaColumns.RELATIVE_PATH, 
				Environment.DIRECTORY_DOWNLOADS + File.separator + folderName)
		}

		// 2. 插入MediaStore集合
		uri = resolver?.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
		// A null insert result means no record was created, so the copy is aborted with an error.
		if(uri == null) {
			throw UTSError("路径为空")
		}

		// 3. 打开输出流
		outputStream = resolver?.openOutputStream(uri)
		
		// 4. 复制文件内容
		inputStream = FileInputStream(sourceFile)
		// The file is copied in 1024-byte chunks; read returns -1 at end of file, which ends the
		// loop.
		val buffer = ByteArray(1024)
		var bytesRead = inputStream.read(buffer)
		while (bytesRead != -1) {
			outputStream?.write(buffer, 0, bytesRead)
			bytesRead = inputStream.read(buffer)
		}
		outputStream?.close()
		inputStream.close()
	} catch (error: Throwable) {
		//在异常情况下删除空文件记录
		if (uri != null && resolver != null)
			// The half-written MediaStore entry is deleted before the error is rethrown to
			// saveFile's catch.
			resolver.delete(uri, null, null)
		throw error
	} finally {
		outputStream?.close()
		inputStream?.close()
	}
}

/**
 * 复制文件到指定文件夹
 * @param sourceFile 源文件
 * @param destFolder 目标文件夹
 * @return 复制后的文件（如果成功）
 */
fun copyFileToFolder(sourceFile: File, destFolder: File): File? {
	var inputStream: java.io.FileInputStream? = null
	var outputStream: java.io.FileOutputStream? = null
	try {
		// 获取源文件名
		val fileName = sourceFile.name
		
		// 创建目标文件
		val destinationFile = File(destFolder, fileName)
		
		// 复制文件内容
		inputStream = java.io.FileInputStream(sourceFile)
		outputStream = java.io.FileOutputStream(destinationFile)
		
		val buffer = ByteArray(1024)
		var length = inputStream.read(buffer)
		while (length != -1) {
			outputStream.write(buffer, 0, length)
			length = inputStream.read(buffer)
		}
		
		outputStream.close()
		inputStream.close()
		
		// 返回目标文件
		return destinationFile
	} catch (e: Throwable) {
		// Any failure while opening, reading or writing is reported only as null.
		return null
	} finally {
		outputStream?.close()
		inputStream?.close()
	}
}

fun saveFileByJs(options: SaveFileOptionsJSONObject) {
	// Each wrapper lambda forwards the result only if the matching JSON callback is set.
	saveFile(SaveFileOptions(options.path,{
		if(options.success != null) {
			options.success!!(it)
		}
	},{
		if(options.fail != null) {
			options.fail!!(it)
		}
	},{
		if(options.complete != null) {
			options.complete!!(it)
		}
	}))
}
