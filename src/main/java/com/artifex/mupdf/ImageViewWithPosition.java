package com.artifex.mupdf;

import android.content.Context;
import android.widget.ImageView;

// the ImageViewWithPosition extends the android ImageView, but adds public variables
// so that we can layout the images at their correct positions.
// we add the ImageViewWithPosition onto the ImageWithOverlays to form our layers.
public class ImageViewWithPosition extends ImageView
{
    public int x, y, x2, y2;

    public ImageViewWithPosition(Context context)
    {
        super(context);
    }

    /**
     * x2 and y2 are the right and bottom edges, not the width and height.
     */
    public void selfLayout()
    {
        layout(x, y, x2, y2);
    }
}
