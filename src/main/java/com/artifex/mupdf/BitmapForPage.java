package com.artifex.mupdf;

import android.graphics.Bitmap;

// this class is just a container for a bitmap and an integer
class BitmapForPage
{
    Bitmap bitmap;
    /**
     * Defaults to 0 until assigned; the class never sets it itself.
     */
    int pageNo;
}
