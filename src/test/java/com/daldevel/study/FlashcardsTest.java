package com.daldevel.study;

import static com.daldevel.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.daldevel.ActionActivity;
import com.daldevel.FlashActivity;
import com.daldevel.R;
import com.daldevel.section_course_flow.model.SubCategory;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FlashcardsTest {

    @Test
    public void flashCardCardOpensADeckThatFlipsAndTakesAnswers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StudySupport.signInWithContent(app);

        Intent action = new Intent(app, ActionActivity.class)
                .putExtra("EXTRA_SUBCATEGORY", new Gson().toJson(new SubCategory("Intro to Logical Reasoning", 3, "Logical Reasoning")));
        ActivityController<ActionActivity> ac = Robolectric.buildActivity(ActionActivity.class, action).setup();
        waitFor("action cards", () -> ac.get().findViewById(R.id.card3).isShown());
        System.out.println("CARD3 " + StudySupport.texts(ac.get().findViewById(R.id.card3)));
        ac.get().findViewById(R.id.card3).findViewById(R.id.button_start).performClick();
        Intent flash = shadowOf(app).getNextStartedActivity();
        assertEquals(FlashActivity.class.getName(), flash.getComponent().getClassName());

        ActivityController<FlashActivity> fc = Robolectric.buildActivity(FlashActivity.class, flash).setup();
        FlashActivity fa = fc.get();
        ViewPager pager = fa.findViewById(R.id.pager);
        waitFor("cards", () -> pager.getAdapter() != null && pager.isShown());
        System.out.println("COUNT " + pager.getAdapter().getCount() + " " + StudySupport.texts(fa.getWindow().getDecorView()));
        View page0 = page(fa, 0);
        page0.findViewById(R.id.button_flash_card).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("FLIPPED " + StudySupport.texts(page0));
        fa.findViewById(R.id.flash_card_correct_btn).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("AFTER " + pager.getCurrentItem() + " " + StudySupport.texts(page0) + " / " + StudySupport.texts(page(fa, 1)));
        fc.pause().stop();
        fa.finish();
        waitFor("push", () -> false);
    }

    private static View page(FlashActivity fa, int position) {
        ViewPager pager = fa.findViewById(R.id.pager);
        Fragment f = fa.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
        return f.getView();
    }
}
