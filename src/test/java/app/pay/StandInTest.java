/*
 * Base for the task tests: each test gets new PayServer instances on ports 18086 and 18087 and
 * stops them afterwards, so order numbers and request counts start fresh. Tasks report into the
 * shared Recorder, and the await helpers run the main looper until enough events arrive or time
 * runs out.
 */
package app.pay;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import dxtx.dj.pay.iter.PayBack;
import dxtx.dj.pay.iter.ResultCallback;
import dxtx.dj.pay.model.ResultModel;
import payserver.PayServer;

/**
 * Starts the payment-server stand-in on the primary and backup addresses that surefire's
 * pay.server settings name, and records what the callbacks receive.
 */
public abstract class StandInTest {

    protected final Context context = RuntimeEnvironment.getApplication();
    protected PayServer primary;
    protected PayServer backup;
    protected final Recorder recorder = new Recorder();

    @Before
    public void startServers() throws Exception {
        // These ports must match the pay.server settings, or Config's addresses point where
        // nothing listens.
        primary = new PayServer(18086);
        backup = new PayServer(18087);
    }

    @After
    public void stopServers() {
        // Runs even after a test has stopped a server itself.
        primary.stop();
        backup.stop();
    }

    protected List<String> await() throws InterruptedException {
        return await(1);
    }

    /**
     * Returns the live list once count events exist or the time is up, without failing on timeout,
     * so the caller's assertion shows the shortfall.
     */
    protected List<String> await(int count) throws InterruptedException {
        awaitUntil(() -> recorder.events.size() >= count);
        return recorder.events;
    }

    /** Idles the main looper until the condition holds or ten seconds have passed. */
    protected static void awaitUntil(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds with a 20 ms sleep give the ten-second limit; idling the looper runs
        // callbacks posted to the main thread.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The second check skips the sleep once the idle pass has met the condition.
            if (!condition.getAsBoolean()) Thread.sleep(20);
        }
    }

    /**
     * One list serves both callback interfaces: server answers record "success" with the result
     * code, payments a bare "success", and failures of either kind their code and message.
     */
    protected static class Recorder implements ResultCallback, PayBack {
        final List<String> events = new ArrayList<>();
        /**
         * The last successful ResultModel, for tests that inspect the pay detail or type.
         */
        ResultModel result;

        @Override
        public void onSuccess(ResultModel result) {
            this.result = result;
            events.add("success " + result.getResult());
        }

        @Override
        public void onFailure(int code, String message) {
            events.add("failure " + code + " " + message);
        }

        @Override
        public void success() {
            events.add("success");
        }

        @Override
        public void failure(int code, String message) {
            events.add("failure " + code + " " + message);
        }
    }
}
