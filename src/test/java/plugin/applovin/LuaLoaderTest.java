/*
 * The tests drive the plug-in through ExampleHost, which starts a runtime on MAIN plus a chunk;
 * further chunks go through lua(), which posts them to the runtime thread and then idles both
 * loopers before reading the result. The Lua listener in MAIN appends each event to a global table
 * as one line of text, and events() drains that table, so assertions compare comma-joined strings.
 * Reflection reaches two private statics: LuaLoader.rand is swapped for a fixed roll that picks
 * the Perk path, and CoronaEnvironment.runtimeListeners gives the loader instance whose listener
 * classes some tests call directly. start must come before lua() or loader().
 */
package plugin.applovin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.LuaState;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The plug-in as a game uses it: required by the runtime stand-in, called from Lua, its events
 * recorded by a Lua listener.
 */
@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
	/**
	 * Each line reads name, provider, phase, then type if set, then ": response" for errors and "
	 * key=value" per data entry; a loaded interstitial gives "adRequest applovin loaded
	 * interstitial".
	 */
	private static final String MAIN = "applovin = require 'plugin.applovin'\n"
		+ "events = {}\n"
		+ "function listener(event)\n"
		+ "  local text = event.name .. ' ' .. event.provider .. ' ' .. event.phase .. (event.type and (' ' .. event.type) or '')\n"
		+ "  if event.isError then text = text .. ': ' .. event.response end\n"
		+ "  for key, value in pairs(event.data or {}) do text = text .. ' ' .. key .. '=' .. value end\n"
		+ "  events[#events + 1] = text\n"
		+ "end\n";
	private static final String INIT = "applovin.init(listener, {sdkKey = 'key'})";
	/**
	 * The %s takes the phase, as in repeat(REWARDED, "loaded").
	 */
	private static final String REWARDED = "adRequest applovin %s incentivizedInterstitial";

	private final ExampleHost host = new ExampleHost();

	/**
	 * rand is static, so it survives between tests and must be reset here; 999 is not below 50, so
	 * no Perk placement unless a test lowers it.
	 */
	@Before
	public void noPerkPlacement() throws Exception {
		setPerkRoll(999);
	}

	private void start(String lua) throws Exception {
		host.start(MAIN + lua);
	}

	/** Runs the chunk on the runtime thread, lets the threads run, and returns its first result as text. */
	private String lua(final String chunk) throws Exception {
		// A one-slot array because the lambda can capture only effectively final locals; the
		// runtime thread writes it, and it is read after idle.
		final String[] result = new String[1];
		new CoronaRuntimeTaskDispatcher(host.runtime).send(runtime -> {
			LuaState L = runtime.getLuaState();
			try {
				// Wrapping the chunk in a function lets it use return; a chunk without one yields
				// tostring(nil), the text "nil".
				L.load("local result = (function() " + chunk + " end)() return tostring(result)", "=test");
				L.call(0, 1);
				result[0] = L.toString(-1);
				L.pop(1);
			} catch (RuntimeException e) {
				// A Lua error is caught on the runtime thread and returned as its text, so the
				// handler thread keeps running.
				result[0] = e.toString();
			}
		});
		// Idling runs this task plus the ad callbacks posted to the main looper and the beacon
		// replies posted back to the runtime.
		host.idle();
		return result[0];
	}

	/** The events since the last call, then none. */
	private String events() throws Exception {
		return lua("local text = table.concat(events, ', ') events = {} return text");
	}

	private String isLoaded() throws Exception {
		// Interstitial first, then rewarded: "false true" means only the rewarded ad is loaded.
		return lua("return tostring(applovin.isLoaded(false)) .. ' ' .. tostring(applovin.isLoaded(true))");
	}

	private static boolean logged(String text) {
		return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(text));
	}

	private static String repeat(String format, String... phases) {
		StringBuilder text = new StringBuilder();
		for (String phase : phases) {
			text.append(text.length() == 0 ? "" : ", ").append(String.format(format, phase));
		}
		return text.toString();
	}

	private static LuaLoader loader() throws Exception {
		// The CoronaRuntime constructor clears this list, so index 0 is the listener the plug-in
		// added when main.lua required it.
		Field listeners = CoronaEnvironment.class.getDeclaredField("runtimeListeners");
		listeners.setAccessible(true);
		return (LuaLoader) ((List<?>) listeners.get(null)).get(0);
	}

	/** The plug-in's roll out of 1000 for a Perk placement: below 50 takes one. */
	private static void setPerkRoll(final int roll) throws Exception {
		Field rand = LuaLoader.class.getDeclaredField("rand");
		rand.setAccessible(true);
		// nextInt ignores its bound and always returns the set roll.
		rand.set(null, new Random() {
			@Override
			public int nextInt(int bound) {
				return roll;
			}
		});
	}

	@Test
	public void requireGivesTheApi() throws Exception {
		start("");
		assertEquals("function function function function function", lua("return type(applovin.init) .. ' ' .. type(applovin.load) .. ' '"
			+ " .. type(applovin.isLoaded) .. ' ' .. type(applovin.show) .. ' ' .. type(applovin.setUserDetails)"));
	}

	@Test
	public void initSendsInitOnce() throws Exception {
		// Two inits give one init event, and verboseLogging makes the SDK log its key.
		start("applovin.init(listener, {sdkKey = 'key', verboseLogging = true}) " + INIT);
		assertEquals("adRequest applovin init", events());
		assertEquals("false false", isLoaded());
		assertTrue(logged("SDK made for key key"));
	}

	@Test
	public void initChecksItsArguments() throws Exception {
		String[][] mistakes = {
			{"applovin.init()", "adListener expected, got no value"},
			{"applovin.init(listener, {sdkKey = 5})", "sdkKey expected, got number"},
			{"applovin.init(listener, {sdkKey = 'key', verboseLogging = 'yes'})", "(boolean) expected, got string"}};
		for (String[] mistake : mistakes) {
			// Each start builds a fresh activity and runtime, so one mistake's state cannot leak
			// into the next.
			start(mistake[0]);
			assertTrue(mistake[1], logged(mistake[1]));
			assertEquals(mistake[0], "", events());
			// "nil" from isLoaded shows the plug-in stayed uninitialized.
			assertEquals("nil", lua("return applovin.isLoaded()"));
		}
	}

	@Test
	public void initWithoutOptionsGoesOnWithoutAKey() throws Exception {
		start("applovin.init(listener)");
		lua("applovin.load() applovin.load(true)");
		assertTrue(logged("options table expected, got no value"));
		// Without options there is no SDK key, so the ad service fails each load with -1, shown as
		// "Unspecified error - Error code -1".
		assertEquals("adRequest applovin init, adRequest applovin failed interstitial: Unspecified error - Error code -1, "
			+ String.format(REWARDED, "failed") + ": Unspecified error - Error code -1", events());
	}

	@Test
	public void loadGetsAnInterstitialOncePerRequest() throws Exception {
		start("applovin.load()");
		assertTrue(logged("applovin.load() you must call applovin.init()"));
		assertEquals("nil", lua("return applovin.isLoaded()"));
		lua(INIT);
		// The second load, with false, asks for the same interstitial and adds no event.
		lua("applovin.load() applovin.load(false)");
		assertEquals("adRequest applovin init, adRequest applovin loaded interstitial", events());
	}

	@Test
	public void loadTrueGetsARewardedAdThatIsLoadedUntilShown() throws Exception {
		start(INIT);
		lua("applovin.load(true)");
		assertEquals("false true", isLoaded());
		lua("applovin.show(true)");
		assertEquals("false false", isLoaded());
		assertEquals("adRequest applovin init, " + repeat(REWARDED, "loaded", "displayed", "playbackBegan", "playbackEnded",
			"validationSucceeded", "hidden"), events());
	}

	@Test
	public void showPlaysALoadedInterstitialOnce() throws Exception {
		start(INIT);
		lua("applovin.show()");
		assertTrue(logged("An Interstitial Ad has not been loaded"));
		lua("applovin.load()");
		lua("applovin.show()");
		// The first show consumed the ad, so the second adds nothing.
		lua("applovin.show()");
		assertEquals("adRequest applovin init, " + repeat("adRequest applovin %s interstitial", "loaded", "displayed", "playbackBegan",
			"playbackEnded", "hidden"), events());
	}

	@Test
	public void setUserDetailsGivesTheUserIdToTheReward() throws Exception {
		start(INIT);
		lua("applovin.setUserDetails({userId = 'player-1'}) applovin.load(true)");
		// Both bad calls are logged and ignored, so the reward still carries player-1.
		lua("applovin.setUserDetails('player-2') applovin.setUserDetails({userId = 3}) applovin.show(true)");
		assertTrue(logged("setUserDetails(options) options (table) expected, got string"));
		assertTrue(logged("options.userId (string) expected, got number"));
		// The comma follows because the hidden event comes next.
		assertTrue(events().contains(String.format(REWARDED, "validationSucceeded") + " userId=player-1,"));
	}

	@Test
	public void perkPlacementTakesALoadWhileTheUserAdsDoNotFail() throws Exception {
		start("applovin.init(listener)");
		// Roll 0 takes the Perk placement, which loads even without a key; then roll 999 fails,
		// and roll 0 fails again because the Perk flag is already set.
		setPerkRoll(0);
		lua("applovin.load()");
		lua("applovin.show()");
		setPerkRoll(999);
		lua("applovin.load()");
		setPerkRoll(0);
		lua("applovin.load()");
		String failed = "adRequest applovin failed interstitial: Unspecified error - Error code -1";
		assertEquals("adRequest applovin init, " + repeat("adRequest applovin %s interstitial", "loaded", "displayed", "playbackBegan",
			"playbackEnded", "hidden") + ", " + failed + ", " + failed, events());
	}

	@Test
	public void beaconPostsEachRequestAndImpression() throws Exception {
		final BlockingQueue<String> posts = new LinkedBlockingQueue<String>();
		// Port 0 lets the system choose a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		// CoronaBeacon reads this property on every post, so setting it before start is enough.
		System.setProperty(CoronaBeacon.URL_PROPERTY, "http://localhost:" + server.getAddress().getPort() + "/beacon");
		try {
			start(INIT);
			lua("applovin.load(true)");
			lua("applovin.show(true)");
			for (String eventType : new String[]{"request", "impression"}) {
				// Waits up to five seconds per post; load sends the request beacon, and show sends
				// the impression.
				String post = posts.poll(5, TimeUnit.SECONDS);
				assertTrue(post, Arrays.asList(post.split("&")).containsAll(Arrays.asList("manufacturer=robolectric",
					"appId=org.robolectric.default", "plugin=plugin.applovin", "pluginVersion=1", "eventType=" + eventType,
					"placementId=userIncentivizedInterstitial")));
			}
		} finally {
			// Cleared so later tests fall back to the default address.
			System.clearProperty(CoronaBeacon.URL_PROPERTY);
			server.stop(0);
		}
	}

	@Test
	public void resumeResetsBothAdsAndThePerkFlag() throws Exception {
		start("applovin.init(listener)");
		setPerkRoll(0);
		lua("applovin.load() applovin.load(true)");
		assertEquals("true true", isLoaded());
		setPerkRoll(999);
		// Resume clears both loaded ads and the Perk flag; the roll of 999 makes the next load go
		// to the user placement.
		host.runtime.resume();
		host.idle();
		assertEquals("false false", isLoaded());
		// With no key and the Perk flag cleared but the roll at 999, this load fails with -1.
		lua("applovin.load()");
		assertEquals("adRequest applovin init, adRequest applovin loaded interstitial, " + String.format(REWARDED, "loaded")
			+ ", adRequest applovin failed interstitial: Unspecified error - Error code -1", events());
	}

	@Test
	public void exitingCleansUpSoThatInitStartsAfresh() throws Exception {
		start(INIT);
		lua("applovin.load()");
		host.runtime.exit();
		host.idle();
		assertEquals("nil", lua("return applovin.isLoaded()"));
		// The same runtime runs MAIN again, so require and init act as on a first start.
		host.runtime.start(MAIN + INIT);
		host.idle();
		lua("applovin.load()");
		assertEquals("adRequest applovin init, adRequest applovin loaded interstitial", events());
	}

	@Test
	public void errorsTellTheirCodes() throws Exception {
		start(INIT);
		LuaLoader loader = loader();
		// Known codes map to the messages below; an unlisted code such as 7 gives "Unknown Error".
		for (int code : new int[]{-202, -201, -200, -103, -1, 204, 7}) {
			// The false marks the interstitial; the calls queue events on the runtime thread,
			// which is why idle comes before the check.
			loader.new AdLoadListener(false).failedToReceiveAd(code);
		}
		for (int code : new int[]{-103, -1, 7}) {
			loader.new AdRewardListener().validationRequestFailed(null, code);
		}
		host.idle();
		assertEquals("adRequest applovin init, " + repeat("adRequest applovin failed interstitial: %s", "Unable to precache video resources - Error code -202",
			"Unable to precache image resources - Error code -201", "Unable to precache resources - Error code -200",
			"No connectivity - Error code -103", "Unspecified error - Error code -1", "No fill - Error code 204", "Unknown Error - Error code 7")
			+ ", " + repeat(REWARDED.replace("%s", "validationFailed") + ": %s", "No connectivity - Error code -103",
			"Unspecified error - Error code -1", "Unknown Error - Error code 7"), events());
	}

	@Test
	public void eachRewardOutcomeAndClickResetsTheAd() throws Exception {
		start(INIT);
		final LuaLoader loader = loader();
		// This map is the server response, and its entry appears as " amount=5" in the events that
		// carry data.
		final Map<String, String> response = Collections.singletonMap("amount", "5");
		Runnable[] outcomes = {
			() -> loader.new AdRewardListener().userDeclinedToViewAd(null),
			() -> loader.new AdRewardListener().userOverQuota(null, response),
			() -> loader.new AdRewardListener().userRewardRejected(null, response),
			() -> loader.new AdRewardListener().validationRequestFailed(null, -1),
			() -> loader.new AdClickListener(true).adClicked(null)};
		for (Runnable outcome : outcomes) {
			lua("applovin.load(true)");
			outcome.run();
			assertEquals("false false", isLoaded());
		}
		assertEquals("adRequest applovin init, " + repeat(REWARDED, "loaded", "declinedToView", "loaded", "validationExceededQuota")
			+ " amount=5, " + repeat(REWARDED, "loaded", "validationRejected") + " amount=5, " + repeat(REWARDED, "loaded", "validationFailed")
			+ ": Unspecified error - Error code -1, " + repeat(REWARDED, "loaded", "clicked"), events());
	}
}
