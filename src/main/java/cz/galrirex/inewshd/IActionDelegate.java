/*
 * Callback contract for article and PDF box taps, plus a context identifier.
 */
package cz.galrirex.inewshd;

import inews.model.Box;
import inews.model.Item;
import inews.model.QueryData;

public interface IActionDelegate
{
    public void articleClicked(Box box, Item item, QueryData qd);

    public void pdfBoxClicked(Box box, Item item);

    public int getContextID();
}
