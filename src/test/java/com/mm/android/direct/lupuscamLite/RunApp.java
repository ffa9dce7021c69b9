package com.mm.android.direct.lupuscamLite;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The start command (no test: its name matches no surefire pattern). Starts the stand-ins, starts the
 * launcher activity, follows each activity it starts, prints the last screen as text and writes
 * target/screenshots/run-app.png. Run: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class RunApp {

	@Test
	public void start() throws Exception {
		StandIns.startAll();
		try {
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			assertNotNull("no launcher activity in the manifest", launch);
			Activity activity = startFollowing(launch, null);
			print(activity);
			screenshot(activity, new File("target/screenshots/run-app.png"));
		} finally {
			StandIns.stopAll();
		}
	}

	/**
	 * Starts the intent's activity, then each activity that the current one starts, as a person would
	 * see them, until one of class <code>until</code> is up (null: until none starts another).
	 */
	static Activity startFollowing(Intent intent, Class<?> until) throws Exception {
		Activity activity = null;
		// The loop allows at most 8 hops. It ends early when the last activity started nothing
		// (intent null) or when an activity of class until is up. On the first pass activity is
		// null, so isInstance is false.
		for (int hop = 0; intent != null && hop < 8 && !(until != null && until.isInstance(activity)); hop++) {
			String name = intent.getComponent().getClassName();
			Class<? extends Activity> cls;
			try {
				cls = Class.forName(name).asSubclass(Activity.class);
			} catch (ClassNotFoundException e) {
				fail(name + " is not built yet (see README, files left out of the build)");
				// fail always throws; the return only lets the compiler see that cls is assigned.
				return null;
			}
			System.out.println("[app] start " + name);
			activity = Robolectric.buildActivity(cls, intent).setup().get();
			// The loop polls up to 100 times at 50 ms each, about 5 s. If nothing starts, intent
			// ends as null and the outer loop stops. When cls is until, the wait is skipped.
			for (int i = 0; i < 100 && !cls.equals(until) && (intent = shadowOf(activity).getNextStartedActivity()) == null; i++) {
				Thread.sleep(50);
				// The sleep gives the app's background threads time, and the idle call runs
				// whatever they posted to the main looper.
				ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			}
		}
		return activity;
	}

	static void print(Activity activity) {
		System.out.println("[app] on screen: " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView(), "  ");
	}

	private static void print(View view, String indent) {
		// Hidden and gone views are skipped together with their whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
		if (view.getId() > 0) {
			try {
				// Ids generated at runtime have no resource entry, so the lookup throws and only
				// the class name is printed.
				line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
			} catch (Exception e) {
				// an id without a name
			}
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			line.append(" \"").append(((TextView) view).getText()).append('"');
		}
		System.out.println(line);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}

	static void screenshot(Activity activity, File file) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// A decor view that was never laid out can be 0 wide, but createBitmap rejects a zero
		// size, so each side is at least 1.
		Bitmap bmp = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bmp));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality value has no effect.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("[app] screenshot " + file.getPath());
	}

	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(RunApp.class).wasSuccessful() ? 0 : 1);
	}
}
