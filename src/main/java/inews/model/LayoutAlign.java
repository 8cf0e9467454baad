/*
 * Holds the four edge values as strings, an optional margin and a LinearLayout orientation, which
 * is vertical by default.
 */
package inews.model;

import android.widget.LinearLayout;

public class LayoutAlign {
    public String left, top, right, bottom;
    /**
     * A value of -1 marks a margin that was never set; the no-argument and four-string
     * constructors keep it.
     */
    public static final float MARGIN_NOT_DEFINED=-1f;
    public float margin=MARGIN_NOT_DEFINED;
    public int orientation = LinearLayout.VERTICAL;
    public LayoutAlign(){}

    public LayoutAlign(String left,String top,String right,String bottom){
        this.left=left;this.top=top;this.right=right;this.bottom=bottom;
    }

    public LayoutAlign(String left,String top,String right,String bottom, int margin,int orientation){
        this.left=left;this.top=top;this.right=right;this.bottom=bottom;
        this.margin=margin;
        this.orientation=orientation;
    }

    @Override
    public String toString(){
        // Prints left, right, top, bottom, which differs from the constructors' left, top, right,
        // bottom order.
        return left + " " + right + " " + top + " " + bottom+" margin="+margin+", orient="+orientation;
    }
}
