package com.flurry.android;

import android.content.Context;

/*
    Stand-in for the outside analytics library, which no registry serves. It has only the members
    the app calls, under the names the app calls them. It keeps what it is given and sends nothing.
*/
public final class a {

    /** The app's listener, told when the session has started. */
    public interface SessionListener {
        void onSessionStarted();
    }

    /** The settings the app fills in before starting the session. */
    public static final class a_2 {
        public static SessionListener a;
        public boolean b;
        public int c;
        public long d;
        public boolean e;
        public boolean f;
        public int g;
        public long h;
    }

    static String version;
    static String apiKey;
    static Context context;
    static SessionListener listener;
    static final a_2 settings = new a_2();

    private a() {
    }

    public static void a(String libraryVersion) {
        version = libraryVersion;
    }

    /** Keeps the settings and the key, then tells the listener the (local) session has started. */
    public static void a(SessionListener sessionListener, boolean b, int c, long d, boolean e, boolean f, int g,
            long h, Context appContext, String key) {
        listener = sessionListener;
        settings.b = b;
        settings.c = c;
        settings.d = d;
        settings.e = e;
        settings.f = f;
        settings.g = g;
        settings.h = h;
        context = appContext.getApplicationContext();
        apiKey = key;
        if (listener != null) {
            listener.onSessionStarted();
        }
    }
}
