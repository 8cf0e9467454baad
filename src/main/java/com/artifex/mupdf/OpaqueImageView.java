/*
 * Tells Android the view is opaque, so nothing behind it is drawn; only the Context constructor
 * exists, so XML inflation cannot create it.
 */
package com.artifex.mupdf;

import android.content.Context;
import android.widget.ImageView;

/**
 * The ImageView that shows the rendered PDF page under the overlay layers. The page fills it
 * completely, so it tells the view system it is opaque and nothing behind it needs drawing.
 */
public class OpaqueImageView extends ImageView {

	public OpaqueImageView(Context context) {
		super(context);
	}

	@Override
	public boolean isOpaque() {
		return true;
	}
}
