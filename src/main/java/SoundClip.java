/*
 * Plays one clip from data loaded through the Engine: start stops whatever clip the bank records
 * as playing, plays once and records itself, and stop clears that record. A failed load leaves
 * player null, which isSilent reports as true.
 */
import com.nokia.mid.sound.Sound;

public final class SoundClip {
	private Sound player;
	private Engine soundBank;
	private byte[] soundData;

	protected SoundClip(Engine bank, String clipName) {

		this.soundBank = bank;
		SoundData buffer;
		if ((buffer = soundBank.loadData(clipName)) == null) {
			return;
		}
		soundData = buffer.data;
		player = new Sound(soundData, 0x5);
	}

	public final boolean isSilent() {
		if (player == null) {
			return true;
		}
		return false;
	}

	public final void start() {
		if (soundBank.playing != null) {
			soundBank.playing.stop();
		}
		player.play(1);
		soundBank.playing = this;
	}

	public final void stop() {
		player.stop();
		soundBank.playing = null;
	}
}
