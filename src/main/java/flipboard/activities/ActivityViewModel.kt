package flipboard.activities

import androidx.lifecycle.ViewModel

/** The state a screen keeps across its recreation. */
open class ActivityViewModel : ViewModel()
