/*
 * Keeps a single AppServices in a nested holder class, which the JVM initializes on the first read
 * of Holder.INSTANCE, and the private constructor stops any other instance being made.
 */
package com.mivorio.dev627090.app638747;

/**
 * The app's services singleton, created at startup.
 */
public final class AppServices {
	private AppServices() {
	}

	static final class Holder {
		static final AppServices INSTANCE = new AppServices();
	}
}
