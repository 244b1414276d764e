package com.brameto.lagugeishaoffline;

/**
 * How the player reaches a track. Stored by constant name in the preferences.
 */
public enum PlayerType {
    STREAM
}
