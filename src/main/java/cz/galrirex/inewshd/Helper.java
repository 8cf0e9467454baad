/*
 * Gives the main activity's screens shared helpers: sizing a page view to fit a container,
 * cropping a bitmap, trimming a cache directory, turning image URLs into cache keys, passing
 * article navigation lists between screens, and collecting a page's boxes. The two cache methods
 * share one path: applyCacheSize measures with computeDirContentSize, then deletes the oldest
 * files until the excess is gone. Every image-key overload funnels into the three-argument
 * getImageKey. That method picks an ID from the URL, a node ID, or a guessed key, in that order.
 * setNavArr writes two parallel JSON arrays into Intent extras that getNavArr later reads back by
 * the same keys.
 */
package cz.galrirex.inewshd;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import de.zalrevex.inews.util.LogUtils;

import inews.model.Box;
import inews.model.NewsSite;
import inews.model.Page;
import inews.model.QueryData;
import inews.model.SavedArticleInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

public class Helper implements IDebug {
    /**
     * Activity reference given at construction; in this code it is only used to show the billing
     * message.
     */
    MainActivity ctx;

    public Helper(MainActivity ctx) {
        this.ctx = ctx;
    }

    public void fixIPaperPageLayout(View view, boolean linearParams, Display display, DisplayMetrics metrics, View container) {
        // Delegates with scale 1.0f, so the fitted size is used unchanged.
        fixIPaperPageLayout(view, linearParams, display, metrics, container, 1.0f);
    }

    /**
     * Sizes view to fit the page aspect from the resources into the container. linearParams picks
     * LinearLayout params over ConstraintLayout params.
     */
    public void fixIPaperPageLayout(View view, boolean linearParams, Display display, DisplayMetrics metrics, View container, float scale) {
        int n_width = container.getWidth();
        int n_height = container.getHeight();
        // The column takes 40% of the width in landscape containers and 50% otherwise; a 1000x600
        // container gives 400.
        int colWidth = (int) (n_width * (n_width > n_height ? 0.4 : 0.5));


        Resources resources = MainActivity.instance.getResources();
        int pageHeight = resources.getInteger(R.integer.newspaper_page_height);
        int width = resources.getInteger(R.integer.newspaper_page_width);

        int newheight;
        int newwidth;

        // Only when 0.4 * width exceeds height, i.e. very wide containers. Here the page takes 75%
        // of the height, and scale is not applied.
        if (colWidth > n_height) { /* column is wider than the available height */
            newheight = ((int) (n_height * 0.75));
            // Width follows from the page aspect ratio; integer division truncates toward zero.
            newwidth = ((width * newheight) / pageHeight);

            if (linearParams)
                view.setLayoutParams(Tools.getLinearLayoutParams(newwidth, newheight));
            else
                view.setLayoutParams(new ConstraintLayout.LayoutParams(newwidth, newheight));

        } else { /* fit page into column */
            newwidth = ((int) (colWidth * 0.85));

            newheight = ((newwidth * pageHeight) / width);

            // The height is capped at 75% of the container and the width recomputed to keep the
            // aspect. Take page integers 1000x1400 and a 1000x500 container: the column is 400,
            // the width 340 and the height 476. That exceeds 375, so the size becomes 267x375.
            if (newheight > n_height * 0.75) {
                newheight = ((int) (n_height * 0.75));
                newwidth = ((width * newheight) / pageHeight);
            }

            // scale to final size
            newwidth *= scale;
            // Compound assignment multiplies as float and casts back to int, truncating the
            // fraction.
            newheight *= scale;

            if (linearParams)
                view.setLayoutParams(Tools.getLinearLayoutParams(newwidth, newheight));
            else
                view.setLayoutParams(new ConstraintLayout.LayoutParams(newwidth, newheight));
        }
    }

    public Bitmap cutPage(Bitmap srcbm) {
        int width = srcbm.getWidth();
        int height = srcbm.getHeight();
        // Keeps the top half; an odd height drops the remainder, so 101 rows give 50.
        return Bitmap.createBitmap(srcbm, 0, 0, width, height / 2);
    }

