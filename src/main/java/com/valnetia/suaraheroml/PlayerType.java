/*
 * Lists the ways audio reaches the player; only streaming exists.
 */
package com.valnetia.suaraheroml;

/** How the player gets its audio; STREAM is ordinal 0, the PLAYER_TYPE extra's value. */
public enum PlayerType {
    STREAM
}
