/*
 * Gathers static helpers for a React Native Android app. They build the view-manager constants and
 * event-type maps handed to JavaScript, report network progress to both the devtools inspector and
 * JavaScript device events, dispatch scroll commands, and match locale tags against JDK and ICU
 * lists. They also resolve gradient color stops into positioned, colored stops, and run argument,
 * range and state checks. Everything sits in a companion object as @JvmStatic functions and
 * @JvmField fields, so Java callers use it like a static utility class. Shared mutable state is a
 * few static fields, of which the shown code reads and writes only the native-loader delegate,
 * always under the class lock. Order matters in two places: initNativeLoader must run before
 * isNativeLibraryLoaded, and enableSavedStateHandles2 must run while the owner is INITIALIZED or
 * CREATED, before createSavedStateHandle2.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.content.res.ColorStateList
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.ColorStateListDrawable
import android.graphics.drawable.Drawable
import android.icu.util.ULocale
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.widget.FrameLayout

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.SavedStateHandleAttacher

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableArrayBuilder
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.network.InspectorNetworkReporter
import com.facebook.react.runtime.ReactHostImpl
import com.facebook.react.uimanager.ViewManager

import java.io.InputStream
import java.lang.reflect.Field
import java.net.SocketTimeoutException
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.ConcurrentModificationException
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Locale

import okhttp3.Headers

abstract class ReactInteropUtils {
    companion object {
        /**
         * Set once by initNativeLoader and read by isNativeLibraryLoaded; both touch it only
         * inside synchronized blocks on this class's Class object.
         */
        @JvmField
        var loaderDelegate: NativeLoaderBackend? = null
        @JvmField
        var reactHost: ReactHostImpl? = null
        /**
         * Each nullable cache is paired with a Loaded flag, which lets a stored null mean "looked
         * up and absent" as distinct from "not looked up yet".
         */
        @JvmField
        var cachedStateField: Field? = null
        @JvmField
        var cachedStateFieldLoaded = false
        @JvmField
        var cachedClass: Class<*>? = null
        @JvmField
        var cachedClassLoaded = false
        @JvmField
        var cachedDelegateField: Field? = null
        @JvmField
        var cachedDelegateFieldLoaded = false
        @JvmField
        var cachedHandleField: Field? = null
        @JvmField
        var cachedHandleFieldLoaded = false
        /**
         * Fixed lists of accepted option strings, kept in the order written; they are shared
         * arrays, so writing into them changes them for every reader.
         */
        @JvmField
        val collatorAlternates = arrayOf("best fit", "lookup")
        @JvmField
        val collatorStrengths = arrayOf("base", "accent", "case", "variant")
        @JvmField
        val caseFirstValues = arrayOf("upper", "lower", "false")
        @JvmField
        val usageModes = arrayOf("sort", "search")
        /**
         * Named marker objects; being single shared instances, they can be compared by identity.
         */
        @JvmField
        val completingAlreadySymbol = NamedSymbol("COMPLETING_ALREADY", 2)
        @JvmField
        val completingWaitingChildrenSymbol = NamedSymbol("COMPLETING_WAITING_CHILDREN", 2)
        @JvmField
        val completingRetrySymbol = NamedSymbol("COMPLETING_RETRY", 2)
        @JvmField
        val tooLateToCancelSymbol = NamedSymbol("TOO_LATE_TO_CANCEL", 2)
        @JvmField
        val sealedSymbol = NamedSymbol("SEALED", 2)
        /**
         * Two shared BooleanState instances, one per value, so callers can reuse them instead of
         * allocating.
         */
        @JvmField
        val boxedFalse = BooleanState(false)
        @JvmField
        val boxedTrue = BooleanState(true)
        /**
         * Keys used by createSavedStateHandle2 to read the registry owner, the view-model store
         * owner and the default arguments out of CreationExtras.
         */
        @JvmField
        val savedStateRegistryOwnerKey = SelectorKey(27)
        @JvmField
        val viewModelStoreOwnerKey = SelectorFunction(27)
        @JvmField
        val defaultArgsKey = SelectorAction(26)

        /**
         * Finds the slot of key in a store whose entries are sorted by hash, returning a
         * non-negative index on a hit and a negative encoding otherwise.
         */
        @JvmStatic
        fun indexOfHashed(store: HashedArrayStore, key: Any?, hash: Int): Int {
            // An empty store answers -1 at once without touching the arrays.
            val size = store.size
            if (size == 0) {
                return -1
            }
            // An index error during the search is rethrown as ConcurrentModificationException,
            // treating it as the store having changed size while being read.
            val index = try {
                SharedHelpers.binarySearch(size, hash, store.hashes)
            } catch (e: IndexOutOfBoundsException) {
                throw ConcurrentModificationException()
            }
            // A negative search result is returned unchanged; a hit whose entry equals key is
            // returned directly, and only otherwise are neighbouring equal-hash slots scanned.
            if (index < 0 || Equality.areEqual(key, store.entries[index])) {
                return index
            }
            // Search the run of equal hashes after the match, then the run before it
            var end = index + 1
            while (end < size && store.hashes[end] == hash) {
                if (Equality.areEqual(key, store.entries[end])) {
                    return end
                }
                end++
            }
            var before = index - 1
            while (before >= 0 && store.hashes[before] == hash) {
                if (Equality.areEqual(key, store.entries[before])) {
                    return before
                }
                before--
            }
            // After a miss, end is the first slot past the run of equal hashes; inverting it
            // yields -(end + 1). Example: hashes [3, 5, 5, 7], hash 5, no equal entry: end becomes
            // 3 and the result is -4.
            return end.inv()
        }

        /**
         * Installs the loader delegate once; a second call after a delegate is present returns
         * quietly, because the first check skips the locked assignment.
         */
        @JvmStatic
        fun initNativeLoader(delegate: NativeLoaderBackend) {
            val initialized: Boolean
            // The first locked read only decides whether to try; the second lock re-checks, so two
            // racing first calls cannot both assign, and the loser throws.
            synchronized(ReactInteropUtils::class.java) {
                initialized = loaderDelegate != null
            }
            // An already initialized loader is left as it is
            if (!initialized) {
                synchronized(ReactInteropUtils::class.java) {
                    if (loaderDelegate != null) {
                        throw IllegalStateException("Cannot re-initialize NativeLoader.")
                    }
                    loaderDelegate = delegate
                }
            }
        }

        /**
         * Returns the intercepted form of a continuation when it supports interception and yields
         * one; otherwise the continuation itself is returned.
         */
        @JvmStatic
        fun intercepted(continuation: CoroutineContinuation): CoroutineContinuation {
            val interceptable = continuation as? InterceptableContinuation
            if (interceptable != null) {
                val interceptedContinuation = interceptable.intercepted()
                if (interceptedContinuation != null) {
                    return interceptedContinuation
                }
            }
            return continuation
        }

        /**
         * Base UI constants merged with the view manager names and LazyViewManagersEnabled = true;
         * the cast throws ClassCastException if source is not a NamedViewManagerSource.
         */
        @JvmStatic
        fun getViewManagerConstantsConfig(source: ViewManagerSource): LinkedHashMap<String, Any> {
            return MapBuilders.mergedWith(BaseUiConstants.constants, MapBuilders.mapOfPairs(
                Pair("ViewManagerNames", ArrayList((source as NamedViewManagerSource).getViewManagerNames())),
                Pair("LazyViewManagersEnabled", true)
            ))
        }

        /**
         * Builds the full constants map. The caller-supplied event maps act as accumulators that
         * collect the base and every manager's event types.
         */
        @JvmStatic
        fun buildViewManagerConstants(viewManagers: List<ViewManager<*, *>>, allBubblingEventTypes: MutableMap<String, Any>?, allDirectEventTypes: MutableMap<String, Any>?): LinkedHashMap<String, Any> {
            // A copy of the base constants, so adding manager entries never writes into
            // BaseUiConstants.constants.
            val constants = LinkedHashMap(BaseUiConstants.constants)
            val bubblingEventTypes = BaseUiConstants.bubblingEventTypes
            val directEventTypes = BaseUiConstants.directEventTypes
            // The base event types go into the accumulators first, so each manager's types are
            // merged over them afterwards.
            allBubblingEventTypes?.putAll(bubblingEventTypes)
            allDirectEventTypes?.putAll(directEventTypes)
            for (item in viewManagers) {
                val viewManagerName = item.getName()
                val viewManagerConfig = buildViewManagerConfig(item, allBubblingEventTypes, allDirectEventTypes)
                // A manager whose config is empty gets no entry at all rather than an empty map.
                if (viewManagerConfig.isNotEmpty()) {
                    constants.put(viewManagerName, viewManagerConfig)
                }
            }
            // The generic event maps are written last, so they replace any manager entry
            // registered under the same key.
            constants.put("genericBubblingEventTypes", bubblingEventTypes)
            constants.put("genericDirectEventTypes", directEventTypes)
            return constants
        }

        /**
         * Builds one manager's config. Keys appear in this order when present: bubblingEventTypes,
         * directEventTypes, Constants, Commands, NativeProps. Each event map is also merged into
         * the matching caller accumulator.
         */
        @JvmStatic
        fun buildViewManagerConfig(viewManager: ViewManager<*, *>, allBubblingEventTypes: MutableMap<String, Any>?, allDirectEventTypes: MutableMap<String, Any>?): LinkedHashMap<String, Any?> {
            val flags = FeatureFlagAccess.provider
            val config = LinkedHashMap<String, Any?>()
            // If the flag is on and convertEventNamesToTop yields null, nothing is merged and the
            // config stores null under bubblingEventTypes.
            var exportedCustomBubblingEventTypeConstants: Map<String, Any>? = viewManager.getExportedCustomBubblingEventTypeConstants()
            if (exportedCustomBubblingEventTypeConstants != null) {
                // with the interop flag on, event names are rewritten to their "top" form
                if (flags.useFabricInterop()) {
                    exportedCustomBubblingEventTypeConstants = convertEventNamesToTop(exportedCustomBubblingEventTypeConstants)
                }

                // register bubbling event types to the top-level container
                mergeEventTypes(allBubblingEventTypes, exportedCustomBubblingEventTypeConstants)

                mergeEventTypes(exportedCustomBubblingEventTypeConstants as MutableMap<String, Any>?, null)
                config.put("bubblingEventTypes", exportedCustomBubblingEventTypeConstants)
            }
            var exportedCustomDirectEventTypeConstants: Map<String, Any>? = viewManager.getExportedCustomDirectEventTypeConstants()
            if (exportedCustomDirectEventTypeConstants != null) {
                // with the interop flag on, event names are rewritten to their "top" form
                if (flags.useFabricInterop()) {
                    exportedCustomDirectEventTypeConstants = convertEventNamesToTop(exportedCustomDirectEventTypeConstants)
                }

                // register direct event types to the top-level container
                mergeEventTypes(allDirectEventTypes, exportedCustomDirectEventTypeConstants)

                mergeEventTypes(exportedCustomDirectEventTypeConstants as MutableMap<String, Any>?, null)
                config.put("directEventTypes", exportedCustomDirectEventTypeConstants)
            }
            // Constants and Commands are added only when the manager returns non-null values; an
            // empty map is still added.
            viewManager.getExportedViewConstants()?.let {
                config.put("Constants", it)
            }

            viewManager.getCommandsMap()?.let {
                config.put("Commands", it)
            }

            // NativeProps is added only when non-empty, unlike Constants and Commands.
            viewManager.getNativeProps().takeIf { it.isNotEmpty() }?.let {
                config.put("NativeProps", it)
            }
            return config
        }

        /**
         * Reads the delegate under the class lock and returns whatever its loadLibrary call
         * returns; it throws IllegalStateException if initNativeLoader has not run.
         */
        @JvmStatic
        fun isNativeLibraryLoaded(shortName: String): Boolean {
            val delegate: NativeLoaderBackend
            synchronized(ReactInteropUtils::class.java) {
                delegate = loaderDelegate
                    ?: throw IllegalStateException(
                        "NativeLoader has not been initialized.  To use standard native library loading, call NativeLoader.init(new SystemDelegate())."
                    )
            }
            // The delegate call runs outside the synchronized block, so other users of the class
            // lock do not wait while a library loads.
            return delegate.loadLibrary(shortName)
        }

        /**
         * Keeps each input tag, unchanged, whose extension-free form or a shorter prefix of it
         * appears among the JDK's available locales; input order is preserved.
         */
        @JvmStatic
        fun filterSupportedLanguageTags(languageTags: Array<String>): Array<String> {
            val supported = ArrayList<String>()
            // Fetched once before the loop, since each tag is compared against the same list.
            val availableLanguageTags = getAvailableLanguageTags()
            for (languageTag in languageTags) {
                val parsedLocale = SharedHelpers.parseLocale(languageTag)
                parsedLocale.normalize()
                // Extensions are cleared so only language, script, region and variant take part in
                // matching. Example: "en-US-u-ca-gregory" is compared as "en-US", which may fall
                // back to "en".
                val locale = ULocale.Builder().setLocale(parsedLocale.uLocale).clearExtensions().build()
                // findSupportedLocale returns "" when even the bare language is absent, so a
                // non-empty result means the tag is kept.
                if (findSupportedLocale(locale.toLanguageTag(), availableLanguageTags).isNotEmpty()) {
                    supported.add(languageTag)
                }
            }
            return supported.toTypedArray()
        }

        /**
         * Example: "onPress" becomes "topPress"; a name without the "on" prefix, such as "press",
         * is returned as is.
         */
        @JvmStatic
        fun onToTop(name: String): String {
            return if (TextHelpers.startsWith(name, "on", false)) "top" + name.substring(2) else name
        }

        /**
         * Adds a "top"-prefixed alias for every key that lacks that prefix, keeping the original
         * keys. Example: "onChange" adds "topChange", and "change" also adds "topChange".
         */
        @JvmStatic
        fun convertEventNamesToTop(eventTypes: Map<String, Any>): MutableMap<String, Any>? {
            val keysWithoutTop = HashSet<String>()
            for (key in eventTypes.keys) {
                if (!TextHelpers.startsWith(key, "top", false)) {
                    keysWithoutTop.add(key)
                }
            }
            // A HashMap argument is mutated and returned itself; any other map type is copied
            // first, so the caller's map stays untouched.
            var result: MutableMap<String, Any>? = if (eventTypes is HashMap) eventTypes else HashMap(eventTypes)
            for (key in keysWithoutTop) {
                val value = result!!.get(key)
                // A key whose value is null is reported through StateErrors.illegalState; if that
                // returns, the loop stops and the method returns null.
                if (value == null) {
                    StateErrors.illegalState("Required value was null.")
                    result = null
                    break
                }
                val valueOnTop: String
                if (TextHelpers.startsWith(key, "on", false)) {
                    valueOnTop = key.substring(2)
                } else {
                    // Keys without "on" get their first letter upper-cased in the default locale
                    // before the prefix is added; an empty key would make substring(0, 1) throw.
                    valueOnTop = "${key.substring(0, 1).uppercase(Locale.getDefault())}${key.substring(1)}"
                }
                result.put("top$valueOnTop", value)
            }
            return result
        }

        /**
         * Collapses repeated header names into one entry, keeping the first-seen order. Example:
         * two "Set-Cookie" values a and b become "a, b". Names are compared exactly as given.
         */
        @JvmStatic
        fun flattenHeaders(headers: Headers): LinkedHashMap<String, String> {
            val flattened = LinkedHashMap<String, String>()
            for (i in 0 until headers.size()) {
                val name = headers.name(i)
                // Later values are appended after a comma and space, in the order the headers hold
                // them.
                if (flattened.containsKey(name)) {
                    flattened.put(name, flattened.get(name) + ", " + headers.value(i))
                } else {
                    flattened.put(name, headers.value(i))
                }
            }
            return flattened
        }

        /**
         * Stores the bytes for the inspector as base64 without line breaks, flagged as base64.
         * When a context is present it also emits didReceiveNetworkData with [requestId, data].
         */
        @JvmStatic
        fun emitNetworkDataBytes(
            context: ReactApplicationContext?,
            requestId: Int,
            devToolsRequestId: String,
            data: WritableMap,
            bytes: ByteArray
        ) {
            // The inspector store happens even when context is null, so devtools still see the
            // body with no JavaScript listener.
            InspectorNetworkReporter.maybeStoreResponseBody(devToolsRequestId, Base64.encodeToString(bytes, Base64.NO_WRAP), true)
            if (context != null) {
                val eventArgs = Arguments.createArray()
                eventArgs.pushInt(requestId)
                eventArgs.pushMap(data)
                context.emitDeviceEvent("didReceiveNetworkData", eventArgs)
            }
        }

        /**
         * Same event as emitNetworkDataBytes, but carrying the string itself as the second
         * element.
         */
        @JvmStatic
        fun emitNetworkDataString(
            context: ReactApplicationContext?,
            requestId: Int,
            devToolsRequestId: String,
            data: String?,
            responseType: String
        ) {
            // A null body is stored as ""; the body is flagged as base64 only when responseType is
            // exactly "base64".
            InspectorNetworkReporter.maybeStoreResponseBody(devToolsRequestId, data ?: "", responseType == "base64")
            if (context != null) {
                val eventArgs = Arguments.createArray()
                val readableArrayBuilder = ReadableArrayBuilder(eventArgs)
                readableArrayBuilder.add(requestId)
                readableArrayBuilder.add(data)
                context.emitDeviceEvent("didReceiveNetworkData", eventArgs)
            }
        }

        /**
         * Reports the failure to the inspector, then emits didCompleteNetworkResponse with
         * [requestId, error], plus true when the cause is a timeout.
         */
        @JvmStatic
        fun emitRequestFailed(
            context: ReactApplicationContext?,
            requestId: Int,
            devToolsRequestId: String,
            error: String?,
            e: Throwable?
        ) {
            InspectorNetworkReporter.reportRequestFailed(devToolsRequestId, false)
            if (context != null) {
                val eventArgs = Arguments.createArray()
                val readableArrayBuilder = ReadableArrayBuilder(eventArgs)
                readableArrayBuilder.add(requestId)
                readableArrayBuilder.add(error)
                // The class is compared exactly, so a subclass of SocketTimeoutException adds no
                // timeout flag, and a null Throwable never does.
                if (e?.javaClass == SocketTimeoutException::class.java) {
                    readableArrayBuilder.add(true)
                }
                context.emitDeviceEvent("didCompleteNetworkResponse", eventArgs)
            }
        }

        /**
         * A normal finish reuses the failure event name; a null in the error slot is what tells it
         * apart from emitRequestFailed.
         */
        @JvmStatic
        fun emitResponseEnd(context: ReactApplicationContext?, requestId: Int, devToolsRequestId: String, encodedDataLength: Long) {
            InspectorNetworkReporter.reportResponseEnd(devToolsRequestId, encodedDataLength)
            if (context != null) {
                val eventArgs = Arguments.createArray()
                val readableArrayBuilder = ReadableArrayBuilder(eventArgs)
                readableArrayBuilder.add(requestId)
                // The null is pushed explicitly so the array always has two elements, matching the
                // failure case's layout.
                readableArrayBuilder.addNull()
                context.emitDeviceEvent("didCompleteNetworkResponse", eventArgs)
            }
        }

        /**
         * Copies headers into a Bundle for the event, reports the response start to the inspector,
         * then emits didReceiveNetworkResponse with [requestId, statusCode, headers, url].
         */
        @JvmStatic
        fun emitResponseStart(
            context: ReactApplicationContext?,
            requestId: Int,
            devToolsRequestId: String,
            url: String?,
            statusCode: Int,
            headers: Map<String, String>,
            contentLength: Long
        ) {
            // A Bundle keeps one value per name, which matches the single-valued map produced by
            // flattenHeaders.
            val bundle = Bundle()
            for ((name, value) in headers) {
                bundle.putString(name, value)
            }
            // The inspector gets "" for a null url, while the JavaScript event below receives the
            // url as it is.
            InspectorNetworkReporter.reportResponseStart(devToolsRequestId, url ?: "", statusCode, headers, contentLength)
            if (context != null) {
                val eventArgs = Arguments.createArray()
                eventArgs.pushInt(requestId)
                eventArgs.pushInt(statusCode)
                eventArgs.pushMap(Arguments.fromBundle(bundle))
                eventArgs.pushString(url)
                context.emitDeviceEvent("didReceiveNetworkResponse", eventArgs)
            }
        }

        /**
         * Numeric commands: 1 is scrollTo with [x, y, animated], 2 is scrollToEnd with [animated],
         * 3 is flashScrollIndicators. Any other id throws IllegalArgumentException naming the
         * handler class.
         */
        @JvmStatic
        fun dispatchCommand(
            handler: ScrollCommandReceiver,
            layout: FrameLayout?,
            commandId: Int,
            array: ReadableArray?
        ) {
            // A null layout, or a null argument array for commands 1 and 2, is reported through
            // StateErrors.illegalState; command 3 needs no array.
            if (layout != null) {
                if (commandId != 1) {
                    if (commandId != 2) {
                        if (commandId != 3) {
                            throw IllegalArgumentException("Unsupported command $commandId received by ${handler.javaClass.simpleName}.")
                        } else {
                            handler.flashScrollIndicators(layout)
                            return
                        }
                    } else if (array != null) {
                        val animated = array.getBoolean(0)
                        handler.scrollToEnd(layout, ScrollToEndArgs(animated))
                        return
                    } else {
                        StateErrors.illegalState("Required value was null.")
                        return
                    }
                } else if (array != null) {
                    scrollToPosition(handler, layout, array)
                    return
                } else {
                    StateErrors.illegalState("Required value was null.")
                    return
                }
            } else {
                StateErrors.illegalState("Required value was null.")
                return
            }
        }

        /**
         * String form of dispatchCommand with the same three commands and argument layouts; an
         * unknown name throws IllegalArgumentException. The layout is checked before the name, so
         * a null layout is reported even for an unknown command.
         */
        @JvmStatic
        fun dispatchCommandByName(
            handler: ScrollCommandReceiver,
            layout: FrameLayout?,
            commandId: String,
            array: ReadableArray?
        ) {
            if (layout != null) {
                when (commandId) {
                    "flashScrollIndicators" -> handler.flashScrollIndicators(layout)
                    "scrollTo" -> if (array != null) {
                        scrollToPosition(handler, layout, array)
                        return
                    } else {
                        StateErrors.illegalState("Required value was null.")
                        return
                    }

                    "scrollToEnd" -> if (array != null) {
                        val animated = array.getBoolean(0)
                        handler.scrollToEnd(layout, ScrollToEndArgs(animated))
                        return
                    } else {
                        StateErrors.illegalState("Required value was null.")
                        return
                    }
                    else -> throw IllegalArgumentException("Unsupported command $commandId received by ${handler.javaClass.simpleName}.")
                }
            } else {
                StateErrors.illegalState("Required value was null.")
            }
        }

        /**
         * Strict comparisons mean rectangles that only share an edge do not intersect. Example:
         * (0,0,10,10) and (10,0,20,10) give false, because 10 < 10 fails.
         */
        @JvmStatic
        fun rectsIntersect(rect: Rect, other: Rect): Boolean {
            return rect.top < other.bottom && other.top < rect.bottom && rect.left < other.right && other.left < rect.right
        }

        /**
         * Deep-merges source into target: nested maps are merged key by key, any other value
         * replaces the existing one. A null target or source, or an empty source, changes nothing.
         */
        @JvmStatic
        fun mergeEventTypes(target: MutableMap<String, Any>?, source: Map<String, Any>?) {
            if (target == null || source == null || source.isEmpty()) {
                return
            }

            // Example: target {topPress: {a: 1}} merged with source {topPress: {b: 2}} gives
            // {topPress: {a: 1, b: 2}}, while a string value under topPress would replace the
            // inner map.
            for ((key, value) in source) {
                var curValue = target.get(key)
                @Suppress("UNCHECKED_CAST")
                if (curValue == null || !TypeCasts.isMutableMap(value) || !TypeCasts.isMutableMap(curValue)) {
                    // If value is not a map type, override any existing value
                    // If curValue is not a map type, override it with the value
                    // If value is null, override existing value
                    target.put(key, value)
                    continue
                }

                // A nested map that is not a HashMap is replaced in target by a HashMap copy, so
                // the recursive merge writes into a map target owns.
                if (curValue !is HashMap<*, *>) {
                    @Suppress("UNCHECKED_CAST")
                    curValue = HashMap(curValue as Map<String, Any>)
                    target.replace(key, TypeCasts.asMutableMap(curValue))
                }

                val curValueMap = TypeCasts.asMutableMap(curValue)
                val valueMap = TypeCasts.asMutableMap(value)

                // Recursion goes as deep as the maps nest, one level per call.
                mergeEventTypes(curValueMap, valueMap)
            }
        }

        /**
         * Turns a stop length into a fraction of the gradient line, or null when no position was
         * given.
         */
        @JvmStatic
        fun resolveStopPosition(length: StopLength?, totalLength: Float): Float? {
            if (length == null) {
                return null
            }
            return when (length.unit) {
                // Points are converted to pixels and divided by the line length. Example: a stop
                // at 50 px on a 200 px line resolves to 0.25. A totalLength of 0 yields an
                // infinite or NaN result.
                LengthUnit.POINT -> PixelConversion.toPixels(length.resolve(0.0f)) / totalLength
                LengthUnit.PERCENT -> length.resolve(1.0f)
            }
        }

        /**
         * Reads [x, y, animated]. Coordinates are converted to pixels and rounded to the nearest
         * int before handler.scrollTo is called.
         */
        @JvmStatic
        fun scrollToPosition(handler: ScrollCommandReceiver, target: Any, array: ReadableArray) {
            // Math.round on a Float returns an Int, rounding halves upward.
            val x = Math.round(PixelConversion.toPixels(array.getDouble(0).toFloat()))
            val y = Math.round(PixelConversion.toPixels(array.getDouble(1).toFloat()))
            val animated = array.getBoolean(2)
            handler.scrollTo(target, ScrollToArgs(x, y, animated))
        }

        /**
         * Returns an immutable one-element set; null is allowed as the element.
         */
        @JvmStatic
        fun singletonSet(element: Any?): Set<Any?> {
            return Collections.singleton(element)
        }

        /**
         * Drops trailing subtags until the tag appears in availableTags, or returns "" once no
         * hyphen is left. Example: "de-CH-1996" tries "de-CH" and then "de".
         */
        @JvmStatic
        fun findSupportedLocale(languageTag: String, availableTags: Array<String>): String {
            var langTag = languageTag
            // Drop trailing subtags until the tag is available; a one-letter subtag goes together with the one after it
            while (Arrays.asList(*availableTags).indexOf(langTag) <= -1) {
                val index = langTag.lastIndexOf("-")
                if (index >= 0) {
                    // When the subtag before the last hyphen is a single letter, both are dropped
                    // together. Example: "en-a-bbb" goes straight to "en", never stopping at
                    // "en-a".
                    langTag = if (index >= 2 && langTag[index - 2] == '-') {
                        langTag.substring(0, index - 2)
                    } else {
                        langTag.substring(0, index)
                    }
                } else {
                    return ""
                }
            }
            return langTag
        }

        /**
         * Returns the wrapped value of a ValueWrapper, but the wrapper itself when its inner value
         * is null; any other value is returned as it is.
         */
        @JvmStatic
        fun unwrapValue(value: Any?): Any? {
            return (value as? ValueWrapper)?.value ?: value
        }

        /**
         * Returns a match for the first tag that ICU accepts against its available locales,
         * carrying that tag's extensions. If none is accepted, the default FORMAT locale is used
         * and extensions are left unset.
         */
        @JvmStatic
        fun findBestLocale(languageTags: Array<String>): LocaleMatch {
            val match = LocaleMatch(10)
            for (languageTag in languageTags) {
                val parsedLocale = SharedHelpers.parseLocale(languageTag)
                // ICU's available-locale list is fetched anew for every tag inside the loop.
                val availableLocales = ULocale.getAvailableLocales()
                parsedLocale.normalize()
                val locale = ULocale.Builder().setLocale(parsedLocale.uLocale).clearExtensions().build()
                val fellBack = BooleanArray(1)
                val accept = ULocale.acceptLanguage(arrayOf(locale), availableLocales, fellBack)
                // fellBack[0] is set when acceptLanguage fell back instead of matching, and that case
                // counts as no match.
                val uLocale = if (fellBack[0]) null else accept
                if (uLocale != null) {
                    match.locale = LocaleTag(uLocale)
                    match.extensions = parsedLocale.getExtensions()
                    return match
                }
            }
            // Reached only when every tag fell back or failed; the loop returns early on the first
            // accepted tag.
            match.locale = LocaleTag(ULocale.getDefault(ULocale.Category.FORMAT))
            return match
        }

        /**
         * Calls function with receiver and a continuation bound to owner. An empty context gets
         * the restricted continuation type; any other context is passed into ScopeContinuation.
         */
        @JvmStatic
        fun invokeWithScope(function: Function2<Any?, Any?, Any?>, receiver: ScopedCoroutine, owner: ScopedCoroutine): Any? {
            val context = owner.context
            // The comparison is by equality with the EmptyContext singleton.
            val continuation = if (context == EmptyContext.INSTANCE) RestrictedScopeContinuation(owner) else ScopeContinuation(owner, context)
            return function.invoke(receiver, continuation)
        }

        /**
         * Same ICU acceptance test as findBestLocale, but it keeps every accepted tag in its
         * original form and input order instead of stopping at the first.
         */
        @JvmStatic
        fun filterAcceptedLocales(languageTags: Array<String>): Array<String> {
            val accepted = ArrayList<String>()
            for (languageTag in languageTags) {
                val parsedLocale = SharedHelpers.parseLocale(languageTag)
                val availableLocales = ULocale.getAvailableLocales()
                parsedLocale.normalize()
                val locale = ULocale.Builder().setLocale(parsedLocale.uLocale).clearExtensions().build()
                val fellBack = BooleanArray(1)
                val accept = ULocale.acceptLanguage(arrayOf(locale), availableLocales, fellBack)
                val uLocale = if (fellBack[0]) null else accept
                if (uLocale != null) {
                    accepted.add(languageTag)
                }
            }
            return accepted.toTypedArray()
        }

        /**
         * A null argument throws NullPointerException through !!, and false goes to
         * StateErrors.fail; only true returns quietly.
         */
        @JvmStatic
        fun requireTrue(value: Boolean?) {
            if (value!!) {
                return
            }
            StateErrors.fail()
        }

        /**
         * Passes message to ArgumentErrors.illegalArgument only when value is false; the message
         * is built by the caller even when it is not used.
         */
        @JvmStatic
        fun checkRequirement(message: String, value: Boolean) {
            if (value) {
                return
            }
            ArgumentErrors.illegalArgument(message)
        }

        /**
         * Formats the message only when the check fails, so formatting costs nothing on the true
         * path.
         */
        @JvmStatic
        fun checkRequirementFormat(value: Boolean, template: String, vararg args: Any?) {
            if (value) {
                return
            }
            ArgumentErrors.illegalArgument(formatMessage(template, *args))
        }

        /**
         * Bounds are checked before order. Example: start -1 throws IndexOutOfBoundsException;
         * start 3, end 2, size 5 goes to illegalArgument; start 2, end 5, size 5 passes, since
         * endIndex may equal size.
         */
        @JvmStatic
        fun checkRangeStartEnd(startIndex: Int, endIndex: Int, size: Int) {
            if (startIndex >= 0 && endIndex <= size) {
                if (startIndex > endIndex) {
                    ArgumentErrors.illegalArgument("startIndex: $startIndex > endIndex: $endIndex")
                    return
                }
                return
            }
            throw IndexOutOfBoundsException("startIndex: $startIndex, endIndex: $endIndex, size: $size")
        }

        /**
         * Reports message through ArgumentErrors.nullValue when value is null; a non-null value
         * returns at once.
         */
        @JvmStatic
        fun checkNotNull(message: String, value: Any?) {
            if (value != null) {
                return
            }
            ArgumentErrors.nullValue(message)
        }

        /**
         * Absolute tolerance of 1e-5. Example: 0.1f and 0.100001f compare equal, while 1.0f and
         * 1.0001f do not.
         */
        @JvmStatic
        fun floatsApproximatelyEqual(value: Float, other: Float): Boolean {
            // NaN counts as equal only to another NaN, never to a number.
            if (value.isNaN() || other.isNaN()) {
                return value.isNaN() && other.isNaN()
            }
            return Math.abs(other - value) < 1.0E-5f
        }

        /**
         * Fills each "%s" in order with the next object; extra objects are appended in brackets,
         * and unused placeholders stay literal. Example: ("x %s", 1, 2, 3) gives "x 1 [2, 3]",
         * while ("a %s b %s", 1) gives "a 1 b %s".
         */
        @JvmStatic
        fun formatMessage(text: String, vararg objs: Any?): String {
            var wasUsed = true // Whether every object went into a "%s" placeholder
            // The initial capacity allows about 16 characters per argument on top of the template,
            // avoiding regrowth for typical short values.
            val resultLength = text.length + (16 * objs.size)
            val resultBuilder = StringBuilder(resultLength)
            var i = 0 // Iterates through dynamic elements of text
            var j = 0 // Iterates through objs
            while (j < objs.size) {
                val beginIndex = text.indexOf("%s", i)
                if (beginIndex == -1) {
                    // The loop leaves early only when a placeholder is missing while objects
                    // remain, so j is below objs.size here and wasUsed becomes false.
                    wasUsed = j == objs.size
                    break // No more "%s" placeholders so we exit the while loop.
                } else {
                    resultBuilder.append(text.substring(i, beginIndex))
                    resultBuilder.append(objs[j])
                    i = beginIndex + 2
                }
                j++
            }
            resultBuilder.append(text.substring(i))
            // objs[j] is the first object with no placeholder; it is safe to index because wasUsed
            // is false only when j < objs.size.
            if (!wasUsed) { // Append any surplus Objects
                resultBuilder.append(" [")
                resultBuilder.append(objs[j])
                for (index in j + 1 until objs.size) {
                    resultBuilder.append(", ").append(objs[index])
                }
                resultBuilder.append(']')
            }
            return resultBuilder.toString()
        }

        /**
         * Same checks as checkRangeStartEnd with from/to wording: an out-of-range bound throws
         * IndexOutOfBoundsException before the order of the indices is checked.
         */
        @JvmStatic
        fun checkFromToIndices(fromIndex: Int, toIndex: Int, size: Int) {
            if (fromIndex < 0 || toIndex > size) {
                throw IndexOutOfBoundsException("fromIndex: $fromIndex, toIndex: $toIndex, size: $size")
            }
            if (fromIndex > toIndex) {
                ArgumentErrors.illegalArgument("fromIndex: $fromIndex > toIndex: $toIndex")
                return
            }
            return
        }

        /**
         * Throws an IllegalStateException with no message when value is false.
         */
        @JvmStatic
        fun checkState(value: Boolean) {
            if (!value) {
                throw IllegalStateException()
            }
        }

        /**
         * Reads a version header from the stream, parses the rest as a built-ins package message
         * only if that version is compatible, and wraps the result. The stream is closed by use
         * before any unsupported-version error is thrown.
         */
        @JvmStatic
        fun loadBuiltInsProto(name: FragmentName, storage: FragmentStorage, module: FragmentModule, stream: InputStream): BuiltInsFragment {
            val version: BuiltInsVersion
            val definition: BuiltInsPackageProto?
            stream.use { inputStream ->
                version = BuiltInsVersionReader.readFrom(inputStream)
                val expected = BuiltInsVersion.CURRENT
                // Major version 0 needs the exact minor version; otherwise the minor version may not be newer
                val compatible = if (version.major == 0) {
                    expected.major == 0 && version.minor == expected.minor
                } else {
                    version.major == expected.major && version.minor <= expected.minor
                }
                definition = if (compatible) {
                    val registry = ProtoExtensions()
                    BuiltInsExtensions.registerAll(registry)
                    val input = ProtoInput(inputStream)
                    // Parsing reads from the same stream just after the version header, so
                    // readFrom must consume exactly the header bytes.
                    val message = BuiltInsPackageProto.PARSER.parsePartial(input, registry)
                    // checkLastTag(0) confirms parsing stopped at the end of the input rather than
                    // at a stray end tag; on failure the partly parsed message is attached to the
                    // exception.
                    try {
                        input.checkLastTag(0)
                    } catch (e: ProtoParseException) {
                        e.unfinishedMessage = message
                        throw e
                    }
                    // A message missing required fields also throws, again carrying the partial
                    // message for the caller to inspect.
                    if (!message.isInitialized()) {
                        val e = ProtoParseException(UninitializedMessageError().message)
                        e.unfinishedMessage = message
                        throw e
                    }
                    message
                } else {
                    null
                }
            }

            // Example: were CURRENT 1.4, a stream at 1.3 would parse, while 1.5 or 2.0 would give
            // a null definition and this exception naming both versions.
            if (definition == null) {
                throw UnsupportedOperationException(
                    "Kotlin built-in definition format version is not supported: " +
                            "expected ${BuiltInsVersion.CURRENT}, actual $version. " +
                            "Please update Kotlin"
                )
            }

            return BuiltInsFragment(
                name, storage, module, definition, version
            )
        }

        /**
         * Finds an emoji font provider from a system app, gathers its signing certificates and
         * returns a loader config for the "emojicompat-emoji-font" query. Returns null when no
         * provider qualifies.
         */
        @JvmStatic
        fun createDefaultEmojiConfig(context: Context): FontProviderConfig? {
            // API 28 and up use the SignatureHelperApi28 variant; earlier versions use the base
            // helper. Both receive the same argument.
            val signatureHelper: SignatureHelper = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) SignatureHelperApi28(16) else SignatureHelper(16)

            val packageManager: PackageManager = context.packageManager
            // A missing package manager is reported here, before any query is made.
            SharedHelpers.checkNotNullWithMessage("Package manager required to locate emoji font provider", packageManager)

            val intent = Intent("androidx.content.action.LOAD_EMOJI_FONT")

            var firstAvailableProvider: ProviderInfo? = null
            // Providers are checked in query order, and the first one from a system app
            // is taken. Null is returned if none qualifies or
            // if its package has gone away.
            for (resolveInfo in packageManager.queryIntentContentProviders(intent, 0)) {
                val providerInfo = resolveInfo.providerInfo ?: continue
                val applicationInfo = providerInfo.applicationInfo
                // Only a provider from a system app is taken
                if (applicationInfo != null && (applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                    firstAvailableProvider = providerInfo
                    break
                }
            }

            // The provider is turned into a request only here, so a package removed since the
            // query surfaces as NameNotFoundException.
            val request: FontProviderRequest? = firstAvailableProvider?.let { provider ->
                try {
                    val authority = provider.authority
                    val providerPackage = provider.packageName
                    val signatures = signatureHelper.getSignatures(packageManager, providerPackage).map { signature ->
                        signature.toByteArray()
                    }
                    // All certificates of the one provider form a single inner list, wrapped as
                    // the only element of the outer list.
                    val signatureList = Collections.singletonList(signatures)
                    FontProviderRequest(authority, providerPackage, "emojicompat-emoji-font", signatureList, null, null)
                } catch (e: PackageManager.NameNotFoundException) {
                    // The missing package is logged at wtf level and the method yields null
                    // instead of throwing.
                    Log.wtf("emoji2.text.DefaultEmojiConfig", e)
                    null
                }
            }
            return request?.let { FontProviderConfig(FontProviderLoader(context, it)) }
        }

        /**
         * Builds a continuation that will run function with value and then report to completion.
         * Functions that are BaseContinuations create their own; others get a wrapper chosen by
         * completion's context.
         */
        @JvmStatic
        fun createCoroutine(value: CoroutineContinuation, completion: CoroutineContinuation, function: Function2<Any?, Any?, Any?>): CoroutineContinuation {
            // BaseContinuation's own create is preferred; the wrappers below are used only for
            // other function types.
            val base = function as? BaseContinuation
            if (base != null) {
                return base.create(value, completion)
            }
            val context = completion.getContext()
            // An empty context selects the restricted wrapper, which keeps no context of its own;
            // any other context is passed into the regular wrapper.
            if (context == EmptyContext.INSTANCE) {
                return RestrictedCreatedContinuation(completion, value, function)
            }
            return CreatedContinuation(completion, context, function, value)
        }

        /**
         * Returns the saved-state handle for the view model key found in the extras. It reuses an
         * existing handle for that key, otherwise builds one from restored state and default
         * arguments and records it.
         */
        @JvmStatic
        fun createSavedStateHandle2(store: CreationExtrasStore): SavedHandle? {
            val extras = store.extras
            val owner = extras.get(savedStateRegistryOwnerKey) as SavedStateOwner?
            if (owner == null) {
                ArgumentErrors.illegalArgument("CreationExtras must have a value by `SAVED_STATE_REGISTRY_OWNER_KEY`")
                return null
            }
            val storeHolder = extras.get(viewModelStoreOwnerKey) as ViewModelStoreHolder?
            if (storeHolder == null) {
                ArgumentErrors.illegalArgument("CreationExtras must have a value by `VIEW_MODEL_STORE_OWNER_KEY`")
                return null
            }
            // Default arguments may be absent; the registry owner, the store owner and the view
            // model key are required.
            val bundle = extras.get(defaultArgsKey) as Bundle?
            val key = extras.get(SelectorFunction.viewModelKey) as String?
            if (key == null) {
                ArgumentErrors.illegalArgument("CreationExtras must have a value by `VIEW_MODEL_KEY`")
                return null
            }

            // The provider exists only after enableSavedStateHandles2 has registered it; without
            // it the call is reported as a state error.
            val provider = owner.getSavedStateRegistry().getHandlesProvider() as? SavedHandlesProvider
            if (provider == null) {
                StateErrors.illegalState("enableSavedStateHandles() wasn't called prior to createSavedStateHandle() call")
                return null
            }
            val handles = getSavedStateHandlesViewModel(storeHolder).handles
            // A second request for the same key returns the same handle, so the restored state
            // below is consumed only once per key.
            val existing = handles.get(key)
            if (existing != null) {
                return existing
            }
            // Restored state is read lazily here, then the key's entry is removed so it is not
            // handed to a later handle.
            provider.restoreIfNeeded()
            val restoredArgs = provider.restoredState?.getBundle(key)
            provider.restoredState?.remove(key)
            val remaining = provider.restoredState
            // Once every key's entry has been taken, the restored bundle is dropped. Example: with
            // entries for "a" and "b", it becomes null after both handles are created.
            if (remaining != null && remaining.isEmpty) {
                provider.restoredState = null
            }
            // Restored arguments and default arguments are both passed on, so the factory can
            // combine them.
            val handle = SavedHandleFactory.create(restoredArgs, bundle)
            handles.put(key, handle)
            return handle
        }

        /**
         * Registers the saved-state handle provider once. It must be called while the lifecycle is
         * INITIALIZED or CREATED; later states are rejected as an illegal argument.
         */
        @JvmStatic
        fun enableSavedStateHandles2(owner: SavedStateOwner) {
            val state = owner.getLifecycle().currentState
            if (state != Lifecycle.State.INITIALIZED && state != Lifecycle.State.CREATED) {
                ArgumentErrors.illegalArgument("Failed requirement.")
                return
            }

            // A provider already registered is left in place, so repeated calls register nothing
            // new and add no second observer.
            if (owner.getSavedStateRegistry().getHandlesProvider() == null) {
                // The owner must also be a ViewModelStoreHolder; otherwise the cast throws
                // ClassCastException.
                val savedStateHandlesProvider = SavedHandlesProvider(owner.getSavedStateRegistry(), owner as ViewModelStoreHolder)
                owner.getSavedStateRegistry().registerProvider("androidx.lifecycle.internal.SavedStateHandlesProvider", savedStateHandlesProvider)
                owner.getLifecycle().addObserver(SavedStateHandleAttacher(savedStateHandlesProvider))
            }
        }

        /**
         * Gets or creates the view model that holds all saved-state handles for a store, stored
         * under a fixed key.
         */
        @JvmStatic
        fun getSavedStateHandlesViewModel(owner: ViewModelStoreHolder): SavedHandlesViewModel {
            val initializers = ArrayList<ViewModelInitializerEntry>()
            val modelClass = ReflectionSupport.factory.classFor(SavedHandlesViewModel::class.java)
            initializers.add(ViewModelInitializerEntry(ClassMappings.toJavaClass(modelClass)))
            // The factory knows one initializer, for SavedHandlesViewModel, so only that class can
            // be created through it.
            val factory = InitializerFactory(9, *initializers.toTypedArray())
            // Owners that supply default extras pass them on; others use the empty NoExtras
            // instance. The lookup returns an existing instance under the key before creating a
            // new one.
            return ViewModelLookup(
                owner.getViewModelStore(),
                factory,
                if (owner is DefaultExtrasOwner) owner.getDefaultExtras() else NoExtras.INSTANCE
            ).get("androidx.lifecycle.internal.SavedStateHandlesVM", SavedHandlesViewModel::class.java) as SavedHandlesViewModel
        }

        /**
         * Parses a media type such as "text/plain; charset=utf-8": it keeps the lower-cased type
         * from the first group and collects parameter names and values in alternating order.
         */
        @JvmStatic
        fun parseContentType(mediaType: String): ContentType? {
            val matcher = ContentType.TYPE_SUBTYPE.matcher(mediaType)
            if (!matcher.lookingAt()) {
                ArgumentErrors.illegalArgumentQuoted("No subtype found for: \"", mediaType)
                return null
            }

            // Locale.US keeps lower-casing the same regardless of the device locale.
            val type = matcher.group(1).lowercase(Locale.US)
            val namesAndValues = ArrayList<String?>()
            val parameterMatcher = ContentType.PARAMETER.matcher(mediaType)
            var offset = matcher.end()
            while (offset < mediaType.length) {
                // Each parameter is matched from where the previous one ended, so any unmatched
                // text stops the parse with an exception that quotes the rest of the input.
                parameterMatcher.region(offset, mediaType.length)
                if (!parameterMatcher.lookingAt()) {
                    throw IllegalArgumentException("Parameter is not formatted correctly: \"" + mediaType.substring(offset) + "\" for: \"" + mediaType + "\"")
                }
                // A match without a name only moves the offset and adds nothing to the parameter
                // list.
                val name = parameterMatcher.group(1)
                if (name == null) {
                    offset = parameterMatcher.end()
                    continue
                }
                // When group 2 is empty the value is taken from group 3. A group-2 value wrapped
                // in single quotes is unwrapped only when longer than two characters, so "''"
                // stays as is.
                var value: String? = parameterMatcher.group(2)
                if (value == null) {
                    value = parameterMatcher.group(3)
                } else if (TextHelpers.startsWith(value, "'", false) && value.endsWith("'") && value.length > 2) {
                    value = value.substring(1, value.length - 1)
                }
                namesAndValues.add(name) // Key
                namesAndValues.add(value) // Value
                offset = parameterMatcher.end()
            }
            // The parameter array alternates name and value, so its length is always even.
            return ContentType(mediaType, type, namesAndValues.toTypedArray())
        }

        /**
         * Converts every JDK-available locale into its BCP 47 tag, in the order the JDK lists
         * them.
         */
        @JvmStatic
        fun getAvailableLanguageTags(): Array<String> {
            val languageTags = ArrayList<String>()
            val availableLocales = Locale.getAvailableLocales()
            for (locale in availableLocales) {
                languageTags.add(locale.toLanguageTag())
            }
            return languageTags.toTypedArray()
        }

        /**
         * A ColorDrawable becomes a one-color state list; a ColorStateListDrawable on API 29 or
         * later gives its list. Any other drawable, or null, returns null.
         */
        @JvmStatic
        fun toColorStateList(drawable: Drawable?): ColorStateList? {
            if (drawable is ColorDrawable) {
                return ColorStateList.valueOf(drawable.color)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && drawable is ColorStateListDrawable) {
                return drawable.colorStateList
            } else {
                return null
            }
        }

        /**
         * Resolves CSS-style gradient stops in three passes: explicit positions, kept
         * non-decreasing; even spacing for missing positions; then expansion of colorless
         * transition hints into sampled stops. An empty list throws at get(0).
         */
        @JvmStatic
        fun interpolateColorStops(colorStops: ArrayList<ColorStopSpec>, totalLength: Float): ArrayList<ResolvedColorStop> {
            val length = colorStops.size
            val array = Array(length) { ResolvedColorStop(null, null) }

            // The running floor starts at the first stop's position, or 0 if it has none, and only
            // ever rises as stops are resolved.
            val first = colorStops.get(0)
            // Example: positions [0.5, 0.2] become [0.5, 0.5], because each position is raised to
            // the largest seen so far.
            var defaultStopPosition = resolveStopPosition(first.position, totalLength) ?: 0f

            for ((index, stop) in colorStops.withIndex()) {
                var resolvedStopPosition = resolveStopPosition(stop.position, totalLength)
                if (resolvedStopPosition == null) {
                    resolvedStopPosition = when {
                        index == 0 -> 0f
                        index == colorStops.size - 1 -> 1f
                        else -> null
                    }
                }

                // A missing first position becomes 0 and a missing last becomes 1; middle stops
                // without a position stay null until the next pass.
                if (resolvedStopPosition != null) {
                    defaultStopPosition = Math.max(resolvedStopPosition, defaultStopPosition)
                    array[index] = ResolvedColorStop(stop.color, defaultStopPosition)
                }
            }

            // The filling pass runs only when some position is still null after the first pass.
            val anyNullStopPosition = array.any { resolved -> resolved.position == null }
            if (anyNullStopPosition) {
                var lastPosition = 0 // Index of last non-null position
                for (i in 1 until length) {
                    val iPosition = array[i].position
                    val lastPos = array[lastPosition].position
                    // j is the distance to the previous known stop and k the number of unknown
                    // stops between them. Example: [0, null, null, 0.9] gives j = 3 and an
                    // increment of 0.3, filling 0.3 and 0.6.
                    val j = i - lastPosition
                    val k = j - 1
                    if (iPosition == null || lastPos == null || k <= 0) {
                        if (iPosition != null) {
                            lastPosition = i
                        }
                        continue
                    }

                    // Gaps are spaced evenly between the two known neighbours.
                    val positionIncrement = (iPosition - lastPos) / j
                    for (l in 1..k) {
                        val index = lastPosition + l
                        array[index] = ResolvedColorStop(colorStops.get(index).color, lastPos + positionIncrement * l)
                    }

                    lastPosition = i
                }
            }

            // From here on, stops is the growing output list, while array keeps the original
            // indexing used to find hints.
            val stops: ArrayList<ResolvedColorStop> = ArrayLists.fromArray(array)
            // indexOffset maps an index in array to its current index in stops after earlier
            // removals and insertions.
            var indexOffset = 0
            val lastIndex = length - 1
            for (i in 1 until lastIndex) {
                // A stop without a color is a transition hint between its neighbours
                if (array[i].color == null) {
                    // Only middle stops are checked, so every hint has a neighbour on each side in
                    // stops.
                    val j = i + indexOffset
                    if (j >= 1) {
                        val lastStopPosition = stops.get(j - 1).position
                        val nextStopPosition = stops.get(j + 1).position
                        val centerStopPosition = stops.get(j).position
                        if (lastStopPosition != null && nextStopPosition != null && centerStopPosition != null) {
                            val delta1 = centerStopPosition - lastStopPosition
                            val delta2 = nextStopPosition - centerStopPosition
                            val deltaBetween = nextStopPosition - lastStopPosition
                            val colorBefore = stops.get(j - 1).color
                            val colorAfter = stops.get(j + 1).color
                            // A hint exactly halfway between its neighbours gives a plain linear
                            // blend, so it is simply removed.
                            if (floatsApproximatelyEqual(delta1, delta2)) {
                                stops.removeAt(j)
                                indexOffset--
                            } else {
                                // A hint on top of the previous stop takes the next color; one on
                                // top of the next stop takes the previous color.
                                if (floatsApproximatelyEqual(delta1, 0f)) {
                                    stops.get(j).color = colorAfter
                                } else if (floatsApproximatelyEqual(delta2, 0f)) {
                                    stops.get(j).color = colorBefore
                                } else {
                                    // Nine samples replace the hint: seven in the longer half, two
                                    // in the shorter. Example: when delta1 > delta2, seven sit at
                                    // 7/13 through 13/13 of the first segment, the last one
                                    // exactly on the hint.
                                    val samples = ArrayList<ResolvedColorStop>(9)
                                    if (delta1 > delta2) {
                                        for (t in 0 until 7) {
                                            samples.add(ResolvedColorStop(null, lastStopPosition + delta1 * ((t + 7).toFloat() / 13f)))
                                        }
                                        samples.add(ResolvedColorStop(null, centerStopPosition + delta2 * 0.33333334f))
                                        samples.add(ResolvedColorStop(null, centerStopPosition + delta2 * 0.6666667f))
                                    } else {
                                        samples.add(ResolvedColorStop(null, lastStopPosition + delta1 * 0.33333334f))
                                        samples.add(ResolvedColorStop(null, lastStopPosition + delta1 * 0.6666667f))
                                        for (t in 0 until 7) {
                                            samples.add(ResolvedColorStop(null, centerStopPosition + delta2 * (t.toFloat() / 13f)))
                                        }
                                    }

                                    // The exponent is chosen so the blend ratio equals 0.5 at the
                                    // hint. Example: the hint at 0.25 of its span gives
                                    // log(0.5)/log(0.25) = 0.5, and 0.25^0.5 = 0.5.
                                    val logScaleRatio = Math.log(0.5) / Math.log((delta1 / deltaBetween).toDouble()).toFloat()
                                    for (resolved in samples) {
                                        val position = resolved.position ?: continue
                                        // Each sample's ratio is its fraction of the whole span
                                        // raised to that exponent, bending the blend so it is
                                        // half-way at the hint.
                                        val ratio = Math.pow(((position - lastStopPosition) / deltaBetween).toDouble(), logScaleRatio).toFloat()
                                        // A sample whose ratio is infinite or NaN, or whose
                                        // neighbours lack colors, keeps a null color.
                                        if (Math.abs(ratio) <= Float.MAX_VALUE && !ratio.isNaN() && colorBefore != null && colorAfter != null) {
                                            resolved.color = ColorBlend.blend(colorBefore, colorAfter, ratio)
                                        }
                                    }
                                    // The hint is swapped for its nine samples, so the offset
                                    // grows by eight for the stops that follow.
                                    stops.removeAt(j)
                                    stops.addAll(j, samples)
                                    indexOffset += samples.size - 1
                                }
                            }
                        }
                    }
                }
            }
            return stops
        }
    }
    /**
     * These abstract members carry no body here; subclasses must supply them, and none of the
     * companion helpers above depend on them.
     */
    abstract fun onPendingOffset(offset: Int)
    abstract fun setTypefaceStyle(typeface: Typeface?, style: Boolean)
    abstract fun createFabricSlot(wrapper: SlotWrapper, root: SlotRoot): FabricSlot
    abstract fun collectNamesByPrefix(names: List<*>, prefix: String): List<*>
    abstract fun measureMarginOffset(child: View?, lp: ViewGroup.MarginLayoutParams): Int
    abstract fun getScrollRange(): Int
    abstract fun animateFadeTo(view: View?, pressed: Int): ViewPropertyAnimator?

}
