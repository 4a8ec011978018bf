package net.talveren.atlas.internal.network;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import net.talveren.atlas.AtlasError;
import net.talveren.atlas.AtlasListener;
import net.talveren.atlas.cocos2dx.SendDeviceInfoListener;
import net.talveren.atlas.cocos2dx.SendInitialInfoListener;
import net.talveren.atlas.stubs.AtlasServerStandIn;
import net.talveren.atlas.stubs.NativeStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeStandIn.DeviceInfo.class, NativeStandIn.InitialInfo.class})
public class NetworkManagerTest {
    private static final String APP_ID = "test-app";
    private static final String SECRET = "test-secret";

    private AtlasServerStandIn mServer;
    private NetworkManager mManager;

    @Before
    public void setUp() throws Exception {
        NativeStandIn.CALLS.clear();
        // Port 0 lets the system pick a free port, which baseUrl reads back.
        mServer = new AtlasServerStandIn(0, APP_ID, SECRET);
        mManager = newManager(APP_ID, SECRET);
    }

    @After
    public void tearDown() {
        mServer.http.stop(0);
    }

    private NetworkManager newManager(String appId, String secret) {
        NetworkManager manager = new NetworkManager(RuntimeEnvironment.getApplication());
        manager.setAppId(appId);
        manager.setConsumerSecret(secret);
        manager.setBaseUrl(mServer.baseUrl());
        return manager;
    }

    // Records each callback as a single string, either "success" or "code message", so each
    // outcome can be checked with one comparison.
    private static class Recorder implements AtlasListener<Void> {
        final BlockingQueue<String> results = new LinkedBlockingQueue<>();

        @Override
        public void onSuccess(Void result) {
            results.add("success");
        }

        @Override
        public void onError(int errorCode, String message) {
            results.add(errorCode + " " + message);
        }
    }

    private String resultOfGet(String path) throws InterruptedException {
        Recorder recorder = new Recorder();
        mManager.GET(path, null, recorder);
        // poll gives null after ten seconds if no callback came, which then fails the caller's
        // comparison.
        return recorder.results.poll(10, SECONDS);
    }

    @Test
    public void getSendsOnlyNonEmptyParametersSignedAndSucceedsOnGlThread() throws Exception {
        mManager.GET("/initial_info", new JSONObject().put("player", "p 1").put("note", "").put("level", 3),
                new SendInitialInfoListener());

        assertEquals("SendInitialInfoListener.nativeOnSuccess() on GLThread", NativeStandIn.CALLS.poll(10, SECONDS));
        // The empty "note" is dropped, the space is percent-encoded as %20 rather than '+', and
        // parameters keep the order they were put in. The two spaces come from the empty GET body
        // in the server's log line.
        assertEquals(List.of("GET /initial_info?player=p%201&level=3  -> OK"), mServer.received);
    }

    @Test
    public void postSendsSignedBodyAndSucceedsOnGlThread() throws Exception {
        mManager.POST("/device_info", new JSONObject().put("model", "Pixel"), new SendDeviceInfoListener());

        assertEquals("SendDeviceInfoListener.nativeOnSuccess() on GLThread", NativeStandIn.CALLS.poll(10, SECONDS));
        // The body reaches the server as exactly this JSON text, since the signature covers those
        // bytes.
        assertEquals(List.of("POST /device_info {\"model\":\"Pixel\"} -> OK"), mServer.received);
    }

    @Test
    public void serverErrorReachesBothListenersNativeOnErrorOnGlThread() throws Exception {
        // With a wrong secret the server's HMAC differs, so it answers HTTP 200 with an NG reply.
        // The listeners get the reply's code 401 and its message, not the HTTP status.
        NetworkManager wrongSecret = newManager(APP_ID, "other-secret");
        wrongSecret.POST("/device_info", new JSONObject(), new SendDeviceInfoListener());
        assertEquals("SendDeviceInfoListener.nativeOnError(401, bad signature) on GLThread",
                NativeStandIn.CALLS.poll(10, SECONDS));
        wrongSecret.GET("/initial_info", null, new SendInitialInfoListener());
        assertEquals("SendInitialInfoListener.nativeOnError(401, bad signature) on GLThread",
                NativeStandIn.CALLS.poll(10, SECONDS));
    }

