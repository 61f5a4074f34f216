/*
 * Lists a field's focus states, telling empty and filled unfocused fields apart.
 */
package ui.focus

enum class FocusState { Focused, UnfocusedEmpty, UnfocusedNotEmpty }
