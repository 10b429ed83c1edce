/*
 * Builds the metronome screen. Spinners pick a rhythm pattern and a sound, a seek bar and buttons
 * set the tempo, and two toggle buttons start playback with or without a count-in. Every control
 * writes into one shared Metronome, which plays on its own thread. Tempo lives only in the seek
 * bar as bpm minus 10, so each tempo button goes through setTempo and relies on the seek bar
 * listener to pass the value on. Control settings are restored in onCreate and saved in onStop,
 * and a ringing or active phone call stops playback.
 */
package org.rensanor.matteolucarelli.clavemetronome;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

	/**
	 * Patterns for the style spinner, indexed by spinner position. Each entry gives a name, an
	 * image, a numerator, a denominator, a pickup flag, an index into soundResIds, and step
	 * lengths as fractions of a bar. For example, the first entry has numerator 4 and a single
	 * 0.25 step, so each loop lasts 4 × 0.25 = 1 beat.
	 */
	private static final Rhythm[] rhythms = new Rhythm[]{
		new Rhythm("Metronome", R.drawable.metronome, 4, 4, false, 3, new double[]{0.25}),
		new Rhythm("Metronome 2 4", R.drawable.metronome_2_4, 4, 4, true, 3, new double[]{0.25, 0.25}),
		new Rhythm("Son 1", R.drawable.son_1, 4, 4, false, 0, new double[]{0.375, 0.375, 0.5, 0.25, 0.5}),
		new Rhythm("Son 2", R.drawable.son_2, 4, 4, true, 0, new double[]{0.25, 0.25, 0.5, 0.375, 0.375, 0.25}),
		new Rhythm("Rumba 1", R.drawable.rumba_1, 4, 4, false, 0, new double[]{0.375, 0.5, 0.375, 0.25, 0.5}),
		new Rhythm("Rumba 2", R.drawable.rumba_2, 4, 4, true, 0, new double[]{0.25, 0.25, 0.5, 0.375, 0.5, 0.125}),
		new Rhythm("Bossa 1", R.drawable.bossa_1, 4, 4, false, 0, new double[]{0.375, 0.375, 0.5, 0.375, 0.375}),
		new Rhythm("Bossa 2", R.drawable.bossa_2, 4, 4, true, 0, new double[]{0.25, 0.375, 0.375, 0.375, 0.375, 0.25}),
		new Rhythm("Columbia", R.drawable.columbia, 4, 3, false, 0, new double[]{0.25, 0.125, 0.375, 0.125, 0.375, 0.25}),
		new Rhythm("Samba", R.drawable.samba, 4, 4, false, 7, new double[]{0.25, 0.25, 0.375, 0.25, 0.25, 0.125, 0.25, 0.25}),
		new Rhythm("Cha cha cha ", R.drawable.cha_cha_cha, 2, 4, false, 8, new double[]{0.5, 0.25, 0.25}),
		new Rhythm("Buleria", R.drawable.buleria, 4, 4, true, 9, new double[]{0.25, 0.75, 1, 0.25, 0.5, 0.25}),
		new Rhythm("Bembe", R.drawable.bembe, 4, 3, false, 1, new double[]{0.25, 0.25, 0.125, 0.25, 0.25, 0.125, 0.25}),
		new Rhythm("Afro 1", R.drawable.afro_1, 4, 3, false, 1, new double[]{0.25, 0.375, 0.25, 0.25, 0.375}),
		new Rhythm("Afro 2", R.drawable.afro_2, 4, 3, false, 1, new double[]{0.75, 0.25, 0.5}),
		new Rhythm("Reggae 1", R.drawable.reggae, 4, 4, true, 4, new double[]{0.25, 0.15, 0.35, 0.25}),
		new Rhythm("Reggae 2", R.drawable.reggae, 4, 4, true, 4, new double[]{0.25, 0.2, 0.33, 0.27}),
		new Rhythm("Swing 1", R.drawable.swing, 4, 4, false, 2, new double[]{0.25, 0.16, 0.09}),
		new Rhythm("Swing 2", R.drawable.swing, 4, 4, false, 2, new double[]{0.25, 0.19, 0.08}), };

	/**
	 * Sound choices in the same order as the sound spinner; Rhythm.soundIndex values are positions
	 * in this array, and each resource's entry name becomes its spinner label.
	 */
	private static final int[] soundResIds = new int[]{R.raw.clave, R.raw.bell,
			R.raw.ride, R.raw.metronome, R.raw.kick, R.raw.tambourine,
			R.raw.snare, R.raw.whistle, R.raw.maracas, R.raw.clap};

	private SeekBar tempoBar;
	private TextView tempoView;
	private ImageView rhythmView;
	private Spinner soundSpinner;
	private Spinner styleSpinner;
	private ToggleButton startButton;
	private ToggleButton countButton;
	private Switch autoSoundSwitch;

	/**
	 * One metronome for the whole activity; the listeners below feed it rhythm, sound, tempo and
	 * start/stop requests.
	 */
	private final Metronome metronome = new Metronome();
	/**
	 * Kept in a field so onDestroy can unregister the same instance that onCreate registered.
	 */
	private PhoneStateListener phoneStateListener;

	/**
	 * Reads a raw resource into an array sized from the stream's available() count, copying one
	 * byte at a time until the data stream reports nothing left. On an IOException it returns
	 * whatever array exists, which is empty if the sizing step failed. The bytes are later written
	 * to the AudioTrack unchanged, as PCM.
	 */
	private byte[] readRawResource(int resId) {
		InputStream in = getResources().openRawResource(resId);
		BufferedInputStream bin = new BufferedInputStream(in, 8000);
		DataInputStream din = new DataInputStream(bin);
		int i = 0;
		byte[] bytes = new byte[0];
		try {
			bytes = new byte[in.available()];
			while (din.available() > 0){
				bytes[i] = din.readByte();
				i++;
			}
			din.close();
		} catch (IOException e) {}
		
		return bytes;
	}

	/**
	 * Clamps to 10–320 and stores the value as progress (bpm minus 10); the seek bar listener then
	 * updates the label and the metronome. For example, doubling 200 gives 400, which is clamped
	 * to 320 and stored as progress 310.
	 */
	private void setTempo(int bpm) {
		if(bpm > 320)
			bpm = 320;
		if(bpm < 10)
			bpm = 10;		
		tempoBar.setProgress(bpm - 10);
	}

	private void setUpViews() {
		styleSpinner = findViewById(R.id.styleSpinner);
		ArrayList<String> styleSpinnerList = new ArrayList<String>();
		for (Rhythm rs : rhythms) {
			styleSpinnerList.add(rs.name);
		}
		ArrayAdapter<String> styleSpinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, styleSpinnerList);
		styleSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		styleSpinner.setAdapter(styleSpinnerAdapter);
		styleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onNothingSelected(AdapterView<?> parent) {
			}

			// Swaps the metronome's pattern, which playLoop picks up at the end of the current
			// bar, and its image. With auto sound on it also selects the rhythm's default sound,
			// which fires the sound spinner listener to load that sound.
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				metronome.setRhythm(rhythms[position]);
				rhythmView.setImageResource(rhythms[position].imageRes);
				if(autoSoundSwitch.isChecked())
					soundSpinner.setSelection(rhythms[position].soundIndex);
			}
		});

		tempoView = findViewById(R.id.tempoView);

		rhythmView = findViewById(R.id.rhythmView);

		tempoBar = findViewById(R.id.tempoBar);
		tempoBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			// fromUser is ignored, so setTempo calls and restored preferences reach the metronome
			// through here too; progress 110 gives 120 Bpm.
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				int newBpm = progress + 10;
				tempoView.setText(newBpm + " Bpm");
				metronome.setBpm(newBpm);
			}
		});

		Button plusButton = findViewById(R.id.plusButton);
		plusButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Rebuilds the current bpm from progress, adds one, and leaves clamping to
				// setTempo.
				MainActivity.this.setTempo(MainActivity.this.tempoBar
						.getProgress() + 10 + 1);
			}
		});

		Button minusButton = findViewById(R.id.minusButton);
		minusButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				MainActivity.this.setTempo(MainActivity.this.tempoBar
						.getProgress() + 10 - 1);
			}
		});

		Button halfButton = findViewById(R.id.halfButton);
		halfButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Integer halving, so 121 bpm becomes 60.
				MainActivity.this.setTempo((MainActivity.this.tempoBar
						.getProgress() + 10) / 2);
			}
		});

		Button doubleButton = findViewById(R.id.doubleButton);
		doubleButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				MainActivity.this.setTempo((MainActivity.this.tempoBar
						.getProgress() + 10) * 2);
			}
		});

		Button tapButton = findViewById(R.id.tapButton);
		tapButton.setOnClickListener(new View.OnClickListener() {

			// Zero before the first tap, so the first interval is huge, gives bpm 0 and is
			// rejected; it only arms the next tap.
			private long lastTimeClicked = 0;
			private int lastBpm = 0;

			public void onClick(View v) {
				long currentTimeClicked = System.currentTimeMillis();
				// Taps 500 ms apart give 60000 / 500 = 120 bpm. A zero interval gives infinity,
				// which casts to a value above 320 and is rejected.
				int bpm = (int) (60000.0 / (currentTimeClicked - lastTimeClicked));
				if (bpm >= 10 && bpm <= 320) {
					// Averages with the previous accepted value to smooth out jitter, so 120 then
					// 130 sets 125. An out-of-range tap resets lastBpm to 0, so the next valid tap
					// is used unaveraged.
					if (lastBpm != 0)
						bpm = (bpm + lastBpm) / 2;
					MainActivity.this.setTempo(bpm);
				} else
					bpm = 0;
				lastBpm = bpm;
				lastTimeClicked = currentTimeClicked;
			}
		});

		soundSpinner = findViewById(R.id.soundSpinner);
		ArrayList<String> soundSpinnerList = new ArrayList<String>();
		for (int resId : soundResIds) {
			soundSpinnerList.add(MainActivity.this.getResources().getResourceEntryName(resId));
		}
		ArrayAdapter<String> soundSpinnerAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item,
				soundSpinnerList);
		soundSpinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		soundSpinner.setAdapter(soundSpinnerAdapter);
		soundSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onNothingSelected(AdapterView<?> parent) {
			}

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Reloads the chosen sound's bytes on the UI thread each time the selection
				// changes; Metronome picks them up at the next bar.
				metronome.setRhythmSound(readRawResource(soundResIds[position]));
			}
		});
		// The auto sound switch listener below re-enables it whenever auto sound is turned off.
		soundSpinner.setEnabled(false);
		
		autoSoundSwitch = findViewById(R.id.autoSoundSwitch);
		autoSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					soundSpinner.setEnabled(!isChecked);
				}
			});
		
		// Hides the plain start button while counting in, so only one mode runs. setCountIn comes
		// before start() so the new play thread sees it from its first loop.
		countButton = findViewById(R.id.countButton);
		countButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					MainActivity.this.startButton.setVisibility(Button.GONE);
					metronome.setCountIn(true);
					metronome.start();
				} else {
					metronome.stop();
					MainActivity.this.startButton.setVisibility(Button.VISIBLE);
				}
			}
		});

		// Mirror of the count button: it hides that button while running and turns the count-in
		// off before starting.
		startButton = findViewById(R.id.StartButton);
		startButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					MainActivity.this.countButton.setVisibility(Button.GONE);
					metronome.setCountIn(false);
					metronome.start();
				} else {
					metronome.stop();
					MainActivity.this.countButton.setVisibility(Button.VISIBLE);
				}

			}
		});

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getSupportActionBar().hide();
		} else {
			getSupportActionBar().show();
		}
	}

	/**
	 * setUpViews must run first, because the restore calls below fire the listeners that carry the
	 * saved values into the metronome.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		setUpViews();
		
		// The count-in click is loaded once; only the rhythm sound changes with the spinner.
		metronome.setCountInSound(readRawResource(R.raw.click));

		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		// Defaults are auto sound on, the first rhythm, the first sound, and progress 120, which
		// is 130 bpm because tempo is stored as progress.
		autoSoundSwitch.setChecked(settings.getBoolean("autoSoundSwitch", true));
		styleSpinner.setSelection(settings.getInt("styleSpinner", 0));
		soundSpinner.setSelection(settings.getInt("soundSpinner", 0));
		tempoBar.setProgress(settings.getInt("tempoBar", 120));

		TelephonyManager telephonyManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		phoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				// Unchecking the buttons runs their listeners, whose stop() does nothing once
				// playback has already stopped.
				if (state == TelephonyManager.CALL_STATE_RINGING) {
					metronome.stop();
					startButton.setChecked(false);
					countButton.setChecked(false);

				}
				if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
					metronome.stop();
					startButton.setChecked(false);
					countButton.setChecked(false);
				}
				super.onCallStateChanged(state, incomingNumber);
			}
		};
		// getSystemService can return null; playback is then not stopped for calls.
		if (telephonyManager != null) {
			telephonyManager.listen(phoneStateListener,
					PhoneStateListener.LISTEN_CALL_STATE);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Shows the about popup centred in the window. The style spinner serves only as the anchor
	 * view that supplies the window, and the popup's own button dismisses it. Other items fall
	 * through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		LayoutInflater layoutInflater;
		if (item.getItemId() == R.id.about) {
			layoutInflater = (LayoutInflater) getBaseContext()
					.getSystemService(LAYOUT_INFLATER_SERVICE);
			if (layoutInflater != null) {
				View popupView = layoutInflater.inflate(R.layout.popup_about,
						null);
				final PopupWindow popupWindow = new PopupWindow(popupView,
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				Button btnDismiss = popupView
						.findViewById(R.id.dismiss);
				btnDismiss.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) {
						popupWindow.dismiss();
					}
				});
				((TextView) popupView.findViewById(R.id.vText))
						.setText("version:0.17");
				popupWindow.showAtLocation(
						findViewById(R.id.styleSpinner), Gravity.CENTER, 0, 0);
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the four control values under the keys onCreate reads; tempo is stored as raw
	 * progress, not bpm. commit() writes synchronously before the method returns.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
		editor.putBoolean("autoSoundSwitch", autoSoundSwitch.isChecked());
		editor.putInt("styleSpinner", styleSpinner.getSelectedItemPosition());
		editor.putInt("soundSpinner", soundSpinner.getSelectedItemPosition());
		editor.putInt("tempoBar", tempoBar.getProgress());
		editor.commit();
	}

	/**
	 * Unregisters the call listener so the telephony service stops calling into this activity
	 * through the anonymous listener.
	 */
	@Override
	protected void onDestroy() {
		TelephonyManager telephonyManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		super.onDestroy();
	}

}
