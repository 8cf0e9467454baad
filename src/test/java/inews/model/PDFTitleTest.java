/*
 * Tests PDFTitle's nested model of titles, publication dates, editions and pages, built from list
 * XML. It also covers media nodes round-tripped through JSON, page boxes parsed from XML, and the
 * sample files under stubs/content/epaper read from the working directory. Parsed children keep a
 * reference to their owner. Pages carry two numbers: index from the server's pageNo, and index2
 * from the list position.
 */
package inews.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import inews.XmlUtils;
import inews.model.PDFTitle.MediaNode;
import inews.model.PDFTitle.MediaType;
import inews.model.PDFTitle.PublicationDate;
import inews.model.PDFTitle.PublicationDate.PDFEdition;
import inews.model.PDFTitle.PublicationDate.PDFEdition.PDFPage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

/**
 * The e-paper model's parsing rules: the tree from list XML, page numbering, media JSON and page
 * boxes, against inline XML and the sample in stubs/content/epaper.
 */
@RunWith(RobolectricTestRunner.class)
public class PDFTitleTest {

    private static final String SAMPLE = "stubs/content/epaper/";

    /**
     * Parses inline XML to its root element, the input that parseTitles, parseBoxes and parsePages
     * take.
     */
    private static Element xml(String s) throws Exception {
        return XmlUtils.parseXml(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    @Test
    public void inlineTree_linksOwners_andNumbersPagesByPosition() throws Exception {
        ArrayList<PDFTitle> titles = PDFTitle.parseTitles(xml(
                "<titles><title id='t' name='demo' title='Demo' href='/x'>"
                + "<date id='d' name='20240302' pubdate='20240302'><edition id='e' name='main'>"
                + "<page id='a' name='A' pageNo='5' pdf_url='/a.pdf'/><page id='b' name='B' pageNo='7'/><page id='c' name='C'/>"
                + "</edition></date></title></titles>"));

        assertEquals(1, titles.size());
        PublicationDate date = titles.get(0).dates.get(0);
        PDFEdition ed = date.editions.get(0);
        // Each level points back at the object that holds it.
        assertSame(titles.get(0), date.getOwner());
        assertSame(date, ed.getOwner());

        Calendar c = Calendar.getInstance();
        // Calendar.getInstance uses the default time zone, so pubdate 20240302 must read as
        // midnight of that day there.
        c.setTime(date.date);
        assertEquals(2024, c.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, c.get(Calendar.MONTH));
        assertEquals(2, c.get(Calendar.DAY_OF_MONTH));
        assertEquals(0, c.get(Calendar.HOUR_OF_DAY));

        // index2 (file number) is the list position plus one, whatever the server page number
        for (int i = 0; i < ed.pages.size(); i++)
            assertEquals(i + 1, ed.pages.get(i).index2);
        assertEquals(5, ed.pages.get(0).index);
        assertEquals(7, ed.pages.get(1).index);
        assertEquals(3, ed.pages.get(2).index);  // no pageNo: its position
        // pdf_url becomes the page url exactly as given.
        assertEquals("/a.pdf", ed.pages.get(0).url);
    }

    @Test
    public void mediaNode_jsonRoundTrip_keepsGallery() throws Exception {
        MediaNode gallery = new MediaNode();
        gallery.type = MediaType.gallery;
        gallery.innerImages = new ArrayList<>();
        MediaNode img = new MediaNode();
        img.type = MediaType.image;
        img.url = "http://h/i.png";
        img.subtitle = "Caption";
        gallery.innerImages.add(img);

        MediaNode back = new MediaNode();
        // The JSON is turned into a string and parsed again, so the round trip goes through text.
        back.fromJson(new JSONObject(gallery.toJson().toString()));

        assertEquals(MediaType.gallery, back.type);
        // A gallery with an inner image has content even though its own url is null.
        assertTrue(back.hasContent());
        assertEquals(1, back.innerImages.size());
        assertEquals("http://h/i.png", back.innerImages.get(0).url);
        assertEquals("Caption", back.innerImages.get(0).subtitle);
        assertNull(back.url);

        MediaNode empty = new MediaNode();
        empty.type = MediaType.video;
        // A video node with no url set has no content.
        assertFalse(empty.hasContent());
    }

    @Test
    public void parseBoxes_readsSizeBoxesAndMedia() throws Exception {
        PDFPage page = new PDFPage();
        // pageW and pageH come from the root's attributes. Each Box becomes a box with position
        // and size, and here only the article box, which has a media child, gets boxData and
        // media.
        page.parseBoxes(xml("<Boxes pageW='595' pageH='842'>"
                + "<Box uuid='art-1' type='article' x='1' y='2' w='3' h='4'><media type='image' url='u' subtitle='s'/></Box>"
                + "<Box uuid='ad' type='link' x='5' y='6' w='7' h='8'/></Boxes>"), null);

        assertEquals(595, page.pageW);
        assertEquals(842, page.pageH);
        assertEquals(2, page.boxes.size());
        Box b = page.boxes.get(0);
        assertEquals(4, b.h);
        assertEquals("art-1", b.boxData.getArticleID());
        QueryData qd = new QueryData();
        // The box keeps its media in the form QueryData.mediasFromJSON reads, which gives back the
        // image's url.
        qd.mediasFromJSON(b.media);
        assertEquals("u", qd.medias.get(0).url);
        // The link box has no media child and gets neither boxData nor media.
        assertNull(page.boxes.get(1).boxData);
        assertNull(page.boxes.get(1).media);

        // A null element empties the list instead of keeping the two earlier boxes.
        page.parseBoxes(null, null);
        assertTrue(page.boxes.isEmpty());
    }

    @Test
    public void sample_pageListAndBoxFile_parse() throws Exception {
        // The paths are relative to the working directory, like the page list and box file below.
        assertEquals("demo", PDFTitle.parseTitles(XmlUtils.parseXml(new File(SAMPLE + "titles.xml")).getDocumentElement()).get(0).name);

        // An edition with a null owner is enough for parsePages.
        PDFEdition ed = new PDFEdition(null);
        ed.parsePages(XmlUtils.parseXml(new File(SAMPLE + "demo/20240302/main/pages.xml")).getDocumentElement());
        assertEquals(2, ed.pages.size());
        PDFPage p2 = ed.pages.get(1);
        assertEquals(2, p2.index2);
        // The page url is a server path; prefixing it with stubs gives the file in the working
        // tree that the next check finds.
        assertTrue(p2.url.startsWith("/content/epaper/") && p2.url.endsWith("page2.pdf"));
        assertTrue(new File("stubs" + p2.url).isFile());
        assertTrue(p2.href.endsWith("id=p2"));

        PDFPage p1 = ed.pages.get(0);
        // Reading a saved box file marks the page's boxes as fetched.
        p1.fetchBoxes(SAMPLE + "demo/20240302/main/boxes_p1.xml", null);
        assertTrue(p1.isBoxesFetched());
        assertEquals(2, p1.boxes.size());
        assertNotNull(p1.boxes.get(0).media);

        p1.fetchBoxes(null, null);  // an unsaved box id gives a null file
        // With a null file the fetched flag goes back to false.
        assertFalse(p1.isBoxesFetched());
    }
}
