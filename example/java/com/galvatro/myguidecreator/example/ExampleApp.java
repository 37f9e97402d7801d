package com.galvatro.myguidecreator.example;

import android.app.Application;

import com.galvatro.myguidecreator.MyGuideSDK;

/**
 * The example host app: it initializes the SDK with the stand-in organisation's keys
 * (stubs/server/data/guides.json).
 */
public class ExampleApp extends Application {
    public static final String ORGANIZATION_KEY = "exampleorg-key-7f3a9c21";
    public static final String SECRET_KEY = "exampleorg-secret-5d8e2b64c1";

    @Override
    public void onCreate() {
        super.onCreate();
        MyGuideSDK.initialize(this, ORGANIZATION_KEY, SECRET_KEY);
    }
}
