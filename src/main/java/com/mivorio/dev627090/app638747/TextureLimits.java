package com.mivorio.dev627090.app638747;

/**
 * The largest bitmap size the hardware canvas draws, recorded by MaxTextureSizeLinearLayout.
 * Until then it holds 2048, the size every GL device supports.
 */
public final class TextureLimits {
	public static int maxWidth = 2048;
	public static int maxHeight = 2048;

	private TextureLimits() {
	}
}
