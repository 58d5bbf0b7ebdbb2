/*
 * Prepares Robolectric as ScreenTest does, with a fixed media duration and AudioService's binder
 * answering bindService. It then resolves the screen class from the screen system property and
 * drives it to visible. After idling the main looper it draws the decor view into a bitmap and
 * saves it as a PNG under target. Finally it prints the shown toolbar titles and non-empty texts
 * in depth-first order.
 */
package com.welnobex.hadroh.ramadhan.offline.terbaru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start command, not a test: launches one launcher screen under Robolectric (the app's host here),
 * writes a PNG of its window to target/<screen>.png and prints the texts it shows.
 * Run: mvn -q test -Dtest=StartApp [-Dscreen=Audio513092|Audio513460|Audio513567]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The host's part: Robolectric's MediaPlayer plays nothing, it needs a duration for each source.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // 180000 ms for every source, which the screen shows as 3:00.
                return new ShadowMediaPlayer.MediaInfo(180000, 0);
            }
        });
        // and it does not create bound services: hand the screens AudioService's binder as the system would.
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent(app, AudioService.class)));
        // Without -Dscreen, Audio513092 is used.
        String screen = System.getProperty("screen", "Audio513092");
        Class<? extends Activity> type =
                Class.forName(StartApp.class.getPackage().getName() + "." + screen).asSubclass(Activity.class);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(StartApp.class.getPackage().getName(), type.getName());
        // visible() attaches the window so the decor view is measured and laid out; createBitmap
        // below needs its width and height above zero.
        Activity activity = Robolectric.buildActivity(type, launch)
                .create().start().postCreate(null).resume().visible().get();
        // Runs work the screen posted during startup before it is drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        // Real pixels depend on the NATIVE graphics mode set on the class; ARGB_8888 keeps full
        // colour and alpha.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", screen + ".png");
        // PNG is lossless, so the quality value 100 has no effect.
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + screen + ": " + png.getAbsolutePath());
        print(root);
    }

    private static void print(View view) {
        // Children of a hidden view are not shown either, so the whole subtree is skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof Toolbar) {
            System.out.println("toolbar: " + ((Toolbar) view).getTitle());
        } else if (view instanceof TextView && !(view.getParent() instanceof Toolbar)) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                System.out.println("text: " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
