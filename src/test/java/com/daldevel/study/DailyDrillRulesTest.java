/*
 * Checks CommonUtils' daily drill rules without any screen. Each test starts from a fresh install
 * and stores a drills-done count and a last-drill day through done(). It then asks whether a drill
 * is available and, where one is, checks the title and category of the intent offered.
 */
package com.daldevel.study;

import com.daldevel.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.daldevel.util.CommonUtils;
import com.daldevel.util.SharedPreferenceUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Which daily drill the banner offers today (CommonUtils), from the drills done and the day of the last one. */
@RunWith(RobolectricTestRunner.class)
public class DailyDrillRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshInstall() {
        TestSupport.freshInstall();
    }

    @Test
    public void aNewUserIsOfferedTheFirstDrill() {
        assertTrue(CommonUtils.isTodayAvailableDailyDrills(app));
        assertOffered("Daily Drills 1", 1401);
    }

    @Test
    public void aDrillDoneTodayLeavesNoneUntilTomorrow() {
        // A last day equal to today's value, in CommonUtils' own format, leaves no drill until
        // tomorrow.
        done(2, CommonUtils.getCurrentDateForDailyDrills());
        assertFalse(CommonUtils.isTodayAvailableDailyDrills(app));
    }

    @Test
    public void aDrillDoneOnAnEarlierDayOffersTheNextOne() {
        // With two drills done and the last one yesterday, the next one is offered: drill 3, in
        // category 1403.
        done(2, day(-1));
        assertTrue(CommonUtils.isTodayAvailableDailyDrills(app));
        assertOffered("Daily Drills 3", 1403);
    }

    @Test
    public void noDrillFollowsTheLast() {
        // With 73 drills done, nothing is offered, even three days later.
        done(73, day(-3));
        assertFalse(CommonUtils.isTodayAvailableDailyDrills(app));
    }

    private void done(int drills, int lastDay) {
        SharedPreferenceUtility.setLastDailyDrills(app, drills);
        SharedPreferenceUtility.setLastDayDailyDrills(app, lastDay);
    }

    /**
     * This shifts now by whole days of 86,400,000 ms and formats the result as a yyyyMMdd number;
     * an offset of −1 gives yesterday in that form.
     */
    private static int day(int offset) {
        return Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() + offset * 86_400_000L)));
    }

    private void assertOffered(String title, int categoryId) {
        Intent intent = CommonUtils.getAvailableDailyDrills(app);
        // The offered intent carries the drill's title and category id as extras.
        assertEquals(title, intent.getStringExtra("EXTRA_TITLE"));
        assertEquals(categoryId, intent.getIntExtra("EXTRA_ID", 0));
    }
}
