package com.mivorio.dev455392.app612198;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, as Android does it: resolve the launcher from the manifest, launch it, print the
 * home screen and open each page from its row. Run by README's start command; not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        System.out.println("Launcher: " + launch.getComponent().getClassName());
        Activity home = Robolectric.buildActivity(Activity000.class, launch).setup().get();
        ListView list = ((Activity000) home).getListView();
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            System.out.println("Home row " + row + ": " + list.getAdapter().getItem(row));
            shadowOf(list).performItemClick(row);
            Intent opened = shadowOf(home).getNextStartedActivity();
            Activity page = Robolectric.buildActivity(
                    Class.forName(opened.getComponent().getClassName())
                            .asSubclass(Activity.class), opened).setup().get();
            System.out.println("  opened " + opened.getComponent().getShortClassName()
                    + ", titled \"" + ((AppCompatActivity) page).getSupportActionBar().getTitle() + "\"");
        }
    }
}
