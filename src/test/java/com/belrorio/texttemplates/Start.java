/*
 * Launches the app the way a launcher or a share action would, lets its start-up work settle,
 * saves a picture of the window, and prints the title, any dialog and the group rows.
 */
package com.belrorio.texttemplates;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start in its host, Robolectric: `mvn -B -q test -Dtest=Start [-Dshared.text=TEXT]`.
 * Android resolves the launcher intent from the manifest (or, with a shared text, the ACTION_SEND
 * text/plain intent), the activity runs its start chain (billing, consent, ads), and the screen
 * is drawn to target/start.png. Not a test: its name keeps it out of `mvn -B test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Without the shared.text system property the value is empty, so the launcher intent from
		// the manifest is used.
		String sharedText = System.getProperty("shared.text", "");
		if (!sharedText.isEmpty()) {
			// setPackage limits resolution to this app, so the component found is the activity
			// that accepts shared plain text here.
			intent = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(context.getPackageName())
					.putExtra(Intent.EXTRA_TEXT, sharedText);
			intent.setComponent(intent.resolveActivity(context.getPackageManager()));
		}
		// The class comes from the resolved component, so whichever activity the manifest names is
		// the one that gets built.
		Class<? extends Activity> launched = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launched, intent).setup().get();
		// Runs the tasks posted on the main looper so that callbacks from the start chain finish
		// before the window is drawn.
		ShadowLooper.idleMainLooper();

		View root = activity.getWindow().getDecorView();
		// The configured screen is 360 by 640 dp at xhdpi, which scales by 2, so 720 by 1280
		// pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File out = new File("target/start.png");
		try (FileOutputStream stream = new FileOutputStream(out)) {
			// PNG is lossless, so the quality argument of 100 does not change the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}

		System.out.println("Started " + launched.getSimpleName() + " by " + intent.getAction() + ", picture: " + out.getAbsolutePath());
		System.out.println("Title: " + activity.getTitle());
		// A dialog that is still showing after idling is reported as the consent form.
		if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
			System.out.println("Dialog: the ads consent form is showing");
		}
		ListView groups = activity.findViewById(R.id.lGroups);
		TextView empty = activity.findViewById(R.id.tEmptyListGroups);
		if (empty.getVisibility() == View.VISIBLE) {
			System.out.println("Rows: none (" + empty.getText() + ")");
		}
		for (int i = 0; i < groups.getAdapter().getCount(); i++) {
			// Each row is built fresh from the adapter with no view to reuse, so rows outside the
			// visible area are printed too.
			View row = groups.getAdapter().getView(i, null, groups);
			System.out.println("Row: " + ((TextView) row.findViewById(R.id.tName)).getText()
					+ " (" + ((TextView) row.findViewById(R.id.tCount)).getText() + " templates)");
		}
	}
}
