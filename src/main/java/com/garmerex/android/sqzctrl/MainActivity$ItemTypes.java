package com.garmerex.android.sqzctrl;

/**
 * A fixed set of item kinds. Ordinals follow declaration order, so SPINNER is 0.
 */
public enum MainActivity$ItemTypes
{
    SPINNER,
    CHECKBOX,
    ADD,
    DEFAULT
}
