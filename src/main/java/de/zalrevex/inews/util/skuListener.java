/*
 * Callback that receives a single price string as its result.
 */
package de.zalrevex.inews.util;

public interface skuListener {
    void onResult(String price);
}
