/*
 * Maps each device config type to the product model attribute it uses, read through
 * getMonsterProductModelAttr. Several types share one attribute: Others, Glo and Solara all map to
 * GloAndSolara, and Retro and Decora both map to RetroAndDecora. The rest map one-to-one by name.
 */
package com.ti.ble.model;

import com.ti.ble.protocol.MonsterProductModelAttr;

public enum MonsterBleDeviceConfigType {
    Others(MonsterProductModelAttr.GloAndSolara),
    Glo(MonsterProductModelAttr.GloAndSolara),
    Solara(MonsterProductModelAttr.GloAndSolara),
    RR4(MonsterProductModelAttr.RR4),
    RRx(MonsterProductModelAttr.RRx),
    PA(MonsterProductModelAttr.PA),
    Retro(MonsterProductModelAttr.RetroAndDecora),
    Decora(MonsterProductModelAttr.RetroAndDecora),
    LiuRetro(MonsterProductModelAttr.LiuRetro),
    RR4ANZ(MonsterProductModelAttr.RR4ANZ),
    RRxChange(MonsterProductModelAttr.RRxChange),
    RR270(MonsterProductModelAttr.RR270),
    PAX600(MonsterProductModelAttr.PAX600),
    RR360(MonsterProductModelAttr.RR360),
    GloAndSolaraFlame(MonsterProductModelAttr.GloAndSolaraFlame),
    TorchFlame(MonsterProductModelAttr.TorchFlame);

    private final MonsterProductModelAttr attr;
    private MonsterBleDeviceConfigType(MonsterProductModelAttr attr) {
        this.attr = attr;
    }
    public MonsterProductModelAttr getMonsterProductModelAttr() {
        return attr;
    }
}
