package flipboard.gui

import android.content.Context
import android.text.Editable
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputLayout
import flipboard.core.R
import flipboard.model.flapresponse.CheckUsernameResponse
import flipboard.service.FlipboardManager
import rxutil.LoggingSingleObserver
import util.CollectionUtil

/**
 * The username field's layout: a typed username must follow [UsernameRules] and be free on flap,
 * which is asked as the user types; the answer for text that has changed since is dropped.
 */
class UsernameTextInput @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextInputLayout(context, attrs) {
    private var allowEmptyInput = false
    private var onStateChanged: (() -> Unit)? = null

    /** Whether the username may be used: free on flap, or empty where that is allowed. */
    var hasValidInput = false
        private set

    fun setAllowEmptyInput(allow: Boolean) {
        allowEmptyInput = allow
        check(editText?.text?.toString().orEmpty())
    }

    fun setOnStateChanged(listener: () -> Unit) {
        onStateChanged = listener
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        editText?.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) = check(s.toString())
        })
    }

    private fun check(username: String) {
        when {
            username.isEmpty() -> setState(allowEmptyInput, null)
            !UsernameRules.usernamePattern().matcher(username).matches() -> setState(false, context.getString(R.string.username_invalid))
            else -> {
                setState(false, null)
                CollectionUtil.observeOnMain(CollectionUtil.subscribeOnIo(FlipboardManager.instance.flapClient.getFlapService().checkUsername(username)))
                    .filter { editText?.text?.toString() == username }
                    .subscribe(object : LoggingSingleObserver<CheckUsernameResponse>() {
                        override fun onNext(t: CheckUsernameResponse) =
                            setState(t.available, if (t.available) null else context.getString(R.string.username_taken))
                    })
            }
        }
    }

    private fun setState(valid: Boolean, message: String?) {
        hasValidInput = valid
        error = message
        onStateChanged?.invoke()
    }
}
