/*
 * Checks the study-calendar route from the main screen to a calendar page. The test signs in with
 * content, opens the left menu, taps the study-calendar entry in the dialog it shows, and builds
 * StudyCalActivity from the intent that was started. It then checks the three plans in their
 * order, taps the 8-week plan, and expects a VIEW intent for that plan's page. Last, it fetches
 * that page over HTTP.
 */
package com.daldevel.officehours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.daldevel.R;
import com.daldevel.TestSupport;
import com.daldevel.section_course_flow.view.MainActivity;
import com.daldevel.section_study_cal.view.StudyCalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StudyCalendarTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void menuListsTheCalendarsAndEachOpensItsPage() throws Exception {
        TestSupport.signInWithContent(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idles the main looper so work posted during activity setup finishes before the menu is
        // tapped.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.main_menu_left).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The menu opens as a dialog, so the entry is looked up in the latest dialog shown.
        ShadowDialog.getLatestDialog().findViewById(R.id.study_cal).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity takes the next recorded start, so this is the intent from the
        // menu tap.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(StudyCalActivity.class.getName(), next.getComponent().getClassName());

        // Building the activity with the recorded intent gives it the same extras the real start
        // would carry.
        StudyCalActivity cal = Robolectric.buildActivity(StudyCalActivity.class, next).setup().get();
        View list = cal.findViewById(R.id.container);
        assertEquals(Arrays.asList("4-Week Study Plan", "8-Week Study Plan", "12-Week Study Plan"), TestSupport.texts(list));

        ((View) TestSupport.withText(list, "8-Week Study Plan").getParent().getParent()).performClick();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://calendar-host.example/lsat/calendars/8-week-plan.html", page.getDataString());
        // This is a real network request, so the test fails unless the page host answers with 200
        // and a body that has the heading.
        HttpURLConnection c = (HttpURLConnection) new URL(page.getDataString()).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>8-Week Study Plan</h1>"));
        }
    }
}
