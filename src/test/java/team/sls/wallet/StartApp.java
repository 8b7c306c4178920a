/*
 * A single Robolectric test with native graphics mode, so drawing the decor view gives real
 * pixels. start follows the chain of started activities to the last one, writes that window's
 * image and then passes its root view to printTexts for a depth-first text dump.
 */
package team.sls.wallet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README: mvn -B -q test -Dtest=StartApp): Robolectric creates WalletApp and
 * launches the launcher activity, following the activities it starts, as Android would; the screen
 * then shown is saved as target/screen.png and its texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Stops at any view that is not VISIBLE, so an INVISIBLE or GONE container prints none of its
     * children either.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text falls back to the hint in brackets, so empty input fields still show
            // what they ask for.
            System.out.println("  " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = null;
        // Each pass builds and sets up the activity named by the intent's component and idles the
        // main looper. It then takes the next activity the application recorded as started. The
        // loop ends when none is pending, leaving activity as the screen last shown.
        while (intent != null) {
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            // Running queued main-thread work first catches activities that are started from
            // posted tasks, not only those started directly from setup.
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        View screen = activity.getWindow().getDecorView();
        // The decor view already has its laid-out size after setup. ARGB_8888 keeps alpha, and PNG
        // is lossless, so the quality 100 below has no effect.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The cast means the final screen must be an AppCompatActivity with a support action bar,
        // or this line throws.
        System.out.println(activity.getClass().getSimpleName() + ": " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        printTexts(screen);
    }
}
