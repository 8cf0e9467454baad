/*
 * Holds six plain ints: a size pair and a patch origin with its width and height, filled in the
 * same argument order by the constructor and set.
 */
package com.artifex.mupdf;

public class PageInfo
{
    public int sizeX, sizeY;
    public int patchX, patchY, patchWidth, patchHeight;
    public PageInfo(int x, int y, int px, int py, int pw, int ph)
    {
        sizeX = x;
        sizeY = y;
        patchX = px;
        patchY = py;
        patchWidth = pw;
        patchHeight = ph;
    }
    /**
     * Overwrites every field in place, so one instance can be reused for new values.
     */
    public void set(int x, int y, int px, int py, int pw, int ph)
    {
        sizeX = x;
        sizeY = y;
        patchX = px;
        patchY = py;
        patchWidth = pw;
        patchHeight = ph;
    }
}
