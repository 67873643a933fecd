package com.norrelix.rfidwedgeservice;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start of the app, run by the README's start command (and left out of the tests): Robolectric
 * creates, starts and resumes MainActivity as Android would, Host plays Android's part for the
 * service, and the main screen is printed and saved as target/screenshots/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.install(app);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity main = controller.get();
        System.out.println("== " + main.getTitle() + " ==");
        print("Opened", main);
        controller.start().postCreate(null).resume().visible();
        // The screen repaints itself every 500 ms.
        Thread.sleep(600);
        Host.run(app);
        print("Refreshed", main);

        View root = main.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File shot = new File("target/screenshots/main.png");
        shot.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + shot.getAbsolutePath());
    }

    private static void print(String when, MainActivity main) {
        System.out.println(when + ": service status: " + ((TextView) main.findViewById(R.id.text_service_status)).getText()
                + " | connection: " + ((TextView) main.findViewById(R.id.app_statustext)).getText());
    }
}
