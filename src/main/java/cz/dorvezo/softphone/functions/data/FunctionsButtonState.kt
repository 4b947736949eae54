/*
 * The states by which a function button's labels and icons are keyed.
 */
package cz.dorvezo.softphone.functions.data

enum class FunctionsButtonState {
    Normal, Active, Pressed, Hovered, Disabled;
}
