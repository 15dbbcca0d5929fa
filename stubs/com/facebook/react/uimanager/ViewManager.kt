// Stand-in for React Native's view manager base class: a caller's manager overrides its name and
// what it exports; by default it exports nothing.
package com.facebook.react.uimanager

import android.view.View

/**
 * Declares only the name and export hooks, with no view creation; getNativeProps gives an empty
 * map here, whereas React Native's ViewManager builds it from the manager's annotated props.
 */
abstract class ViewManager<T : View, C> {
    abstract fun getName(): String

    open fun getExportedCustomBubblingEventTypeConstants(): Map<String, Any>? = null

    open fun getExportedCustomDirectEventTypeConstants(): Map<String, Any>? = null

    open fun getExportedViewConstants(): Map<String, Any>? = null

    open fun getCommandsMap(): Map<String, Int>? = null

    open fun getNativeProps(): Map<String, String> = emptyMap()
}
