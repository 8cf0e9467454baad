/*
 * Contract for placing media box overlays on a MuPDF page view, and for creating and adding
 * whole-page overlays given the page view, its size and a list of dynamic overlay views.
 */
package inews.model;

import android.content.Context;
import android.graphics.Point;
import android.view.View;

import com.artifex.mupdf.ImageWithOverlays;
import com.artifex.mupdf.MuPDFPageView;

import java.util.ArrayList;

public interface IMediaBoxesClient{
    void layoutMediaBoxes(int version, int i, int cursor, int mediaboxesCount, int synchronizedInt,
                          ImageWithOverlays mOverlays, Context activity, MuPDFPageView mPageView);
    void createAndAddEntirePageOverlays(int layoutOverlaysDynamicCursor, Context activity,
                                        MuPDFPageView mPageView, ArrayList<View> mDynamicOverlays, Point patchViewSize);
}
