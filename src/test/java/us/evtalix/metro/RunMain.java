package us.evtalix.metro;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app as a device would: the feed stand-in, then RoutesActivity under Robolectric,
 * then a tap on each control whose text is given. After the start and after each tap it writes
 * target/screen-N.png and prints the action bar's title and subtitle.
 * Run: mvn -q test-compile exec:java -Dexec.args="Yes"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunMain {
    public static void main(String[] args) throws Exception {
        // The test runs in Robolectric's own class loader, so the taps go through a property.
        System.setProperty("metro.taps", String.join("\n", args));
        Host.startFeed();
        Result result = JUnitCore.runClasses(RunMain.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Host host = new Host();
        host.launch();
        show(host, 0, "start");
        String[] taps = System.getProperty("metro.taps", "").isEmpty() ? new String[0] : System.getProperty("metro.taps").split("\n");
        for (int i = 0; i < taps.length; i++) {
            show(host, i + 1, host.tap(taps[i]) ? "tapped " + taps[i] : "nothing shows " + taps[i]);
        }
    }

    private static void show(Host host, int step, String what) throws Exception {
        File file = new File("target/screen-" + step + ".png");
        host.screenshot(file);
        System.out.println(step + ". " + what + " - " + host.current().getClass().getSimpleName() + ": " + host.heading() + " (" + file + ")");
    }
}
