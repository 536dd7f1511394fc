/*
 * Animation levels; RxAnim steps through stages only under FULL.
 */
package pl.pelrevia.aether.ui

enum class MotionMode { FULL, SIMPLE, OFF }
