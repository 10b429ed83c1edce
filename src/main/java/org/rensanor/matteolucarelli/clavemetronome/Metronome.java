/*
 * Plays a rhythm as raw PCM on a background thread. start() opens the AudioTrack and launches
 * playLoop, which writes each step's sound padded with silence or cut to an exact byte length, so
 * timing comes from byte counts rather than timers. Rhythm and sound changes take effect at the
 * next bar, and bpm changes at the next step. stop() clears playing and waits for the loop to set
 * finished before it stops the track.
 */
package org.rensanor.matteolucarelli.clavemetronome;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class Metronome{

	
	private Rhythm rhythm;
	private byte[] rhythmSound;
	private byte[] countInSound;
	private boolean countIn;
	
	private int bpm = 60;
	private volatile boolean playing = false;
	private volatile boolean finished = false;
	
	/**
	 * Fair lock guarding the rhythm handoff between the UI thread and playLoop.
	 */
	private final Lock lock = new ReentrantLock(true);
	private final AudioPlayer track = new AudioPlayer(24000);
	

	private void playLoop(){
		Rhythm currentRhythm = rhythm;
		byte[] currentSound = rhythmSound;
		
		int countInTimes = 0;
		int duration;
		if(countIn)
			countInTimes = currentRhythm.denominator;
		while(true){
			if(countIn && countInTimes > 0){
				countInTimes--;
				// length in bytes of one beat: 24000 Hz, 16-bit mono
				duration = (int) (60.0 / bpm * 24000 * 2);

				if (countInSound.length < duration) {
					track.write(countInSound, countInSound.length);
					// Pads the click with silence so that each count-in click lasts exactly one
					// beat.
					track.write(new byte[duration - countInSound.length], duration - countInSound.length);
				} else
					track.write(countInSound, duration);
				if(!playing)
					break;
			} else {
				for (int i = 0; i < currentRhythm.beatDurations.length; i++) {
					// Bar length times the step fraction. At 120 bpm, numerator 4 and step 0.25,
					// this is 0.5 s × 48000 bytes/s × 4 × 0.25 = 24000 bytes.
					duration = (int) (60.0 / bpm * 24000 * 2 * currentRhythm.numerator
								* currentRhythm.beatDurations[i]);
					// A pickup rhythm rests through its first step.
					if(i == 0 && currentRhythm.hasPickup){
						byte[] silence = new byte[duration];
						track.write(silence, silence.length);
					} else {
						if (currentSound.length < duration) {
							track.write(currentSound, currentSound.length);
							track.write(new byte[duration - currentSound.length], duration - currentSound.length);
						} else
							track.write(currentSound, duration);
						if(!playing)
							break;
					}
					if(!playing)
						break;
				}
				lock.lock();
				currentRhythm = this.rhythm;
				currentSound = this.rhythmSound;
				lock.unlock();
			}
			if(!playing)
				break;
		}
		finished = true;
	}
	
	void start(){
		if(!playing){
			playing = true;
			finished = false;			
			track.start();
			new Thread(new Runnable() {
				
				public void run() {
					playLoop();
				}
			}).start();
		}
	}
	
	void setBpm(int bpm){
		this.bpm = bpm;
	}
	
	void setRhythm(Rhythm rhythm){
		lock.lock();
		this.rhythm = rhythm;
		lock.unlock();
	}
	
	void setCountIn(boolean countIn){
		this.countIn = countIn;
	}
	
	void setCountInSound(byte[] countInSound){
		this.countInSound = countInSound;
	}
	
	void stop(){
		if(playing){
			playing = false;
			// Blocks the caller until playLoop finishes the write in progress, so the track is not
			// stopped while that write is under way.
			while(!finished)
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {}
			track.stop();
		}
	}
	
	void setRhythmSound(byte[] rhythmSound){
		this.rhythmSound = rhythmSound;
	}
}
