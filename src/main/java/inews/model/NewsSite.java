/*
 * Pages live in one flat list, where a page is identified by its name and orientation. Its follow
 * pages share that name and carry followPageIndex 1, 2 and so on, while the main page has 0. Each
 * lookup scans the whole list, and a null name never matches.
 */
package inews.model;

import java.util.ArrayList;

/**
 * The site: its pages in both orientations, with their follow pages.
 */
public class NewsSite {

    public ArrayList<Page> pages = new ArrayList<>();

    /**
     * The page (not a follow page) of that name in that orientation; with anyOrientation a page
     * of the other orientation is taken when the asked one is missing. Null when absent.
     */
    public Page getPage(String name, boolean landscape, boolean anyOrientation) {
        Page other = null;
        for (Page p : pages) {
            if (p.followPageIndex != 0 || name == null || !name.equals(p.name))
                continue;
            if (p.landscape == landscape)
                return p;
            // The first page found in the other orientation is remembered, but the scan goes on in
            // case the requested orientation appears later.
            if (other == null)
                other = p;
        }
        return anyOrientation ? other : null;
    }

    /**
     * Counts follow pages 1, 2 and so on up to the first missing index, so indices 1, 2 and 4 give
     * 2; each step rescans the list.
     */
    public int getFollowPagesCount(String name, boolean landscape) {
        int n = 0;
        while (getFollowPage(name, landscape, n) != null)
            n++;
        return n;
    }

    /** The i-th follow page (i from 0, followPageIndex i+1) in that orientation; null past the end. */
    public Page getFollowPage(String name, boolean landscape, int i) {
        for (Page p : pages) {
            if (p.followPageIndex == i + 1 && p.landscape == landscape && name != null && name.equals(p.name))
                return p;
        }
        return null;
    }
}
