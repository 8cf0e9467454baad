/*
 * A rectangle given by position x, y and size w, h as floats.
 */
package inews.model;

import cz.galrirex.inewshd.Tools;

public class Size
{
    public float x;
    public float y;
    public float w;
    public float h;

    public Size() {}

    public Size(int x, int y, int w, int h) {
        this.x = x;  this.y = y;  this.w = w;  this.h = h;
    }

    public String toString() { return x+" "+ y+" "+ w+" "+ h;}

	/**
	 * Returns a new Size, leaving this one unchanged: x and w are scaled against base_w, and y and
	 * h against base_h, through Tools.percent.
	 */
	public Size percentizeSelf(int base_w, int base_h)
    {
        Size size = new Size();
        size.x = Tools.percent(x, base_w);
        size.y = Tools.percent(y, base_h);
		size.w = Tools.percent(w, base_w);
		size.h = Tools.percent(h, base_h);
		return size;
	}
}
