/*
 * Checks PetModel's arithmetic directly rather than through screens: how the four stats pick a
 * condition, how gauges scale, how game results move and clamp the stats, how bought items are
 * counted, and how the egg countdown and age survive a save. It also round-trips SaveData and
 * checks BitmapFont wrapping and StringUtil.split.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the jobs rest on: condition, game effects, equipment, the egg's countdown,
 * RMS round trips, word wrap and split.
 */
public class RulesTest {

	private MobilePet game;
	private PetModel pet;

	@Before
	public void newPet() throws Exception {
		game = GameDriver.startWithNewPet(false);
		pet = game.petModel;
	}

	/**
	 * Sets all four stats and returns the condition the model derives from them.
	 */
	private int conditionOf(int happiness, int hunger, int craziness, int strength) {
		pet.setStats(happiness, hunger, craziness, strength);
		return pet.condition;
	}

	@Test
	public void conditionFollowsTheStatsHungerFirst() {
		// Each boundary is crossed one stat at a time: hunger or craziness at 70, strength or
		// happiness below 30. When several apply, hunger wins, then craziness, then weakness, then
		// sadness.
		assertEquals(0, conditionOf(30, 69, 69, 30));
		assertEquals(2, conditionOf(30, 70, 69, 30));
		assertEquals(3, conditionOf(30, 69, 70, 30));
		assertEquals(4, conditionOf(30, 69, 69, 29));
		assertEquals(1, conditionOf(29, 69, 69, 30));
		assertEquals(2, conditionOf(0, 100, 100, 0));
		assertEquals(3, conditionOf(0, 0, 100, 0));
		assertEquals(4, conditionOf(0, 0, 0, 0));
		assertEquals(pet.condition, pet.stateIndex);

	}

	@Test
	public void healthRisesWithHappinessAndStrengthAndFallsWithHungerAndCraziness() {
		pet.setStats(100, 0, 0, 100);
		assertEquals(50, pet.getHealth(50));
		pet.setStats(0, 100, 100, 0);
		assertEquals(0, pet.getHealth(50));
		pet.setStats(50, 50, 50, 50);
		assertEquals(25, pet.getHealth(50));
		pet.setStats(80, 47, 10, 90);
		// Hunger 47 on a 50-pixel gauge is 23.5, and the expected 23 shows the fraction is
		// dropped.
		assertEquals(23, pet.getHunger(50)); // a gauge scaled to 50 pixels
		assertEquals(31, pet.getHealth(40));
	}

	@Test
	public void gameEffectsScaleWithTheScoreAndStayWithinTheGauges() {
		pet.setStats(95, 10, 95, 95);
		// Feeding from hunger 10 would go below zero and stats of 95 would pass 100, so the gauges
		// clamp to 0 and 100.
		pet.feed(100);
		assertEquals(0, pet.getHunger(100));
		assertEquals(100, pet.getHappiness(100));
		assertEquals(100, pet.getCraziness(100));
		pet.applyGameScore(0);
		assertEquals(0, pet.getHunger(100));

		pet.setStats(50, 50, 5, 98);
		// Strength 98 clamps at 100, happiness and hunger rise by 20 and 10, and craziness 5
		// clamps at 0.
		pet.addStrength(100);
		assertEquals(100, pet.getStrength(100));
		assertEquals(70, pet.getHappiness(100));
		assertEquals(60, pet.getHunger(100));
		assertEquals(0, pet.getCraziness(100));

		pet.setStats(50, 50, 75, 50);
		assertEquals(3, pet.condition);
		// Happiness rises by 10 and craziness falls by 10, from 75 to 65, below 70, which clears
		// condition 3.
		pet.addHappiness(100);
		assertEquals(60, pet.getHappiness(100));
		assertEquals(65, pet.getCraziness(100));
		assertEquals(0, pet.condition); // calmed down by the experiment
	}

