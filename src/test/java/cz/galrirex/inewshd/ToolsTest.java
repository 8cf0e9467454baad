/*
 * Covers separate helpers of the app: LogUtils' pruning of old log files, MainActivity's
 * confirmation on Back, Tools' dialog posted from a worker thread, the Tools.encrypt and
 * Tools.decrypt round trip, and ScaleImageView's swipe detection. Each test gets a freshly built
 * plain Activity for a context and a files directory.
 */
package cz.galrirex.inewshd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import de.zalrevex.inews.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

	/**
	 * JUnit creates a new instance for every test method, so each test gets its own activity.
	 */
	private final Activity a = Robolectric.buildActivity(Activity.class).setup().get();

	/** J42: log files older than four days go (writing and reading the log: MainActivityTest.infoDialogMailsTheLog). */
	@Test
	public void oldLogFilesArePruned() throws Exception {
		// Only the log file's directory and the regular expression passed below decide which files
		// are looked at.
		File log = new File(a.getFilesDir(), "newsplus%g.log");
		Files.write(new File(a.getFilesDir(), "newsplus0.log").toPath(), new byte[] { 1 });
		File old = new File(a.getFilesDir(), "newsplus-alt.log");
		Files.write(old.toPath(), new byte[] { 1 });
		// Backdates the file by five days, 5 * 24 * 3600 * 1000 = 432,000,000 ms; the L keeps the
		// product in long arithmetic.
		old.setLastModified(System.currentTimeMillis() - 5 * 24 * 3600 * 1000L);
		LogUtils.removeOldLogFiles(log, "newsplus.*\\.log");
		assertFalse(old.exists());
		// The fresh file matches the same pattern and stays, so age alone, not the name, decides
		// what is deleted.
		assertTrue(new File(a.getFilesDir(), "newsplus0.log").exists());
	}

	/** J42: Back on the home screen asks before leaving: "no" stays, "yes" moves the app to the background. */
	@Test
	public void backOnHomeAsksBeforeLeaving() throws Exception {
		MainActivity m = AppHost.launchMain().get();
		m.onBackPressed();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(m.getString(R.string.exit_app_confirmation), shadowOf(d).getMessage().toString());
		// The negative button only dismisses; idling runs the posted dismissal before the dialog's
		// state is checked.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(d.isShowing());
		assertFalse(shadowOf(m).isTaskMovedToBack());
		m.onBackPressed();
		// The second Back shows a new dialog, so getLatestAlertDialog is called again rather than
		// reusing d.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(m).isTaskMovedToBack());
	}

	/** J42: an info message asked for on a worker thread is shown on the UI thread with its button. */
	@Test
	public void infoMessageFromWorkerShowsOnUiThread() throws Exception {
		// Called off the main thread. join makes sure the call has returned before the main looper
		// is idled, so the posted dialog work is already queued.
		Thread t = new Thread(() -> Tools.setInfoMessageWithCloseButton("Kein Abo für frühere Ausgaben", a));
		t.start();
		t.join();
		ShadowLooper.idleMainLooper();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Kein Abo für frühere Ausgaben", shadowOf(d).getMessage().toString());
		assertEquals(a.getString(R.string.close), d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}

	/** J45: a file encrypted with Tools.encrypt holds no plain text and decrypts to the original. */
	@Test
	public void encryptedFileDecryptsToTheOriginal() throws Exception {
		byte[] data = new byte[5000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) ("Ausgabe ".charAt(i % 8));
		File plain = new File(a.getFilesDir(), "p"), enc = new File(a.getFilesDir(), "e"), dec = new File(a.getFilesDir(), "d");
		Files.write(plain.toPath(), data);
		Tools.encrypt(new FileInputStream(plain), new FileOutputStream(enc), 1024);
		byte[] stored = Files.readAllBytes(enc.toPath());
		// The encrypted file is exactly eight bytes longer than the input.
		assertEquals(5008, stored.length);
		// ISO_8859_1 maps each byte to one character, so contains checks the raw bytes for the
		// plain word.
		assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("Ausgabe"));
		Tools.decrypt(new FileInputStream(enc), new FileOutputStream(dec), 1024);
		assertArrayEquals(data, Files.readAllBytes(dec.toPath()));
	}

	/** J44: a fling across the zoom view reports a swipe by its direction; a move shorter than the minimum does not. */
	@Test
	public void flingAcrossScaleImageViewSwipes() {
		ScaleImageView v = new ScaleImageView(a);
		v.setImageBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
		a.setContentView(v, new ViewGroup.LayoutParams(400, 300));
		List<String> swipes = new ArrayList<>();
		v.setSwypeListener(new ScaleImageView.OnSwypeListener() {
			@Override public void handleSwypeRight() { swipes.add("right"); }
			@Override public void handleSwypeLeft() { swipes.add("left"); }
		});
		// Horizontal moves shorter than 150 px must not count as a swipe.
		v.setSwypeMinDist(150);
		// A 300 px move from x 350 to x 50 is reported through handleSwypeRight; the reverse move
		// is reported through handleSwypeLeft. The last move is 100 px, under the minimum, so it
		// reports nothing.
		fling(v, 350, 50);
		fling(v, 50, 350);
		fling(v, 250, 150);
		assertEquals(List.of("right", "left"), swipes);
	}

	private static void fling(ScaleImageView v, int fromX, int toX) {
		long t = SystemClock.uptimeMillis();
		// All three events share down time t and are 10 ms apart at y 150, the middle of the 300
		// px view. The move event sits halfway between the start and end x.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 150, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2f, 150, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 150, 0));
	}
}
