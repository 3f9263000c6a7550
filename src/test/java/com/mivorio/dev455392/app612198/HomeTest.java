/*
 * Robolectric test of the launch path: it resolves the app's launch intent, checks that it targets
 * Activity000 and builds that activity. It then clicks the list row whose adapter item equals the
 * Custompage970398 title and follows the started intent into that page. Finally it checks that Up
 * (android.R.id.home) starts Activity000 again and finishes the page.
 */
package com.mivorio.dev455392.app612198;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void launcherListsThePagesATapOpensOneAndUpReturnsHome() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(Activity000.class.getName(), launch.getComponent().getClassName());
        Activity000 home = Robolectric.buildActivity(Activity000.class, launch).setup().get();
        ListView list = home.getListView();
        // -1 marks "not found"; if the title appears in several rows, the last match wins.
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter's items are compared to the title string with equals, so the row must
            // hold the title string itself.
            if (home.getString(R.string.Custompage970398_activity_title).equals(list.getAdapter().getItem(i))) {
                row = i;
            }
        }
        assertTrue(row >= 0);
        shadowOf(list).performItemClick(row);

        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Custompage970398.class.getName(), opened.getComponent().getClassName());
        Custompage970398 page = Robolectric.buildActivity(Custompage970398.class, opened).setup().get();
        assertTrue(shadowOf(page).clickMenuItem(android.R.id.home));
        assertEquals(Activity000.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }
}
