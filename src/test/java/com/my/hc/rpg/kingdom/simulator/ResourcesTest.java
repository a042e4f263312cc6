/*
 * Inflates notification_custom in the Robolectric application context and checks that the icon,
 * title and text ids from the lib package's R class each find a view in it. A null from
 * findViewById would mean those R numbers do not match the layout.
 */
package com.my.hc.rpg.kingdom.simulator;

import static org.junit.Assert.assertNotNull;

import android.view.LayoutInflater;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.my.hc.rpg.kingdom.simulator.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void notificationLayoutInflatesByTheLibRNumbers() {
        View layout = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.notification_custom, null);
        assertNotNull(layout.findViewById(R.id.icon));
        assertNotNull(layout.findViewById(R.id.title));
        assertNotNull(layout.findViewById(R.id.text));
    }
}
