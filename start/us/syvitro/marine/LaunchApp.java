/*
 * Runs the app's launcher activity once inside Robolectric and reports what it shows. main passes
 * an optional library path to the test through the library system property, then runs the start
 * test with JUnitCore and exits with its result. start picks the songs, either from that file or
 * SAMPLE, and calls Host.setUp before the activity is built, so the media provider and the music
 * service's binder are in place when the activity starts. It then advances the main looper and
 * draws the view tree in turns, saves the last drawing as a PNG, and walks the shown views to
 * print their texts.
 */
package us.syvitro.marine;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Start command (not a test): starts the app's launcher activity in its host, Robolectric, with
 * the stand-in media library, writes a screenshot to target/screenshot.png and prints the texts
 * on the screen. Run with {@code mvn -q test-compile exec:exec [-Dlibrary=songs.txt]}; a library
 * file holds one song a line: title|artist|album|year|track|duration ms|path.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp")
public class LaunchApp {

    /**
     * Songs used when no library property is set; each row holds the seven fields Host.setUp
     * reads, with year, track and duration as decimal text because setUp parses them as numbers.
     */
    private static final String[][] SAMPLE = {
            {"Morning Tide", "Blue Harbour", "Coastline", "2019", "1", "215000", "/sdcard/Music/Coastline/01 Morning Tide.mp3"},
            {"Salt Wind", "Blue Harbour", "Coastline", "2019", "2", "187000", "/sdcard/Music/Coastline/02 Salt Wind.mp3"},
            {"Night Drive", "Amber Lights", "Motorway", "2021", "1", "242000", "/sdcard/Music/Motorway/01 Night Drive.mp3"},
    };

    public static void main(String[] args) {
        // An empty first argument leaves the property unset, so SAMPLE is used; JUnitCore creates
        // the test itself, so the property is how the path reaches start.
        if (args.length > 0 && !args[0].isEmpty()) {
            System.setProperty("library", args[0]);
        }
        // Exit status 0 only when the start test passes; any failure, such as a missing library
        // file, gives 1.
        System.exit(new JUnitCore().run(LaunchApp.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String library = System.getProperty("library");
        String[][] songs = SAMPLE;
        if (library != null) {
            List<String[]> lines = new ArrayList<>();
            // Blank lines are skipped; other lines are split on '|' with no trimming, so a numeric
            // field with spaces fails to parse in setUp, and a line with fewer than seven fields,
            // including trailing empty ones that split drops, fails when setUp reads song[6].
            for (String line : Files.readAllLines(Paths.get(library), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) {
                    lines.add(line.split("\\|"));
                }
            }
            songs = lines.toArray(new String[0][]);
        }
        Host.setUp(app, songs);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class comes from the package's launcher entry, so the command follows
        // whichever activity the manifest marks as the launcher.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        // Sized from the decor view as laid out by setup() under the w400dp-h760dp qualifiers;
        // each pass of the loop redraws into this one bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The sliding panel's animations move on only when the view tree is drawn.
        for (int i = 0; i < 6; i++) {
            // Six turns of 300 ms give 1.8 s of main-looper time, and the PNG holds only the last
            // drawing.
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            root.draw(new Canvas(bitmap));
        }
        // The path is relative to the working directory, and the stream fails if no target folder
        // exists there; PNG is lossless, so the quality value of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
        printTexts(root);
    }

    /**
     * Prints the non-empty text of each shown view, depth first in child order; isShown is false
     * when the view or any ancestor is not visible, so a hidden group's whole subtree is skipped.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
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
