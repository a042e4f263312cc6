/*
 * Checks Traceroute in two ways: a real trace of the loopback address, which must report one hop
 * to the engine as MainObject.SetTracerouteResult, and the private parseIpFromPing reached through
 * reflection. The trace needs a current activity set on UnityPlayer, which tearDown clears along
 * with the messages.
 */
package com.my.hustlecastle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TracerouteTest {

    @After
    public void tearDown() {
        UnityPlayer.currentActivity = null;
        UnityPlayer.clearMessages();
    }

    /** Needs the system ping (.ci/run installs iputils-ping). */
    @Test
    public void traceReportsTheHopIpAndTimeToTheEngine() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.clearMessages();

        Traceroute.trace("127.0.0.1");

        List<UnityPlayer.Message> messages = UnityPlayer.messages();
        // Polls up to 200 times at 50 ms, about 10 seconds, idling the main looper so messages
        // posted there reach UnityPlayer.
        for (int i = 0; i < 200 && messages.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            messages = UnityPlayer.messages();
        }
        assertEquals(1, messages.size());
        UnityPlayer.Message sent = messages.get(0);
        assertEquals("MainObject", sent.object);
        assertEquals("SetTracerouteResult", sent.method);
        assertTrue(sent.message, sent.message.matches("Ip: 127\\.0\\.0\\.1( host: \\S+)? t: \\d+(\\.\\d+)?\\n"));
    }

    @Test
    public void hopThatSendsNoReplyIsNotTakenForTheDestination() throws Exception {
        Method parseIpFromPing = Traceroute.class.getDeclaredMethod("parseIpFromPing", String.class);
        parseIpFromPing.setAccessible(true);
        // Ping output with no reply line names only the target, so the parser must return null
        // rather than that address.
        assertNull(parseIpFromPing.invoke(null, "PING 192.0.2.1 (192.0.2.1) 56(84) bytes of data.\n\n"
                + "--- 192.0.2.1 ping statistics ---\n1 packets transmitted, 0 received, 100% packet loss, time 0ms\n"));
    }
}
