/*
 * Drives three minigames from the pet menu to their results through GameDriver, which presses
 * keys, waits for painted text and reads private fields of the current screen. Each game test then
 * checks the PetModel held by the MobilePet. Every test starts a fresh pet that is out of its egg,
 * so the expected stats are offsets from a new pet's values. The last test buys each catalogue
 * item in turn to see the matching game screen pick it up.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * Power-Up, Rocket Dash and Lab Experiment played to their end: each result changes the pet
 * as its results screen shows and adds its money.
 */
public class GamesTest {

	@Test
	public void powerUpFeedsThePetAndPaysTwicePercentEaten() throws Exception {
		// false gives a pet already out of its egg; MenuTest shows that with true every game is
		// refused.
		MobilePet game = GameDriver.startWithNewPet(false);
		PetModel pet = game.petModel;
		GameDriver.press(game, GameDriver.LEFT_SOFT);
		GameDriver.choose(game, "Power-Up");
		GameDriver.waitForText(game, "Power Up!!", 2000);

		// Right soft leaves the title screen before the hamster is steered.
		GameDriver.press(game, GameDriver.RIGHT_SOFT);
		// steered left and let go, the hamster slows down and stops short of the edge
		GameDriver.hold(game, GameDriver.LEFT, 200);
		Canvas screen = GameDriver.screen(game);
		// Polls the private velocity up to 40 times, 25 ms apart, so the hamster has about one
		// second to come to rest.
		for (int wait = 0; ((Integer) GameDriver.field(screen, "horizontalVelocity")).intValue() != 0; wait++) {
			assertTrue("the hamster drifts on", wait < 40);
			Thread.sleep(25);
		}
		// Once at rest, its x position must still be above -42.
		assertTrue(((Integer) GameDriver.field(screen, "hamsterX")).intValue() > -42);
		// Three attempts are played in turn. Each falls onto a Results screen within 10 seconds,
		// and right soft starts the next attempt or, after the third, shows the totals.
		for (int attempt = 1; attempt <= 3; attempt++) {
			GameDriver.waitForText(game, "Attempt: " + attempt, 2000);
			GameDriver.waitForText(game, "Results", 10000); // the hamster falls to the bench
			GameDriver.press(game, GameDriver.RIGHT_SOFT);
		}
		String results = GameDriver.waitForText(game, "Game Over", 2000);
		// The Collected value, such as "30%", is stripped to 30, which must be paid as 60.
		int percent = Integer.parseInt(GameDriver.after(results, "Collected").replace("%", ""));
		assertEquals(Integer.toString(percent * 2), GameDriver.after(results, "Money"));

		GameDriver.press(game, GameDriver.RIGHT_SOFT);
		assertEquals(PetMenuCanvas.class, GameDriver.screen(game).getClass());
		// With percent 30 the pet ends with 60 money, hunger 40 - 15 = 25, happiness 60 + 6 = 66
		// and craziness 20 + 3 = 23; the integer divisions drop remainders, so 35 gives hunger 40
		// - 17 = 23.
		assertEquals(percent * 2, pet.money);
		assertEquals(40 - percent / 2, pet.getHunger(100));
		assertEquals(60 + percent / 5, pet.getHappiness(100));
		assertEquals(20 + percent / 10, pet.getCraziness(100));
	}

	@Test
	public void rocketDashTrainsThePetAndATurboChilliIsUsedUp() throws Exception {
		MobilePet game = GameDriver.startWithNewPet(false);
		PetModel pet = game.petModel;
		// Buying at price 0 gives the chilli without touching money, so pet.money later equals
		// only the game's pay.
		pet.buyItem(1, 0); // a Turbo Chilli
		GameDriver.press(game, GameDriver.LEFT_SOFT);
		GameDriver.choose(game, "Rocket Dash");
		GameDriver.waitForText(game, "Rocket Dash!!", 2000);

		GameDriver.press(game, GameDriver.RIGHT_SOFT);
		// The line with Time: also shows the chilli count, x 1 before any is eaten.
		assertTrue(GameDriver.waitForText(game, "Time:", 2000).indexOf("x 1") != -1);
		// The star key eats a chilli at once: the model drops to zero and the next paint shows x
		// 0.
		GameDriver.press(game, '*');
		assertEquals(0, pet.getItemCount("Turbo Chilli"));
		assertTrue(GameDriver.text(game).indexOf("x 0") != -1);

		// Up to 35 seconds are allowed for the run to end on its results.
		String results = GameDriver.waitForText(game, "Rocket Dash Over!", 35000);
		String money = GameDriver.after(results, "Money");
		// The money may show a doubling, as in "12 x 2": the last four characters are cut and 12 x
		// 2 = 24 is what the pet should receive; otherwise the plain number is taken.
		int earned = money.endsWith(" x 2") ? 2 * Integer.parseInt(money.substring(0, money.length() - 4)) : Integer.parseInt(money);
		assertTrue(results, earned > 0);

		GameDriver.press(game, GameDriver.LEFT_SOFT); // Continue
		assertEquals(PetMenuCanvas.class, GameDriver.screen(game).getClass());
		assertEquals(earned, pet.money);
		// a full score: strength, happiness and hunger up a fifth, craziness a tenth
		assertEquals(80, pet.getStrength(100));
		assertEquals(80, pet.getHappiness(100));
		assertEquals(60, pet.getHunger(100));
		assertEquals(30, pet.getCraziness(100));
	}

