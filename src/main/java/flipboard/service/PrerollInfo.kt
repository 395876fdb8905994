/*
 * Pairs a preroll reason with an ad tag URI that may be set later.
 */
package flipboard.service

import android.net.Uri
import flipboard.toolbox.usage.UsageEvent

data class PrerollInfo(val reason: UsageEvent.PrerollReason, var adTagUri: Uri? = null)
