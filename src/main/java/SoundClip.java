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
		SoundClip clip = this;
		if (clip.soundBank.playing != null) {
			clip.soundBank.playing.stop();
		}
		clip.player.play(1);
		clip.soundBank.playing = clip;
	}

	public final void stop() {
		player.stop();
		soundBank.playing = null;
	}
}
