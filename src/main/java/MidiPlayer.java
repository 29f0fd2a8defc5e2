/*
 * Plays one MIDI clip held in memory, loaded by name through the owner's loadSound. Each play
 * builds a fresh Player over the stored bytes, and the owner's currentMidi field tracks the
 * instance now playing, so starting a clip first stops and closes the previous one.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {
    private Player player;
    private Engine owner;
    SoundData midiData;
    private int loops;

    protected MidiPlayer(Engine owner, String name) {
        this.owner = owner;
        this.midiData = this.owner.loadSound(name);
    }

    /**
     * VolumeControl levels run from 0 to 100; a Player without this control keeps its default
     * volume.
     */
    private void setVolume(int level) {
        if (player != null) {
            VolumeControl control;
            if ((control = (VolumeControl) this.player.getControl("VolumeControl")) != null) {
                control.setLevel(80);
            }
        }
    }

    public final void playLooped(int loopCount) {
        try {
            this.loops = loopCount;
            if (this.owner.currentMidi != null) {
                // If this instance is already current, its own earlier Player is closed here
                // before being replaced.
                this.owner.currentMidi.stopAndRelease();
            }

            this.player = Manager.createPlayer(new ByteArrayInputStream(this.midiData.data, 0, this.midiData.length), "audio/midi");
            this.player.realize();
            // The loop count is set after realize and before start, since a started Player rejects
            // it.
            this.player.setLoopCount(this.loops);
            this.player.prefetch();
            this.player.start();
            this.owner.currentMidi = this;
            this.setVolume(80);
        } catch (Exception e) {
            ;
        }
    }

    public final void play() {
        try {
            if (this.owner.currentMidi != null) {
                // As in playLooped, the current MIDI is stopped and released first.
                this.owner.currentMidi.stopAndRelease();
            }

            this.player = Manager.createPlayer(new ByteArrayInputStream(this.midiData.data, 0, this.midiData.length), "audio/midi");
            this.player.realize();
            // Replays with the loop count from the last playLooped call.
            this.player.setLoopCount(this.loops);
            this.player.prefetch();
            this.player.start();
            this.owner.currentMidi = this;
            this.setVolume(80);
        } catch (Exception e) {
            ;
        }
    }

    public final void stop() {
        try {
            this.player.stop();
            this.player.close();
            this.owner.currentMidi = null;
            this.player = null;
        } catch (MediaException e) {
            ;
        }
    }

    public final void stopAndRelease() {
        try {
            this.player.stop();
            this.player.close();
            this.owner.currentMidi = null;
            this.player = null;
        } catch (MediaException e) {
            ;
        }
    }
}
