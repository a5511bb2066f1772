/*
 * Calls ReqDataWork.doWork directly on the test thread, with a small friend widget placed under id
 * 21 and a local WidgetDataServer running. It then checks that the result is Success and that a
 * last successful request time was stored for that widget and type.
 */
package com.alletia.meemo.appwidget;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.alletia.flutter.utils.AuthUtil;
import com.alletia.meemo.appwidget.WidgetCommonType.WidgetInternalType;
import com.alletia.meemo.appwidget.server.WidgetDataServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The background worker refreshes the placed widgets' data. */
@RunWith(RobolectricTestRunner.class)
public class ReqDataWorkTest {
    @Test
    public void refreshesTheData() throws Exception {
        Application app = WidgetTests.app(Map.of());
        // Game info is saved first, as in the other tests that make data requests.
        AuthUtil.saveGameInfo(app, "sns");
        WidgetTests.place(app, MeemoAppSmallWidget.class, 21);
        WidgetDataServer server = WidgetDataServer.start();
        try {
            // The worker's input data: a "from" tag and the current time in milliseconds.
            Data input = new Data.Builder().putString("from", "alarm").putLong("ts", System.currentTimeMillis()).build();
            ListenableWorker.Result result = new ReqDataWork(app, new WorkerParameters(input)).doWork();
            assertTrue(result instanceof ListenableWorker.Result.Success);
            // Only a stored time above zero shows that the request went through for widget 21.
            assertTrue(WidgetAlarmMgr.INSTANCE.getLastSucReqTime(WidgetInternalType.TYPE_FRIEND_2x2, 21) > 0);
        } finally {
            // The server is stopped in finally, so a failing assert does not leave it running.
            server.stop();
        }
    }
}
