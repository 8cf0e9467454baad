package com.artifex.mupdf;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;

// this ImageWithOverlays saves the page number this layer is being displayed for,
// the MuPDF rendering, and all the layers that we are displaying for this page
// (several layer can be displayed for a page).
// this is a FrameLayout, so the MuPDF rendering is bottom layer, and we stack the views which
// represent the layers over that.
public class ImageWithOverlays extends FrameLayout
{

    public OpaqueImageView imageView;      // this image view is custom code
    // the layers are stacked on the top of this image view in a FrameLayout

    // this is a list of the layers that we currently are displaying.
    // these layers are images.
    // these are added into the FrameLayout
    public ArrayList<ImageViewWithPosition> layer;

    public int forPage;                     // the page number this image hold.

    public ImageWithOverlays(Context context)
    {
        super(context);

        forPage = -1; // not set yet...

        layer = new ArrayList<ImageViewWithPosition>();

        // the MuPDF rendered image is displayed in this image view, filling the frame
        imageView = new OpaqueImageView(context);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        addView(imageView);
    }

    public void addLayerView(ImageViewWithPosition v)
    {
        layer.add(v);
        // Added after the page image, so each layer draws above it and above earlier layers.
        addView(v);
    }

    public void clearLayer()
    {
        removeAllViews();
        layer.clear();
        // removeAllViews also dropped the page image, so it is re-added here as the bottom layer.
        addView(imageView);
    }

    public void customLayout()
    {
        // layout our images at the correct faked up positions
        for (ImageViewWithPosition oneView: layer)
        {
            // FrameLayout's own layout ignores these fields, so this must run after it to restore
            // the stored positions.
            oneView.layout(oneView.x, oneView.y, oneView.x2, oneView.y2);
        }
    }
}
