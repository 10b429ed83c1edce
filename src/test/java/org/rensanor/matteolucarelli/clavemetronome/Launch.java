package org.rensanor.matteolucarelli.clavemetronome;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: Robolectric stands in for the phone and launches the app by its launcher
 * intent, saves a picture of the screen to target/screen.png and prints what the screen shows.
 * Run it with: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("style: " + ((Spinner) activity.findViewById(R.id.styleSpinner)).getSelectedItem());
		System.out.println("tempo: " + ((TextView) activity.findViewById(R.id.tempoView)).getText());
		System.out.println("sound: " + ((Spinner) activity.findViewById(R.id.soundSpinner)).getSelectedItem());
		System.out.println("saved target/screen.png");
	}
}
