/*
 * Walks the main pet menu. Each entry opens its own canvas and returns, and the games refuse an
 * unhatched or unnamed pet with a message. The debug submenu sets conditions and money, and the
 * sound and exit entries change AppResources and the saved data.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The main menu: its screens, its refusals and messages, the sound switch and the debug submenu.
 */
public class MenuTest {

	private static final String NOT_BORN = "You'll need to wait for your pet to be born";
	private static final String NOT_NAMED = "You'll need to name your pet";

	@Test
	public void eachItemOpensItsScreenAndItsBackKeyReturnsToTheMenu() throws Exception {
		MobilePet game = GameDriver.startWithNewPet(false);
		GameDriver.press(game, GameDriver.LEFT_SOFT);

		// Parallel arrays: the menu entry and the canvas class it must open.
		String[] items = {"Pet Info", "Power-Up", "Rocket Dash", "Lab Experiment", "Hamster Race", "Store Room", "Help"};
		Class[] screens = {PetInfoCanvas.class, HamsterGameCanvas.class, PlayGameCanvas.class, SlotMachineCanvas.class,
			RaceScreen.class, ShopCanvas.class, HelpCanvas.class};
		for (int i = 0; i < items.length; i++) {
			GameDriver.choose(game, items[i]);
			assertEquals(items[i], screens[i], GameDriver.screen(game).getClass());
			// Painting once draws every image the screen needs, so a missing resource fails here.
			GameDriver.text(game); // paints with every image it needs
			GameDriver.press(game, GameDriver.LEFT_SOFT);
			// The race first asks about racing online, so it needs a second left soft to get back.
			if (screens[i] == RaceScreen.class) {
				GameDriver.press(game, GameDriver.LEFT_SOFT); // "No" to the online race, then "Menu"
			}
			assertEquals(items[i], PetMenuCanvas.class, GameDriver.screen(game).getClass());
		}

		// Back on the menu, left soft leaves for the pet screen.
		GameDriver.press(game, GameDriver.LEFT_SOFT); // Show Pet
		assertEquals(PetCanvas.class, GameDriver.screen(game).getClass());
	}

	@Test
	public void gamesWaitForTheEggToHatchAndForAName() throws Exception {
		// true keeps the pet in its egg, so every game below is refused.
		MobilePet game = GameDriver.startWithNewPet(true);
		GameDriver.press(game, GameDriver.LEFT_SOFT);
		String[] items = {"Power-Up", "Rocket Dash", "Lab Experiment", "Hamster Race", "Store Room"};
		for (int i = 0; i < items.length; i++) {
			GameDriver.choose(game, items[i]);
			assertTrue(items[i], GameDriver.words(game).indexOf(NOT_BORN) != -1);
			assertEquals("Continue", GameDriver.paint(game).rightSoftKey);
			// Fire shows that any key, not just the labelled one, closes the message.
			GameDriver.press(game, GameDriver.FIRE); // any key takes the message away
			assertEquals(-1, GameDriver.text(game).indexOf("You'll need"));
		}

		// quickReset hatches a pet without a name, as the debug test shows, so the race now
		// refuses for the missing name and the menu stays.
		game.quickReset();
		GameDriver.choose(game, "Hamster Race");
		assertTrue(GameDriver.words(game).indexOf(NOT_NAMED) != -1);
		assertEquals(PetMenuCanvas.class, GameDriver.screen(game).getClass());
	}

