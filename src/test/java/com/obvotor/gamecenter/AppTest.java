/*
 * Robolectric base for the app's tests: the application comes from the manifest, and
 * minor-protection switches come from a local HTTP server whose answers tests change through
 * SWITCHES. The server is started once for the whole JVM, and its port is handed to the app
 * through the system property fcm.switch.host. Each test gets the running Application, and
 * afterwards the play-time count is ended and the default time zone put back. The helpers read
 * logged lines, poll for a condition, move the local hour and catch System.exit, so subclasses can
 * check behaviour that ends in logging, waiting or quitting.
 */
package com.obvotor.gamecenter;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import osdk.SwitchServer;

/** The app as its host boots it, with the switch server on this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static final String GAME = "200569";

    /**
     * Read with the order in the comment below: play-time and pay checks on, holiday off.
     */
    static final String DEFAULT_SWITCHES = "1,1,0";

    /** what the switch server answers per game: play-time check, pay check, holiday */
    static final Map<String, String> SWITCHES = new ConcurrentHashMap<>(Map.of(GAME, DEFAULT_SWITCHES));

    /**
     * Static, so the first test class to run starts it and every later class reuses it.
     */
    private static HttpServer switchServer;

    /**
     * Captured when each test instance is built, before hour() can change the JVM-wide default.
     */
    private final TimeZone zone = TimeZone.getDefault();

    Application app;

    @BeforeClass
    public static void startSwitchServer() throws IOException {
        // @BeforeClass runs again for each subclass, but the static field lets only the first run
        // start a server.
        if (switchServer == null) {
            // Port 0 lets the OS pick a free port.
            switchServer = SwitchServer.start(0, SWITCHES);
            // The real port is read back from the bound address, since 0 was asked for.
            System.setProperty("fcm.switch.host", "127.0.0.1:" + switchServer.getAddress().getPort());
        }
    }

    @Before
    public void application() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopCountAndRestoreZone() {
        // Ends any play-time count a test started, so the next test does not inherit it.
        FcmUtils.endCountTime();
        TimeZone.setDefault(zone);
    }

    static TestActivity createActivity() {
        // Only create() runs, so onStart and onResume effects such as the float window do not
        // happen.
        return Robolectric.buildActivity(TestActivity.class).create().get();
    }

    static String logs() {
        StringBuilder logs = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // One line per entry as tag: message, the form tests search for, for example
            // GameCenter: hello from Unity.
            logs.append(item.tag).append(": ").append(item.msg).append('\n');
        }
        return logs.toString();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 100 tries 50 ms apart, about five seconds, then the assert fails the test if
        // still false.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Makes the local hour this one, whatever the hour of the run. */
    static void hour(int hour) {
        // Picks an offset from -12 to +11 hours; for hour 12 while UTC reads 20, floorMod(12 - 20
        // + 12, 24) - 12 = -8, and UTC-8 then reads 12.
        int offset = Math.floorMod(hour - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)));
    }

    static String now(String format) {
        // Formats in the default zone, so it follows hour() and gives the same date keys the app
        // stores under.
        return new SimpleDateFormat(format).format(new Date());
    }

    /** Runs the call; answers the status of the System.exit that it ends in, or null. */
    static Integer exitStatus(Runnable call) {
        // A one-slot array, because the anonymous manager can write into it but not into a local
        // variable.
        Integer[] status = {null};
        System.setSecurityManager(new SecurityManager() {
            // Left empty so every other permission passes, including removing this manager in the
            // finally block.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int exitStatus) {
                status[0] = exitStatus;
                // Throwing keeps the JVM alive; the status is only returned if the call catches
                // this exception itself, otherwise it leaves exitStatus once the manager is
                // removed.
                throw new SecurityException("exit " + exitStatus);
            }
        });
        try {
            call.run();
        } finally {
            System.setSecurityManager(null);
        }
        // Stays null when the call never tried to exit.
        return status[0];
    }
}
