package de.zalrevex.inews.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cz.galrirex.inewshd.DataSource;

import inews.model.PDFTitle.PublicationDate.PDFEdition;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cz.galrirex.inewshd.AppHost;

@RunWith(RobolectricTestRunner.class)
public class NewsstandUtilsTest {

    @Test
    public void backgroundJobDownloadsNewestEdition() throws Exception {
        AppHost.serve();
        Context ctx = RuntimeEnvironment.getApplication();
        GlobalPurchaseUtil.NewsstandConfig ns = GlobalPurchaseUtil.getNewsstandConfig(ctx);
        ns.active = ns.wifi = ns.mobile = true;
        GlobalPurchaseUtil.setNewsstandConfig(ctx, ns);

        DataSource ds = new DataSource(ctx);
        ds.init(ctx);
        assertTrue(NetUtil.getUrlData(ds.getAPPCONFIG_URL_ver()).length > 0);
        ds.initParse(0xffffffff, false, true);
        assertTrue(NewsstandUtils.getNewsStandContent(ctx, ds));

        PDFEdition e = NewsstandUtils.findNewestEdition(ds.getPDFTitles(), "");
        assertEquals("demo-20240302-main", e.id);
        File dir = NewsstandUtils.getNewsStandPdfDirectory(ds, e);
        assertTrue(new File(dir, "downloaded").exists());
        assertTrue(new File(dir, "p_001.pdf").length() > 0);
        assertTrue(new File(dir, "p_002.pdf").length() > 0);
        assertTrue(new File(dir, "a.art-1.xml").exists());
        assertTrue(!new File(dir, "articles.zip").exists());
    }
}
