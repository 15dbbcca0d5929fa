/*
 * Builds the UI constant maps. These are popup menu events, three AccessibilityEvent type values,
 * and bubbling and direct event registrations derived from event names, each keyed top plus the
 * name. It also holds a shared fabric interop flag, the argument types for scroll commands, and a
 * dp-to-pixel conversion.
 */
package unnamed

import android.content.res.Resources
import android.view.accessibility.AccessibilityEvent
import android.widget.FrameLayout

interface ViewManagerSource

interface NamedViewManagerSource : ViewManagerSource {
    fun getViewManagerNames(): Collection<String>
}

/**
 * Every read builds fresh maps, because callers merge their own events into what they get.
 */
object BaseUiConstants {
    /**
     * AccessibilityEventTypes maps readable names to the platform's integer AccessibilityEvent
     * constants.
     */
    @JvmStatic
    val constants: Map<String, Any>
        get() = MapBuilders.mapOfPairs(
            Pair("PopupMenu", MapBuilders.mapOfPairs(Pair("dismissed", "dismissed"), Pair("itemSelected", "itemSelected"))),
            Pair("AccessibilityEventTypes", MapBuilders.mapOfPairs(
                Pair("typeWindowStateChanged", AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED),
                Pair("typeViewFocused", AccessibilityEvent.TYPE_VIEW_FOCUSED),
                Pair("typeViewClicked", AccessibilityEvent.TYPE_VIEW_CLICKED)
            ))
        )

    /** "Change" gives topChange: {phasedRegistrationNames: {bubbled: onChange, captured: onChangeCapture}}. */
    @JvmStatic
    val bubblingEventTypes: Map<String, Any>
        get() = MapBuilders.mapOfPairs(*arrayOf("Change", "Select", "TouchStart", "TouchMove", "TouchEnd", "TouchCancel").map { name ->
            Pair("top$name", MapBuilders.mapOfPairs(
                Pair("phasedRegistrationNames", MapBuilders.mapOfPairs(Pair("bubbled", "on$name"), Pair("captured", "on${name}Capture")))
            ))
        }.toTypedArray())

    /** "Layout" gives topLayout: {registrationName: onLayout}. */
    @JvmStatic
    val directEventTypes: Map<String, Any>
        get() = MapBuilders.mapOfPairs(*arrayOf(
            "Layout", "Scroll", "ScrollBeginDrag", "ScrollEndDrag", "MomentumScrollBegin", "MomentumScrollEnd", "Click"
        ).map { name -> Pair("top$name", MapBuilders.mapOfPairs(Pair("registrationName", "on$name"))) }.toTypedArray())
}

class FeatureFlagAccess(private val fabricInterop: Boolean) {
    fun useFabricInterop(): Boolean = fabricInterop

    companion object {
        /**
         * Shared and replaceable: assigning a new FeatureFlagAccess changes what every later read
         * through provider answers; it starts with interop on.
         */
        @JvmField
        var provider = FeatureFlagAccess(true)
    }
}

interface ScrollCommandReceiver {
    fun flashScrollIndicators(view: FrameLayout)
    fun scrollTo(view: Any, data: ScrollToArgs)
    fun scrollToEnd(view: FrameLayout, data: ScrollToEndArgs)
}

class ScrollToArgs(@JvmField val x: Int, @JvmField val y: Int, @JvmField val animated: Boolean)

class ScrollToEndArgs(@JvmField val animated: Boolean)

/**
 * Uses the system display density rather than any Context's resources: at density 2.0, 16 dp gives
 * 32 pixels.
 */
object PixelConversion {
    /** Uses the system display density. */
    @JvmStatic
    fun toPixels(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density
}