    @Test
    public void missingAppIdOrSecretGivesInvalidSdkConfigBeforeGetReturns() {
        // A null app id, a null secret and an empty secret each count as missing.
        String[][] configs = {{null, SECRET}, {APP_ID, null}, {APP_ID, ""}};
        for (String[] config : configs) {
            Recorder recorder = new Recorder();
            newManager(config[0], config[1]).GET("/initial_info", null, recorder);
            // poll without a timeout requires the error to be queued already when GET returns, so
            // it must be delivered on the calling thread.
            assertEquals(AtlasError.CODE_INVALID_SDK_CONFIG + " " + AtlasError.INVALID_SDK_CONFIG.getMessage(),
                    recorder.results.poll());
        }
        // None of the three configurations sent anything to the server.
        assertTrue(mServer.received.isEmpty());
    }

    @Test
    public void baseUrlRules() {
        String defaultBaseUrl = new NetworkManager(RuntimeEnvironment.getApplication()).getBaseUrl();
        // Null and empty both fall back to the default, taken here from a fresh manager.
        mManager.setBaseUrl(null);
        assertEquals(defaultBaseUrl, mManager.getBaseUrl());
        mManager.setBaseUrl("");
        assertEquals(defaultBaseUrl, mManager.getBaseUrl());

        // An unusable URL never gets a reply, so it is reported as a network error, again before
        // GET returns.
        mManager.setBaseUrl("no url");
        Recorder recorder = new Recorder();
        mManager.GET("/initial_info", null, recorder);
        assertTrue(recorder.results.poll().startsWith(AtlasError.CODE_NETWORK_ERROR + " "));
    }

    @Test
    public void replyWithoutResultGivesInvalidServerResponse() throws Exception {
        // A 200 reply of {} has no "result", so it counts as an invalid server response.
        mServer.http.createContext("/empty", exchange -> AtlasServerStandIn.reply(exchange, 200, "{}"));
        assertEquals(AtlasError.CODE_INVALID_SERVER_RESPONSE + " " + AtlasError.INVALID_SERVER_RESPONSE.getMessage(),
                resultOfGet("/empty"));
    }

    @Test
    public void httpErrorIsReportedAfterOneRequestWithoutRetry() throws Exception {
        // For both a 4xx and a 5xx status, the listener gets the status as the code and the raw
        // body as the message.
        for (int status : new int[] {403, 500}) {
            List<String> requests = new CopyOnWriteArrayList<>();
            mServer.http.createContext("/fail" + status, exchange -> {
                requests.add(exchange.getRequestURI().getPath());
                AtlasServerStandIn.reply(exchange, status, "{\"error\":\"failed\"}");
            });
            assertEquals(status + " {\"error\":\"failed\"}", resultOfGet("/fail" + status));
            // The pause outlasts the roughly one-second wait before a retry seen in the next test,
            // so a retry would have raised the count to 2.
            Thread.sleep(1500);
            assertEquals(1, requests.size());
        }
    }

    @Test
    public void droppedConnectionIsRetriedAfterAboutOneSecond() throws Exception {
        List<Long> arrivals = new CopyOnWriteArrayList<>();
        mServer.http.createContext("/drop", exchange -> {
            arrivals.add(Instant.now().toEpochMilli());
            // HttpURLConnection resends once by itself, so the second drop is the one Volley sees.
            if (arrivals.size() <= 2) {
                // Closing without a reply drops the connection. The first two arrivals are
                // dropped, and the third is served by the normal signed handler.
                exchange.close();
            } else {
                mServer.handle(exchange);
            }
        });
        assertEquals("success", resultOfGet("/drop"));
        // Measures from the second arrival, the automatic resend, to the third, the retry that
        // succeeds. The 900 ms bound leaves slack below one second.
        long waitedMs = arrivals.get(arrivals.size() - 1) - arrivals.get(arrivals.size() - 2);
        assertTrue("waited " + waitedMs + " ms", waitedMs >= 900);
    }
}
