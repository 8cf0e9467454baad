/*
 * Checks ticker and weather parsing in two ways: on the running home screen and on temporary feed
 * files. The first test starts MainActivity through AppHost and waits for the weather place label
 * to fill in. It then checks the joined ticker text, the day labels and the three downloaded
 * icons. It also parses the configured weather URL again, to check that icons the config already
 * holds are reused. The second test writes Atom, RSS and weather XML to temp files and checks
 * entries, empty lists, null results and a truncated document.
 */
package inews.model.tickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.TextView;

import cz.galrirex.inewshd.AppHost;
import cz.galrirex.inewshd.DataSource;
import cz.galrirex.inewshd.MainActivity;
import cz.galrirex.inewshd.R;

import inews.model.AppConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** News and weather tickers: the configured feeds on the home screen, icons, and the other feed forms. */
@RunWith(RobolectricTestRunner.class)
public class TickersTest {

	@Test
	public void configuredTickersShownAndWeatherIconsLoaded() throws Exception {
		ActivityController<MainActivity> c = AppHost.launchMain();
		MainActivity a = c.get();
		TextView ticker = a.findViewById(R.id.main_ticker), place = a.findViewById(R.id.main_weather_place);
		ImageView[] icons = { a.findViewById(R.id.main_weather_icon1), a.findViewById(R.id.main_weather_icon2), a.findViewById(R.id.main_weather_icon3) };
		// Weather arrives asynchronously, so the test polls until the place label has text before
		// it reads any view; if waitFor returns false, the assertion fails.
		assertTrue(AppHost.waitFor(() -> place.getText().length() > 0));
		// Ticker titles are joined by "+++" with one or more spaces on each side; the third title
		// ends in .* so its rest is free. The actual text is the failure message.
		assertTrue(ticker.getText().toString(), ticker.getText().toString()
				.matches("Stadtrat beschließt neuen Radweg +\\+\\+\\+ +Heimsieg im Derby +\\+\\+\\+ +Museum .*"));
		assertEquals("Berlin", place.getText().toString());
		// The third day's label is one non-space token, then min/max as "3/7°".
		assertTrue(((TextView) a.findViewById(R.id.main_weather_day3)).getText().toString().matches("\\S+ 3/7°"));
		// Each day's icon beside its text, loaded from the config's icon base URL.
		AppConfig cfg = a.getAppConf();
		assertTrue("icons are downloaded", AppHost.waitFor(() -> icons[0].getDrawable() != null && icons[1].getDrawable() != null
				&& icons[2].getDrawable() != null));
		assertNotNull(cfg.getWeatherIcon("176"));

		// A fresh parser reads the same URL with the activity's DataSource; day 2 exists and day 3
		// is null, so the feed yields exactly three days.
		ParseWeather again = new ParseWeather(cfg.weatherUrl);
		again.parse(a.getDataSource());
		assertEquals("Leichter Regen", again.getWeatherDay(2).text);
		assertNull(again.getWeatherDay(3));
		ImageView v = new ImageView(a);
		// With the icons already held by the config, ensureAll returns false, yet the view still
		// receives a drawable, and day 0 gets the very object the config holds.
		assertFalse("cached icons load nothing", again.ensureAll(cfg, true, v));
		assertSame(cfg.getWeatherIcon("116"), again.getWeatherDay(0).weatherImage);
		assertNotNull(v.getDrawable());
		// Runs the activity through its lifecycle to the end, so it does not outlive the test.
		c.pause().stop().destroy();
	}

	/**
	 * Writes the XML as UTF-8 to a temp file that is deleted at JVM exit and returns its file:
	 * URI, so the parsers read it like any feed URL.
	 */
	private static String file(String xml) throws Exception {
		File f = File.createTempFile("feed", ".xml");
		f.deleteOnExit();
		Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return f.toURI().toString();
	}

	@Test
	public void atomTickerDailyWeatherAndBrokenFeeds() throws Exception {
		DataSource ds = new DataSource(RuntimeEnvironment.getApplication());
		// Entries keep document order; each one takes its title, its link href and the parameter
		// passed to parse.
		List<TickerEntry> atom = TickerEntry.parse(file("<feed xmlns='http://www.w3.org/2005/Atom'><title>t</title>"
				+ "<entry><title>Eins</title><link href='http://x/1'/></entry><entry><title>Zwei</title><link href='http://x/2'/></entry></feed>"), "p", ds);
		assertEquals(2, atom.size());
		assertEquals("Zwei", atom.get(1).title);
		assertEquals("http://x/2", atom.get(1).link);
		assertEquals("p", atom.get(1).parameter);
		// A channel without items, or an rss without a channel, gives an empty list; an entry
		// without a link, or an unreachable URL, gives null instead.
		assertTrue(TickerEntry.parse(file("<rss><channel><title>t</title></channel></rss>"), null, ds).isEmpty());
		assertTrue("issue 25.10: an rss without its channel has no items", TickerEntry.parse(file("<rss/>"), null, ds).isEmpty());
		assertNull("an entry without link", TickerEntry.parse(file("<feed><entry><title>x</title></entry></feed>"), null, ds));
		assertNull("no server", TickerEntry.parse("http://127.0.0.1:9/none.rss", null, ds));

		ParseWeather w = new ParseWeather(file("<data><request><query>Prag</query></request>"
				+ "<weather><date>2024-03-02</date><weatherCode>113</weatherCode><tempMinC>-1</tempMinC><tempMaxC>5</tempMaxC>"
				+ "<weatherDesc>Klar</weatherDesc></weather><weather><date>kein Datum</date><weatherCode>116</weatherCode><tempMinC>0</tempMinC><tempMaxC>4</tempMaxC>"
				+ "<weatherDesc>Wolken</weatherDesc></weather></data>"));
		w.parse(ds);
		assertFalse(w.isEmpty());
		assertEquals("Prag", w.location);
		WeatherInfo d = w.getWeatherDay(0);
		// Worked example: date 2024-03-02 is shown as "02.03." (day.month followed by a dot), and
		// the negative minimum -1 is kept as-is.
		assertEquals("113 -1 5 Klar 02.03.", d.code + " " + d.minTemp + " " + d.maxTemp + " " + d.text + " " + d.dateForPresentation);
		// A date that cannot be read leaves date null, but the day itself is still kept.
		assertNull(w.getWeatherDay(1).date);

		// Truncated XML: parse may throw, and the test ignores that; either way no weather data
		// remains.
		ParseWeather broken = new ParseWeather(file("<data><weather>"));
		try {
			broken.parse(ds);
		} catch (Exception expected) {
		}
		assertTrue(broken.isEmpty());
	}
}
