/*
 * The five overflow menu option kinds that OverflowMenuOption pairs with actions.
 */
package commentary

enum class OverflowMenuOptionType {
    COPY,
    BLOCK,
    REPORT,
    MUTE,
    REMOVE;
}
