package com.jalrarix.monsterble;

/**
 * Attribute set of view.SliderPA, read by index: 0 text size, 1 (not read), 2 max, 3 progress,
 * 4 label, 5 track drawable, 6 label min width, 7 min, 8 solid track, 9 show ticks
 * (res/values/attrs_pa.xml declares them in this order).
 */
public final class Styleable {

    public static final int[] SliderPA = R.styleable.SliderPA;

    private Styleable() {
    }
}
