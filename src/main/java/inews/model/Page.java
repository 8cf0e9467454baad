/*
 * Plain data holder for one page of the site in one orientation, with its name, position,
 * follow-page number, box lists and paid flag; it has no behaviour, so callers keep these fields
 * consistent.
 */
package inews.model;

import java.util.ArrayList;

/**
 * A page of the site in one orientation. Follow pages share the name of their page and count
 * followPageIndex from 1; the page itself has 0.
 */
public class Page {

    /**
     * The leading underscore gives constants that read as false and true, which Java reserves as
     * literals.
     */
    public enum PaidConentType {
        _false, _true
    }

    public String name;
    public int index, followPageIndex;
    public boolean landscape;
    /** The page's boxes, and the boxes used with dynamic links. */
    public ArrayList<Box> mBoxes = new ArrayList<>();
    public ArrayList<Box> mLayoutBoxes = new ArrayList<>();
    /** _false marks a free page. */
    public PaidConentType mPaidContent = PaidConentType._false;
}
