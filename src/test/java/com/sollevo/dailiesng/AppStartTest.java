/*
 * Starts the app from its launcher intent and checks that the main screen reaches RESUMED with its
 * toolbar, action bar, drawer and list, and that on a first start it opens the intro activity.
 */
package com.sollevo.dailiesng;

import android.arch.lifecycle.Lifecycle;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;

import com.sollevo.dailiesng.widgets.FreeRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherStartsMainScreenAndIntroOnFirstStart() {
        MainActivity activity = AppHost.start();

        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        assertTrue(activity.findViewById(R.id.toolbar) instanceof Toolbar);
        assertNotNull(activity.getSupportActionBar());
        assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        assertTrue(activity.findViewById(R.id.recycler) instanceof FreeRecyclerView);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Intents with no component are passed over until one names an activity class.
        while (next.getComponent() == null) { // the permission requests come first
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
    }
}
