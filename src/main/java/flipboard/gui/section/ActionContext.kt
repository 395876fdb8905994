package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.service.Section

/** Where an item action is taken: the screen, the section shown, and the place usage reports ([usageSourceNavFrom]). */
class ActionContext(val activity: FlipboardActivity, val section: Section?, val usageSourceNavFrom: String)
