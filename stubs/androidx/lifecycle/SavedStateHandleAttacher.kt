// Stand-in for androidx's internal attacher of saved state handles, which ships only inside an
// AAR: on ON_CREATE it removes itself and restores the provider's state.
package androidx.lifecycle

import unnamed.SavedHandlesProvider

class SavedStateHandleAttacher(private val provider: SavedHandlesProvider) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Other events are ignored here; androidx's attacher throws IllegalStateException for
        // them.
        if (event == Lifecycle.Event.ON_CREATE) {
            source.lifecycle.removeObserver(this)
            provider.restoreIfNeeded()
        }
    }
}
