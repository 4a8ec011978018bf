package net.talveren.atlas.example;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.os.Build;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.talveren.atlas.cocos2dx.SendDeviceInfoListener;
import net.talveren.atlas.cocos2dx.SendInitialInfoListener;
import net.talveren.atlas.internal.network.NetworkManager;
import net.talveren.atlas.stubs.AtlasServerStandIn;
import net.talveren.atlas.stubs.NativeStandIn;

import org.acra.ACRA;
import org.acra.ReportField;
import org.cocos2dx.lib.SignalHandler;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Does the game's part under Robolectric, against the server and native stand-ins:
 * mvn -q test -Dtest=AtlasExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeStandIn.DeviceInfo.class, NativeStandIn.InitialInfo.class})
public class AtlasExample {
    @Test
    public void run() throws Exception {
        AtlasServerStandIn server = new AtlasServerStandIn(0, "example-app", "example-secret");
        Application app = RuntimeEnvironment.getApplication();
        NetworkManager atlas = new NetworkManager(app);
        atlas.setAppId("example-app");
        atlas.setConsumerSecret("example-secret");
        atlas.setBaseUrl(server.baseUrl());

        atlas.GET("/initial_info", new JSONObject().put("player", "p1").put("level", 3).put("note", ""),
                new SendInitialInfoListener());
        assertNotNull(NativeStandIn.CALLS.poll(10, SECONDS));
        atlas.POST("/device_info", new JSONObject().put("model", Build.MODEL).put("os", Build.VERSION.RELEASE),
                new SendDeviceInfoListener());
        assertNotNull(NativeStandIn.CALLS.poll(10, SECONDS));

        // A mistake the SDK checks for: no consumer secret.
        NetworkManager unconfigured = new NetworkManager(app);
        unconfigured.setAppId("example-app");
        unconfigured.setBaseUrl(server.baseUrl());
        // Even with no secret and null parameters, this must still produce exactly one native
        // callback: the config error.
        unconfigured.GET("/initial_info", null, new SendInitialInfoListener());
        assertNotNull(NativeStandIn.CALLS.poll(10, SECONDS));
        // stop(0) closes the server at once, without waiting for open exchanges.
        server.http.stop(0);

        // The game's Application sets up ACRA; the native crash handler then calls signal().
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        ACRA.init(app, ACRA.getNewDefaultConfig(app));
        BlockingQueue<String> stackTraces = new LinkedBlockingQueue<>();
        // Replacing the report sender keeps reports in memory: each report's stack trace goes into
        // the queue instead of being sent anywhere.
        ACRA.getErrorReporter().setReportSender(
                (context, report) -> stackTraces.add(report.getProperty(ReportField.STACK_TRACE)));
        SignalHandler.signal("MDMP example minidump".getBytes());
        String stackTrace = stackTraces.poll(10, SECONDS);
        System.out.println("ACRA report STACK_TRACE:\n" + stackTrace);
        assertNotNull(stackTrace);
        Thread.setDefaultUncaughtExceptionHandler(previous);
    }
}
