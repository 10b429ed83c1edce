/*
 * Robolectric tests that drive MainActivity through its widgets and check what the screen shows
 * and the PCM bytes the metronome writes to the shadowed AudioTrack. Before each test, launch()
 * registers the byte listener and builds a fresh resumed activity, and removeListener()
 * unregisters it afterwards. The click and select helpers idle the main looper so posted callbacks
 * run before any assertion. Playback tests start a toggle, poll until enough bytes arrive, toggle
 * off, and compare fixed-size slots of the output with the raw sound resources.
 */
package org.rensanor.matteolucarelli.clavemetronome;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Configuration;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.support.v7.widget.Toolbar;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** At 120 bpm one beat is 24000 bytes of 16-bit mono PCM at 24000 Hz. */
	private static final int BEAT = 24000;
	/**
	 * Style spinner position whose picture is the bembe drawable and whose automatic sound is
	 * bell, as choosingStyleChangesPictureAndAutoSound checks.
	 */
	private static final int BEMBE = 12;

	/**
	 * Collects every audio write for the whole test; assertNothingWritten resets it to measure
	 * only later writes.
	 */
	private final ByteArrayOutputStream written = new ByteArrayOutputStream();
	/**
	 * Appending stops once the buffer holds 10 * BEAT = 240000 bytes, but a write that starts
	 * below the cap is kept whole, so the buffer can end up a little larger.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
		if (written.size() < 10 * BEAT)
			written.write(data, 0, data.length);
	};
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void launch() {
		// Registered before setup so the listener also catches writes made while the activity
		// starts; the registry is static, hence the removal in @After.
		ShadowAudioTrack.addAudioDataListener(listener);
		// setup() takes the activity through create, start and resume, so the widgets are laid out
		// and listeners attached.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void removeListener() {
		ShadowAudioTrack.removeAudioDataListener(listener);
	}

	/**
	 * The cast takes its type from the caller's assignment; a wrong type shows up there as a
	 * ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	private <T extends View> T view(int id) {
		return (T) activity.findViewById(id);
	}

	private void select(int spinnerId, int position) {
		((Spinner) view(spinnerId)).setSelection(position);
		// Spinner selection reaches OnItemSelectedListener through the main looper, so without
		// this idle the activity would not yet have reacted.
		shadowOf(getMainLooper()).idle();
	}

	private void click(int id) {
		view(id).performClick();
		shadowOf(getMainLooper()).idle();
	}

	private String tempo() {
		return ((TextView) view(R.id.tempoView)).getText().toString();
	}

	/**
	 * Reads the whole raw resource, so the slot comparisons hold only if the app writes these
	 * bytes unchanged.
	 */
	private byte[] sound(int resId) throws IOException {
		try (InputStream in = activity.getResources().openRawResource(resId)) {
			return in.readAllBytes();
		}
	}

	/**
	 * The seek bar is offset by 10: progress 0 is 10 bpm, as the clamp test checks, and 120 bpm is
	 * progress 110.
	 */
	private void setBpm(int bpm) {
		((SeekBar) view(R.id.tempoBar)).setProgress(bpm - 10);
	}

	/** Waits until the metronome has written the given bytes, then toggles it off. */
	private byte[] stopAfter(int toggleId, int bytes) throws InterruptedException {
		// Polls for at most 500 * 10 ms, about five seconds, and does not fail on timeout; the
		// slot assertions judge whatever arrived.
		for (int i = 0; i < 500 && written.size() < bytes; i++)
			Thread.sleep(10);
		click(toggleId);
		return written.toByteArray();
	}

	/**
	 * Clears the buffer, then waits 50 ms and expects no new bytes, showing playback really
	 * stopped.
	 */
	private void assertNothingWritten() throws InterruptedException {
		written.reset();
		Thread.sleep(50);
		assertEquals(0, written.size());
	}

	/** The slot at the given offset holds the sound, cut or padded with silence to its length. */
	private static void assertSlot(byte[] out, int at, byte[] sound, int length) {
		// n is the part of the sound that fits: a 4500-byte slot cuts clave at 4500 bytes, while
		// an empty sound gives n = 0 and the whole slot must be zeros.
		int n = Math.min(sound.length, length);
		assertArrayEquals(Arrays.copyOf(sound, n), Arrays.copyOfRange(out, at, at + n));
		assertArrayEquals(new byte[length - n], Arrays.copyOfRange(out, at + n, at + length));
	}

	@Test
	public void opensWithStylesSoundsTempoAndMenu() {
		Spinner styles = view(R.id.styleSpinner);
		Spinner sounds = view(R.id.soundSpinner);
		// Starts on the Metronome style, and with auto sound on the sound spinner is disabled and
		// shows metronome.
		assertEquals(19, styles.getCount());
		assertEquals("Metronome", styles.getSelectedItem());
		String[] names = {"clave", "bell", "ride", "metronome", "kick", "tambourine", "snare", "whistle", "maracas", "clap"};
		assertEquals(names.length, sounds.getCount());
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], sounds.getItemAtPosition(i));
		assertEquals("metronome", sounds.getSelectedItem());
		assertEquals("130 Bpm", tempo());
		assertTrue(((Switch) view(R.id.autoSoundSwitch)).isChecked());
		assertFalse(sounds.isEnabled());
		// The action bar is the appcompat Toolbar, so the inflated About item is found on its
		// menu.
		Toolbar actionBar = view(android.support.v7.appcompat.R.id.action_bar);
		assertNotNull(actionBar.getMenu().findItem(R.id.about));
	}

	@Test
	public void choosingStyleChangesPictureAndAutoSound() {
		select(R.id.styleSpinner, BEMBE);
		ImageView picture = view(R.id.rhythmView);
		// getCreatedFromResId shows the image was loaded from the bembe resource, not only that
		// some drawable is set.
		assertEquals(R.drawable.bembe, shadowOf(picture.getDrawable()).getCreatedFromResId());
		assertEquals("bell", ((Spinner) view(R.id.soundSpinner)).getSelectedItem());
	}

	@Test
	public void choosingSoundWithAutoOffPlaysIt() throws Exception {
		// Turning auto sound off enables the sound spinner; position 4 is kick in the names list.
		click(R.id.autoSoundSwitch);
		Spinner sounds = view(R.id.soundSpinner);
		assertTrue(sounds.isEnabled());
		select(R.id.soundSpinner, 4);
		setBpm(120);
		click(R.id.StartButton);
		assertSlot(stopAfter(R.id.StartButton, BEAT), 0, sound(R.raw.kick), BEAT);
		click(R.id.autoSoundSwitch);
		assertFalse(sounds.isEnabled());
	}

	@Test
	public void tempoButtonsStepHalveDoubleAndClamp() {
		// Plus and minus step by 1; half truncates, so 129 gives 64; double from 128 gives 256,
		// then 512 clamped to 320; five halvings go 160, 80, 40, 20, 10, and minus cannot go below
		// 10.
		click(R.id.plusButton);
		assertEquals("131 Bpm", tempo());
		click(R.id.minusButton);
		click(R.id.minusButton);
		assertEquals("129 Bpm", tempo());
		click(R.id.halfButton);
		assertEquals("64 Bpm", tempo());
		click(R.id.doubleButton);
		assertEquals("128 Bpm", tempo());
		click(R.id.doubleButton);
		click(R.id.doubleButton);
		assertEquals("320 Bpm", tempo());
		click(R.id.plusButton);
		assertEquals("320 Bpm", tempo());
		for (int i = 0; i < 5; i++)
			click(R.id.halfButton);
		assertEquals("10 Bpm", tempo());
		click(R.id.minusButton);
		assertEquals("10 Bpm", tempo());
		assertEquals(0, ((SeekBar) view(R.id.tempoBar)).getProgress());
	}

	/** Instrumented, the app reads Robolectric's clock, so the taps come at exact gaps. */
	@Test
	@Config(instrumentedPackages = "org.rensanor.matteolucarelli.clavemetronome")
	public void tapTempoAveragesAndResetsOnLongGap() {
		// Else each redraw that a new tempo asks for moves the clock on by a frame.
		ShadowChoreographer.setPaused(true);
		// The first tap only marks a start time and sets no tempo.
		click(R.id.tapButton);
		tapAfter(500);
		assertEquals("120 Bpm", tempo());
		tapAfter(600);
		// A 600 ms gap alone is 100 bpm; the expected 110 is the mean of that and the earlier 120.
		assertEquals("110 Bpm", tempo());
		tapAfter(10000);
		// After the 10 s gap the tempo stays at 110 and the next 400 ms gap gives 150 by itself,
		// so the earlier taps no longer count.
		assertEquals("110 Bpm", tempo());
		tapAfter(400);
		assertEquals("150 Bpm", tempo());
	}

	private void tapAfter(long millis) {
		// Moves the fake clock on by exactly this gap, running any tasks that fall due, before the
		// next tap.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
		click(R.id.tapButton);
	}

	@Test
	public void startTogglePlaysPatternUntilToggledOff() throws Exception {
		setBpm(120);
		click(R.id.StartButton);
		// While Start plays the count toggle is hidden; it comes back once Start is toggled off.
		assertEquals(View.GONE, view(R.id.countButton).getVisibility());
		byte[] out = stopAfter(R.id.StartButton, 3 * BEAT);
		for (int slot = 0; slot < 3; slot++)
			assertSlot(out, slot * BEAT, sound(R.raw.metronome), BEAT);
		assertEquals(View.VISIBLE, view(R.id.countButton).getVisibility());
		assertNothingWritten();
	}

	/** Rumba 2 at 320 bpm: slots of 9000, 9000, 18000, 13500, 18000 and 4500 bytes, then again. */
	@Test
	public void pickupSlotIsSilentAndLongSoundIsCut() throws Exception {
		// At 320 bpm a beat is 24000 * 120 / 320 = 9000 bytes, and one cycle of the slots adds up
		// to 72000.
		select(R.id.styleSpinner, 5);
		setBpm(320);
		click(R.id.StartButton);
		// 81000 = 72000 + 9000, enough to capture the first slot of the second cycle.
		byte[] out = stopAfter(R.id.StartButton, 81000);
		byte[] clave = sound(R.raw.clave);
		assertSlot(out, 9000, clave, 9000);
		// The last slot of the first cycle starts at 9000 + 9000 + 18000 + 13500 + 18000 = 67500.
		assertSlot(out, 67500, clave, 4500);
		// Offset 72000 is the first slot again, and it must be silent.
		assertSlot(out, 72000, new byte[0], 9000);
	}

	@Test
	public void countToggleClicksEachDenominatorBeatBeforePattern() throws Exception {
		select(R.id.styleSpinner, BEMBE);
		setBpm(120);
		click(R.id.countButton);
		assertEquals(View.GONE, view(R.id.StartButton).getVisibility());
		// Four beats: three clicks, then the bembe pattern's first slot with the bell.
		byte[] out = stopAfter(R.id.countButton, 4 * BEAT);
		for (int beat = 0; beat < 3; beat++)
			assertSlot(out, beat * BEAT, sound(R.raw.click), BEAT);
		assertSlot(out, 3 * BEAT, sound(R.raw.bell), BEAT);
		assertEquals(View.VISIBLE, view(R.id.StartButton).getVisibility());
	}

	@Test
	public void ringingOrOffHookCallStopsPlaying() throws Exception {
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
		ToggleButton start = view(R.id.StartButton);
		ToggleButton count = view(R.id.countButton);
		click(R.id.StartButton);
		// An idle call state must leave playback running.
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		shadowOf(getMainLooper()).idle();
		assertTrue(start.isChecked());
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(getMainLooper()).idle();
		assertFalse(start.isChecked());
		assertNothingWritten();
		click(R.id.countButton);
		// Off-hook stops the count toggle too and shows the Start button again.
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(getMainLooper()).idle();
		assertFalse(count.isChecked());
		assertEquals(View.VISIBLE, start.getVisibility());
		assertNothingWritten();
	}

	@Test
	public void turningHidesActionBarInLandscapeOnSameActivity() {
		Configuration portrait = new Configuration(activity.getResources().getConfiguration());
		Configuration landscape = new Configuration(portrait);
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Landscape swaps the width and height in dp, so the resources see a real turn.
		landscape.screenWidthDp = portrait.screenHeightDp;
		landscape.screenHeightDp = portrait.screenWidthDp;
		controller.configurationChange(landscape);
		// The same instance after the change means the activity handles turning itself instead of
		// being recreated.
		assertSame(activity, controller.get());
		assertFalse(activity.getSupportActionBar().isShowing());
		controller.configurationChange(portrait);
		shadowOf(getMainLooper()).idle();
		assertSame(activity, controller.get());
		assertTrue(activity.getSupportActionBar().isShowing());
	}

	@Test
	public void aboutOpensVersionPopupUntilDismissed() {
		// clickMenuItem returns true only if the activity handled the About item.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.about));
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertEquals("version:0.17", ((TextView) popup.getContentView().findViewById(R.id.vText)).getText().toString());
		popup.getContentView().findViewById(R.id.dismiss).performClick();
		assertFalse(popup.isShowing());
	}

	@Test
	public void settingsAreRestoredOnNextStart() {
		click(R.id.autoSoundSwitch);
		select(R.id.styleSpinner, BEMBE);
		select(R.id.soundSpinner, 4);
		setBpm(100);
		// Taking the activity through pause, stop and destroy is where the settings must be saved,
		// since launch() builds a new activity that has to read them back.
		controller.pause().stop().destroy();
		launch();
		assertFalse(((Switch) view(R.id.autoSoundSwitch)).isChecked());
		Spinner sounds = view(R.id.soundSpinner);
		assertTrue(sounds.isEnabled());
		assertEquals(4, sounds.getSelectedItemPosition());
		assertEquals(BEMBE, ((Spinner) view(R.id.styleSpinner)).getSelectedItemPosition());
		assertEquals("100 Bpm", tempo());
	}
}
