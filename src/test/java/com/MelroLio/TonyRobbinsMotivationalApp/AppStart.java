/*
 * Builds a ServiceHost from every service the manifest declares, resolves which activity to open,
 * and drives that activity through setup and visibility before reading its window. Between
 * start-up and inspection the host is drained in fifty rounds, with a 20 ms sleep after each, so
 * service work the activity started gets about one second to finish. The decor view is then walked
 * once for texts and drawn once into a bitmap, so both show the same settled state.
 */
package com.MelroLio.TonyRobbinsMotivationalApp;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (see README): opens the manifest's launcher activity, or the one named by
 * -Dactivity, with the app's services joined by ServiceHost, lets it settle, prints the texts its
 * window shows and writes a screenshot to target/start.png. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without GET_SERVICES the package info leaves its services array unfilled, and the class
        // array below could not be sized.
        ServiceInfo[] infos = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SERVICES).services;
        // Java cannot create a generic array directly, so a raw Class array is cast, and the
        // method suppresses the unchecked warning.
        Class<? extends Service>[] services = new Class[infos.length];
        for (int i = 0; i < infos.length; i++) {
            // The manifest holds fully qualified class names, so Class.forName loads each service
            // as declared.
            services[i] = (Class<? extends Service>) Class.forName(infos[i].name);
        }
        ServiceHost host = new ServiceHost(services);
        String name = System.getProperty("activity");
        // An absent or empty property selects the launcher; otherwise the name is relative to the
        // package, so -Dactivity=Podcast39100 opens
        // com.MelroLio.TonyRobbinsMotivationalApp.Podcast39100.
        Intent intent = name == null || name.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, app.getPackageName() + "." + name);
        // Robolectric builds an activity from its class, so the class is loaded from whichever
        // intent was chosen.
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
        for (int i = 0; i < 50; i++) {
            host.drain();
            Thread.sleep(20);
        }

        View window = activity.getWindow().getDecorView();
        System.out.println("== " + cls.getSimpleName());
        printTexts(window);
        // The bitmap takes the laid-out decor size; createBitmap rejects a width or height of
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    /**
     * Pre-order walk; returning on a hidden view also skips its whole subtree, whether it is
     * INVISIBLE or GONE.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and other TextView subclasses print too; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
