/*
 * Plain data for one interstitial: its id, placement within a publication, landing target and
 * per-device variants.
 */
package inews.model;

public class Interstitial {
	public String adid;
	public int page;
	public String paper, section, title, position, edition, publication;
	public boolean isBehind, pageIsReaded;
	public String landing;
	public String tabletLandscape, tabletPortrait, smartphonePortrait, smartphoneLandscape;
}
