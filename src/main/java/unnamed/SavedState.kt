/*
 * Models saved-state support for view models. SavedStateRegistry holds the bundle restored on
 * re-creation and providers by key. SavedHandlesProvider takes its entry from that bundle once,
 * and SavedHandleFactory turns a restored or default bundle into a SavedHandle. ViewModelLookup
 * reuses a stored model of the requested class, or asks InitializerFactory to build one by its
 * no-argument constructor and stores it under the key. consumeRestoredState removes what it
 * returns, so only the first consumer of a key sees the bundle; restoreIfNeeded must run before
 * restoredState is read.
 */
package unnamed

import android.os.Bundle
import androidx.lifecycle.LifecycleOwner
import java.util.HashMap
import java.util.LinkedHashMap

/** The key the job registers the saved state handles provider under. */
private const val HANDLES_PROVIDER_KEY = "androidx.lifecycle.internal.SavedStateHandlesProvider"

/** Keys of the creation extras, compared by identity. */
class SelectorKey(@JvmField val id: Int)

class SelectorFunction(@JvmField val id: Int) {
    companion object {
        @JvmField
        val viewModelKey = SelectorFunction(28)
    }
}

class SelectorAction(@JvmField val id: Int)

open class CreationExtrasStore {
    /**
     * Insertion-ordered map from a key object to its value; null values are allowed.
     */
    @JvmField
    val extras: MutableMap<Any, Any?> = LinkedHashMap()
}

class NoExtras private constructor() : CreationExtrasStore() {
    companion object {
        @JvmField
        val INSTANCE = NoExtras()
    }
}

interface SavedStateOwner : LifecycleOwner {
    fun getSavedStateRegistry(): SavedStateRegistry
}

interface ViewModelStoreHolder {
    fun getViewModelStore(): MutableMap<String, Any>
}

interface DefaultExtrasOwner {
    fun getDefaultExtras(): CreationExtrasStore
}

/**
 * Holds the state the host hands back on re-creation, and the providers registered by key.
 */
class SavedStateRegistry(private val restoredState: Bundle?) {
    /**
     * Registering a second provider under the same key replaces the first.
     */
    private val providers = LinkedHashMap<String, Any>()

    fun registerProvider(key: String, provider: Any) {
        providers.put(key, provider)
    }

    fun getHandlesProvider(): Any? = providers.get(HANDLES_PROVIDER_KEY)

    /** Hands out the bundle of key once. */
    fun consumeRestoredState(key: String): Bundle? {
        // No restored bundle, or no entry for key, gives null; the remove makes any later call for
        // the same key return null.
        val state = restoredState?.getBundle(key)
        restoredState?.remove(key)
        return state
    }
}

class SavedHandlesProvider(private val registry: SavedStateRegistry, @JvmField val storeHolder: ViewModelStoreHolder) {
    @JvmField
    var restoredState: Bundle? = null
    /**
     * Set even when nothing was restored, so a null result is not fetched again.
     */
    private var restored = false

    /** Takes the registry's bundle for this provider the first time only. */
    fun restoreIfNeeded() {
        if (!restored) {
            restoredState = registry.consumeRestoredState(HANDLES_PROVIDER_KEY)
            restored = true
        }
    }
}

class SavedHandlesViewModel {
    @JvmField
    val handles: MutableMap<String, SavedHandle> = HashMap()
}

class SavedHandle(@JvmField val values: MutableMap<String, Any?>)

object SavedHandleFactory {
    /** Values of restored, else of defaults, else none. */
    @JvmStatic
    fun create(restored: Bundle?, defaults: Bundle?): SavedHandle {
        val values = LinkedHashMap<String, Any?>()
        // restored replaces defaults outright rather than merging: when restored is non-null, keys
        // found only in defaults are dropped.
        val source = restored ?: defaults
        if (source != null) {
            for (key in source.keySet()) {
                @Suppress("DEPRECATION")
                values.put(key, source.get(key))
            }
        }
        return SavedHandle(values)
    }
}

class ViewModelInitializerEntry(@JvmField val modelClass: Class<*>) {
    /**
     * Needs a no-argument constructor; a class without one makes getDeclaredConstructor throw
     * NoSuchMethodException.
     */
    fun create(): Any = modelClass.getDeclaredConstructor().newInstance()
}

class InitializerFactory(@JvmField val id: Int, private vararg val entries: ViewModelInitializerEntry) {
    fun create(modelClass: Class<*>): Any {
        for (entry in entries) {
            // Classes are compared by equality, so an entry for a superclass does not build a
            // subclass; the first matching entry wins.
            if (entry.modelClass == modelClass) {
                return entry.create()
            }
        }
        throw IllegalArgumentException("No initializer set for given class " + modelClass.name)
    }
}

/**
 * Returns the store's model under key when it is of modelClass, else makes one and stores it.
 */
class ViewModelLookup(private val store: MutableMap<String, Any>, private val factory: InitializerFactory, @JvmField val extras: CreationExtrasStore) {
    fun get(key: String, modelClass: Class<*>): Any {
        val existing = store.get(key)
        // isInstance is false for null, so a missing key falls through to creation, and a model of
        // another class under the key is overwritten.
        if (modelClass.isInstance(existing)) {
            return existing!!
        }
        val model = factory.create(modelClass)
        store.put(key, model)
        return model
    }
}
