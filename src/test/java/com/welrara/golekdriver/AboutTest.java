/*
 * Checks with Robolectric that About shows its title and terms text and closes on back, and that
 * AppCompatResources agrees with the platform on a framework colour list and can load the app's
 * bt_red drawable.
 */
package com.welrara.golekdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.content.res.AppCompatResources;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void showsTheTermsAndBackCloses() {
        About about = Fixture.open(About.class);

        // TVJudul sits in the included header, but the activity's findViewById still reaches it.
        assertEquals(about.getString(R.string.AboutTVJudul), ((TextView) about.findViewById(R.id.TVJudul)).getText().toString());
        assertEquals(about.getString(R.string.AboutTerms), ((TextView) about.findViewById(R.id.TVKonten)).getText().toString());
        about.findViewById(R.id.BTBack).performClick();
        // isFinishing turns true once the back button's finish() has run.
        assertTrue(about.isFinishing());
    }

    @Test
    public void appCompatResourcesGiveColourListsAndDrawables() {
        Context context = RuntimeEnvironment.getApplication();

        assertEquals(context.getColorStateList(android.R.color.primary_text_dark).getDefaultColor(),
                AppCompatResources.getColorStateList(context, android.R.color.primary_text_dark).getDefaultColor());
        assertNotNull(AppCompatResources.getDrawable(context, R.drawable.bt_red));
    }
}
