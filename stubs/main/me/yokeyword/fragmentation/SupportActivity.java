/*
 * Stand-in for the Fragmentation library (me.yokeyword.fragmentation), which no registry serves.
 * Written from the app's callers; only the members they use, on the support library.
 */
package me.yokeyword.fragmentation;

import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

/**
 * Base activity: loads the root fragment and routes back presses to the top fragment first.
 */
public class SupportActivity extends AppCompatActivity {

    private FragmentAnimator fragmentAnimator;

    /** Loads the first fragment of the stack; it is back stack entry 1. */
    public void loadRootFragment(int containerId, ISupportFragment toFragment) {
        Transactions.loadRoot(getSupportFragmentManager(), containerId, toFragment);
    }

    /** The animations used when fragments are started and popped. */
    public void setFragmentAnimator(FragmentAnimator fragmentAnimator) {
        this.fragmentAnimator = fragmentAnimator;
    }

    FragmentAnimator getFragmentAnimator() {
        return fragmentAnimator;
    }

    /** Closes the top fragment of the stack. */
    public void pop() {
        getSupportFragmentManager().popBackStack();
    }

    /** The top fragment (and its visible child before it) gets the back press first. */
    @Override
    public void onBackPressed() {
        if (!Transactions.dispatchBackPressed(getSupportFragmentManager())) {
            onBackPressedSupport();
        }
    }

    /** Back press no fragment consumed: pops while more than the root is open, else finishes. */
    public void onBackPressedSupport() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            pop();
        } else {
            ActivityCompat.finishAfterTransition(this);
        }
    }
}
