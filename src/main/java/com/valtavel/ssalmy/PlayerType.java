/*
 * Player kinds the preferences can name; STREAM is the only one.
 */
package com.valtavel.ssalmy;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType {
    STREAM
}