	@Test
	public void labExperimentTakesTheBetPaysTheWinningsAndCalmsThePet() throws Exception {
		MobilePet game = GameDriver.startWithNewPet(false);
		PetModel pet = game.petModel;
		pet.addMoney(10);
		GameDriver.press(game, GameDriver.LEFT_SOFT);
		GameDriver.choose(game, "Lab Experiment");
		GameDriver.waitForText(game, "Lab Experiment!", 2000);
		// Keys only count once the intro frames are drawn, so the presses below come after this
		// wait.
		waitForTheMachine(game);

		GameDriver.press(game, GameDriver.RIGHT_SOFT, GameDriver.RIGHT_SOFT, GameDriver.UP); // intro, rules, bet 2
		assertTrue(GameDriver.text(game).indexOf("Bet: 2 (you have 10)") != -1);
		GameDriver.press(game, GameDriver.RIGHT_SOFT); // Generate
		// Generat matches the text while the reels spin; the loop then polls up to 100 times, 100
		// ms apart, for either of the two choices offered after a spin.
		String text = GameDriver.waitForText(game, "Generat", 8000);
		for (int wait = 0; text.indexOf("Hold Reels") == -1 && text.indexOf("Nudge Reels") == -1; wait++) {
			assertTrue("the reels did not stop: " + text, wait < 100);
			Thread.sleep(100);
			text = GameDriver.text(game);
		}
		waitForTheMachine(game);
		// A hold is offered only on some spins; holding the first reel generates again, and that
		// second generation must reach the nudge step.
		if (text.indexOf("Hold Reels") != -1) {
			GameDriver.press(game, '3', GameDriver.RIGHT_SOFT); // hold the first reel, second generation
			text = GameDriver.waitForText(game, "Nudge Reels", 8000);
		}
		GameDriver.press(game, GameDriver.RIGHT_SOFT);
		text = GameDriver.waitForText(game, "Your Winnings", 2000);

		// A losing spin shows no " = " and leaves won at 0; otherwise the number between " = " and
		// the line end, such as 6 in "... = 6\n", is the payout.
		int won = 0;
		int equals = text.indexOf(" = ");
		if (equals != -1) {
			won = Integer.parseInt(text.substring(equals + 3, text.indexOf('\n', equals)));
		}
		// The bet of 2 is taken from the 10 given, so a payout of 6 leaves 14.
		assertEquals(10 - 2 + won, pet.money);
		assertTrue(pet.getHappiness(100) > 60);
		// The experiment raises happiness exactly as far as it lowers craziness: happiness 66
		// means craziness 14.
		assertEquals(pet.getHappiness(100) - 60, 20 - pet.getCraziness(100));

		GameDriver.press(game, GameDriver.RIGHT_SOFT); // another bet
		assertTrue(GameDriver.text(game).indexOf("Place Your Bets") != -1);

		// a call hides the machine; shown again, it waits for the bet and spins no reels
		Display display = Display.getDisplay(game);
		Canvas lab = GameDriver.screen(game);
		display.setCurrent(new Form("Incoming call"));
		// Waits up to 2 seconds until the display has really swapped the machine for the form, as
		// setCurrent takes effect later.
		for (int wait = 0; lab.isShown() || !display.getCurrent().isShown(); wait++) {
			assertTrue(wait < 100);
			Thread.sleep(20);
		}
		display.setCurrent(lab);
		// For 3.5 seconds after the machine is shown again, every poll must still find the betting
		// screen.
		for (long end = System.currentTimeMillis() + 3500; System.currentTimeMillis() < end; Thread.sleep(100)) {
			assertTrue(GameDriver.text(game).indexOf("Place Your Bets") != -1);
		}
		GameDriver.press(game, GameDriver.LEFT_SOFT);
		assertEquals(PetMenuCanvas.class, GameDriver.screen(game).getClass());
	}

	/** The machine takes a key once its last frames are drawn, as a player sees it */
	private static void waitForTheMachine(MobilePet game) throws Exception {
		// Polls up to 100 times, 20 ms apart; a null gameThread field is taken as the animation
		// having ended.
		for (int wait = 0; GameDriver.field(GameDriver.screen(game), "gameThread") != null; wait++) {
			assertTrue(wait < 100);
			Thread.sleep(20);
		}
	}

	@Test
	public void itemsTakeEffectInTheirGames() throws Exception {
		MobilePet game = GameDriver.startWithNewPet(false);
		PetModel pet = game.petModel;
		GameDriver.press(game, GameDriver.LEFT_SOFT);
		// Parallel arrays: entry item names the game where catalogue item number item shows, the
		// private field it sets, and that field's value before and after buying. Rocket Dash
		// appears twice because items 1 and 2 both change it.
		String[] games = {"Power-Up", "Rocket Dash", "Rocket Dash", "Lab Experiment", "Hamster Race"};
		String[] effects = {"hasSuperRope", "turboCount", "mutantCount", "luckyCharm", "hasSportsTrainers"};
		Object[] without = {Boolean.FALSE, new Integer(0), new Integer(3), Boolean.FALSE, Boolean.FALSE};
		Object[] with = {Boolean.TRUE, new Integer(1), new Integer(2), Boolean.TRUE, Boolean.TRUE};
		for (int item = 0; item < games.length; item++) {
			// Each game is opened once without the item and once after one purchase; the second
			// purchase at the loop's end is never checked.
			for (int owned = 0; owned < 2; owned++) {
				GameDriver.choose(game, games[item]);
				assertEquals(games[item] + " " + effects[item], owned == 0 ? without[item] : with[item],
					GameDriver.field(GameDriver.screen(game), effects[item]));
				GameDriver.backToMenu(game);
				// Buying while the menu is shown means the next opening of the game reads the new
				// count.
				pet.buyItem(item, 0);
			}
		}
	}
}
