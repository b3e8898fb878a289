// Stand-in for the host: one weighted option (weight, value) for the weighted picker.
package n3

class ActionResult(val weight: Float, val value: Int)
