// Stand-in for the Millennial Media SDK (com.millennialmedia.internal.AdPlacement), which no registry serves.
// Only the display options of an interstitial are used.
package com.millennialmedia.internal;

public class AdPlacement {

	public static class DisplayOptions {

		public boolean immersive;

		public DisplayOptions setImmersive(boolean immersive) {
			this.immersive = immersive;
			return this;
		}

		@Override
		public String toString() {
			return "DisplayOptions{immersive=" + immersive + "}";
		}
	}
}
