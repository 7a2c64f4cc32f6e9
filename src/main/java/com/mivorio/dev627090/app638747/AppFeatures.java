/*
 * Keeps a single AppFeatures in a nested holder class, which the JVM initializes on the first read
 * of Holder.INSTANCE, and the private constructor stops any other instance being made.
 */
package com.mivorio.dev627090.app638747;

/**
 * The app's feature singleton, created at startup.
 */
public final class AppFeatures {
	private AppFeatures() {
	}

	static final class Holder {
		static final AppFeatures INSTANCE = new AppFeatures();
	}
}
