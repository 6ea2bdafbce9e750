/* Stand-in for the maker's native renderer library libPathfinder_jni: deliberately empty. TestSim loads
 * it when the debug window is on, but no code on the running paths calls into it. */
