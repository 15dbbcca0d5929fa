/*
 * Checks three things: enabling saved state handles on an owner, creating handles from creation
 * extras, and sharing one handles view model per store. Owner moves its lifecycle only when a test
 * sets state or calls create(), so the test decides when registered observers see ON_CREATE.
 * Restored state is a Bundle under the provider's key that holds one Bundle per handle key.
 * extras() fills a CreationExtrasStore with any of the three required entries plus the default
 * arguments a = 0, so each missing entry can be tested on its own.
 */
package unnamed

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SavedStateTest {
    /** An activity-like owner with a lifecycle of its own that it moves by hand. */
    class Owner(restored: Bundle?) : SavedStateOwner, ViewModelStoreHolder {
        /**
         * The lifecycle reports this value; tests set it directly, for example to STARTED so that
         * enabling fails.
         */
        var state = Lifecycle.State.INITIALIZED
        /**
         * It is public so tests can count registrations. addObserver casts, so only a
         * LifecycleEventObserver can be added.
         */
        val observers = ArrayList<LifecycleEventObserver>()
        /**
         * The registry starts from the restored bundle, or from nothing when that bundle is null.
         */
        private val registry = SavedStateRegistry(restored)
        /**
         * This is the view model store, keyed by string, and it outlives any single handle.
         */
        private val store = HashMap<String, Any>()
        private val lifecycle = object : Lifecycle() {
            override fun addObserver(observer: LifecycleObserver) {
                observers.add(observer as LifecycleEventObserver)
            }

            override fun removeObserver(observer: LifecycleObserver) {
                observers.remove(observer)
            }

            override fun getCurrentState(): State = state
        }

        override fun getLifecycle(): Lifecycle = lifecycle
        override fun getSavedStateRegistry(): SavedStateRegistry = registry
        override fun getViewModelStore(): MutableMap<String, Any> = store

        fun create() {
            state = Lifecycle.State.CREATED
            // The loop runs over a copy because SavedStateHandleAttacher removes itself during
            // ON_CREATE, which would break iteration over the live list.
            for (observer in ArrayList(observers)) {
                observer.onStateChanged(this, Lifecycle.Event.ON_CREATE)
            }
        }
    }

    private fun bundleOf(key: String, value: Any): Bundle {
        val bundle = Bundle()
        // Only a Bundle or an Int is supported; any other value fails the cast.
        if (value is Bundle) bundle.putBundle(key, value) else bundle.putInt(key, value as Int)
        return bundle
    }

    /** Restored state for the handle "k", holding a = 1. */
    private fun restoredOwner() = Owner(bundleOf("androidx.lifecycle.internal.SavedStateHandlesProvider", bundleOf("k", bundleOf("a", 1))))

    /**
     * A null argument leaves out that extra, so a test can check the error for each missing key.
     */
    private fun extras(owner: Owner?, holder: ViewModelStoreHolder?, key: String?): CreationExtrasStore {
        val store = CreationExtrasStore()
        owner?.let { store.extras.put(ReactInteropUtils.savedStateRegistryOwnerKey, it) }
        holder?.let { store.extras.put(ReactInteropUtils.viewModelStoreOwnerKey, it) }
        key?.let { store.extras.put(SelectorFunction.viewModelKey, it) }
        store.extras.put(ReactInteropUtils.defaultArgsKey, bundleOf("a", 0))
        return store
    }

    @Test
    fun enablingRegistersTheProviderOnceAndRestoresOnCreate() {
        val owner = restoredOwner()
        ReactInteropUtils.enableSavedStateHandles2(owner)
        val provider = owner.getSavedStateRegistry().getHandlesProvider() as SavedHandlesProvider
        // A second enable while INITIALIZED keeps the same provider and adds no second observer.
        ReactInteropUtils.enableSavedStateHandles2(owner)
        assertSame(provider, owner.getSavedStateRegistry().getHandlesProvider())
        assertEquals(1, owner.observers.size)
        // ON_CREATE makes the attacher remove itself, leaving no observers, and restore the
        // provider, whose restoredState then holds "k".
        owner.create()
        assertEquals(0, owner.observers.size)
        assertNotNull(provider.restoredState!!.getBundle("k"))

        owner.state = Lifecycle.State.STARTED
        // Once the owner is STARTED, enabling fails through require, whose default message is
        // "Failed requirement.".
        assertEquals("Failed requirement.", assertThrows(IllegalArgumentException::class.java) {
            ReactInteropUtils.enableSavedStateHandles2(owner)
        }.message)
    }

    @Test
    fun handlesTakeRestoredStateOnce() {
        val owner = restoredOwner()
        ReactInteropUtils.enableSavedStateHandles2(owner)
        owner.create()
        // The first handle for "k" takes the restored a = 1 over the default a = 0.
        val handle = ReactInteropUtils.createSavedStateHandle2(extras(owner, owner, "k"))!!
        assertEquals(mapOf("a" to 1), handle.values)
        // The same store and key give back the very same handle.
        assertSame(handle, ReactInteropUtils.createSavedStateHandle2(extras(owner, owner, "k")))
        val otherStore = object : ViewModelStoreHolder {
            val store = HashMap<String, Any>()
            override fun getViewModelStore(): MutableMap<String, Any> = store
        }
        // A different view model store gets a new handle. Because "k"'s restored state has already
        // been taken, the defaults apply, and the provider's restoredState is left null.
        assertEquals(mapOf("a" to 0), ReactInteropUtils.createSavedStateHandle2(extras(owner, otherStore, "k"))!!.values)
        assertNull(owner.getSavedStateRegistry().getHandlesProvider().let { (it as SavedHandlesProvider).restoredState })

        val cases = mapOf(
            "CreationExtras must have a value by `SAVED_STATE_REGISTRY_OWNER_KEY`" to extras(null, owner, "k"),
            "CreationExtras must have a value by `VIEW_MODEL_STORE_OWNER_KEY`" to extras(owner, null, "k"),
            "CreationExtras must have a value by `VIEW_MODEL_KEY`" to extras(owner, owner, null)
        )
        // Each missing extra gives its own IllegalArgumentException message.
        for ((message, store) in cases) {
            assertEquals(message, assertThrows(IllegalArgumentException::class.java) { ReactInteropUtils.createSavedStateHandle2(store) }.message)
        }
        // An owner that was never enabled is expected to make handle creation fail with
        // IllegalStateException.
        val notEnabled = Owner(null)
        assertEquals(
            "enableSavedStateHandles() wasn't called prior to createSavedStateHandle() call",
            assertThrows(IllegalStateException::class.java) { ReactInteropUtils.createSavedStateHandle2(extras(notEnabled, notEnabled, "k")) }.message
        )
    }

    @Test
    fun oneSharedViewModelPerStore() {
        val owner = Owner(null)
        // The view model is stored under a fixed key in the owner's store, and later calls return
        // that same instance.
        val model = ReactInteropUtils.getSavedStateHandlesViewModel(owner)
        assertSame(model, owner.getViewModelStore()["androidx.lifecycle.internal.SavedStateHandlesVM"])
        assertSame(model, ReactInteropUtils.getSavedStateHandlesViewModel(owner))
    }
}
