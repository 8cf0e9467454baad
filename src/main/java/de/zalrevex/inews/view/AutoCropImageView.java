package de.zalrevex.inews.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView that crops each bitmap to the aspect ratio of its layout params, keeping the top edge
 * or centering horizontally.
 */
public class AutoCropImageView extends androidx.appcompat.widget.AppCompatImageView {

    int mHeight = -1;
    int mWidth = -11;
    Bitmap mBitmap = null;
    public AutoCropImageView(Context context) {
        super(context);
        this.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                mWidth = right - left;
                mHeight = bottom - top;
                if (mBitmap != null) {
                    setImageBitmap(mBitmap);
                }
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // The image gets cropped to the aspect ratio of this ImageView, again on each layout change.
        mBitmap = bm;

        // Here you get the available width & height of your ImageView
        // (as it is set by the LayoutParams of your XML layout).
        // Make sure the width/height is >= 1, as we later do a division by
        // it...
        int nH = Math.max(1, getLayoutParams().height);
        // Layout params must be set before a bitmap is assigned. MATCH_PARENT and WRAP_CONTENT are
        // negative and clamp to 1 here.
        int nW = Math.max(1, getLayoutParams().width);

        // Get the desired aspect ratio, width divided by height.
        float desAspect = (float) nW / (float) nH;
        // get the source aspect ratio, width divided by height
        float srcAspect = (float) bm.getWidth() / (float) bm.getHeight();

        // now we determine if our desired aspect ratio is "wider" or
        // "taller" than the source image
        if (desAspect >= srcAspect) {
            // if it is "more landscape" than our source image, we show all of
            // the width of the source image,
            // thus our cutting factor is the desired height, we cut off the
            // bottom of the source image.
            int clipW = bm.getWidth();
            // Height that keeps the full source width at the target ratio, e.g. a 1000 px wide
            // bitmap and a 200x100 target give 500; if that exceeds the bitmap height, it is shown
            // uncropped.
            int crop_clipH = bm.getWidth() * nH / nW;
            if (crop_clipH > bm.getHeight()) {
                super.setImageBitmap(bm);
            } else {
            	try
            	{
            		super.setImageBitmap(Bitmap.createBitmap(bm, 0, 0,
                        clipW, crop_clipH));
            	}
            	catch(OutOfMemoryError ex)
            	{
            		// After an OutOfMemoryError the crop is tried once more; if that fails too,
            		// the previous image stays.
            		System.gc();
            		// now we try again
            		try
            		{
            			super.setImageBitmap(Bitmap.createBitmap(bm, 0, 0,
                        clipW, crop_clipH));
            		}
            		catch(OutOfMemoryError xx)
            		{
            			xx.printStackTrace();
            		}
            	}
            }
        } else {
            // the desired aspect ratio is "taller" than the source image,
            // we show all of the hight of the source image, thus our cutting
            // factor is the desired width.
            int clipH = bm.getHeight();
            // Half the crop width, so the window is centered, e.g. a 1000x600 bitmap and a 100x100
            // target give 300, clipX 200 and a width of 600.
            int crop_clipW = bm.getHeight() * nW / nH / 2;
            int clipX = bm.getWidth() / 2 - crop_clipW;

            try {
                super.setImageBitmap(Bitmap.createBitmap(bm, clipX, 0,
                        crop_clipW * 2, clipH));
            }
            catch(OutOfMemoryError ex)
            {
            	System.gc();
            	
            	// now we try again
        		try
        		{
        			super.setImageBitmap(Bitmap.createBitmap(bm, clipX, 0,
        					crop_clipW * 2, clipH));
        		}
        		catch(OutOfMemoryError xx)
        		{
        			xx.printStackTrace();
        		}
            	
            }
        }
    }
}
