package de.zalrevex.inews.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.tickaroo.tikxml.TikXml;

import cz.galrirex.inewshd.MainActivity;

import java.net.InetSocketAddress;

import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SupplementParsingTest {

    @Test
    public void supplementsXmlReadsSalesEditions() throws Exception {
        String xml = "<supplements><supplement id='s1' longEdition='Reise'><salesEditions>"
                + "<salesEdition edition='main' publicationFrom='2024-03-01T00:00:00.000+0100' publicationTo='2099-12-31T00:00:00.000+0100'/>"
                + "</salesEditions></supplement></supplements>";
        SupplementsPOJO s = new TikXml.Builder().exceptionOnUnreadXml(false).build().read(new Buffer().writeUtf8(xml), SupplementsPOJO.class);
        SalesEdition e = s.supplements.get(0).salesEditions.get(0);
        assertEquals("main", e.edition);
        assertEquals("2024-03-01T00:00:00.000+0100", e.publicationFrom);
        assertEquals("2099-12-31T00:00:00.000+0100", e.publicationTo);
    }

    @Test
    public void legacyFeedThroughSupplementUtil() throws Exception {
        byte[] feed = ("<feed xmlns='http://www.w3.org/2005/Atom'><title>x</title><entry><title>Garten</title>"
                + "<published>2024-03-01T06:00:00Z</published><link rel='alternate' href='http://h/g.pdf'/>"
                + "<link rel='enclosure' href='http://h/g.png?a=1&amp;b=2'/><Issues><Issue><id>main</id></Issue></Issues></entry></feed>").getBytes("UTF-8");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, feed.length);
            ex.getResponseBody().write(feed);
            ex.close();
        });
        server.start();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
            new SupplementUtil().parseSupplementXml(activity, "http://127.0.0.1:" + server.getAddress().getPort() + "/f/s.xml", false, "2024-03-02");
            Supplement s = SupplementUtil.getSupplements("main").get(0);
            assertEquals("Garten", s.name);
            assertEquals("http://h/g.pdf", s.contentUrl);
            assertTrue(s.previewUrl, s.previewUrl.startsWith("http://h/g.png?a=1&b=2&x="));
            assertEquals(1709272800000L, s.publishingDate.getTime());
        } finally {
            server.stop(0);
        }
    }
}
