package plugin.applovin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: does the game runtime host's part under Robolectric, with example/main.lua or the main.lua
 * given as -Dmain=path. Run it with: mvn test -Dtest=ExampleHost
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
	CoronaRuntime runtime;

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		start(new String(Files.readAllBytes(Paths.get(System.getProperty("main", "example/main.lua")))));
		runtime.suspend();
		runtime.resume();
		runtime.exit();
		idle();
	}

	/** Makes the activity and the runtime, runs main.lua (then onLoaded and onStarted) and lets it all run. */
	void start(String mainLua) throws InterruptedException {
		Robolectric.buildActivity(CoronaActivity.class).setup();
		runtime = new CoronaRuntime();
		runtime.start(mainLua);
		idle();
	}

	/** Lets the runtime thread and the main thread run until both stay idle, beacon replies included. */
	void idle() throws InterruptedException {
		Looper lua = runtime.getLooper();
		Looper main = Looper.getMainLooper();
		for (int quiet = 0; quiet < 3; Thread.sleep(50)) {
			shadowOf(lua).idle();
			shadowOf(main).idle();
			quiet = lua.getQueue().isIdle() && main.getQueue().isIdle() ? quiet + 1 : 0;
		}
	}
}
