/*
 * The cut is made lazily. setText, setMaxLines and size changes only mark it stale, and the next
 * onDraw measures fullText with a StaticLayout and sets the shortened text. settingCut tells
 * setText that a call comes from cut, so fullText keeps the uncut text.
 */
package cz.galrirex.inewshd;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A multi-line TextView that cuts text which does not fit (maxLines, or else the view's height)
 * at the end of the last visible line and appends an ellipsis. The full text is kept, so the cut
 * is made again when the size changes.
 */
public class EllipsizingTextView extends TextView {

	private static final String ELLIPSIS = "\u2026";

	// No initialisers: TextView's constructor already calls setText.
	private CharSequence fullText;
	private boolean settingCut;
	private boolean stale;

	public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		if (!settingCut) {
			fullText = text;
			stale = true;
		}
		super.setText(text, type);
	}

	@Override
	public void setMaxLines(int maxLines) {
		super.setMaxLines(maxLines);
		stale = true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		stale = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (stale) {
			stale = false;
			cut();
		}
		super.onDraw(canvas);
	}

	private void cut() {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int lines = getMaxLines();
		// Without a real maxLines (unset reads as Integer.MAX_VALUE), the count comes from the
		// inner height: 200 px with 48 px lines gives 4 lines.
		if (lines == Integer.MAX_VALUE || lines <= 0)
			lines = (getHeight() - getPaddingTop() - getPaddingBottom()) / Math.max(1, getLineHeight());
		if (fullText == null || width <= 0 || lines <= 0)
			return;

		String text = fullText.toString();
		Layout layout = layout(text, width);
		if (layout.getLineCount() > lines) {
			// getLineEnd(lines - 1) is the end of the last allowed line. With lines = 3 the text
			// is kept through the end of the third line, whose index is 2.
			text = text.substring(0, layout.getLineEnd(lines - 1)).trim();
			// Drop words (or characters of one long word) until the ellipsis fits too.
			while (text.length() > 0 && layout(text + ELLIPSIS, width).getLineCount() > lines) {
				int space = text.lastIndexOf(' ');
				// A space at index 0 is not used as a break. In that case, or with no space at
				// all, one character is dropped.
				text = (space > 0 ? text.substring(0, space) : text.substring(0, text.length() - 1)).trim();
			}
			text += ELLIPSIS;
		}
		// The text is set only when it differs from what is shown.
		if (!text.contentEquals(getText())) {
			settingCut = true;
			try {
				setText(text);
			} finally {
				settingCut = false;
			}
		}
	}

	private Layout layout(String text, int width) {
		return new StaticLayout(text, getPaint(), width, Layout.Alignment.ALIGN_NORMAL,
				getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
	}
}
