package com.mivorio.dev627090.app638747;

import android.app.Application;

/**
 * Stand-in for the AirBop push SDK's application base class: a plain Application, no push service.
 */
public class AirBopApplication extends Application {
}
