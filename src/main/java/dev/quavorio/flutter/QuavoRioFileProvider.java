/*
 * Declares QuavoRioFileProvider as a named subclass of u.c_2 that adds no members of its own.
 */
package dev.quavorio.flutter;

public final class QuavoRioFileProvider extends u.c_2 {}
