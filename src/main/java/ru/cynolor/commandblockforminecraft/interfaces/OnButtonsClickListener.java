/*
 * Playback commands that MusicPlayer implements and its notification receiver invokes.
 */
package ru.cynolor.commandblockforminecraft.interfaces;

public interface OnButtonsClickListener {
    void stopPlay();
    void startPlay();
    void pause();
    void next();
    void back();
}
