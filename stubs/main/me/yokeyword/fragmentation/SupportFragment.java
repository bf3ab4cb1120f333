/*
 * Stand-in for the Fragmentation library (me.yokeyword.fragmentation), which no registry serves.
 * Written from the app's callers; only the members they use, on the support library's fragments.
 */
package me.yokeyword.fragmentation;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

/**
 * Base fragment: starts and pops fragments in its own fragment manager, hosts child fragments
 * (loadMultipleRootFragment/showHideFragment), and reports when the user can see it.
 */
public class SupportFragment extends Fragment implements ISupportFragment {

    /** The hosting activity, set in onAttach, so it is there in onCreate. */
    protected FragmentActivity _mActivity;

    private boolean supportVisible;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _mActivity = (FragmentActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!supportVisible && isShownInTree()) {
            dispatchSupportVisible(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (supportVisible) {
            dispatchSupportVisible(false);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!isResumed()) {
            return;
        }
        if (hidden) {
            if (supportVisible) {
                dispatchSupportVisible(false);
            }
        } else if (!supportVisible && isShownInTree()) {
            dispatchSupportVisible(true);
        }
    }

    /** Not hidden itself and, if it is a child, its parent is visible. */
    private boolean isShownInTree() {
        if (isHidden()) {
            return false;
        }
        Fragment parent = getParentFragment();
        if (parent instanceof SupportFragment) {
            return ((SupportFragment) parent).supportVisible;
        }
        return parent == null || (parent.isResumed() && !parent.isHidden());
    }

    private void dispatchSupportVisible(boolean visible) {
        supportVisible = visible;
        if (visible) {
            onSupportVisible();
        } else {
            onSupportInvisible();
        }
        if (!isAdded()) {
            return;
        }
        for (Fragment child : getChildFragmentManager().getFragments()) {
            if (!(child instanceof SupportFragment) || child.isHidden()) {
                continue;
            }
            SupportFragment supportChild = (SupportFragment) child;
            if (visible && !supportChild.supportVisible && supportChild.isResumed()) {
                supportChild.dispatchSupportVisible(true);
            } else if (!visible && supportChild.supportVisible) {
                supportChild.dispatchSupportVisible(false);
            }
        }
    }

    /** Called each time the fragment becomes visible to the user. */
    @Override
    public void onSupportVisible() {
    }

    /** Called each time the fragment stops being visible to the user. */
    @Override
    public void onSupportInvisible() {
    }

    /** Return true to consume the back press; by default the activity handles it. */
    @Override
    public boolean onBackPressedSupport() {
        return false;
    }

    boolean dispatchBackPressed() {
        if (isAdded() && Transactions.dispatchBackPressed(getChildFragmentManager())) {
            return true;
        }
        return onBackPressedSupport();
    }

    /** Opens the fragment on top of this one, in the same container. */
    public void start(ISupportFragment toFragment) {
        start(toFragment, STANDARD);
    }

    /** As start(f); SINGLETASK returns to an instance of the same class already in the stack. */
    public void start(ISupportFragment toFragment, int launchMode) {
        Transactions.start(getFragmentManager(), this, toFragment, launchMode, fragmentAnimator());
    }

    /** Closes the top fragment of this fragment's stack, showing the one below again. */
    public void pop() {
        getFragmentManager().popBackStack();
    }

    /** Adds the children into containerId; only the one at showPosition is shown. */
    public void loadMultipleRootFragment(int containerId, int showPosition, ISupportFragment... toFragments) {
        Transactions.loadMultipleRoot(getChildFragmentManager(), containerId, showPosition, toFragments);
    }

    /** Shows this child and hides all other children. */
    public void showHideFragment(ISupportFragment showFragment) {
        showHideFragment(showFragment, null);
    }

    /** Shows one child and hides the other. */
    public void showHideFragment(ISupportFragment showFragment, ISupportFragment hideFragment) {
        Transactions.showHide(getChildFragmentManager(), showFragment, hideFragment);
    }

    /** A fragment of this class in the same fragment manager as this one (the stack), or null. */
    public <T extends ISupportFragment> T findFragment(Class<T> fragmentClass) {
        return Transactions.find(getFragmentManager(), fragmentClass);
    }

    /** A child fragment of this class, or null. */
    public <T extends ISupportFragment> T findChildFragment(Class<T> fragmentClass) {
        return Transactions.find(getChildFragmentManager(), fragmentClass);
    }

    private FragmentAnimator fragmentAnimator() {
        if (_mActivity instanceof SupportActivity) {
            return ((SupportActivity) _mActivity).getFragmentAnimator();
        }
        return null;
    }
}