	@Test
	public void debugItemsSetTheConditionThatTheGamesRefuse() throws Exception {
		MobilePet game = GameDriver.startWithNewPet(false);
		// Null in the fourth column means the game in the third must open anyway, as sadness and
		// happiness stop neither of those games.
		String[][] cases = {
			// debug item, condition, refused game, its message, a game still allowed
			{"Make Hungry", "2", "Rocket Dash", "can't play on an empty tummy", "Power-Up"},
			{"Make Hungry", "2", "Lab Experiment", "can't exercise on an empty tummy", "Hamster Race"},
			{"Make Crazy", "3", "Power-Up", "too crazy to eat", "Lab Experiment"},
			{"Make Crazy", "3", "Rocket Dash", "too crazy to play", "Hamster Race"},
			{"Make Weak", "4", "Rocket Dash", "too weak to play", "Power-Up"},
			{"Make Sad", "1", "Store Room", null, "Rocket Dash"},
			{"Make Happy", "0", "Rocket Dash", null, "Power-Up"},
		};
		for (int i = 0; i < cases.length; i++) {
			// The first row starts on the pet screen; later rows start on the menu already.
			GameDriver.backToMenu(game);
			GameDriver.choose(game, "** DEBUG **");
			GameDriver.choose(game, cases[i][0]);
			// Each debug entry changes the stats and then opens Pet Info, where the new condition
			// can be seen.
			assertEquals(PetInfoCanvas.class, GameDriver.screen(game).getClass());
			assertEquals(cases[i][0], Integer.parseInt(cases[i][1]), game.petModel.condition);

			GameDriver.press(game, GameDriver.LEFT_SOFT);
			GameDriver.choose(game, cases[i][2]);
			if (cases[i][3] != null) {
				assertTrue(cases[i][0], GameDriver.words(game).indexOf(cases[i][3]) != -1);
				GameDriver.press(game, GameDriver.FIRE);
			} else {
				// When nothing is refused, the chosen game must replace the menu.
				assertFalse(cases[i][0], GameDriver.screen(game) instanceof PetMenuCanvas);
				GameDriver.backToMenu(game);
			}
			GameDriver.choose(game, cases[i][4]);
			assertFalse(cases[i][0] + " " + cases[i][4], GameDriver.screen(game) instanceof PetMenuCanvas);
			GameDriver.backToMenu(game);
		}
	}

	@Test
	public void debugMoneyEmptySuitcaseAndQuickReset() throws Exception {
		MobilePet game = GameDriver.startWithNewPet(false);
		// An item is bought so that Empty Suitcase has something to remove.
		game.petModel.buyItem(1, 0);
		GameDriver.press(game, GameDriver.LEFT_SOFT, GameDriver.UP);
		GameDriver.choose(game, "** DEBUG **");
		GameDriver.choose(game, "Loads'a Money");
		// Loads'a Money leaves the pet with exactly 10000 when it had none.
		assertEquals(10000, game.petModel.money);

		GameDriver.press(game, GameDriver.LEFT_SOFT, GameDriver.UP);
		GameDriver.choose(game, "** DEBUG **");
		GameDriver.choose(game, "Empty Suitcase");
		assertEquals(0, game.petModel.getEquipmentCount());

		GameDriver.press(game, GameDriver.LEFT_SOFT, GameDriver.UP);
		GameDriver.choose(game, "** DEBUG **");
		GameDriver.choose(game, "Quick Reset");
		// Quick Reset clears money and name but leaves the pet hatched, unlike Help's Reset, which
		// puts it back in the egg.
		assertEquals(0, game.petModel.money);
		assertTrue(game.petModel.isBorn());
		assertFalse(game.petModel.isNamed());
	}

	@Test
	public void soundSwitch() throws Exception {
		MobilePet game = GameDriver.startWithNewPet(false);
		AppResources resources = GameDriver.resources(game);
		GameDriver.press(game, GameDriver.LEFT_SOFT);

		GameDriver.choose(game, "Sound: On");
		// The entry's label shows the current setting; choosing it flips soundEnabled, and the
		// relabelled entry stays highlighted.
		assertFalse(resources.soundEnabled);
		assertEquals("Sound: Off", GameDriver.paint(game).highlighted);

		GameDriver.choose(game, "Sound: Off");
		assertTrue(resources.soundEnabled);
		assertEquals("Sound: On", GameDriver.paint(game).highlighted);
	}

	@Test
	public void exitSavesThePetForTheNextStart() throws Exception {
		MobilePet game = GameDriver.startWithNewPet(false);
		// Money, an item and stats set here must all come back from storage on the next start.
		game.petModel.addMoney(321);
		game.petModel.buyItem(3, 0);
		game.petModel.setStats(70, 10, 15, 80);
		GameDriver.press(game, GameDriver.LEFT_SOFT);
		GameDriver.choose(game, "Exit");
		assertFalse(GameDriver.running(game));

		PetModel pet = GameDriver.start().petModel;
		assertEquals("Tester", pet.name);
		assertEquals(321, pet.money);
		assertEquals(1, pet.getItemCount("Lucky Charm"));
		assertEquals(70, pet.getHappiness(100));
		assertEquals(10, pet.getHunger(100));
		assertTrue(pet.isBorn());
	}
}
