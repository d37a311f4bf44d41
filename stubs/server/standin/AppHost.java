package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingStandInService;

import fi.selbenix.maggio.library.LibraryApplication;
import fi.selbenix.maggio.reader.MaggioGlobals;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Stands in for the Android device that runs the app: it is no part of the app and holds no app logic. It starts
 * the stand-in servers (AppdataServer over stubs/data) and points the app's host settings at them, grants the
 * permissions the manifest asks for, registers the billing stand-in as the store would be, gives the canvas
 * limits that the device's EGL would, then starts the manifest's Application and the launcher activity and
 * follows the activities it starts, driving the main looper. Each activity reached is drawn into
 * target/host/N-Name.png, and its name and the texts it shows are printed.
 *
 * Run with: mvn -B test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LibraryApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    private static final int MAX_ACTIVITIES = 5;
    private static final Duration SETTLE_TIME = Duration.ofSeconds(30);

    static {
        // The settings are read once, when the app's classes load: they are set before the app starts.
        try {
            AppdataServer server = AppdataServer.startForApp();
            System.out.println("host: stand-in servers at " + server.baseUrl());
        } catch (Exception exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        PackageInfo packageInfo = application.getPackageManager()
                .getPackageInfo(application.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(application).grantPermissions(packageInfo.requestedPermissions);
        Intent bind = new Intent(InAppBillingStandInService.BIND_ACTION).setPackage(InAppBillingStandInService.STORE_PACKAGE);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(InAppBillingStandInService.STORE_PACKAGE, InAppBillingStandInService.class.getName()),
                InAppBillingStandInService.BINDER);
        MaggioGlobals.CANVAS.init(new Canvas());

        Intent next = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        List<String> reached = new ArrayList<>();
        while (next != null && reached.size() < MAX_ACTIVITIES) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, next).setup().visible().get();
            next = settle(activity);
            String name = type.getSimpleName();
            reached.add(name);
            File screenshot = screenshot(activity, reached.size() + "-" + name);
            System.out.println("host: reached " + name + ", showing " + texts(activity.getWindow().getDecorView())
                    + "; screenshot " + screenshot);
        }
        System.out.println("host: activities reached: " + String.join(" -> ", reached));
    }

    /** Drives the main looper until the activity starts another one, or for the settle time. */
    private static Intent settle(Activity activity) throws InterruptedException {
        long end = System.nanoTime() + SETTLE_TIME.toNanos();
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                return started;
            }
            Thread.sleep(10);
        }
        return null;
    }

    private static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/host/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static Set<String> texts(View view) {
        Set<String> texts = new LinkedHashSet<>();
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
