/*
 * Base for screen tests. launch builds an activity through its full setup and records its
 * controller. closeScreens pauses, stops and destroys every recorded controller after each test,
 * so no screen from one test stays alive into the next. Intents first make a round trip through a
 * Parcel, so the activity sees a copy rebuilt from bytes, as on a device.
 */
package com.quavatra.bill;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Starts screens as the platform would, and closes them after each test. */
public abstract class ScreenTestBase {

    private final List<ActivityController<?>> started = new ArrayList<>();

    /** Starts a screen; its intent is parcelled first, as the platform does with extras. */
    protected <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent intent) {
        // A null intent is passed on as null and is not parcelled.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent == null ? null : parcelled(intent)).setup();
        started.add(controller);
        return controller;
    }

    protected <T extends Activity> T start(Class<T> screen, Intent intent) {
        return launch(screen, intent).get();
    }

    protected static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds to the start so createFromParcel reads what writeToParcel just wrote.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
    }
}
