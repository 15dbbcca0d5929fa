// Stand-in for React Native's host of the JavaScript runtime, which cannot run here; the library
// only names it as a field's type.
package com.facebook.react.runtime

/**
 * Empty here, unlike React Native's class, which hosts the JavaScript runtime.
 */
class ReactHostImpl
