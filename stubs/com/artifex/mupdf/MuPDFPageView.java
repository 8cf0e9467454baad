// Stand-in for the MuPDF viewer's page view (com.artifex.mupdf.MuPDFPageView); the MuPDF
// renderer is not rebuilt. A plain view group, used as a type by inews.model.IMediaBoxesClient.
package com.artifex.mupdf;

import android.content.Context;
import android.widget.FrameLayout;

public class MuPDFPageView extends FrameLayout {

	public MuPDFPageView(Context context) {
		super(context);
	}
}
