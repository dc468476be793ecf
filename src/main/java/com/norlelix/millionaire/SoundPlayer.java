/*
 * Plays sound bytes by writing them to a file in app storage and preparing a MediaPlayer from its
 * path. create returns null on failure, while setLooping and isPlaying ignore player errors.
 */
package com.norlelix.millionaire;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

public final class SoundPlayer {
	MediaPlayer player;
        private static int counter; 
	private SoundPlayer(MediaPlayer mp) {
		this.player = mp;
	}
        
	public static SoundPlayer create(byte[] data, String format) {
		FileOutputStream fos;
                // The counter cycles 0 to 9, so file names repeat after ten sounds, and an unknown
                // type keeps "tmp": "audio/mp3" with the counter moving to 4 gives Sound_4.mp3.
                counter = (counter + 1) % 10;
                String ext = "tmp";
               if (format.compareTo("audio/amr") == 0) ext = "amr";
               if (format.compareTo("audio/mp3") == 0) ext = "mp3";
               if (format.compareTo("audio/amr-wb") == 0) ext = "amr";
               if (format.compareTo("audio/x-wav") == 0) ext = "wav";
               if (format.compareTo("audio/midi") == 0) ext = "mid";
               ext = "Sound_" + counter + "." + ext;
                SoundPlayer soundPlayer = null;
                File file = null;
                MediaPlayer player = null;
                 try {
                        fos = MainActivity.instance.openFileOutput(ext, Context.MODE_WORLD_READABLE);
			try {
				fos.write(data);
			} finally {
				fos.close();
			}
            file = MainActivity.instance.getFileStreamPath(ext);
			player = new MediaPlayer();
                        player.setDataSource(file.getPath());
                        player.prepare();
			soundPlayer = new SoundPlayer(player);
                        soundPlayer.setLooping(false);
		} catch (Exception exc) {
			exc.printStackTrace();
			// A player that failed to prepare is released so it holds no media resources.
			if (player != null)
				player.release();
		}
                // The file is deleted whether or not preparing succeeded.
                if (file != null)
                        file.delete();
		return soundPlayer;
	}

	public final void setLooping(boolean loop) {
		try {
			player.setLooping(loop);
		} catch (Exception e) {
		}
	}

	public final boolean isPlaying() {
		boolean playing = false;
		try {
			// Any error reading the state reports false.
			playing = player.isPlaying();
		} catch (Exception e) {
		}
		return playing;

	}

}
