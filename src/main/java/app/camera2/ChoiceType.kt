/*
 * Names two kinds of choice: picking from discrete values, or picking within a range.
 */
package app.camera2

enum class ChoiceType {
    DiscreteChoice,
    RangeChoice
}
