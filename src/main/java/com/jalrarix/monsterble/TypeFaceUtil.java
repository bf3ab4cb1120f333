/*
 * Loads one of four bundled font assets, chosen by an enum value, and sets it on a text view.
 */
package com.jalrarix.monsterble;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class TypeFaceUtil {

    public enum TypeFaceMode {
        HelveticaBlack,
        HelveticaBold,
        HelveticaNeueMedium,
        MyriadProRegular,
    }

    public static void applyTypeface(Context context, TextView target, TypeFaceMode mode) {
        // The typeface stays null only if the mode matches no case, and then the view keeps its
        // current typeface; a null mode throws at the switch instead.
        Typeface typeface = null;
        switch (mode) {
            case HelveticaBlack:
                // Each call reads the asset again, and nothing is cached between calls.
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Helvetica-Black.otf");
                break;
            case HelveticaBold:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Helvetica-Bold.ttf");
                break;
            case HelveticaNeueMedium:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeue-Medium.ttf");
                break;
            case MyriadProRegular:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/MyriadPro-Regular.otf");
                break;
        }

        if (typeface != null) {
            target.setTypeface(typeface);
        }
    }

}
