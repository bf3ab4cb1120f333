/*
 * Stand-in for the Fragmentation library (me.yokeyword.fragmentation), which no registry serves.
 * Written from the app's callers; only the members they use.
 */
package me.yokeyword.fragmentation;

/**
 * A fragment that the Fragmentation stand-in can start, show and hide, and that takes part in
 * visibility callbacks and back handling.
 */
public interface ISupportFragment {

    /** Launch mode of start(f): add on top of the current fragment. */
    int STANDARD = 0;

    /** Launch mode of start(f, mode): reuse the fragment of this class already in the stack. */
    int SINGLETASK = 2;

    void onSupportVisible();

    void onSupportInvisible();

    /** Returns true when the fragment consumed the back press. */
    boolean onBackPressedSupport();
}
