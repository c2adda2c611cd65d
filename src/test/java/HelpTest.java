/*
 * Opens the Help submenu from the pet menu and checks three of its entries. The text screen
 * scrolls, the Hibernate confirm saves the pet and stops the MIDlet, and the Reset confirm wipes
 * the pet in place.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Help: its texts, Hibernate (save and end the game) and Reset (a new pet).
 */
public class HelpTest {

	@Test
	public void helpTextScrollsAndBackReturnsToTheMenu() throws Exception {
		MobilePet game = GameDriver.startWithNewPet(false);
		GameDriver.press(game, GameDriver.LEFT_SOFT);
		GameDriver.choose(game, "Help");
		GameDriver.choose(game, "About Your Pet");
		String text = GameDriver.text(game);
		assertTrue(text, text.startsWith("About Your Pet\n"));
		// One DOWN scrolls the text so its title line is no longer first.
		GameDriver.press(game, GameDriver.DOWN);
		assertFalse(GameDriver.text(game).startsWith("About Your Pet\n"));

		// The first left soft returns to the Help list, the second to the pet menu.
		GameDriver.press(game, GameDriver.LEFT_SOFT, GameDriver.LEFT_SOFT);
		assertEquals(PetMenuCanvas.class, GameDriver.screen(game).getClass());
	}

	@Test
	public void hibernateSavesThePetAndEndsTheGame() throws Exception {
		MobilePet game = GameDriver.startWithNewPet(false);
		game.petModel.addMoney(77);
		GameDriver.press(game, GameDriver.LEFT_SOFT);
		GameDriver.choose(game, "Help");
		GameDriver.choose(game, "Hibernate");
		assertTrue(GameDriver.words(game).indexOf("Would you like to hibernate your pet now?") != -1);
		GameDriver.press(game, GameDriver.RIGHT_SOFT); // Yes
		assertTrue(GameDriver.words(game).indexOf("gone into hibernation") != -1);
		assertEquals("Exit", GameDriver.paint(game).rightSoftKey);
		GameDriver.press(game, GameDriver.RIGHT_SOFT);
		assertFalse(GameDriver.running(game));

		// A new start reads the saved record back, so the money and the test pet's name must
		// survive.
		PetModel pet = GameDriver.start().petModel;
		assertEquals(77, pet.money);
		assertEquals("Tester", pet.name);
	}

	@Test
	public void resetMakesANewPetInItsEgg() throws Exception {
		MobilePet game = GameDriver.startWithNewPet(false);
		PetModel pet = game.petModel;
		pet.addMoney(500);
		pet.buyItem(2, 0);
		pet.setStats(0, 100, 100, 0);
		GameDriver.press(game, GameDriver.LEFT_SOFT);
		GameDriver.choose(game, "Help");
		GameDriver.choose(game, "Reset");
		GameDriver.press(game, GameDriver.LEFT_SOFT); // No
		assertEquals(500, pet.money);

		GameDriver.choose(game, "Reset");
		GameDriver.press(game, GameDriver.RIGHT_SOFT); // Yes
		assertTrue(GameDriver.words(game).indexOf("Your pet has been reset.") != -1);
		GameDriver.press(game, GameDriver.RIGHT_SOFT); // OK
		// Reset reuses the same PetModel object rather than making a new one, so references held
		// elsewhere stay valid.
		assertSame(pet, game.petModel);
		assertEquals(0, pet.money);
		assertEquals(0, pet.getEquipmentCount());
		assertFalse(pet.isBorn());
		assertFalse(pet.isNamed());
		assertEquals(0, pet.condition);
		// The new egg has its countdown restarted, with more than 170 seconds left.
		assertTrue(pet.secondsLeft() > 170);

		assertFalse(GameDriver.start().petModel.isBorn()); // kept so
	}
}
