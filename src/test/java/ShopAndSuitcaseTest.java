/*
 * Checks buying in the Store Room against the pet's money and ownership, then the Pet Info
 * equipment pages that list what was bought and let a consumable be used up. Money and items are
 * often given straight through PetModel while a screen is open, and the next paint must show the
 * change.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The Store Room sells with enough money, a non-consumable only once; Pet Info's suitcase
 * shows what was bought and Use takes one away.
 */
public class ShopAndSuitcaseTest {

	@Test
	public void storeSellsOnlyWhatThePetCanAffordAndNonConsumablesOnce() throws Exception {
		MobilePet game = GameDriver.startWithNewPet(false);
		PetModel pet = game.petModel;
		pet.addMoney(299);
		GameDriver.press(game, GameDriver.LEFT_SOFT);
		GameDriver.choose(game, "Store Room");

		// Super Rope costs 300: no Buy! and the key does nothing
		assertTrue(GameDriver.text(game).indexOf("Super Rope") != -1);
		// A null right label means the Buy! soft key is hidden while the price is out of reach.
		assertNull(GameDriver.paint(game).rightSoftKey);
		GameDriver.press(game, GameDriver.RIGHT_SOFT);
		assertEquals(299, pet.money);
		assertEquals(0, pet.getItemCount("Super Rope"));

		// One more reaches the price exactly; the label follows at the next paint without
		// reopening the store.
		pet.addMoney(1);
		assertEquals("Buy!", GameDriver.paint(game).rightSoftKey);
		GameDriver.press(game, GameDriver.RIGHT_SOFT);
		assertTrue(GameDriver.words(game).indexOf("Are you sure you want to buy") != -1);
		GameDriver.press(game, GameDriver.RIGHT_SOFT); // Yes
		assertTrue(GameDriver.words(game).indexOf("Thank You!") != -1);
		GameDriver.press(game, GameDriver.RIGHT_SOFT); // OK
		// The purchase takes all 300.
		assertEquals(0, pet.money);
		assertEquals(1, pet.getItemCount("Super Rope"));

		pet.addMoney(1000);
		// The rope is not a consumable, so owning one hides Buy! even with 1000.
		assertNull(GameDriver.paint(game).rightSoftKey); // owned already
		GameDriver.press(game, GameDriver.RIGHT_SOFT);
		assertEquals(1000, pet.money);

		GameDriver.press(game, GameDriver.DOWN); // Turbo Chilli, a consumable: bought again and again
		for (int i = 1; i <= 2; i++) {
			// Each purchase is three presses, Buy!, Yes and OK; two chillies cost 100 of the 1000.
			GameDriver.press(game, GameDriver.RIGHT_SOFT, GameDriver.RIGHT_SOFT, GameDriver.RIGHT_SOFT);
			assertEquals(i, pet.getItemCount("Turbo Chilli"));
		}
		assertEquals(900, pet.money);

		// Asking and then answering No leaves count and money unchanged.
		GameDriver.press(game, GameDriver.RIGHT_SOFT, GameDriver.LEFT_SOFT); // asked, then No
		assertEquals(2, pet.getItemCount("Turbo Chilli"));
		GameDriver.press(game, GameDriver.LEFT_SOFT);
		assertEquals(PetMenuCanvas.class, GameDriver.screen(game).getClass());
	}

	@Test
	public void suitcaseShowsBoughtItemsAndUseTakesOneAway() throws Exception {
		MobilePet game = GameDriver.startWithNewPet(false);
		PetModel pet = game.petModel;
		GameDriver.press(game, GameDriver.LEFT_SOFT);
		GameDriver.choose(game, "Pet Info");
		GameDriver.press(game, GameDriver.RIGHT_SOFT); // Equipment
		assertTrue(GameDriver.words(game).indexOf("You don't have any equipment") != -1);
		// LEFT has no other page to go to, and left soft leaves the empty message for Pet Info.
		GameDriver.press(game, GameDriver.LEFT, GameDriver.LEFT_SOFT); // nothing to move to

		// Items 0, 1, 1 and 4 give three pages: the rope, the two chillies, and the trainers.
		pet.buyItem(0, 0);
		pet.buyItem(1, 0);
		pet.buyItem(1, 0);
		pet.buyItem(4, 0);
		GameDriver.press(game, GameDriver.RIGHT_SOFT);
		String text = GameDriver.text(game);
		assertTrue(text, text.startsWith("Super Rope\n") && text.indexOf("Quantity: 1") != -1);
		// The rope's page offers no Use.
		assertNull(GameDriver.paint(game).rightSoftKey);

		GameDriver.press(game, GameDriver.RIGHT);
		assertTrue(GameDriver.text(game).startsWith("Turbo Chilli\n"));
		assertTrue(GameDriver.text(game).indexOf("Quantity: 2") != -1);
		assertEquals("Use", GameDriver.paint(game).rightSoftKey);

		GameDriver.press(game, GameDriver.RIGHT_SOFT);
		assertTrue(GameDriver.words(game).indexOf("Are you sure you want to use") != -1);
		GameDriver.press(game, GameDriver.RIGHT_SOFT); // Yes
		assertTrue(GameDriver.words(game).indexOf("Turbo Chilli has been used!") != -1);
		GameDriver.press(game, GameDriver.RIGHT_SOFT); // OK
		assertEquals(1, pet.getItemCount("Turbo Chilli"));
		assertTrue(GameDriver.text(game).indexOf("Quantity: 1") != -1);

		// Using the last chilli removes its page, and the view returns to the first item.
		GameDriver.press(game, GameDriver.RIGHT_SOFT, GameDriver.RIGHT_SOFT, GameDriver.RIGHT_SOFT);
		assertEquals(0, pet.getItemCount("Turbo Chilli"));
		assertEquals(2, pet.getEquipmentCount());
		assertTrue(GameDriver.text(game).startsWith("Super Rope\n")); // back to the first item

		// LEFT from the first page wraps to the last.
		GameDriver.press(game, GameDriver.LEFT);
		assertTrue(GameDriver.text(game).startsWith("Sports Trainers\n"));

		// the second item was shown last; now there is only one
		GameDriver.press(game, GameDriver.LEFT_SOFT);
		pet.emptySuitcase();
		pet.buyItem(2, 0);
		GameDriver.press(game, GameDriver.RIGHT_SOFT);
		// Compass, at index 0, is what the reopened equipment screen must show.
		assertTrue(GameDriver.text(game).startsWith("Compass\n"));
		GameDriver.press(game, GameDriver.LEFT_SOFT, GameDriver.LEFT_SOFT);
		assertEquals(PetMenuCanvas.class, GameDriver.screen(game).getClass());
	}
}
