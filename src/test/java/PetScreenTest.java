import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The pet screen: the egg's countdown, then gender and name, then the pet and its balloon.
 */
public class PetScreenTest {

	@Test
	public void newPetCountsDownInItsEggThenAsksForGenderAndName() throws Exception {
		MobilePet game = GameDriver.startWithNewPet(true);
		GameDriver.press(game, GameDriver.LEFT_SOFT, GameDriver.LEFT_SOFT); // menu, and back to the pet

		String text = GameDriver.waitForText(game, "Hamster free in", 3000);
		// Either value may show, depending on how far the countdown has run and how it is rounded.
		assertTrue(text, text.indexOf("Hamster free in 3 mins") != -1 || text.indexOf("Hamster free in 4 mins") != -1);
		assertEquals("Menu", GameDriver.paint(game).leftSoftKey);
		assertEquals("Exit", GameDriver.paint(game).rightSoftKey);
		// State 5 is the egg, as in RulesTest.
		assertEquals(5, game.petModel.stateIndex);

		// The debug menu's Quick Reset frees a new pet at once
		GameDriver.press(game, GameDriver.LEFT_SOFT, GameDriver.UP);
		GameDriver.choose(game, "** DEBUG **");
		GameDriver.choose(game, "Quick Reset");
		GameDriver.press(game, GameDriver.LEFT_SOFT, GameDriver.LEFT_SOFT); // Pet Info, menu, the pet

		GameDriver.waitForText(game, "Name:", 3000);
		GameDriver.Painted form = GameDriver.paint(game);
		assertTrue(form.text.toString(), form.text.indexOf("Boy\nGirl\n") != -1);
		assertEquals("Menu", form.leftSoftKey);
		assertEquals("Continue", form.rightSoftKey);

		// Girl; then in the name boxes: 5 five times is K, the cursor right, 4 three times is i, right, 6 is m
		GameDriver.press(game, GameDriver.RIGHT, GameDriver.DOWN, '5', '5', '5', '5', '5',
			GameDriver.RIGHT, '4', '4', '4', GameDriver.RIGHT, '6', GameDriver.RIGHT, '0', '0');
		GameDriver.press(game, GameDriver.RIGHT_SOFT);

		assertEquals("Kim ce", game.petModel.name);
		// Gender 1 is Girl, chosen with DOWN.
		assertEquals(1, game.petModel.gender);
		assertTrue(game.petModel.isNamed());
		assertEquals("Exit", GameDriver.paint(game).rightSoftKey);

		GameDriver.press(game, GameDriver.LEFT_SOFT); // Menu
		assertTrue(GameDriver.screen(game) instanceof PetMenuCanvas);
		GameDriver.choose(game, "Pet Info");
		assertTrue(GameDriver.text(game).indexOf("Name: Kim ce") != -1);
	}

	@Test
	public void balloonFollowsThePetsCondition() throws Exception {
		MobilePet game = GameDriver.startWithNewPet(false);
		// A hatched pet with no needs shows no hunger balloon.
		String text = GameDriver.waitForText(game, "Menu", 3000);
		assertEquals(-1, text.indexOf("I'm hungry!"));

		GameDriver.press(game, GameDriver.LEFT_SOFT, GameDriver.UP);
		GameDriver.choose(game, "** DEBUG **");
		GameDriver.choose(game, "Make Hungry");
		// Back from Pet Info to the menu, then from the menu to the pet.
		GameDriver.press(game, GameDriver.LEFT_SOFT, GameDriver.LEFT_SOFT);

		GameDriver.waitForText(game, "I'm hungry!", 3000);
		// Once hatched, stateIndex follows the condition, and 2 is hungry.
		assertEquals(2, game.petModel.stateIndex);
	}

	@Test
	public void exitKeyEndsTheGame() throws Exception {
		MobilePet game = GameDriver.startWithNewPet(false);
		// Waiting for the soft key label makes sure the pet screen is showing before the key is
		// pressed.
		GameDriver.waitForText(game, "Exit", 3000);
		GameDriver.press(game, GameDriver.RIGHT_SOFT);
		assertFalse(GameDriver.running(game));
	}
}
