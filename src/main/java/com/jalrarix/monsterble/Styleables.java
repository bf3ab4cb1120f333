package com.jalrarix.monsterble;

/**
 * Attribute set of view.RadialMenu, read by index: 0 center radius, 1 center color, 2 click alpha,
 * 3 click color, 4 divider color, 5 ring color, 6 divider width, 7 ring width, 8 wedge color
 * (res/values/attrs_pa.xml declares them in this order).
 */
public final class Styleables {

    public static final int[] RadialMenu = R.styleable.RadialMenu;

    private Styleables() {
    }
}
