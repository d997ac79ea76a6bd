/*
 * Starts the launcher activity, finds its ListView as the first child of the content root, checks
 * the four entries from "Sounds 1" to "Sounds 4", and taps position 2, the third entry, to check
 * which activity class the recorded start intent names.
 */
package com.mivorio.dev731714.app798638;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void listsTheFourScreensAndOpensTheOneTapped() {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(4, list.getCount());
        assertEquals("Sounds 1", list.getItemAtPosition(0));
        assertEquals("Sounds 4", list.getItemAtPosition(3));

        shadowOf(list).performItemClick(2);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.mivorio.dev731714.app798638.Audio623478", started.getComponent().getClassName());
    }
}