    public void notifyBillingNotSupported() {
        ctx.notifyUser(R.string.purchases_no_avail);
    }

    public long computeDirContentSize(File basefile) {
        try {
            long size = 0;
            // Only the files directly inside basefile are summed; subdirectories contribute
            // nothing. Unwritable storage yields 0.
            if (Tools.isSDCardWritable()) {
                File[] listOfFiles = basefile.listFiles();
                for (File file : listOfFiles)
                    if (file.isFile()) {
                        size += file.length();
                    }
            } else return 0;

            return size;

        } catch (Exception ex) {
            // Any exception, including a null listing from listFiles, ends here and the method
            // returns 0.
            LogUtils.e("computeDirContentSize() Exception: " + ex.getMessage());
        }

        return 0;
    }

    /**
     * max_size is in bytes, the same unit as the measured size.
     */
    public void applyCacheSize(File basedir, int max_size) {
        try {
            long size = computeDirContentSize(basedir);
            LogUtils.i("applyCacheSize " + basedir + ", size = " + size + " bytes");

            if ((size > max_size) && (size > 0)) {
                // The number of bytes to free: a size of 12000 with a limit of 10000 deletes
                // oldest files until at least 2000 bytes are removed.
                long too_much = size - max_size;
                File oldest_file;

                List<File> fileList = new ArrayList<File>();
                fileList.addAll(Arrays.asList(basedir.listFiles())); // it does return null on invalid dir

                while (too_much > 0) {
                    // Each pass rescans the remaining list for the smallest lastModified, so
                    // trimming n files costs about n squared checks.
                    long oledst_modif = Long.MAX_VALUE;
                    oldest_file = null;

                    for (File f : fileList) {
                        if (f.isFile())
                            if (f.lastModified() < oledst_modif) {
                                oledst_modif = f.lastModified();
                                oldest_file = f;
                            }
                    }

                    if (oldest_file != null) {
                        // The length is read before deleting, because a deleted file reports 0.
                        too_much -= oldest_file.length();
                        oldest_file.delete();
                        // Dropping the file from the list makes the next pass find the next-oldest
                        // file.
                        fileList.remove(oldest_file);
                        LogUtils.d("applyCacheSize, deleted: " + oldest_file);
                    } else {
                        // No regular files remain, so the loop stops even if the target was not
                        // reached.
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            LogUtils.e(ex);
        }
    }

    public static String getImageKey(String url)
    {
        return getImageKey(url,  null, false);
    }

    public static String getImageKey(String url, QueryData qd)
    {
        return getImageKey(url,  qd, false);
    }

    /**
     * A recognized URL yields its ID, with "_s" appended for small images. An unrecognized URL
     * falls back to the QueryData node ID, given the same suffix rule, and only without QueryData
     * to a key derived from the URL itself.
     */
    public static String getImageKey(String url, QueryData qd, boolean bSmall)
    {
        StringBuilder s = new StringBuilder();
        if (canRecognizeImageID(url)) {
            String id = getImageID(url);
            s.append(id);
            if (bSmall)
                s.append("_s");
        } else {
            if (qd != null) {
                LogUtils.v(qd.nodeXmlId + ": unrecognized image url: " + url);
                return bSmall ? qd.nodeXmlId + "_s" : qd.nodeXmlId;
            }
            return quessCacheKey(url);
        }
        return s.toString();
    }

    public static String getImageKey(SavedArticleInfo savedArticleInfo, boolean bSmall)
    {
        return getImageKey(savedArticleInfo.imageurl, null, bSmall);
    }

    public static String getImageKey(QueryData qd, boolean bSmall)
    {
        return getImageKey(qd.imageURL, qd, bSmall);
    }

    public static boolean canRecognizeImageID(String url)
    {
        // A null URL counts as unrecognized and goes to the fallbacks.
        if ((url != null) && (url.contains("SpacesStore")))
            return true;

        LogUtils.d("!canRecognizeImageID: " + url);
        return false;
    }

    private static String getImageID(String url)
    {
        String base = "SpacesStore";
        int i = url.indexOf(base);
        if (i >= 0)
        {
            // The key starts one character after the marker, skipping the separator.
            // "x/SpacesStore/ab/c.jpg?v" becomes "ab_c_jpg_v".
            String key = url.substring(i+base.length()+1);
            key = key.replace('/', '_');
            key = key.replace('?', '_');
            key = key.replace('.', '_');
            return key;
        }
        else
        {
            // getImageKey calls this only after canRecognizeImageID succeeds, so the marker is
            // present on that path.
            throw new RuntimeException("unrecognized URL: " + url);
        }
    }

    private static String quessCacheKey(String url)
    {
        String key = url;
        String base = "http";
        int i = url.indexOf(base);
        if (i >= 0)
        {
            key = url.substring(i+base.length()+3);
            key = key.replace('/', '_');
            key = key.replace('?', '_');
            key = key.replace(':', '_');
        }
        else
        {
            // Without "http", the whole URL is kept and only the separators are replaced.
            key = url.replace('/', '_');
            key = key.replace('?', '_');
            key = key.replace(':', '_');
        }

        LogUtils.d("quessCacheKey: " + key);
        return key;
    }

    public static JSONArray createNavArr(List<Box> boxList)
    {
        JSONArray na = new JSONArray();
        for (Box b : boxList)
        {
            // Only boxes carrying an article ID are added, and createNavStoryUrls uses the same
            // test, so both arrays stay index-aligned.
            if ((b.boxData != null) && (b.boxData.getArticleID() != null)) {
                na.put(b.boxData.getArticleID());
            }
        }

        return na;
    }

    public static JSONArray createNavStoryUrls(List<Box> boxList)
    {
        JSONArray na = new JSONArray();
        for (Box b : boxList)
        {
            if ((b.boxData != null) && (b.boxData.getArticleID() != null)) {
                na.put(b.boxData.storyURL);
            }
        }

        return na;
    }

    public static void setNavArr(Intent i, List<Box> boxList)
    {
        try {
            // Both arrays go in as JSON text under "na" and "na2", the keys getNavArr reads. Any
            // exception is swallowed, so the extras may be partly or entirely absent.
            i.putExtra("na", createNavArr(boxList).toString());
            i.putExtra("na2", createNavStoryUrls(boxList).toString());
        } catch(Exception ex) {}
    }

    /**
     * Results are appended to the caller's buffers, so pass empty ones. If the extras bundle is
     * missing, the exception is swallowed and the buffers stay unchanged.
     */
    public static void getNavArr(Intent i, StringBuffer oid, StringBuffer oURL) {
        try {
            oid.append(i.getExtras().getString("na"));
            oURL.append(i.getExtras().getString("na2"));

        } catch (Exception ex) {}
    }

    public static List<Box> getBoxArrayForPage(DataSource ds, Page p, boolean bDynamicLinks) {
        // The page is first switched to the variant matching the current orientation, and its name
        // is then used to fetch the page from the site.
        Page cur_page = ds.findCorrectOrientation(p, false);

        // use the float method
        NewsSite site = ds.getSite();
        Page floatPage = site.getPage(cur_page.name, false, true);


        List<Box> boxes = new ArrayList<Box>();
        // bDynamicLinks chooses between the first page's mLayoutBoxes and its mBoxes; follow pages
        // always contribute mBoxes.
        if (bDynamicLinks)
            boxes.addAll(floatPage.mLayoutBoxes);
        else
            boxes.addAll(floatPage.mBoxes);

        if (site.getFollowPagesCount(floatPage.name, false) > 0)
        {
            int i=0;
            Page followPage = site.getFollowPage(floatPage.name, false, i);
            // Follow pages are fetched by increasing index until the site returns null.
            while (followPage != null)
            {
                boxes.addAll(followPage.mBoxes);

                i++;
                followPage = site.getFollowPage(floatPage.name, false, i);
            }

        }
        return boxes;
    }

}
