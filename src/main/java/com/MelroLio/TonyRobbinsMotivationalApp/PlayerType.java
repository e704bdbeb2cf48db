package com.MelroLio.TonyRobbinsMotivationalApp;

/**
 * Play modes of the podcast screens. DEFAULT_PLAY_MODE stores one by its name: STREAM plays a
 * track from its remote address, DOWNLOAD_AND_PLAY downloads it first and plays the saved copy.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD_AND_PLAY
}
