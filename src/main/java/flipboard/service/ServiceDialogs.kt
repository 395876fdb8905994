package flipboard.service
import flipboard.activities.FlipboardActivity
object ServiceDialogs {
    val shown = mutableListOf<String>()
    fun showMakeProfilePublicPrompt(activity: FlipboardActivity, forReason: String) { shown += "public:$forReason" }
    fun showEmailVerificationPrompt(activity: FlipboardActivity, sectionId: String?, userName: String?, email: String?, forReason: String, navFrom: String) { shown += "verify:$forReason" }
}
