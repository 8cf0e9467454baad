/*
 * Robolectric tests for shared helpers: XsltUtils transforms, cropping in ImageUtils and
 * AutoCropImageView, XmlUtils path lookups and parsing, JsonUtils request bodies, and AndroidUtils
 * CPU detection. Each test feeds inline data and checks exact outputs. Small private helpers parse
 * XML to a root element, set a view's layout size and read back the bitmap a view shows.
 */
package de.zalrevex.inews.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.zalrevex.inews.view.AutoCropImageView;

import inews.XmlUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	/**
	 * The Robolectric application, used as the context for views and for the files directory.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	/** J43: an XSLT turns article XML into HTML bytes; a stylesheet that does not compile gives null. */
	@Test
	public void xsltTransformsOrGivesNull() {
		byte[] xml = "<story><title>Hafen</title></story>".getBytes(StandardCharsets.UTF_8);
		byte[] xsl = ("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:output method='html'/>"
				+ "<xsl:template match='/story'><h1><xsl:value-of select='title'/></h1></xsl:template></xsl:stylesheet>").getBytes(StandardCharsets.UTF_8);
		// With the html output method no XML declaration is written, so after trimming only the h1
		// element remains.
		assertEquals("<h1>Hafen</h1>", new String(XsltUtils.process(xml, xsl), StandardCharsets.UTF_8).trim());
		// A bare stylesheet element with no XSL namespace or templates does not compile, and
		// process returns null instead of throwing.
		assertNull(XsltUtils.process(xml, "<xsl:stylesheet>".getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * J44: an image is cropped to the ratio of the view's layout size, never scaled: a too tall one loses its bottom,
	 * a too wide one both sides alike. The auto-crop view crops the same way.
	 */
	@Test
	public void imagesAreCroppedToTheViewRatio() {
		// 1000×800 is a 5:4 image; the red pixel at x 300 on the top row shows which columns
		// survive a crop.
		Bitmap b = Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888);
		b.setPixel(300, 0, Color.RED);

		ImageView wide = view(new ImageView(ctx), 400, 200), tall = view(new ImageView(ctx), 200, 400);
		ImageUtils.fitImageBitmap(wide, b);
		ImageUtils.fitImageBitmap(tall, b);
		// Wide view 2:1 keeps width 1000 and height 1000 / 2 = 500, cut from the bottom. Tall view
		// 1:2 keeps height 800 and width 800 / 2 = 400, dropping (1000 − 400) / 2 = 300 columns on
		// each side, so the red pixel at x 300 lands on x 0.
		assertSize(1000, 500, wide);
		assertSize(400, 800, tall);
		assertEquals(Color.RED, shown(tall).getPixel(0, 0));
		ImageUtils.fitImageBitmap(view(new ImageView(ctx), 0, 0), b); // a view of no size shows nothing and throws nothing (issue 26.7)

		AutoCropImageView autoWide = view(new AutoCropImageView(ctx), 400, 200), autoTall = view(new AutoCropImageView(ctx), 200, 400);
		// The auto-crop view gets the same bitmap and must give the same sizes and offset as
		// fitImageBitmap.
		autoWide.setImageBitmap(b);
		autoTall.setImageBitmap(b);
		assertSize(1000, 500, autoWide);
		assertSize(400, 800, autoTall);
		assertEquals(Color.RED, shown(autoTall).getPixel(0, 0));
	}

	/**
	 * J46: the config's dotted paths: n-th child, child by attribute, attribute before child text, "#" for the text;
	 * lists filtered by attribute or by a child; a missing path gives the default. External entities are not read.
	 */
	@Test
	public void xmlPathsAndParsing() throws Exception {
		Element root = parse("<cfg><bar><item id='a' color='0x102030'>eins</item><item id='b'><color>0x405060</color><img/></item></bar></cfg>");
		// [0] picks the first item; its color comes from the attribute.
		assertEquals("0x102030", XmlUtils.getString(root, "bar.item[0].color"));
		// {id=b} selects the item whose id attribute is b; it has no color attribute, so the text
		// of its color child is used.
		assertEquals("0x405060", XmlUtils.getString(root, "bar.item{id=b}.color"));
		assertEquals("eins", XmlUtils.getString(root, "bar.item[0].#"));
		// No item has id c, so the given default is returned.
		assertEquals("-", XmlUtils.getString(root, "bar.item{id=c}.color", "-"));
		// {+img} keeps only items that have an img child, which leaves item b.
		assertEquals("b", XmlUtils.getElements(root, "bar.item{+img}").get(0).getAttribute("id"));
		try {
			// true marks the path as mandatory; with only two items, index 2 is missing, so this
			// must throw.
			XmlUtils.getElement(root, "bar.item[2]", true);
			fail("a mandatory path that is missing must throw");
		} catch (RuntimeException expected) {
		}

		File secret = new File(ctx.getFilesDir(), "secret.txt");
		Files.write(secret.toPath(), "geheim".getBytes(StandardCharsets.UTF_8));
		// The document declares an external entity pointing at the file written just before; that
		// file's text must not appear in the parsed content.
		Element r = parse("<!DOCTYPE r [<!ENTITY x SYSTEM '" + secret.toURI() + "'>]><r>&x;</r>");
		assertFalse(r.getTextContent().contains("geheim"));
	}

	/** J46: request bodies: each map an object of the array, maps nested under their key, numbers as integers; a null value aborts. */
	@Test
	public void jsonBodiesNestMapsAndRejectNull() throws Exception {
		Map<String, Object> user = new LinkedHashMap<>();
		user.put("ident", "max");
		user.put("page", 3);
		user.put("ok", true);
		Map<String, Object> outer = new LinkedHashMap<>();
		outer.put("user", user);
		List<Object> body = new ArrayList<>();
		body.add(outer);
		// The LinkedHashMaps fix the key order; the inner map is written as an object under its
		// key, and 3 is written as an integer.
		assertEquals("[{\"user\":{\"ident\":\"max\",\"page\":3,\"ok\":true}}]", JsonUtils.toJsonString(body));
		// body still holds this same map, so a null put here makes the whole serialisation fail
		// with NullPointerException.
		user.put("password", null);
		try {
			JsonUtils.toJsonString(body);
			fail("a null value must abort the body");
		} catch (NullPointerException expected) {
		}
	}

	/** Arrays under their key, element by element; numbers of any kind; plain values in the list (issue 26.8, 26.17, 26.22, 26.25). */
	@Test
	public void jsonArraysNumbersAndPlainValues() throws Exception {
		Map<String, Object> m = new LinkedHashMap<>();
		// An Object array becomes a JSON array element by element; the Long 2 prints with no
		// decimal part, the double 1.5 with one.
		m.put("ids", new Object[] { "a", 2L });
		m.put("price", 1.5);
		// Plain values beside the map are written as they are: the string quoted, the Long and the
		// boolean bare.
		List<Object> body = new ArrayList<>(Arrays.asList(m, "x", 7L, true));
		assertEquals("[{\"ids\":[\"a\",2],\"price\":1.5},\"x\",7,true]", JsonUtils.toJsonString(body));
	}

	/** 64-bit ARM devices name their architecture "aarch64", older x86 ones "i686" (issue 26.21). */
	@Test
	public void cpuArchOf64BitArmAndI686() {
		// os.arch is a JVM-wide property, so its value is saved here and set back in finally.
		String arch = System.getProperty("os.arch");
		try {
			System.setProperty("os.arch", "aarch64");
			assertEquals(AndroidUtils.CpuArch.ARM, AndroidUtils.getCpuInfo());
			System.setProperty("os.arch", "i686");
			assertEquals(AndroidUtils.CpuArch.X86, AndroidUtils.getCpuInfo());
		} finally {
			System.setProperty("os.arch", arch);
		}
	}

	private static Element parse(String xml) throws Exception {
		return XmlUtils.parseXml(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	/**
	 * Only layout params are set; the cropping takes the target ratio from them, since the view is
	 * never measured.
	 */
	private static <V extends ImageView> V view(V v, int w, int h) {
		v.setLayoutParams(new ViewGroup.LayoutParams(w, h));
		return v;
	}

	/**
	 * Assumes the view shows a BitmapDrawable; anything else fails the cast.
	 */
	private static Bitmap shown(ImageView v) {
		return ((BitmapDrawable) v.getDrawable()).getBitmap();
	}

	private static void assertSize(int w, int h, ImageView v) {
		assertEquals(w, shown(v).getWidth());
		assertEquals(h, shown(v).getHeight());
	}
}
