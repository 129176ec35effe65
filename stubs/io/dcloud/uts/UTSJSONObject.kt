// Stand-in for the app host's SDK (io.dcloud.uts), which no registry serves: the script-side
// objects, callbacks and JSON that the modules use, written from their callers.
package io.dcloud.uts

import java.lang.reflect.Modifier

open class UTSObject

/**
 * A script object: the entries it was made with, and the properties that a subclass declares.
 */
open class UTSJSONObject() {
	private val entries = LinkedHashMap<String, Any?>()

	constructor(map: Any?) : this() {
		(map as? Map<*, *>)?.forEach { (key, value) -> entries[key.toString()] = value }
	}

	internal fun toMap(): Map<String, Any?> {
		val map = LinkedHashMap<String, Any?>(entries)
		var type: Class<*> = javaClass
		while (type != UTSJSONObject::class.java) {
			for (field in type.declaredFields) {
				if (Modifier.isStatic(field.modifiers) || field.isSynthetic) continue
				field.isAccessible = true
				map[field.name] = field.get(this)
			}
			type = type.superclass
		}
		return map.mapValues { (_, value) -> if (value is UTSJSONObject) value.toMap() else value }
	}
}

fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject = UTSJSONObject(mapOf(*pairs))

open class UTSArray<E> : ArrayList<E>()

fun <E> _uA(vararg items: E): UTSArray<E> = UTSArray<E>().apply { addAll(items) }

/**
 * A script function that the host hands in.
 */
open class UTSCallback(private val body: (Array<out Any?>) -> Unit) {
	open operator fun invoke(vararg args: Any?) = body(args)
}

open class UTSError(message: String) : Exception(message)

annotation class JsonNotNull

object JSON {
	fun stringify(value: Any?): String =
		com.alibaba.fastjson.JSON.toJSONString(if (value is UTSJSONObject) value.toMap() else value)
}

object console {
	fun log(vararg args: Any?) {
		println(args.joinToString(" ") { if (it is UTSJSONObject) JSON.stringify(it) else it.toString() })
	}
}

// Script numbers, as lemonFilePicker uses them.
fun String.lastIndexOf(searchString: String): Number = lastIndexOf(searchString, ignoreCase = false)

operator fun Number.plus(other: Number): Number =
	if (this is Int && other is Int) this + other else toDouble() + other.toDouble()

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

fun String.substring(start: Number): String = substring(start.toInt(), length)

fun String.replaceAll(search: String, replacement: String): String = replace(search, replacement)
