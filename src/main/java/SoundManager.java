/*
 * One MIDI player at a time: play records the requested id, closes any current player, and then
 * starts a new one only when sound is on.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 背景音乐：/sound/<id>.mid。0~4为地图与菜单音乐，5为开场提示音。
 */
public final class SoundManager {
	// 0:关闭 1:开启
	public int soundOn = 1;
	// 最后一次请求的曲目，暂停恢复和重新开启声音时播放
	public int resumeSoundId = 4;
	private Player player;

	public void play(int id, int loop) {
		// The id is recorded before the soundOn check, so a track requested while sound is off can
		// be played later.
		resumeSoundId = id;
		stop();
		if (soundOn == 0) {
			return;
		}
		try {
			InputStream is = getClass().getResourceAsStream("/sound/" + id + ".mid");
			player = Manager.createPlayer(is, "audio/midi");
			// In MMAPI, a loop count of -1 repeats without end.
			player.setLoopCount(loop);
			player.start();
		} catch (Exception ex) {
			// 没有音频设备时不播放，游戏照常进行
			player = null;
		}
	}

	public void stop() {
		if (player != null) {
			player.close();
			player = null;
		}
	}
}
