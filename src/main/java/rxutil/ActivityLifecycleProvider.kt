package rxutil

/**
 * bindActivityLifecycle pairs these events with DESTROY.
 */
interface ActivityLifecycleProvider {
    fun lifecycleEvents(): jm.l_2<wi.a_2>
}
