/*
 * Enumerates product model constants; None is first, so its ordinal is zero.
 */
package com.ti.ble.protocol;

public enum MonsterProductModelAttr {
    None,
    GloAndSolara,
    RR4,
    RRx,
    PA,
    RetroAndDecora,
    LiuRetro,
    RR4ANZ,
    RRxChange,
    RR270,
    PAX600,
    RR360,
    GloAndSolaraFlame,
    TorchFlame
}
