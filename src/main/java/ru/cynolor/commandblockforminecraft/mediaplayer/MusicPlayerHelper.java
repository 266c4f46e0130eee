/*
 * Keeps one shared MusicPlayer in a static field; initMusicPlayer must run before the getter
 * returns non-null or stopMusicPlayer works.
 */
package ru.cynolor.commandblockforminecraft.mediaplayer;

import android.content.Context;

public class MusicPlayerHelper {
    private static MusicPlayer musicPlayer;

    public static void initMusicPlayer(Context context) {
        musicPlayer = new MusicPlayer(context);
    }

    public static MusicPlayer getMusicPlayer() {
        return musicPlayer;
    }

    public static void stopMusicPlayer() {
        musicPlayer.stop();
    }
}
