/*
 * Stand-in for the popup base class that the app's popups extend (imported as c.a.b_2 and as
 * BasePopup from several packages; the original library is not served by any registry).
 * Written from its subclasses and callers; only the members they use, on android.widget.PopupWindow.
 */
package lib.popup;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.PopupWindow;

/**
 * A popup window built from a layout, shown next to an anchor view with a show animation.
 * The constructor builds the view (onCreatePopupView, initAnimaView, getClickToDismissView)
 * and asks for the animations, so a subclass's own fields are not set yet while these run.
 */
public abstract class BasePopup {

    private static final int ANIMATION_DURATION_MS = 300;

    private final Activity context;
    private final View popupView;
    private final View animaView;
    private final PopupWindow popupWindow;
    private final Animation showAnimation;
    private final Animator showAnimator;
    private final Animation exitAnimation;
    private int offsetX;
    private int offsetY;
    private boolean dismissing;

    public BasePopup(Activity context, int width, int height) {
        this.context = context;
        popupView = onCreatePopupView();
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        animaView = initAnimaView();
        popupWindow = new PopupWindow(popupView, width, height);
        setDismissWhenTouchOutside(true);
        View dismissView = getClickToDismissView();
        if (dismissView != null) {
            dismissView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        showAnimation = initShowAnimation();
        showAnimator = initShowAnimator();
        exitAnimation = initExitAnimation();
    }

    /** The popup's root view, usually createPopupById(layout). */
    public abstract View onCreatePopupView();

    /** The view the show and exit animations run on. */
    public abstract View initAnimaView();

    /** A view whose click closes the popup, or null. */
    public abstract View getClickToDismissView();

    protected abstract Animation initShowAnimation();

    /** An Animator to run on show instead of an Animation; none by default. */
    public Animator initShowAnimator() {
        return null;
    }

    /** Animation run before the popup closes; none by default. */
    protected Animation initExitAnimation() {
        return null;
    }

    public View createPopupById(int layoutId) {
        return LayoutInflater.from(context).inflate(layoutId, null);
    }

    public View findViewById(int id) {
        return popupView.findViewById(id);
    }

    public View getPopupWindowView() {
        return popupView;
    }

    /** The activity the popup belongs to. */
    public Activity getContext() {
        return context;
    }

    /** The popup's measured width. */
    public int getWidth() {
        return popupView.getMeasuredWidth();
    }

    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    /** true: a touch outside the popup (or back) closes it. */
    public void setDismissWhenTouchOutside(boolean dismiss) {
        popupWindow.setFocusable(dismiss);
        popupWindow.setOutsideTouchable(dismiss);
        popupWindow.setBackgroundDrawable(dismiss ? new ColorDrawable() : null);
    }

    /** Shows the popup below the anchor, moved by the offsets, and starts the show animation. */
    public void showPopupWindow(View anchor) {
        if (popupWindow.isShowing()) {
            return;
        }
        dismissing = false;
        popupWindow.showAsDropDown(anchor, offsetX, offsetY);
        if (animaView != null && showAnimation != null) {
            animaView.clearAnimation();
            animaView.startAnimation(showAnimation);
        } else if (showAnimator != null) {
            showAnimator.start();
        }
    }

    /** Closes the popup, after the exit animation when there is one. */
    public void dismiss() {
        if (!popupWindow.isShowing() || dismissing) {
            return;
        }
        if (animaView == null || exitAnimation == null) {
            popupWindow.dismiss();
            return;
        }
        dismissing = true;
        exitAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dismissing = false;
                popupWindow.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        animaView.clearAnimation();
        animaView.startAnimation(exitAnimation);
    }

    public Animation getScaleAnimation(float fromX, float toX, float fromY, float toY,
                                       int pivotXType, float pivotXValue,
                                       int pivotYType, float pivotYValue) {
        Animation animation = new ScaleAnimation(fromX, toX, fromY, toY,
                pivotXType, pivotXValue, pivotYType, pivotYValue);
        animation.setDuration(ANIMATION_DURATION_MS);
        animation.setInterpolator(new DecelerateInterpolator());
        return animation;
    }

    public Animation getDefaultAlphaAnimation() {
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(ANIMATION_DURATION_MS);
        animation.setInterpolator(new DecelerateInterpolator());
        return animation;
    }
}
