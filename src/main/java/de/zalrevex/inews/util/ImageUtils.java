/*
 * Crops a bitmap to the aspect ratio of a target view and shows the result, either as an
 * ImageView's image or as a View's background. When the view is relatively wider than the bitmap,
 * the top strip of matching height is kept. When the view is narrower, a centred strip of matching
 * width is kept. If creating the crop runs out of memory, each public cropper runs System.gc(),
 * retries once and then gives up, showing an out-of-memory toast when a context is at hand. The
 * ImageView variant hands its result to setImageOnUiThread, which posts it through the given
 * Activity or sets it directly when none is given.
 */
package de.zalrevex.inews.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import cz.galrirex.inewshd.R;

public class ImageUtils {

    public static void fitImageBitmap(ImageView imageView, Bitmap b) {
       // Passes no Activity, so the bitmap is set on the calling thread and an out-of-memory
       // failure shows no toast; call it from the UI thread.
       fitImageBitmap(imageView, b, null);
    }

    public static void fitImageBitmap(ImageView imageView, Bitmap b, Activity activity) {

        if (imageView == null || imageView.getLayoutParams() == null)
            return;

        try {
            // Sizes come from the layout params, not the measured view, so they must be exact
            // pixel sizes. A zero size leads createBitmap to throw IllegalArgumentException (both
            // zero divide by zero, ArithmeticException), which is caught below and only printed.
            int h = imageView.getLayoutParams().height;
            int w = imageView.getLayoutParams().width;
            double imageRatio = (double) b.getWidth() / b.getHeight();
            // Worked case, top crop: a 1000x1000 bitmap in a 400x200 view gives 2.0 >= 1.0, so
            // fittedHeight = 1000*200/400 = 500 and the top 1000x500 part is shown.
            if ((double) w / h >= imageRatio) {
                // do not shrink image and crop image to fit image view ratio
                int fittedHeight = (b.getWidth() * h) / w;
                if (fittedHeight > b.getHeight()) {
                    // there is not enough source image height
                    setImageOnUiThread(imageView, b, activity);
                } else {
                    try {
                        setImageOnUiThread(imageView, Bitmap.createBitmap(b, 0, 0, b.getWidth(), fittedHeight), activity);
                    } catch (OutOfMemoryError e) {
                        // Frees unreferenced memory before the single retry; if the retry also
                        // fails, the view keeps whatever it showed before.
                        System.gc();
                        try {
                            setImageOnUiThread(imageView, Bitmap.createBitmap(b, 0, 0, b.getWidth(), fittedHeight), activity);
                        }
                        catch (OutOfMemoryError ee) {
                            if (activity != null)
                                Toast.makeText(activity, activity.getString(R.string.error_oom), Toast.LENGTH_SHORT).show();
                        }
                    }

                }
            } else {
                // image is too wide, we should crop it by width to fit image view ratio
                int width = (b.getHeight() * w/h) /2;
                // Worked case, centre crop: a 1000x500 bitmap in a 300x300 view gives width =
                // (500*300/300)/2 = 250 and start = 500-250 = 250, so columns 250 to 749 are kept,
                // a 500x500 square.
                int start =(b.getWidth()/2) - width;

                try {
                    setImageOnUiThread(imageView, Bitmap.createBitmap(b, start, 0, width*2, b.getHeight()), activity);
                } catch (OutOfMemoryError e) {
                    System.gc();
                    try {
                        setImageOnUiThread(imageView, Bitmap.createBitmap(b, start, 0, width * 2, b.getHeight()), activity);
                    }
                    catch (OutOfMemoryError ee) {
                        if (activity != null)
                            Toast.makeText(activity, activity.getString(R.string.error_oom), Toast.LENGTH_SHORT).show();
                    }
                }

            }

        }
        catch (IllegalArgumentException | NullPointerException | ArithmeticException e) {
            e.printStackTrace();
        }

    }

    /**
     * Without an Activity the bitmap is applied on the current thread, so the caller must already
     * be on the UI thread; a null bitmap is then skipped and any exception is only logged. With an
     * Activity the update is queued through runOnUiThread, which runs it at once when the caller
     * is already on the UI thread.
     */
    private static void setImageOnUiThread(final ImageView imageView, final Bitmap b, Activity activity) {

        if (activity == null) {
            if (b != null) {
                try {
                    imageView.setImageBitmap(b);
                } catch (Exception e) {
                    LogUtils.e("ImageUtils setImageOnUiThread Exception: " + e.getMessage());
                }
            }
        }
        else {
            activity.runOnUiThread(() -> imageView.setImageBitmap(b));
        }
    }

    public static void fitImageBitmapBackground(Context context, View imageView, Bitmap b) {

        // Uses the measured size, unlike fitImageBitmap's layout params, so before the view has
        // been laid out both are 0 and the method does nothing.
        int h = imageView.getHeight();
        int w = imageView.getWidth();
        if (h != 0 && w !=0) {
            double imageRatio = (double) b.getWidth() / b.getHeight();
            if ((double) w / h >= imageRatio) {
                // do not shrink image and crop image to fit image view ratio
                int fittedHeight = (b.getWidth() * h) / w;
                if (fittedHeight > b.getHeight()) {
                    // there is not enough source image height
                    imageView.setBackground(new BitmapDrawable(context.getResources(), b));
                } else {
                    try {
                        Bitmap fitted = Bitmap.createBitmap(b, 0, 0, b.getWidth(), fittedHeight);
                        // The crop becomes the View's background drawable, which is stretched to
                        // the view's bounds rather than set as image content.
                        imageView.setBackground(new BitmapDrawable(context.getResources(), fitted));
                    } catch (OutOfMemoryError e) {
                        System.gc();
                        try {
                            Bitmap fitted = Bitmap.createBitmap(b, 0, 0, b.getWidth(), fittedHeight);
                            imageView.setBackground(new BitmapDrawable(context.getResources(), fitted));
                        }
                        catch (OutOfMemoryError ee) {
                            if (context != null)
                                Toast.makeText(context, context.getString(R.string.error_oom), Toast.LENGTH_SHORT).show();
                        }
                    }

                }
            } else {
                // image is too wide, we should crop it by width to fit image view ratio
                int width = (b.getHeight() * w/h) /2;
                // Same centred-crop arithmetic as in fitImageBitmap, but applied to the measured
                // size.
                int start =(b.getWidth()/2) - width;
                try {
                    Bitmap cropped = Bitmap.createBitmap(b, start, 0, width*2, b.getHeight());
                    imageView.setBackground(new BitmapDrawable(context.getResources(), cropped));
                } catch (OutOfMemoryError e) {
                    System.gc();
                    try {
                        Bitmap cropped = Bitmap.createBitmap(b, start, 0, width*2, b.getHeight());
                        imageView.setBackground(new BitmapDrawable(context.getResources(), cropped));
                    }
                    catch (OutOfMemoryError ee) {
                        if (context != null)
                            Toast.makeText(context, context.getString(R.string.error_oom), Toast.LENGTH_SHORT).show();
                    }
                }
            }

        }

    }


}
