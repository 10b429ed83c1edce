/*
 * Holds one pattern for Metronome. The numerator scales step fractions into beats, the denominator
 * sets the number of count-in clicks, hasPickup silences the first step, and soundIndex picks a
 * default sound.
 */
package org.rensanor.matteolucarelli.clavemetronome;

class Rhythm {
	final String name;
	int imageRes;
	final int numerator;
	final int denominator;
	final boolean hasPickup;	
	final int soundIndex;
	final double[] beatDurations;
	
	Rhythm(String name, int imageResId, int numerator, int denominator, boolean hasPickup, int soundIndex, double[] beatDurations){
		this.name = name;
		this.imageRes = imageResId;
		this.numerator = numerator;
		this.denominator = denominator;
		this.hasPickup = hasPickup;
		this.soundIndex = soundIndex;
		this.beatDurations = beatDurations;
	}
}
