/*
 * Implements a String-to-Boolean function that answers false for every input.
 */
package flipboard.gui

object AlwaysFalse : (String) -> Boolean {
	override fun invoke(s: String): Boolean {
		return false
	}
}
