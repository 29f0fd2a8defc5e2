import com.nokia.mid.sound.Sound;

public final class SoundClip {
	private Sound player;
	private SoundBank soundBank;
	private byte[] soundData;

	protected SoundClip(SoundBank bank, String clipName) {

		this.soundBank = bank;
		DataBuffer buffer;
		if ((buffer = soundBank.getData(clipName)) == null) {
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

	public final void play() {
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
