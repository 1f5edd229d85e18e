import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.mellevel.lib.net.ActivateThread;

import com.velvovia.vpn.testing.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import standin.StandIns;

/**
 * The start command, `mvn -q test -Dtest=StartApp`: Robolectric plays Android. The server
 * stand-ins start, Robolectric creates the application from the manifest and launches the
 * launcher activity; once activation is done, the texts on screen are printed and a screenshot is
 * saved as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandIns.startAll();
        Application app = RuntimeEnvironment.getApplication();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first launcher match. This throws if the manifest declares no launcher
        // activity.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        // Makes the intent explicit, pointing at the activity that was just resolved.
        launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        // setup() runs the activity through create, start and resume to visible. Class.forName
        // needs the activity class on the test classpath.
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();

        // A timeout does not fail the run. It is only noted in the header line printed below.
        boolean done = Host.runUntil(() -> !ActivateThread.isActivating(), 60000);
        // Lets the activation's last broadcast reach the screen.
        Host.idle(1000);

        View decor = activity.getWindow().getDecorView();
        System.out.println("== " + launcher.activityInfo.name + (done ? "" : " (activation not done after 60 s)"));
        printTexts(decor);
        // createBitmap throws on a zero width or height, so the decor must have been laid out by
        // setup().
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target", "start-screen.png");
        // FileOutputStream throws if the target directory is missing; a Maven build creates it.
        OutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("== screenshot: " + file.getAbsolutePath());
    }

    /**
     * Visible texts only: a closed drawer lies off the screen, so its entries are not printed.
     */
    private static void printTexts(View view) {
        // A view with no on-screen area ends the walk for its whole subtree, children included.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Empty texts are skipped, so blank views print no empty lines.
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
