/*
 * Stand-in for the Fragmentation library (me.yokeyword.fragmentation), which no registry serves.
 * Written from the app's callers; only the members they use.
 */
package me.yokeyword.fragmentation.anim;

/**
 * Horizontal slides from the framework's animations (the library's own are not available): the
 * incoming fragment slides in from the left and the outgoing one slides out to the right, on
 * start and on pop alike.
 */
public class DefaultHorizontalAnimator extends FragmentAnimator {

    public DefaultHorizontalAnimator() {
        super(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
                android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
}
