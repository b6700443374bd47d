/*
 * Launches each chosen screen through ScreenHost, prints its title, list rows and the state of its
 * player controls, and draws its window into a PNG. The parameter list holds either every screen
 * or the one name in the screen system property. Assertions come last, so the printout and
 * screenshot are written even when the list is empty or the title differs.
 */
package com.valnetia.suaraheroml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts a screen from the launcher, as Android does, prints what it shows and saves a screenshot
 * to target/screenshots/. The README's start command picks the screen with -Dscreen=Audio4520xx;
 * without it, every screen in the build is started.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // A null property, as when no -D flag is given, selects every screen.
        String screen = System.getProperty("screen");
        return (screen == null) ? ScreenHost.allScreens() : Collections.singletonList(new Object[] {screen});
    }

    private final String screen;

    public StartScreenTest(String screen) {
        this.screen = screen;
    }

    @Test
    public void theScreenOpensWithItsTrackList() throws Exception {
        Class<? extends Activity> type = ScreenHost.type(screen);
        Activity activity = new ScreenHost().launch(type).get();

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The cast fails with a ClassCastException on a screen whose adapter is not a
        // PlaylistAdapter.
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        System.out.println("Screen " + screen + ": " + activity.getTitle());
        for (int i = 0; i < adapter.getItemCount(); i++) {
            AudioItem item = (AudioItem) adapter.getItem(i);
            System.out.println("  row " + i + ": " + item.title + " - " + item.description);
        }
        // Prev and next are always printed; play, pause, shuffle and repeat only when visible.
        System.out.println("  controls: " + text(activity, R.id.track_title) + " "
                + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total)
                + (shown(activity, R.id.play) ? " [play]" : "") + (shown(activity, R.id.pause) ? " [pause]" : "")
                + " [prev] [next]" + (shown(activity, R.id.indicator_shuffle) ? " [shuffle]" : "")
                + (shown(activity, R.id.indicator_repeat) ? " [repeat]" : ""));

        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so the decor view must already be laid out
        // by launch.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File file = new File("target/screenshots/" + screen + ".png");
        // Creates target/screenshots on the first run; its result is not checked, so a failure
        // would show at the FileOutputStream.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect for this format.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot: " + file);

        assertTrue(adapter.getItemCount() > 0);
        // The title resource is found by name, e.g. Audio452104_activity_title for screen
        // Audio452104; an unknown name gives id 0, on which getString throws.
        assertEquals(activity.getString(activity.getResources().getIdentifier(
                screen + "_activity_title", "string", activity.getPackageName())), activity.getTitle().toString());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
