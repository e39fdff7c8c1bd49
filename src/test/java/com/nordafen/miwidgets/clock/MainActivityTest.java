package com.nordafen.miwidgets.clock;

import com.nordafen.miwidgets.clock.round.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsMainFragment() {
        ClockMainActivity activity = Robolectric.buildActivity(ClockMainActivity.class).setup().get();
        TestSupport.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof MainFragment);
    }
}
