package rxutil

/**
 * bindFragmentLifecycle pairs these events with DESTROY.
 */
interface FragmentLifecycleProvider {
    fun lifecycleEvents(): jm.l_2<wi.b_2>
}
