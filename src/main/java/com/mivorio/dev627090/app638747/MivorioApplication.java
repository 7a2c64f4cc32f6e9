/*
 * Installs multidex in attachBaseContext so its classes are available before onCreate. onCreate
 * stores the Resources and the application Context in static fields for getAppContext, then forces
 * creation of the feature and service holder singletons and initializes AdManager.
 */
package com.mivorio.dev627090.app638747;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.leakcanary.RefWatcher;

public class MivorioApplication extends AirBopApplication {
	private static Resources resources;
	private static Context appContext;
	private RefWatcher refWatcher;
	public static Context getAppContext() {
		return appContext;
	}
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		android.support.multidex.MultiDex.install(this);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Leak watching is disabled, with the DISABLED watcher instance kept in the field.
		this.refWatcher = RefWatcher.DISABLED;
		MivorioApplication.resources = getResources();
		MivorioApplication.appContext = getApplicationContext();
		// Touch the singletons so they are created at startup
		AppFeatures features1 = AppFeatures.Holder.INSTANCE;
		AppFeatures features2 = AppFeatures.Holder.INSTANCE;
		AppFeatures features3 = AppFeatures.Holder.INSTANCE;
		AppFeatures features4 = AppFeatures.Holder.INSTANCE;
		AdManager.init();
		AppServices services1 = AppServices.Holder.INSTANCE;
		AppServices services2 = AppServices.Holder.INSTANCE;
	}
}
