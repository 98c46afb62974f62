/*
 * Renders the app's main screen to a PNG off any device. Robolectric builds PrincipalActivity from
 * a launcher intent, or from a VIEW intent when the pgn system property is set. The main looper is
 * then idled so posted work runs, and the decor view is measured, laid out and drawn into a bitmap
 * that is written to target/screen.png.
 */
package app.packs.adminpgn;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as Android does (its launcher intent, or a VIEW intent of the PGN file given
 * as -Dpgn=PATH), lets its posted work run and writes its window to target/screen.png.
 * Run: mvn test -Dtest=Launcher [-Dpgn=PATH]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h860dp")
public class Launcher {
    @Test
    public void start() throws Exception {
        // An empty default keeps the launcher intent.
        String pgn = System.getProperty("pgn", "");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (!pgn.isEmpty()) {
            // The path is made absolute so the file Uri does not depend on the directory the test
            // runs from.
            intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(pgn).getAbsoluteFile()));
        }
        PrincipalActivity activity = Robolectric.buildActivity(PrincipalActivity.class, intent).setup().get();
        // Runs tasks posted on the paused main looper that fall due within two seconds.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        View root = activity.getWindow().getDecorView();
        // Falls back to 480 by 800 when the view has no size yet; the EXACTLY specs and the layout
        // below force that size on the whole tree before it is drawn.
        int w = root.getWidth() > 0 ? root.getWidth() : 480;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so Android ignores the quality value here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
