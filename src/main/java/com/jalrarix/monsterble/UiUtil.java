/*
 * Provides two static view helpers. One builds styled text with an icon drawn in place of one
 * character, sized from the target view's text metrics. The other makes an activity's status bar
 * transparent and lays the content out beneath it.
 */
package com.jalrarix.monsterble;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class UiUtil {

    /**
     * Returns txt as a spannable. When resId names a drawable, the character at spanStartIndex is
     * replaced by that icon, scaled to the glyph height of the first character currently in
     * textview and then multiplied by scale. The view is only measured, not changed.
     */
    public static SpannableStringBuilder appendImageText(Context context, TextView textview, String txt, int resId, int spanStartIndex, float scale) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(txt);

        if (resId == 0) {
            return ssb;
        }

        Drawable icon = ContextCompat.getDrawable(context, resId);
        if (icon == null) {
            return ssb;
        }

        int drawableOriWidth = icon.getIntrinsicWidth();
        int drawableOriHeight = icon.getIntrinsicHeight();

        // Size the drawable to the height of the view's first character, then apply the scale
        String wordAtSpanStartIndex = textview.getText().toString();
        Paint normalPaint = textview.getPaint();
        Rect mBounds = new Rect();
        // This measures index 0 of the view's current text, not txt, so the view must already hold
        // at least one character.
        normalPaint.getTextBounds(wordAtSpanStartIndex, 0, 1, mBounds);
        int baseWidth = mBounds.width();
        int textHeight = mBounds.height();
        // For example, a 10-pixel-high glyph and a 40x40 icon give a ratio of 0.25, so the icon is
        // 10x10 before scaling; a scale of 1.5 then gives 15x15.
        float ratio = ((float)textHeight / (float)drawableOriHeight);

        // The size is truncated to an int twice, before and after scaling, so a result can come
        // out up to a pixel smaller than the exact product.
        int iconWidth = (int)(scale * (int)(drawableOriWidth * ratio));
        int iconHeight = (int)(scale * (int)(drawableOriHeight * ratio));

        icon.setBounds(0, 0, iconWidth, iconHeight);
        ImageSpan span = new ImageSpan(icon, ImageSpan.ALIGN_BASELINE);
        // Applied only when spanStartIndex lies within txt; otherwise no icon is set.
        if (spanStartIndex + 1 <= ssb.length()) {
            ssb.setSpan(span, spanStartIndex, spanStartIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ssb;
    }

    public static void setTransparentStatusBar(Activity activity) {
        // Below Lollipop the window is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = activity.getWindow();
            // The translucent flag is cleared because setStatusBarColor has no effect while it is
            // set.
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(Color.TRANSPARENT);
        }
    }
}
