package com.jalrivia.focusbattle;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The start: creates MainActivity as the launcher would (with -Dlink=URI as a link, -Dgrant=true
 * to grant the permissions as the user would in Settings), runs it a while and prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host.reset();
        if (Boolean.getBoolean("grant")) Host.grantAll();
        Intent i = new Intent(Intent.ACTION_MAIN);
        String link = System.getProperty("link");
        if (link != null && !link.isEmpty()) i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
        Host.pass(Duration.ofSeconds(2));
        System.out.println(Host.screen(c.get().getWindow().getDecorView()));
    }
}
