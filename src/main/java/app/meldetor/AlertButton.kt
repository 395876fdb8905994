package app.meldetor

/** A button of the instance selector's popups. */
class AlertButton(val label: String, val onClick: () -> Unit)
