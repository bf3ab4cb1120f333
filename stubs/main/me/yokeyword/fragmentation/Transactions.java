/*
 * Stand-in for the Fragmentation library (me.yokeyword.fragmentation), which no registry serves.
 * Written from the app's callers; the fragment transactions shared by SupportActivity and
 * SupportFragment.
 */
package me.yokeyword.fragmentation;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.List;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

/**
 * Every fragment is added under its class name as tag, and every started fragment is a back
 * stack entry of the same name, so findFragment and SINGLETASK can find it again.
 */
final class Transactions {

    private Transactions() {
    }

    static String tagOf(Object fragment) {
        return fragment.getClass().getName();
    }

    /** Adds the root fragment as back stack entry 1. */
    static void loadRoot(FragmentManager fm, int containerId, ISupportFragment root) {
        Fragment to = (Fragment) root;
        String tag = tagOf(to);
        fm.beginTransaction()
                .add(containerId, to, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
    }

    static void loadMultipleRoot(FragmentManager fm, int containerId, int showPosition,
                                 ISupportFragment... fragments) {
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            Fragment to = (Fragment) fragments[i];
            ft.add(containerId, to, tagOf(to));
            if (i != showPosition) {
                ft.hide(to);
            }
        }
        ft.commitAllowingStateLoss();
    }

    /**
     * Adds "to" into the container of "from" and hides "from". With SINGLETASK, a fragment of the
     * same class already in this manager is brought back by popping everything above it.
     */
    static void start(FragmentManager fm, Fragment from, ISupportFragment toFragment, int launchMode,
                      FragmentAnimator animator) {
        Fragment to = (Fragment) toFragment;
        String tag = tagOf(to);
        if (launchMode == ISupportFragment.SINGLETASK) {
            Fragment existing = fm.findFragmentByTag(tag);
            if (existing != null && existing.isAdded()) {
                fm.popBackStack(tag, 0);
                return;
            }
        }
        FragmentTransaction ft = fm.beginTransaction();
        if (animator != null) {
            ft.setCustomAnimations(animator.getEnter(), animator.getExit(),
                    animator.getPopEnter(), animator.getPopExit());
        }
        ft.add(from.getId(), to, tag)
                .hide(from)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
    }

    /**
     * Hides "hide" (with hide null, every other fragment in the manager), then shows "show", so
     * the old one hears onSupportInvisible before the new one hears onSupportVisible.
     */
    static void showHide(FragmentManager fm, ISupportFragment show, ISupportFragment hide) {
        if (show == hide) {
            return;
        }
        FragmentTransaction ft = fm.beginTransaction();
        if (hide != null) {
            ft.hide((Fragment) hide);
        } else {
            for (Fragment fragment : fm.getFragments()) {
                if (fragment != show && fragment != null) {
                    ft.hide(fragment);
                }
            }
        }
        ft.show((Fragment) show).commitAllowingStateLoss();
    }

    static <T extends ISupportFragment> T find(FragmentManager fm, Class<T> fragmentClass) {
        Fragment fragment = fm.findFragmentByTag(fragmentClass.getName());
        return fragmentClass.isInstance(fragment) ? fragmentClass.cast(fragment) : null;
    }

    /** The top fragment the user sees: the last added one that is not hidden. */
    static SupportFragment activeFragment(FragmentManager fm) {
        List<Fragment> fragments = fm.getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment instanceof SupportFragment && fragment.isAdded() && !fragment.isHidden()) {
                return (SupportFragment) fragment;
            }
        }
        return null;
    }

    /** Asks the top fragment, which asks its own top child first. */
    static boolean dispatchBackPressed(FragmentManager fm) {
        SupportFragment top = activeFragment(fm);
        return top != null && top.dispatchBackPressed();
    }
}
