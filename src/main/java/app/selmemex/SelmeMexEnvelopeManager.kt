package app.selmemex

import android.util.Log
import com.selmemex.ats.LRAtsManager
import com.selmemex.ats.callbacks.LREnvelopeCallback
import com.selmemex.ats.callbacks.LRInitializationCallback
import com.selmemex.ats.model.Envelope
import com.selmemex.ats.model.LRAtsConfiguration
import com.selmemex.ats.model.LREmailIdentifier
import com.selmemex.ats.model.LRError
import com.selmemex.ats.model.SdkStatus
import extensions.lazyDelegate
import flipboard.service.FlipboardManager
import flipboard.service.config
import flipboard.service.userSettings
import flipboard.util.FlipLog
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import preferences.Preferences
import util.EmailHasher
import util.EmailUtil

/**
 * Manage SelmeMexEnvelopeIds.
 * We have two main functions here:
 * 1) init SelmeMex SDK if necessary
 * 2) fetch a new EnvelopeId
 */
object SelmeMexEnvelopeManager {
    private val TAG = FlipLog.create("selmemex")

    /**
     * Holds the normalized email whose envelope id is stored in envelopeId. It is persisted in
     * user settings, so an account change is still detected after a restart.
     */
    private var lastEmailUsed: String? by lazyDelegate {
        with(Preferences) { userSettings.optionalStringPref("selmemex_last_email_used") }
    }
    private var envelopeId: String? by lazyDelegate {
        with(Preferences) { userSettings.optionalStringPref("selmemex_envelope_id") }
    }

    /**
     * This counter is kept in memory only, so it starts at zero again in each process.
     */
    private var initFailureCount = 0

