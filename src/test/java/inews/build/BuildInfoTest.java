/*
 * Checks BuildInfo through a launched MainActivity: the German day banner, the repeating alarm
 * that refreshes it, its visibility by tab and device type, and the constants it reads from the
 * manifest. The alarm is picked from Robolectric's scheduled alarms by the component of its saved
 * intent. It is then fired, and the main looper is idled so the broadcast reaches BuildInfo and
 * writes the date again.
 */
package inews.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import cz.galrirex.inewshd.AppHost;
import cz.galrirex.inewshd.MainActivity;
import cz.galrirex.inewshd.R;

import inews.IBuildInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BuildInfoTest {

	/**
	 * J17: MainActivity's start shows the German weekday and date, and sets a daily alarm just after midnight
	 * whose broadcast reaches BuildInfo.onReceive and writes the date again.
	 */
	@Test
	public void dateBannerIsRefreshedByTheMidnightAlarm() throws Exception {
		MainActivity a = AppHost.launchMain().get();
		TextView day = a.findViewById(R.id.hst_banner_dayname), date = a.findViewById(R.id.hst_banner_date);
		assertEquals(new SimpleDateFormat("EEEE", Locale.GERMANY).format(new Date()), day.getText().toString());
		String today = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(new Date());
		assertEquals(today, date.getText().toString());

		ShadowAlarmManager alarms = shadowOf(a.getSystemService(AlarmManager.class));
		// Only the alarm whose intent targets the BuildInfo class is taken; get() throws if none
		// was scheduled.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().stream().filter(
				s -> BuildInfo.class.getName().equals(shadowOf(s.operation).getSavedIntent().getComponent().getClassName())).findFirst().get();
		assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		Calendar next = Calendar.getInstance();
		next.add(Calendar.DATE, 1);
		// Tomorrow at 00:00:20 local time.
		next.set(next.get(Calendar.YEAR), next.get(Calendar.MONTH), next.get(Calendar.DATE), 0, 0, 20);
		// The alarm is of ELAPSED_REALTIME type, so the wall-clock gap to that time is added to
		// elapsed realtime. At 23:59:00 the gap is 80 s, so the trigger is expected 80000 ms after
		// now on that clock.
		long due = SystemClock.elapsedRealtime() + next.getTimeInMillis() - System.currentTimeMillis();
		// A minute of slack covers the time between the app setting the alarm and this
		// calculation.
		assertTrue(Math.abs(alarm.getTriggerAtMs() - due) < 60000);

		// Cleared first, so the text seen afterwards can only come from the alarm's broadcast.
		date.setText("");
		alarms.fireAlarm(alarm);
		// The broadcast is handled on the main looper, so it runs only once the looper is idled.
		ShadowLooper.idleMainLooper();
		assertEquals(today, date.getText().toString());
	}

	/** J17: the banner shows on the tabs 0 to 2 of a tablet (not on the very first call), never on others or on phones. */
	@Test
	public void bannerShowsOnFirstTabsOfTabletsOnly() throws Exception {
		MainActivity a = AppHost.launchMain().get();
		View day = a.findViewById(R.id.hst_banner_dayname), date = a.findViewById(R.id.hst_banner_date);
		IBuildInfo bi = MainActivity.buildInfo;
		bi.updateUI(0);
		assertEquals(View.GONE, day.getVisibility());

		// Given the activity's display metrics and the flags false and true, the setup under which
		// tabs 0 to 2 show the banner.
		bi.initialize(a.getResources().getDisplayMetrics(), a, false, true);
		// Called twice with tab 2, so the visible state is checked on a call that is not the first
		// after initialize.
		bi.updateUI(2);
		bi.updateUI(2);
		assertEquals(View.VISIBLE, day.getVisibility());
		assertEquals(View.VISIBLE, date.getVisibility());
		// Tab 4 lies outside 0 to 2, so both views go back to GONE.
		bi.updateUI(4);
		assertEquals(View.GONE, day.getVisibility());
		assertEquals(View.GONE, date.getVisibility());
	}

	/** J18: the build's config URLs and version come from the manifest; keys it does not know give null. */
	@Test
	public void buildConstantsComeFromTheManifest() {
		Context ctx = RuntimeEnvironment.getApplication();
		// A fresh BuildInfo, not the app's instance, reads the values from the application's
		// manifest data.
		IBuildInfo bi = new BuildInfo();
		assertEquals("http://127.0.0.1:8765/content/appconfig.xml", bi.getString(ctx, IBuildInfo.APPCONFIG_URL));
		assertEquals("http://127.0.0.1:8765/content/appconfig_ver.txt", bi.getString(ctx, IBuildInfo.APPCONFIG_URL_ver));
		assertEquals("2023.8.42", bi.getString(ctx, IBuildInfo.APPCONFIG_VERS_NAME));
		assertEquals("1802131506", bi.getString(ctx, IBuildInfo.APPCONFIG_VERS_CODE));
		// The manifest has no entry for EDITION_STRING_FORMAT, so null comes back.
		assertNull(bi.getString(ctx, IBuildInfo.EDITION_STRING_FORMAT));
	}
}
