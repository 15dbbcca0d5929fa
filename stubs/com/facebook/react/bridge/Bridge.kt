// Stand-in for React Native's bridge to JavaScript, which needs its native libraries: arrays and
// maps are plain lists and maps, and the context keeps each device event instead of emitting it.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import java.util.ArrayList
import java.util.LinkedHashMap

open class ReadableArray {
    @JvmField
    val values: MutableList<Any?> = ArrayList()

    fun getBoolean(index: Int): Boolean = values[index] as Boolean

    fun getDouble(index: Int): Double = (values[index] as Number).toDouble()
}

class WritableArray : ReadableArray() {
    fun pushInt(value: Int) {
        values.add(value)
    }

    fun pushString(value: String?) {
        values.add(value)
    }

    fun pushBoolean(value: Boolean) {
        values.add(value)
    }

    fun pushNull() {
        values.add(null)
    }

    fun pushMap(map: WritableMap) {
        values.add(map)
    }
}

class WritableMap {
    @JvmField
    val values: MutableMap<String, Any?> = LinkedHashMap()
}

object Arguments {
    @JvmStatic
    fun createArray(): WritableArray = WritableArray()

    /** Each key of the bundle with its value. */
    @JvmStatic
    fun fromBundle(bundle: Bundle): WritableMap {
        val map = WritableMap()
        // Values are copied raw here; React Native's Arguments.fromBundle converts nested bundles
        // and lists and throws for unsupported types.
        for (key in bundle.keySet()) {
            @Suppress("DEPRECATION")
            map.values.put(key, bundle.get(key))
        }
        return map
    }
}

/** Appends to the array it was given. */
class ReadableArrayBuilder(private val array: WritableArray) {
    fun add(value: Int) = array.pushInt(value)

    fun add(value: String?) = array.pushString(value)

    fun add(value: Boolean) = array.pushBoolean(value)

    fun addNull() = array.pushNull()
}

/** Keeps each emitted device event, name and data, in order. */
class ReactApplicationContext(base: Context) : ContextWrapper(base) {
    @JvmField
    val emittedEvents: MutableList<Pair<String, Any?>> = ArrayList()

    fun emitDeviceEvent(eventName: String, data: Any?) {
        // The event is only recorded here; React Native's context sends it to JavaScript.
        emittedEvents.add(Pair(eventName, data))
    }
}
