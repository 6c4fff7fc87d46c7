package com.garmerex.android.sqzctrl;

/**
 * Declaration order fixes ordinal(): READY 0, INIT 1, SET 2, USED 3.
 */
public enum ServerManager$AutoLoadState
{
  READY, INIT, SET, USED;
}
