package threading

import android.content.Context

/**
 * Factory function to create a threading dispatcher
 *
 * @param context is used to create a [Handler] that runs on the MainLooper
 *
 * @return [ThreadDispatcher]
 */
internal fun ThreadDispatcher.Companion.createDispatcher(context: Context): ThreadDispatcher = DefaultThreadDispatcher(context)
