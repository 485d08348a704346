/*
 * Loads a MIDI resource into a javax.microedition.media Player and prefetches it in the
 * constructor. It registers itself as that player's listener, so playerUpdate keeps the started
 * flag in step with the device. play starts playback only while no start has been reported. On
 * END_OF_MEDIA the listener restarts the track while looping is set, and stopPlayback stops and
 * rewinds to time 0.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MidiPlayer implements PlayerListener {

	private boolean started = false;
	private Player player;
	private boolean looping;

	public MidiPlayer(final String url) {
		looping = false;
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream(
					url), "audio/midi");

			player.addPlayerListener(this);
			player.realize();
			player.prefetch();

		} catch (Exception e) {
			// If creation fails, player stays null, and play checks for that before starting.
			Game.log("sound : " + url + " create fail.");
		}
	}

	public final void play(final boolean loop) {
		looping = true;
		try {
			if (!started && player != null) {
				player.start();
			}
		} catch (MediaException e) {

		}
	}

	public final void playerUpdate(final Player p, final String event,
	                               final Object data) {

		try {
			// Events are compared by reference against the PlayerListener constants.
			if (event == PlayerListener.STARTED) {
				started = true;
			} else if (event == PlayerListener.END_OF_MEDIA) {
				started = false;
				player.stop();
				if (looping) {
					player.start();
				}
			} else if (event == PlayerListener.STOPPED
					|| event == PlayerListener.ERROR
					|| event == PlayerListener.DEVICE_UNAVAILABLE
					|| event == PlayerListener.CLOSED) {
				started = false;
				player.stop();
			}
		} catch (Exception e) {

		}
	}

	public final void stopPlayback() {
		if (started) {
			try {
				player.stop();

				player.setMediaTime(0);

			} catch (Exception e) {

			}
		}
	}
}
