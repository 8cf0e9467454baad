package cz.galrirex.inewshd;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * Just styles {@link EllipsizingTextView} to
 * have multiple lines of text and ellipsize start at the end of the text.
 * 
 */
public class StyledEllipsizingTextView extends EllipsizingTextView {

	public StyledEllipsizingTextView(Context context) {
		this(context, null);
	}

	public StyledEllipsizingTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StyledEllipsizingTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		// Text wraps over several lines instead of one, and whatever does not fit is cut with an
		// ellipsis at the end.
		setSingleLine(false);
		setEllipsize(TextUtils.TruncateAt.END);
	}

}