	@Test
	public void equipmentIsCountedPerCatalogueItem() {
		pet.addMoney(1000);
		pet.buyItem(1, 50);
		pet.buyItem(1, 50);
		pet.buyItem(3, 400);
		assertEquals(500, pet.money);
		// Two chillies share one slot, so the suitcase holds two entries, listed as catalogue
		// numbers 1 then 3.
		assertEquals(2, pet.getEquipmentCount());
		assertEquals(1, pet.getEquipmentSlot(0));
		assertEquals(3, pet.getEquipmentSlot(1));
		assertEquals("Lucky Charm", pet.getEquipment(1).name);
		assertEquals(2, pet.getItemCount("Turbo Chilli"));
		assertEquals(1, pet.getItemCount("Lucky Charm"));
		assertEquals(0, pet.getItemCount("Compass"));

		pet.useItem("Turbo Chilli");
		assertEquals(1, pet.getOwnedCount(1));
		// With one chilli left, the call on slot 0 returns 0, and the emptied slot is removed so
		// the charm moves to index 0.
		assertEquals(0, pet.useEquipment(0));
		assertEquals(1, pet.getEquipmentCount());
		assertEquals("Lucky Charm", pet.getEquipment(0).name);
	}

	@Test
	public void theEggHatchesWhenTheCountdownIsOverAndTheAgeCountsDays() throws Exception {
		game.resetPet();
		assertFalse(pet.isBorn());
		// State 5 is the egg; it stays while the pet is unborn, even when the stats would make it
		// hungry.
		assertEquals(5, pet.stateIndex);
		pet.setStats(0, 100, 0, 100);
		assertEquals(5, pet.stateIndex); // hungry, but still in its egg
		assertTrue(pet.secondsLeft() > 170 && pet.secondsLeft() <= 180);

		game.exitApp(); // saves the pet
		// Exiting saves, then the stored unlock time is set three days and a second back, so the
		// next load finds the countdown over and counts an age of 3 days.
		SaveData.write(System.currentTimeMillis() - 3 * 86400000L - 1000, "pet_unlock");
		PetModel saved = GameDriver.start().petModel;
		assertTrue(saved.isBorn());
		assertEquals(0, saved.secondsLeft());
		// Once hatched, the saved hungry stats give state 2.
		assertEquals(2, saved.stateIndex);
		assertEquals(3, saved.getAge());
	}

	@Test
	public void saveDataRoundTrip() throws Exception {
		// The record store named after the key is deleted at the end, so it is absent at the start
		// of every run.
		assertFalse(SaveData.hasKey("test_key"));
		SaveData.write(-1234567890123L, "test_key");
		assertTrue(SaveData.hasKey("test_key"));
		assertEquals(-1234567890123L, SaveData.toLong(SaveData.read("test_key")));
		SaveData.write("Kim ce", "test_key");
		assertEquals("Kim ce", SaveData.read("test_key"));
		SaveData.write("", "test_key");
		assertEquals("", SaveData.read("test_key"));
		javax.microedition.rms.RecordStore.deleteRecordStore("test_key");
	}

	@Test
	public void wrapKeepsLineBreaksAndFitsTheWidth() throws Exception {
		BitmapFont font = GameDriver.resources(game).font;
		String text = "\nGame Paused\n\nPress 5 to Continue and then some more words to wrap";
		String[] lines = StringUtil.split("\n", font.wrapText(text, 110));
		assertEquals("", lines[0]);
		assertEquals("Game Paused", lines[1]);
		assertEquals("", lines[2]);
		assertTrue(lines.length > 4);
		StringBuffer joined = new StringBuffer();
		for (int i = 3; i < lines.length; i++) {
			assertTrue(lines[i], font.stringWidth(lines[i]) <= 110);
			joined.append(i > 3 ? " " : "").append(lines[i]);
		}
		assertEquals("Press 5 to Continue and then some more words to wrap", joined.toString());
		// A word wider than the limit is kept whole rather than split.
		assertEquals("Unbreakable", font.wrapText("Unbreakable", 5));

		// Split keeps empty pieces, including the one after a trailing separator.
		assertArrayEquals(new String[] {"a", "", "b", ""}, StringUtil.split(", ", "a, , b, "));
		// The return is the number of lines drawn: -1 draws all three, and a limit of 2 stops at
		// two.
		assertEquals(3, font.drawWrappedText(new GameDriver.Painted(), "a\nb\nc", 0, 0, -1, 100));
		assertEquals(2, font.drawWrappedText(new GameDriver.Painted(), "a\nb\nc", 0, 0, 2, 100));
	}
}
