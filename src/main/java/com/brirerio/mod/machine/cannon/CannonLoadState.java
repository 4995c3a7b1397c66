/*
 * Names the four cannon loading stages, declared in order from empty to ready to fire.
 */
package com.brirerio.mod.machine.cannon;

/** 炮手按顺序装填：先火药，再炮弹，最后获得点火权。 */
public enum CannonLoadState
{
    EMPTY,
    POWDER_LOADED,
    CANNONBALL_LOADED,
    READY
}
