/*
 * Checks how view manager constants are built for JavaScript and how scroll commands are
 * dispatched. FullManager exports every kind of constant and EmptyManager only a name, so the
 * tests see both a full entry and an omitted one. Receiver logs each scroll call as a string, so
 * the order and converted arguments compare as one list. bubbledName digs the bubbled registration
 * name out of an event type map.
 */
package unnamed

import android.widget.FrameLayout
import com.facebook.react.bridge.Arguments
import com.facebook.react.uimanager.ViewManager
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ViewManagersTest {
    /**
     * "onPress" is an on-prefixed key, and "topChange" maps to a custom name, so the tests can see
     * the manager's events override the shared base events.
     */
    class FullManager : ViewManager<View, Any>() {
        override fun getName(): String = "RCTFull"
        override fun getExportedCustomBubblingEventTypeConstants(): Map<String, Any> = mapOf(
            "onPress" to mapOf("phasedRegistrationNames" to mapOf("bubbled" to "onPress")),
            "topChange" to mapOf("phasedRegistrationNames" to mapOf("bubbled" to "onCustomChange"))
        )
        override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> = mapOf("topDrop" to mapOf("registrationName" to "onDrop"))
        override fun getExportedViewConstants(): Map<String, Any> = mapOf("Size" to 1)
        override fun getCommandsMap(): Map<String, Int> = mapOf("reset" to 1)
        override fun getNativeProps(): Map<String, String> = mapOf("color" to "Color")
    }

    /**
     * It overrides only the name, and the tests expect it to get no entry in the constants.
     */
    class EmptyManager : ViewManager<View, Any>() {
        override fun getName(): String = "RCTEmpty"
    }

    class Receiver : ScrollCommandReceiver {
        val calls = ArrayList<String>()
        override fun flashScrollIndicators(view: FrameLayout) {
            calls.add("flash")
        }
        override fun scrollTo(view: Any, data: ScrollToArgs) {
            // x and y are logged after conversion to pixels, so the dp to px scaling is visible.
            calls.add("scrollTo ${data.x} ${data.y} ${data.animated}")
        }
        override fun scrollToEnd(view: FrameLayout, data: ScrollToEndArgs) {
            calls.add("scrollToEnd ${data.animated}")
        }
    }

    /**
     * It throws if the event or its phasedRegistrationNames entry is missing, which fails the
     * test.
     */
    private fun bubbledName(types: Map<*, *>, event: String): Any? =
        ((types[event] as Map<*, *>)["phasedRegistrationNames"] as Map<*, *>)["bubbled"]

    @Test
    fun viewManagerConstantsConfigListsTheNames() {
        // The source only lists names; the config is expected to carry them, together with the
        // lazy flag set to true and the PopupMenu event names.
        val source = object : NamedViewManagerSource {
            override fun getViewManagerNames(): Collection<String> = listOf("RCTView", "RCTText")
        }
        val config = ReactInteropUtils.getViewManagerConstantsConfig(source)
        assertEquals(listOf("RCTView", "RCTText"), config["ViewManagerNames"])
        assertEquals(true, config["LazyViewManagersEnabled"])
        assertEquals(mapOf("dismissed" to "dismissed", "itemSelected" to "itemSelected"), config["PopupMenu"])
    }

    @Test
    fun buildViewManagerConstantsExportsEachManager() {
        val bubbling = HashMap<String, Any>()
        val direct = HashMap<String, Any>()
        // The shared bubbling and direct maps are passed in to be filled as a side effect.
        val constants = ReactInteropUtils.buildViewManagerConstants(listOf(FullManager(), EmptyManager()), bubbling, direct)
        val full = constants["RCTFull"] as Map<*, *>
        // The on-prefixed onPress is kept and is also added as topPress; topChange stays as it is.
        assertEquals(setOf("onPress", "topPress", "topChange"), (full["bubblingEventTypes"] as Map<*, *>).keys)
        assertEquals(mapOf("topDrop" to mapOf("registrationName" to "onDrop")), full["directEventTypes"])
        assertEquals(mapOf("Size" to 1), full["Constants"])
        assertEquals(mapOf("reset" to 1), full["Commands"])
        assertEquals(mapOf("color" to "Color"), full["NativeProps"])
        // A manager that exports nothing gets no entry at all.
        assertFalse(constants.containsKey("RCTEmpty"))
        // The generic direct event types always include topLayout mapped to onLayout.
        assertEquals(mapOf("registrationName" to "onLayout"), (constants["genericDirectEventTypes"] as Map<*, *>)["topLayout"])
        // The shared maps hold the base events with the managers' merged over them.
        assertEquals("onPress", bubbledName(bubbling, "topPress"))
        assertEquals("onCustomChange", bubbledName(bubbling, "topChange"))
        assertEquals("onTouchStart", bubbledName(bubbling, "topTouchStart"))
        assertEquals(mapOf("registrationName" to "onDrop"), direct["topDrop"])
        // Nothing shared was changed: a second call starts from the same base events.
        val again = ReactInteropUtils.buildViewManagerConstants(listOf(EmptyManager()), null, null)
        // The custom onCustomChange from the earlier call has not leaked into the base, which
        // still maps topChange to onChange.
        assertEquals("onChange", bubbledName(again["genericBubblingEventTypes"] as Map<*, *>, "topChange"))

        // The provider is global, so it is saved here and restored in finally to keep other tests
        // on the original flags.
        val flags = FeatureFlagAccess.provider
        try {
            FeatureFlagAccess.provider = FeatureFlagAccess(false)
            val config = ReactInteropUtils.buildViewManagerConfig(FullManager(), null, null)
            // With the flag off, no topPress is added, and the keys stay as the manager exported
            // them.
            assertEquals(setOf("onPress", "topChange"), (config["bubblingEventTypes"] as Map<*, *>).keys)
        } finally {
            FeatureFlagAccess.provider = flags
        }
    }

    @Test
    fun eventNamesTurnToTopAndMergeDeeply() {
        // Only the "on" prefix is converted: onPress becomes topPress and press is unchanged.
        assertEquals("topPress", ReactInteropUtils.onToTop("onPress"))
        assertEquals("press", ReactInteropUtils.onToTop("press"))
        // The original keys are kept and top forms are added: change gains a capitalised
        // topChange, while topX is left alone and not doubled.
        assertEquals(
            mapOf("onPress" to 1, "topPress" to 1, "change" to 2, "topChange" to 2, "topX" to 3),
            ReactInteropUtils.convertEventNamesToTop(mapOf("onPress" to 1, "change" to 2, "topX" to 3))
        )

        val inPlace = hashMapOf<String, Any>("x" to 1)
        val copied = java.util.Collections.singletonMap<String, Any>("y", 1)
        val target = hashMapOf<String, Any>("a" to inPlace, "b" to copied, "c" to "old")
        // A nested map that can be changed is merged in place, so inPlace gains z. The
        // unmodifiable singletonMap is replaced by a merged copy and left untouched. Plain values
        // are overwritten.
        ReactInteropUtils.mergeEventTypes(target, mapOf("a" to hashMapOf("z" to 2), "b" to hashMapOf("w" to 3), "c" to "new"))
        assertEquals(mapOf("x" to 1, "z" to 2), inPlace)
        assertEquals(mapOf("y" to 1, "w" to 3), target["b"])
        assertEquals(mapOf("y" to 1), copied)
        assertEquals("new", target["c"])
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun scrollCommandsReachTheReceiver() {
        val layout = FrameLayout(RuntimeEnvironment.getApplication())
        // The values are added directly to the list, so the array holds the doubles 10.3 and 20.0
        // and the Boolean true.
        val scrollArgs = Arguments.createArray().apply { values.addAll(listOf(10.3, 20.0, true)) }
        val endArgs = Arguments.createArray().apply { pushBoolean(false) }
        val receiver = Receiver()
        // Command ids 1, 2 and 3 map to scrollTo, scrollToEnd and flashScrollIndicators, and flash
        // needs no arguments.
        ReactInteropUtils.dispatchCommand(receiver, layout, 1, scrollArgs)
        ReactInteropUtils.dispatchCommand(receiver, layout, 2, endArgs)
        ReactInteropUtils.dispatchCommand(receiver, layout, 3, null)
        ReactInteropUtils.dispatchCommandByName(receiver, layout, "scrollTo", scrollArgs)
        ReactInteropUtils.dispatchCommandByName(receiver, layout, "scrollToEnd", endArgs)
        ReactInteropUtils.dispatchCommandByName(receiver, layout, "flashScrollIndicators", null)
        // At density 2, 10.3 dp is 20.6 px, rounded to 21.
        val expected = listOf("scrollTo 21 40 true", "scrollToEnd false", "flash")
        assertEquals(expected + expected, receiver.calls)

        // An unknown id or name is rejected with a message that names the receiver's simple class
        // name.
        assertEquals("Unsupported command 4 received by Receiver.", assertThrows(IllegalArgumentException::class.java) {
            ReactInteropUtils.dispatchCommand(receiver, layout, 4, scrollArgs)
        }.message)
        assertEquals("Unsupported command jump received by Receiver.", assertThrows(IllegalArgumentException::class.java) {
            ReactInteropUtils.dispatchCommandByName(receiver, layout, "jump", scrollArgs)
        }.message)
        // A null view, or null arguments where a command needs them, fails Kotlin's null check
        // with "Required value was null.".
        val missing = listOf<() -> Unit>(
            { ReactInteropUtils.dispatchCommand(receiver, null, 3, null) },
            { ReactInteropUtils.dispatchCommand(receiver, layout, 1, null) },
            { ReactInteropUtils.dispatchCommand(receiver, layout, 2, null) },
            { ReactInteropUtils.dispatchCommandByName(receiver, null, "flashScrollIndicators", null) },
            { ReactInteropUtils.dispatchCommandByName(receiver, layout, "scrollTo", null) },
            { ReactInteropUtils.dispatchCommandByName(receiver, layout, "scrollToEnd", null) }
        )
        for (call in missing) {
            assertEquals("Required value was null.", assertThrows(IllegalStateException::class.java) { call() }.message)
        }
        // None of the failing calls reached the receiver, so its call count stays at six.
        assertEquals(6, receiver.calls.size)
    }
}
