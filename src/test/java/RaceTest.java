/*
 * Runs Hamster Race offline to its results and goes through the online entry with a local race
 * server process, reached through the JVM's HTTP proxy settings. Before each test the three saved
 * online-race keys are zeroed and the proxy points at a port with no listener. Any HTTP call then
 * fails unless a test starts the server and repoints the proxy. The saved keys show whether an
 * entry was kept.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Hamster Race: the offline race run to its end, and the online entry through the
 * race server's stand-in (stubs/RaceServer.java), with and without the server.
 */
public class RaceTest {

	/**
	 * The race server process, started only by the online test and killed after each test.
	 */
	private Process server;

	@Before
	public void notEnteredAndNoServer() throws Exception {
		GameDriver.start();
		SaveData.write(0, "online_start");
		SaveData.write(0, "expire_time");
		SaveData.write(0, "live_expire_time");

		// Binding to port 0 takes a free port from the system; closing it at once leaves that port
		// with nothing listening.
		ServerSocket closed = new ServerSocket(0); // a port of this machine where nothing answers
		useProxyPort(closed.getLocalPort());
		closed.close();
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.destroy();
		}
	}

	private static void useProxyPort(int port) {
		// These are the standard Java proxy properties, so the game's HTTP requests go to this
		// local port instead of the named host.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port));
	}

	@Test
	public void offlineRaceRunToTheEndPaysForThePlace() throws Exception {
		MobilePet game = GameDriver.startWithNewPet(false);
		PetModel pet = game.petModel;
		GameDriver.press(game, GameDriver.LEFT_SOFT);
		GameDriver.choose(game, "Hamster Race");
		GameDriver.waitForText(game, "Race Online?", 2000);
		GameDriver.press(game, GameDriver.LEFT_SOFT); // No
		GameDriver.waitForText(game, "Instructions", 2000);
		GameDriver.press(game, GameDriver.RIGHT_SOFT);
		assertTrue(GameDriver.waitForText(game, "Pos:", 2000).indexOf("Dist: 0m") != -1);

		// Keys 4 and 6 are pressed in turn until the finish flag's Continue appears, for at most
		// 90 seconds.
		long end = System.currentTimeMillis() + 90000;
		while (GameDriver.text(game).indexOf("Continue") == -1) { // the flag at the finish
			assertTrue("the race did not finish", System.currentTimeMillis() < end);
			GameDriver.press(game, '4', '6');
		}
		GameDriver.press(game, GameDriver.RIGHT_SOFT);
		String results = GameDriver.text(game);
		assertTrue(results, results.indexOf("Race Results") != -1 && results.indexOf("Tester") != -1);

		GameDriver.press(game, GameDriver.RIGHT_SOFT);
		String over = GameDriver.waitForText(game, "Game Over", 2000);
		int money = Integer.parseInt(GameDriver.after(over, "Money"));
		// Money and strength gain by finishing place: second place pays 350 and gives strength 60
		// + 80 / 4 = 80, hunger 40 + 8 = 48 and craziness 20 - 8 = 12.
		int[] moneys = {500, 350, 200, 100};
		int[] strengths = {100, 80, 60, 40};
		int place = 0;
		// The pay identifies the place; a sum outside the table ends the test with an exception.
		while (moneys[place] != money) {
			place++;
		}
		assertTrue(results, results.indexOf(new String[] {"1st", "2nd", "3rd", "4th"}[place] + ". Tester") != -1);

		GameDriver.press(game, GameDriver.RIGHT_SOFT);
		assertEquals(PetMenuCanvas.class, GameDriver.screen(game).getClass());
		assertEquals(money, pet.money);
		assertEquals(60 + strengths[place] / 4, pet.getStrength(100));
		assertEquals(40 + strengths[place] / 10, pet.getHunger(100));
		assertEquals(20 - strengths[place] / 10, pet.getCraziness(100));
	}

	@Test
	public void onlineEntryThroughTheServerStandIn() throws Exception {
		// A free port is taken the same way as in the setup, then handed to the server.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		server = new ProcessBuilder("java", "stubs/RaceServer.java", Integer.toString(port)).redirectErrorStream(true).start();
		BufferedReader serverOutput = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// The server's first output line announces that it is listening, so reading it waits until
		// the port is open.
		assertTrue(serverOutput.readLine().indexOf("listening") != -1);
		useProxyPort(port);

		MobilePet game = GameDriver.startWithNewPet(false);
		GameDriver.press(game, GameDriver.LEFT_SOFT);
		GameDriver.choose(game, "Hamster Race");
		GameDriver.waitForText(game, "Race Online?", 2000);
		// Yes starts the entry, and Cancel returns to the menu at once while the request still
		// reaches the server.
		GameDriver.press(game, GameDriver.RIGHT_SOFT, GameDriver.LEFT_SOFT); // Yes, then Cancel
		assertEquals(PetMenuCanvas.class, GameDriver.screen(game).getClass());
		assertTrue(serverOutput.readLine().indexOf("race entry") != -1);
		// Waiting 2.5 seconds lets the entry check finish before the saved start time is read.
		Thread.sleep(2500); // the check has ended: a cancelled entry is not kept
		assertEquals(0, SaveData.toLong(SaveData.read("online_start")));

		GameDriver.choose(game, "Hamster Race");
		GameDriver.waitForText(game, "Race Online?", 2000);
		GameDriver.press(game, GameDriver.RIGHT_SOFT); // Yes
		assertTrue(GameDriver.text(game).indexOf("Connecting...") != -1);
		GameDriver.waitForText(game, "Connection Complete", 10000);
		assertTrue(serverOutput.readLine().indexOf("race entry: GET http://game-server.example/race.php") != -1);
		// A completed entry saves its start time and an expiry later than now.
		assertTrue(SaveData.toLong(SaveData.read("online_start")) > 0);
		assertTrue(SaveData.toLong(SaveData.read("expire_time")) > System.currentTimeMillis());

		GameDriver.press(game, GameDriver.LEFT_SOFT); // Menu
		GameDriver.choose(game, "Hamster Race");
		// With an entry kept, choosing the race now offers the offline race instead of asking
		// again.
		GameDriver.waitForText(game, "Offline Race", 2000);
		GameDriver.press(game, GameDriver.RIGHT_SOFT); // Continue
		GameDriver.waitForText(game, "Instructions", 2000);
	}

	@Test
	public void withNoServerTheEntryFails() throws Exception {
		MobilePet game = GameDriver.startWithNewPet(false);
		GameDriver.press(game, GameDriver.LEFT_SOFT);
		GameDriver.choose(game, "Hamster Race");
		GameDriver.waitForText(game, "Race Online?", 2000);
		GameDriver.press(game, GameDriver.RIGHT_SOFT);
		// The setup's dead proxy port makes the request fail, and no start time is saved.
		GameDriver.waitForText(game, "Connection Problem", 10000);
		assertEquals(0, SaveData.toLong(SaveData.read("online_start")));
	}

	@Test
	public void onceTheOnlineRaceHasRunItCanBeViewed() throws Exception {
		long now = System.currentTimeMillis();
		// Times are in milliseconds: the entry began two days ago, expired one day ago, and its
		// live window closed ten minutes after that, so the race can only be watched.
		SaveData.write(now - 2 * 86400000L, "online_start");
		SaveData.write(now - 86400000L, "expire_time");
		SaveData.write(now - 86400000L + 600000L, "live_expire_time");

		MobilePet game = GameDriver.startWithNewPet(false);
		GameDriver.press(game, GameDriver.LEFT_SOFT);
		GameDriver.choose(game, "Hamster Race");
		GameDriver.waitForText(game, "View Race", 2000);
		GameDriver.press(game, GameDriver.RIGHT_SOFT); // Continue
		GameDriver.waitForText(game, "Pos:", 2000);
		// The viewed race runs in hard mode, and viewing clears the saved start.
		assertEquals(Boolean.TRUE, GameDriver.field(GameDriver.screen(game), "hardMode"));
		assertEquals(0, SaveData.toLong(SaveData.read("online_start")));
	}
}
