/*
 * Test helpers that reset the app's static fields, launch the app through its splash screen, and
 * drive the latest dialog. Robolectric builds a fresh application for each test but leaves static
 * fields as they were, so launch calls newProcess first. Every helper that clicks then idles the
 * main looper for zero seconds, running posted work without moving the clock, so the assertions
 * that follow see the result.
 */
package com.zalvafen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Starts the app from its launcher as a new process would, and reads its dialogs. */
final class Screen {

    /** The main screen's controller, from the last launch. */
    static ActivityController<MainActivity> controller;

    private Screen() {
    }

    /** A new process: the static state the app keeps is back at its start; stored preferences stay. */
    static void newProcess() {
        // Every static field the app reads must be listed here; otherwise it carries over from an
        // earlier test and changes what later tests see.
        App.initialized = 0;
        App.authorized = true;
        App.functional = false;
        App.trialExpired = false;
        App.trialRunning = false;
        App.trialSecondsLeft = 60;
        App.trialPromptSeconds = 300;
        App.extensionCount = 0;
        MainActivity.viewHelper = null;
        MainActivity.trialLaunchCount = 0;
        MainActivity.trialEnded = 0;
        MainActivity.welcomeShown = false;
        CallStateListener.instanceCreated = false;
        Zalvafen.started = false;
        Zalvafen.mScheduled = false;
        AssetHandler.profileCount = 0;
        HelpActivity.selectedView = null;
    }

    /** Starts a new process from the launcher and returns the main screen after the splash. */
    static MainActivity launch() {
        newProcess();
        final Context context = RuntimeEnvironment.getApplication();
        final Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The splash posts the start of the main screen, and two idle seconds let that fire before
        // its intent is read.
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        idle(2);
        final Intent main = shadowOf(splash).getNextStartedActivity();
        // Stored in controller so tests can pause or recreate this activity.
        controller = Robolectric.buildActivity(MainActivity.class, main).setup();
        return controller.get();
    }

    static String text(final Activity activity, final int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(final View root, final int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void click(final Activity activity, final int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    /**
     * Runs every task due within the given seconds and moves the looper clock that far; zero runs
     * only what is already due.
     */
    static void idle(final int seconds) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * The cast fails if the latest dialog is a plain Dialog, such as the offset dialog, so those
     * are read through ShadowDialog instead.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static String title() {
        return shadowOf(dialog()).getTitle().toString();
    }

    static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    static void press(final int button) {
        dialog().getButton(button).performClick();
        idle(0);
    }

    /**
     * Clicks a list item by its position and runs what the click posts.
     */
    static void pick(final int item) {
        shadowOf(dialog()).clickOnItem(item);
        idle(0);
    }
}
