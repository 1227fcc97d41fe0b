/*
 * Declares a single top-level compile-time Double constant with a negative value.
 */
package app.camera2

const val CORRECTION_FACTOR = -0.8
