package com.zenlatix.hor;

import android.app.Application;

/**
 * The app's Application: hands its context to NetworkUtils, whose callers have none to pass.
 */
public class AudioplayerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.init(this);
    }
}
