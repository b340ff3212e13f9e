/*
 * Drives one scripted session through Device. After launch it reads the steps file line by line
 * and maps each command to a click, a picker value, a notification action, a dialog button, a
 * clock advance, a player callback or a system broadcast. After each step it settles the loopers
 * and prints the resulting state. Blank lines and lines starting with # are skipped, and quit ends
 * the run even if more lines follow. Without the steps property only the launch state is printed,
 * and each step's screenshot overwrites the same file.
 */
package com.calteto.m7c9eca69a;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the app with Robolectric as the host, doing the device's part and no more (see Device).
 * Run as `mvn -q test -Dtest=AppRun -Dsteps=FILE` with the station stand-in running; it opens MainActivity
 * with the launcher's intent, then follows the lines of FILE: tap ID, pick ID N, notify TITLE, ok, wait S,
 * cut, error, call, offline, quit. After each it prints the notification and the screen's visible texts and
 * list rows, and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
    /**
     * A fresh Device resets the shared ConfigSingleton, so each run starts with no player and no
     * playback requested.
     */
    private final Device device = new Device();

    @Test
    public void run() throws Exception {
        device.launch();
        show("launch");
        String steps = System.getProperty("steps");
        if (steps == null) {
            return;
        }
        for (String line : Files.readAllLines(Paths.get(steps))) {
            // Split into at most two parts so the argument keeps its inner spaces: "notify Song
            // History" gives command notify and argument "Song History".
            String[] words = line.trim().split("\\s+", 2);
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            step(words[0], words.length > 1 ? words[1] : "");
            show(line.trim());
            if (words[0].equals("quit")) {
                return;
            }
        }
    }

    private View view(String name) {
        // Looks the id up by resource name, so step files name views as the layouts do, for
        // example playBtn.
        int id = device.app.getResources().getIdentifier(name, "id", device.app.getPackageName());
        return device.activity.get().findViewById(id);
    }

    private void step(String command, String argument) throws Exception {
        switch (command) {
            case "tap":
                view(argument).performClick();
                break;
            case "pick":
                String[] picked = argument.split("\\s+");
                ((NumberPicker) view(picked[0])).setValue(Integer.parseInt(picked[1]));
                break;
            case "notify":
                // Every action whose title matches is sent, so two actions with the same title
                // both fire; when none matches, nothing happens.
                for (Notification.Action action : device.notification().actions) {
                    if (action.title.toString().equals(argument)) {
                        action.actionIntent.send();
                    }
                }
                break;
            case "ok":
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                break;
            case "wait":
                // Advances the clock one second at a time through Device.pass, so timers and posts
                // that fall due in that span run.
                device.pass(Integer.parseInt(argument));
                break;
            case "cut":
                // Simulates the stream ending, which the app treats as a cut while playback is
                // requested.
                device.player.invokeCompletionListener();
                break;
            case "error":
                // Fires the player's error listener, which the app reports as a connection error.
                device.player.invokeErrorListener(1, -1004);
                break;
            case "call":
                device.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                        .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
                break;
            case "offline":
                // With no active network set, the app's receiver finds the device offline when the
                // connectivity broadcast arrives.
                shadowOf((ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
                device.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                break;
            case "quit":
                if (device.service != null) {
                    // Calls the service as when the user swipes the app away from recent tasks.
                    device.service.get().onTaskRemoved(new Intent());
                    // The service kills its process there, so no onDestroy follows.
                    device.service = null;
                }
                break;
            default:
                System.out.println("unknown line: " + command);
        }
        // Settled both before and after the pause, so work that other threads post during the
        // sleep also runs, along with any service or activity starts it asks for.
        device.settle();
        // The image loader's threads and the service's threads answer in real time.
        Thread.sleep(300);
        device.settle();
    }

    /**
     * Prints the notification, the visible texts and any open dialog, then renders the activity's
     * window to a PNG at its current size.
     */
    private void show(String line) throws Exception {
        System.out.println("== " + line);
        Notification notification = device.notification();
        if (notification == null) {
            System.out.println("notification: none");
        } else {
            System.out.println("notification: title \"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + "\", text \"" + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + "\", info \"" + device.info() + "\", actions [" + device.actions() + "]");
        }
        View root = device.activity.get().getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("screen:" + texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            StringBuilder dialogTexts = new StringBuilder();
            collect(dialog.getWindow().getDecorView(), dialogTexts);
            System.out.println("dialog:" + dialogTexts);
        }

        // Sized from the decor view's laid-out size; the quality argument of 100 has no effect
        // because PNG is lossless.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Walks visible views depth-first, so a hidden group hides all of its children too. List rows
     * are rebuilt from the adapter, one per item, so rows scrolled out of view are listed as well.
     * Non-empty texts appear in brackets, including button labels, since Button is a TextView.
     */
    private void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                StringBuilder row = new StringBuilder();
                collect(list.getAdapter().getView(i, null, list), row);
                texts.append("\n  row:").append(row);
            }
            texts.append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
    }
}
