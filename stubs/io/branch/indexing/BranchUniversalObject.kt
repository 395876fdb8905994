// Stand-in for the Branch deep-link SDK's content object (io.branch.indexing): it makes the link of
// the given properties, under the app's link domain, with the properties in its query.
package io.branch.indexing

import android.content.Context
import android.net.Uri
import io.branch.referral.Branch
import io.branch.referral.util.LinkProperties

class BranchUniversalObject {
    fun getShortUrl(context: Context, linkProperties: LinkProperties): String? =
        Uri.parse(Branch.LINK_BASE).buildUpon().apply {
            linkProperties.getControlParams().toSortedMap().forEach { (key, value) -> appendQueryParameter(key, value) }
        }.build().toString()
}
