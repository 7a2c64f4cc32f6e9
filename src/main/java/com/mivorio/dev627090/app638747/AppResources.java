/*
 * Exposes the generated AspectRatioImageView styleable array under one fixed name inside a nested
 * class, and neither class can be instantiated.
 */
package com.mivorio.dev627090.app638747;

/**
 * Resource ids handed to the custom views.
 */
public final class AppResources {
	private AppResources() {
	}

	public static final class StyleableAttrs {
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

		private StyleableAttrs() {
		}
	}
}
