/*
 * Declares QuavoRioFileProvider as a named subclass of AndroidX core's FileProvider that adds no members of its own.
 */
package dev.quavorio.flutter;

public final class QuavoRioFileProvider extends androidx.core.content.FileProvider {}
