package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/*
 * Stand-in for com.nokia.mid.sound.Sound of the Nokia UI API, which SoundClip plays its effects
 * through and which no package registry serves. It has only what SoundClip calls: the constructor
 * taking the sound bytes and their format (SoundClip passes 5, WAV bytes), play and stop. play
 * hands the bytes on to a MIDP media player (Manager.createPlayer with "audio/x-wav"); when that
 * fails, for missing data or with no audio device, the sound stays silent.
 */
public class Sound {
    private byte[] data;
    private Player player;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    /**
     * Plays the sound once from the start, stopping this sound first if it is still playing.
     * SoundClip always passes 1 (once), which is what a new player does, so the count is not
     * passed on.
     */
    public void play(int loops) {
        stop();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            player.realize();
            player.prefetch();
            player.start();
        } catch (Throwable t) {
            player = null;
        }
    }

    public void stop() {
        if (player != null) {
            try {
                player.stop();
                player.close();
            } catch (Throwable t) {
            }
            player = null;
        }
    }
}
