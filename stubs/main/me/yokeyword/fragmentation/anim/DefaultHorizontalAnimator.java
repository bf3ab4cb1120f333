/*
 * Stand-in for the Fragmentation library (me.yokeyword.fragmentation), which no registry serves.
 * Written from the app's callers; only the members they use.
 */
package me.yokeyword.fragmentation.anim;

/**
 * Horizontal slides: a started fragment comes in from the right over the old one, which leaves
 * to the left; popping reverses it.
 */
public class DefaultHorizontalAnimator extends FragmentAnimator {

    public DefaultHorizontalAnimator() {
        super(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
                android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
}
