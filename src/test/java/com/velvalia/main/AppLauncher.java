package com.velvalia.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app as a user does, with Robolectric as the Android host: the launcher activity of the
 * manifest, the permissions it asks for allowed, the stand-ins in-process. Prints each activity shown
 * and writes a PNG of its screen to target/screenshots/. Run: mvn -q test -Dtest=AppLauncher
 * (the normal test run leaves it out). -Dapp.idleMs and -Dapp.hops tune the wait per screen and the
 * number of screens followed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        AppTestSupport.phone();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0);
        launch.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        // A fresh install holds none of the permissions the manifest asks for until the user allows them.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(RuntimeEnvironment.getApplication()
                .getPackageManager().getPackageInfo(launch.getPackage(), PackageManager.GET_PERMISSIONS)
                .requestedPermissions);

        long idleMs = Long.getLong("app.idleMs", 4000);
        int hops = Integer.getInteger("app.hops", 3);
        Activity shown = start(launch);
        for (int hop = 0; ; hop++) {
            allowAsked(shown);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(idleMs));
            System.out.println("Shown: " + shown.getClass().getName());
            screenshot(shown, hop == 0 ? "start" : shown.getClass().getSimpleName());
            Intent next = shadowOf(shown).getNextStartedActivity();
            if (next == null || next.getComponent() == null || hop + 1 >= hops) {
                if (next != null) System.out.println("Started outside the app: " + next);
                screenshot(shown, "app");
                return;
            }
            shown = start(next);
        }
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    /** The user taps "Allow" on the system's permission prompt the activity opened. */
    private static void allowAsked(Activity activity) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked == null) return;
        shadowOf(activity).clearNextStartedActivities(); // the system's prompt, answered here
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file.getAbsolutePath());
    }
}
