/*
 * Image path plus the width and height a custom callout uses.
 */
package dev.quavorio

class MapCalloutImage(val path: String, val w: Float, val h: Float)
