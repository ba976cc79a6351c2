package com.valtavel.ssalmy;

import android.app.Application;

/**
 * The application base that AndromoApplication extends. It adds nothing to Application.
 */
public class AirBopApplication extends Application {
}
