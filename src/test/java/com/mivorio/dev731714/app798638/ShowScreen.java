/*
 * Launches one activity under Robolectric for inspection: the class named by the screen property,
 * or Activity000 when the property is unset. A single AudioService instance answers every bind to
 * that component. After setup, the start intents the screen queued for AudioService are handed to
 * that same instance before the main looper runs. The screen's visible texts are then printed and
 * its decor view is rendered to target/NAME.png.
 */
package com.mivorio.dev731714.app798638;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): builds the launcher, or the screen named by -Dscreen, as the
 * Android launcher starts it, prints the texts its window shows and writes target/NAME.png. As the
 * host, it binds the screens to AudioService and delivers the intents they send it; the media
 * player is Robolectric's, which plays every source for two seconds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowScreen {

    @Test
    public void show() throws Exception {
        String name = System.getProperty("screen", "Activity000");
        // Class.forName throws when no class of that name exists in this package, and asSubclass
        // throws ClassCastException when the class is not an Activity.
        Class<? extends Activity> screen = Class.forName(getClass().getPackage().getName() + "." + name)
                .asSubclass(Activity.class);
        Application app = RuntimeEnvironment.getApplication();
        // MediaInfo(2000, 0) gives every source a 2000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Any bind to the AudioService component returns this service's binder, so bound calls and
        // delivered start intents reach the same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
        Intent launch = new Intent(Intent.ACTION_MAIN).setClass(app, screen);
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        // The loop drains the queue of started services until it is empty. Intents for other
        // services are taken off and dropped, and only AudioService intents are delivered, each
        // with start id 1.
        for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioService.class.getName().equals(sent.getComponent().getClassName())) {
                service.onStartCommand(sent, 0, 1);
            }
        }
        // Idling runs the work that setup and the start commands posted to the main thread before
        // the window is read.
        shadowOf(Looper.getMainLooper()).idle();
        View window = activity.getWindow().getDecorView();
        System.out.println("== " + name + ": " + activity.getTitle());
        printTexts(window);
        // The size comes from the layout done in setup; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws.
        File png = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + png.getAbsolutePath());
    }

    /**
     * Prints non-empty texts depth-first in child order, and skips any view that is not VISIBLE
     * along with everything inside it.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
