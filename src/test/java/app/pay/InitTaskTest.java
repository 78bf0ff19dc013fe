/*
 * Checks InitTask.start against the two servers: one success and then no repeat, a refusal or
 * silence on the primary sending the request to the backup once, and the local errors for a
 * running init, no answer and no network.
 */
package app.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import app.prefs.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class InitTaskTest extends StandInTest {

    @Test
    public void initSucceedsOnceAndDropsTheNewUser() throws Exception {
        AppPrefs.setAppKey(context, "key-1");
        AppPrefs.generateNewUser(context);
        InitTask.start(context, recorder);
        assertEquals(Collections.singletonList("success 100"), await());
        // A successful init must clear the new-user id it sent.
        assertEquals("", AppPrefs.getNewUserId(context));
        // The backup stays untouched when the primary answers.
        assertEquals(0, backup.requests());

        InitTask.start(context, recorder);
        // An idle main looper right after the call shows that nothing was posted, so no task
        // started.
        assertTrue("a second start posts no task", shadowOf(Looper.getMainLooper()).isIdle());
        assertEquals(1, recorder.events.size());
    }

    @Test
    public void primaryCodeOrNoAnswerGoesToTheBackupOnce() throws Exception {
        InitTask.start(context, recorder);
        // Without an app key both servers refuse with 201, each asked once.
        assertEquals(Collections.singletonList("failure 201 缺少app_key"), await());
        assertEquals(1, primary.requests());
        assertEquals(1, backup.requests());

        recorder.events.clear();
        // A stopped primary refuses connections, so that request yields no answer and init moves
        // to the backup, whose count reaches 2 across both starts.
        primary.stop();
        AppPrefs.setAppKey(context, "key-1");
        InitTask.start(context, recorder);
        assertEquals(Collections.singletonList("success 100"), await());
        assertEquals(2, backup.requests());
    }

    @Test
    public void localErrors() throws Exception {
        AppPrefs.setAppKey(context, "key-1");
        primary.stop();
        backup.stop();
        InitTask.start(context, recorder);
        // The second start comes while the first still runs and fails at once with 1001; the first
        // then ends with 1003 because neither server answers.
        InitTask.start(context, recorder);
        assertEquals(Arrays.asList("failure 1001 初始化正在进行中", "failure 1003 初始化无结果"), await(2));

        recorder.events.clear();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the start must fail with 1002.
        shadowOf(manager).setActiveNetworkInfo(null);
        InitTask.start(context, recorder);
        assertEquals(Collections.singletonList("failure 1002 网络不可用"), await());
    }
}
