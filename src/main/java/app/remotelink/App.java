package app.remotelink;

import android.app.Application;

/** Prepares Link before MainActivity opens. */
public class App extends Application { @Override public void onCreate(){super.onCreate();Link.init(this);} }
