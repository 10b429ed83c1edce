/*
 * Streams 16-bit mono PCM through an Android AudioTrack at a fixed sample rate; start() must come
 * before write(), and stop() releases the track, so each playback begins with a fresh start().
 */
package org.rensanor.matteolucarelli.clavemetronome;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

class AudioPlayer {

	private final int sampleRate;
	private AudioTrack track;

	AudioPlayer(int sampleRate) {
		this.sampleRate = sampleRate;
	}
	
	void start(){
		track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
				sampleRate, AudioTrack.MODE_STREAM);
		track.play();
	}
	
	void write(byte[] soundData, int size) {
		track.write(soundData, 0, size);
	}
	
	void stop(){
		track.stop();
		track.release();
	}
}
