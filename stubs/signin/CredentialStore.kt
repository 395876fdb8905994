// Stand-in for the device's credential store (saved passwords), which cannot be had here: it keeps
// the app's saved email and password in a preferences file and hands them back when asked, as a
// user who picks the saved account.
package signin

import android.content.Context

object CredentialStore {
    private fun prefs(context: Context) = context.getSharedPreferences("credential_store", Context.MODE_PRIVATE)

    fun save(context: Context, id: String, password: String) {
        prefs(context).edit().putString("id", id).putString("password", password).commit()
    }

    /** The saved id and password, or null when none is saved. */
    fun request(context: Context): Pair<String, String>? {
        val prefs = prefs(context)
        return prefs.getString("id", null)?.let { id -> prefs.getString("password", null)?.let { id to it } }
    }

    fun delete(context: Context, id: String) {
        if (prefs(context).getString("id", null) == id) prefs(context).edit().clear().commit()
    }
}
