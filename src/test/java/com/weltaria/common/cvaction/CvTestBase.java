/*
 * Base class for Robolectric tests of CvActivity. start brings up the local server, builds and
 * sets up the activity with a cvId extra, and waits until its cvHelper has data. It fills the act,
 * ctl and h fields, so it must run before any other helper. run, press and the view, text and
 * dialog helpers then drive the action handler and read the result, idling the main looper after
 * each action so that posted work has run before assertions.
 */
package com.weltaria.common.cvaction;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.weltaria.stubs.AppServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/** A CvActivity started by intent against the stand-in server. */
abstract class CvTestBase {
    ActivityController<CvActivity> ctl;
    CvActivity act;
    CvActionHandler h;

    void start(int cvId) throws Exception {
        AppServer.startDefault();
        ctl = Robolectric.buildActivity(CvActivity.class, new Intent().putExtra("cvId", cvId)).setup();
        act = ctl.get();
        h = act.actionHandler;
        until(() -> act.cvHelper.hasData());
    }

    /** Runs the main looper until done holds, while loads finish on their threads. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // Polls at most 500 times with a 10 ms sleep, about five seconds, then asserts, so a load
        // that never finishes fails the test instead of hanging it.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    void run(int viewId, String action) {
        h.runActions(act.findViewById(viewId), action);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void press(int button) {
        dlg().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    <T> T v(int id) {
        // The cast is unchecked: a wrong view type shows up as a ClassCastException where the
        // caller assigns the result.
        return (T) act.findViewById(id);
    }

    String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    static AlertDialog dlg() {
        // press and msg both act on the most recently shown dialog, whichever screen opened it.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String msg() {
        return shadowOf(dlg()).getMessage().toString();
    }
}
