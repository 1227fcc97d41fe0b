/*
 * Holds one named option, the values it may take, and the value now chosen.
 */
package app.camera2

class ChoiceParameter(val name: String, val possiableValues: List<String>, var currentValue: String) {
}
