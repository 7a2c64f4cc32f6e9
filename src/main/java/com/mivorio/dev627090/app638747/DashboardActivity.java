package com.mivorio.dev627090.app638747;

/**
 * Base of the app's root screens: they have no parent to go Up to.
 */
public abstract class DashboardActivity extends MivorioActivity {
}