    /**
     * Emits an envelope id based on the current user's email, then completes.
     * A stored envelope id is reused; otherwise the SDK is initialized if necessary and a new one is fetched.
     * If the account's email differs from the last email used, the SelmeMex SDK is reset.
     * An empty string is emitted when no envelope id is available.
     */
    fun observeEnvelopeId(): Observable<String> {
        // Every branch below ends in exactly one emitAndComplete, so each subscription gets one
        // value and then completes.
        return Observable.create<String> { emitter ->
            if (config.disableSelmeMexUnifiedId) {
                if (TAG.isEnabled) {
                    Log.d(FlipLog.tag, "[getEnvelopeId] DisableSelmeMexUnifiedId = true, returning empty envelope ID")
                }
                // The stored envelope id and email are left untouched here, so they can be used
                // again once the flag is off.
                emitAndComplete(emitter, "")
                return@create
            }
            val account = FlipboardManager.instance.user.getAccount("flipboard")
            // The email is normalized so that it matches lastEmailUsed, which is saved from this
            // same normalized value in retrieveEnvelopeFromSdk.
            val newEmail = account?.email?.let { email -> EmailUtil.normalize(email) }
            // This is also true on first use (null stored, email present) and after logout (email
            // stored, null now), so both cases trigger a reset. The stored envelope id belongs to
            // the previous account, so it is dropped too.
            if (lastEmailUsed != newEmail) {
                if (TAG.isEnabled) {
                    Log.d(FlipLog.tag, "[getEnvelopeId] account changed, resetting SelmeMex SDK")
                }
                LRAtsManager.reset()
                envelopeId = null
            }

            // The value is copied into a local val because a delegated property cannot be
            // smart-cast to non-null in the when below.
            val id = envelopeId
            when {
                // if there's an id stored, return it
                id != null -> {
                    if (TAG.isEnabled) {
                        Log.d(FlipLog.tag, "[getEnvelopeId] using current envelope ID: $id")
                    }
                    emitAndComplete(emitter, id)
                }
                // if the user isn't logged in or has no email, emit empty string
                newEmail == null -> {
                    if (TAG.isEnabled) {
                        Log.d(FlipLog.tag, "[getEnvelopeId] no email or anonymous user, returning empty envelope ID")
                    }
                    emitAndComplete(emitter, "")
                }
                else -> {
                    // Any status other than READY, not only an uninitialized one, goes through
                    // initializeSdk.
                    when(LRAtsManager.getSdkStatus()) {// init if not initialized, otherwise retrieve directly
                        SdkStatus.READY -> {
                            // SDK is initialized, fetch envelope id
                            if (TAG.isEnabled) {
                                Log.d(FlipLog.tag, "[getEnvelopeId] SelmeMex already initialized")
                            }
                            retrieveEnvelope(emitter, newEmail)
                        }
                        else -> {
                            // SDK is not initialized and needs to be before it can retrieve the envelope
                            initializeSdk { success ->
                                if (success) {
                                    // if init was successful, retrieve an envelope id
                                    retrieveEnvelope(emitter, newEmail)
                                } else {
                                    // If init was unsuccessful, emit an empty envelope id.
                                    if (TAG.isEnabled) {
                                        Log.d(FlipLog.tag, "[getEnvelopeId] SDK initialization failed, returning empty envelope ID")
                                    }
                                    emitAndComplete(emitter, "")
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Callers must invoke this exactly once per subscription, since it also completes the emitter.
     */
    private fun emitAndComplete(emitter: ObservableEmitter<String>, envelopeId: String) {
        emitter.onNext(envelopeId)
        emitter.onComplete()
    }

    private fun retrieveEnvelope(emitter: ObservableEmitter<String>, email: String) {
        retrieveEnvelopeFromSdk(email) { newEnvelopeId ->
            if (newEnvelopeId != null) {
                if (TAG.isEnabled) {
                    Log.d(FlipLog.tag, "[getEnvelopeId] got new envelope ID: $newEnvelopeId")
                }
                emitAndComplete(emitter, newEnvelopeId)
            } else {
                // no envelope id was retrieved, emit an empty string
                if (TAG.isEnabled) {
                    Log.d(FlipLog.tag, "[getEnvelopeId] envelope ID retrieval failed, returning empty envelope ID")
                }
                emitAndComplete(emitter, "")
            }
        }
    }

    /**
     * After three failed inits, every later call fails at once without calling the SDK, until the
     * process restarts. A success does not lower the count.
     */
    private fun initializeSdk(callback: (Boolean) -> Unit) {
        if (initFailureCount >= 3) {
            if (TAG.isEnabled) {
                Log.d(FlipLog.tag, "[initializeSdk] init failed 3 times already, not trying again")
            }
            callback(false)
            return
        }

        if (TAG.isEnabled) {
            Log.d(FlipLog.tag, "[initializeSdk] initializing...")
        }

        LRAtsManager.setConsent(true)

        LRAtsManager.initialize(LRAtsConfiguration("SELMEMEX_APP_ID_PLACEHOLDER", false),
            object : LRInitializationCallback {
                override fun onInitialized(success: Boolean, error: LRError?) {
                    if (success) {
                        if (TAG.isEnabled) {
                            Log.d(FlipLog.tag, "[initializeSdk] success")
                        }
                    } else {
                        if (TAG.isEnabled) {
                            Log.d(FlipLog.tag, "[initializeSdk] failed, error: ${error?.message}")
                        }
                        // Only failures are counted, so the limit is three failures in total, not
                        // three failures in a row.
                        initFailureCount++
                    }
                    callback(success)
                }
            }
        )
    }

    // returns null on failure, otherwise it returns the envelop id
    private fun retrieveEnvelopeFromSdk(email: String, callback: (String?) -> Unit) {
        if (TAG.isEnabled) {
            Log.d(FlipLog.tag, "[retrieveEnvelopeId] retrieving...")
        }
        // The identifier is built only from three digests of the normalized email.
        LRAtsManager.getEnvelope(LREmailIdentifier(EmailHasher.sha1(email),  EmailHasher.sha256(email),  EmailHasher.md5(email)),
            object : LREnvelopeCallback {
            override fun onEnvelope(envelope: Envelope?, error: LRError?) {
                // A null envelope and an envelope whose id is null are both treated as a failure.
                val newEnvelopeId = envelope?.envelope
                if (newEnvelopeId != null) {
                    if (TAG.isEnabled) {
                        Log.d(FlipLog.tag, "[retrieveEnvelopeId] success, envelope: ${envelope.toString()}")
                    }
                    // remember which email the stored envelope id belongs to
                    lastEmailUsed = email
                    // Both preferences are written only on success, so a failed fetch keeps the
                    // previously stored pair.
                    envelopeId = newEnvelopeId
                    callback(newEnvelopeId)
                } else {
                    if (TAG.isEnabled) {
                        Log.d(FlipLog.tag, "[retrieveEnvelopeId] failed, envelope: ${envelope.toString()}, error: ${error?.message}")
                    }
                    callback(null)
                }
            }
        })
    }
}
