import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The pet: its life, stats, money and equipment, kept in RMS through SaveData.
 */
public final class PetModel {

	/** How long a new pet stays in its egg */
	private static final long EGG_MILLIS = 3 * 60 * 1000L;
	private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

	/** stateIndex while the pet is in its egg */
	private static final int EGG = 5;

	// Indexes of the stats, each 0..100
	private static final int HUNGER = 0, HAPPINESS = 1, CRAZINESS = 2, STRENGTH = 3;

	/**
	 * The animation of each state (well, sad, hungry, crazy, weak, egg):
	 * frames /pet/pet{state}_{n}.png, number of frames, anchor x, anchor y.
	 */
	public static final int[][] animationSets = {
		{0, 2, Graphics.HCENTER, Graphics.VCENTER},
		{1, 2, Graphics.HCENTER, Graphics.VCENTER},
		{2, 2, Graphics.HCENTER, Graphics.VCENTER},
		{3, 2, Graphics.HCENTER, Graphics.VCENTER},
		{4, 2, Graphics.HCENTER, Graphics.VCENTER},
		{5, 2, Graphics.HCENTER, Graphics.VCENTER}
	};

	/** The speech balloon's words in each state, "" for none */
	public static final String[] speechTexts = {"", "I'm sad...", "I'm hungry!", "Wheee!", "I feel weak", ""};

	public String name = "";

	/** 0 boy, 1 girl */
	public int gender = 0;

	public int money = 0;

	/** -1 until the pet has been given a name */
	public int pendingIndex = -1;

	/** 0 well, 1 sad, 2 hungry, 3 crazy, 4 weak */
	public int condition = 0;

	/** The condition once hatched, EGG before */
	public int stateIndex = EGG;

	/** The still drawn while a state's animation loads */
	public Image petImage;

	private AppResources resources;

	/** When the pet leaves its egg */
	private long unlockTime;

	private int[] stats = new int[4];

	/** How many of each catalogue item the pet holds */
	private int[] owned;

	public PetModel(AppResources resources) {
		this.resources = resources;
		// The AppResources constructor has already filled the catalogue, so this array matches it.
		owned = new int[resources.shopItems.size()];
		petImage = AppResources.loadImage("/pet/still.png");
	}

	/**
	 * Makes a new pet: no name, money or items, and back in its egg unless hatched is set.
	 */
	public final void reset(boolean hatched) {
		name = "";
		gender = 0;
		money = 0;
		pendingIndex = -1;
		unlockTime = System.currentTimeMillis() + (hatched ? 0 : EGG_MILLIS);
		// This is set before resetStats(). update() then replaces stateIndex with the new
		// condition unless it is EGG.
		stateIndex = hatched ? condition : EGG;
		emptySuitcase();
		resetStats();
	}

	/**
	 * Loads the pet kept in RMS, or makes a new one.
	 */
	public final void load() {
		try {
			// pet_unlock marks a saved pet. save() writes it last, so if a first save is cut short
			// there is nothing to load and a new pet is made.
			if (!SaveData.hasKey("pet_unlock")) {
				reset(false);
				return;
			}
			
			name = SaveData.read("pet_name");
			gender = (int) SaveData.toLong(SaveData.read("pet_gender"));
			money = (int) SaveData.toLong(SaveData.read("pet_money"));
			pendingIndex = (int) SaveData.toLong(SaveData.read("pet_pending"));
			unlockTime = SaveData.toLong(SaveData.read("pet_unlock"));
			for (int i = 0; i < stats.length; i++) {
				stats[i] = (int) SaveData.toLong(SaveData.read("pet_stat" + i));
			}
			for (int i = 0; i < owned.length; i++) {
				owned[i] = (int) SaveData.toLong(SaveData.read("pet_item" + i));
			}
			// stateIndex is not saved. update() works out the condition, and isBorn() hatches the
			// pet if its time has passed; until then the pet stays EGG.
			update();
			isBorn();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Keeps the pet in RMS.
	 */
	public final void save() {
		try {
			SaveData.write(name, "pet_name");
			SaveData.write(gender, "pet_gender");
			SaveData.write(money, "pet_money");
			SaveData.write(pendingIndex, "pet_pending");
			for (int i = 0; i < stats.length; i++) {
				SaveData.write(stats[i], "pet_stat" + i);
			}
			for (int i = 0; i < owned.length; i++) {
				SaveData.write(owned[i], "pet_item" + i);
			}
			SaveData.write(unlockTime, "pet_unlock");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void setName(String name) {
		this.name = name;
		pendingIndex = 0;
	}

	public final void setGender(int gender) {
		this.gender = gender;
	}

	/**
	 * @return whole seconds until the pet leaves its egg, 0 once it has
	 */
	public final int secondsLeft() {
		// This rounds up. With 1500 ms left, (1500 + 999) / 1000 = 2; 1 ms gives 1 and 0 ms gives
		// 0. Past the unlock time the result is 0 or negative and is clamped to 0.
		long left = (unlockTime - System.currentTimeMillis() + 999) / 1000;
		return left > 0 ? (int) left : 0;
	}

	/**
	 * @return true once the countdown is over; the pet then hatches
	 */
	public final boolean isBorn() {
		if (stateIndex == EGG && secondsLeft() == 0) {
			stateIndex = condition;
		}
		return stateIndex != EGG;
	}

	public final boolean isNamed() {
		return pendingIndex != -1;
	}

	/**
	 * @return whole days since the pet was born
	 */
	public final int getAge() {
		// While the pet is in its egg the difference is negative and under a day, so the age is 0.
		return (int) ((System.currentTimeMillis() - unlockTime) / DAY_MILLIS);
	}

	/**
	 * Works out the condition from the stats.
	 */
	private void update() {
		// The first match wins: hunger comes before craziness, then weakness, then sadness. A new
		// pet's stats (hunger 40, happiness 60, craziness 20, strength 60) give 0, well.
		if (stats[HUNGER] >= 70) {
			condition = 2;
		} else if (stats[CRAZINESS] >= 70) {
			condition = 3;
		} else if (stats[STRENGTH] < 30) {
			condition = 4;
		} else if (stats[HAPPINESS] < 30) {
			condition = 1;
		} else {
			condition = 0;
		}
		
		if (stateIndex != EGG) {
			stateIndex = condition;
		}
	}

	private void change(int stat, int amount) {
		// Every change is clamped to 0..100. setStats stores its values as given.
		stats[stat] = Math.max(0, Math.min(100, stats[stat] + amount));
		update();
	}

	public final void setStats(int happiness, int hunger, int craziness, int strength) {
		stats[HAPPINESS] = happiness;
		stats[HUNGER] = hunger;
		stats[CRAZINESS] = craziness;
		stats[STRENGTH] = strength;
		update();
	}

	/**
	 * Gives the stats of a new pet.
	 */
	public final void resetStats() {
		setStats(60, 40, 20, 60);
	}

	public final int getHunger(int scale) {
		return stats[HUNGER] * scale / 100;
	}

	public final int getHappiness(int scale) {
		return stats[HAPPINESS] * scale / 100;
	}

	public final int getStrength(int scale) {
		return stats[STRENGTH] * scale / 100;
	}

	public final int getCraziness(int scale) {
		return stats[CRAZINESS] * scale / 100;
	}

	/**
	 * Health is high while the pet is happy and strong, and neither hungry nor crazy.
	 */
	public final int getHealth(int scale) {
		// Each term is in 0..100, so the sum is in 0..400 and the result in 0..scale. A new pet
		// gives (60 + 60 + 200 - 40 - 20) * 100 / 400 = 65.
		return (stats[HAPPINESS] + stats[STRENGTH] + 200 - stats[HUNGER] - stats[CRAZINESS]) * scale / 400;
	}

	/**
	 * Power-Up: percent of the pills eaten lowers hunger, raises happiness and craziness.
	 */
	public final void feed(int percent) {
		// -percent / 2 truncates toward zero. A percent of 45 lowers hunger by 22 and raises
		// happiness by 9 and craziness by 4.
		change(HUNGER, -percent / 2);
		change(HAPPINESS, percent / 5);
		change(CRAZINESS, percent / 10);
	}

	/**
	 * Rocket Dash: a score of 0..100 raises strength and happiness, and hunger and craziness.
	 */
	public final void applyGameScore(int score) {
		change(STRENGTH, score / 5);
		change(HAPPINESS, score / 5);
		change(HUNGER, score / 5);
		change(CRAZINESS, score / 10);
	}

	/**
	 * Lab Experiment: the points of a round raise happiness and lower craziness.
	 */
	public final void addHappiness(int points) {
		change(HAPPINESS, points / 10);
		change(CRAZINESS, -points / 10);
	}

	/**
	 * Hamster Race: the points of a place raise strength, happiness and hunger, and lower craziness.
	 */
	public final void addStrength(int points) {
		change(STRENGTH, points / 4);
		change(HAPPINESS, points / 5);
		change(HUNGER, points / 10);
		change(CRAZINESS, -points / 10);
	}

	public final void addMoney(int amount) {
		money += amount;
	}

	public final void spendCoins(int amount) {
		money -= amount;
	}

	/**
	 * @return the catalogue index of the item with that name
	 */
	private int catalogueIndex(String itemName) {
		int index = 0;
		// The name must be in the catalogue. An unknown name runs past its end, and elementAt
		// throws.
		while (!((EquipmentItem) resources.shopItems.elementAt(index)).name.equals(itemName)) {
			index++;
		}
		return index;
	}

	public final int getItemCount(String itemName) {
		return owned[catalogueIndex(itemName)];
	}

	public final void useItem(String itemName) {
		owned[catalogueIndex(itemName)]--;
	}

	public final int getOwnedCount(int index) {
		return owned[index];
	}

	public final void buyItem(int index, int cost) {
		spendCoins(cost);
		owned[index]++;
	}

	/**
	 * @return how many different items the pet holds
	 */
	public final int getEquipmentCount() {
		int count = 0;
		for (int i = 0; i < owned.length; i++) {
			if (owned[i] > 0) {
				count++;
			}
		}
		return count;
	}

	/**
	 * @return the catalogue index of the n-th item held
	 */
	public final int getEquipmentSlot(int n) {
		int index = 0;
		// Items not held are skipped, and n counts down over the held ones. Example: owned {0, 2,
		// 0, 1} with n = 1 returns 3. n must be below getEquipmentCount(), or index runs past the
		// array.
		while (owned[index] == 0 || n-- > 0) {
			index++;
		}
		return index;
	}

	public final EquipmentItem getEquipment(int n) {
		return (EquipmentItem) resources.shopItems.elementAt(getEquipmentSlot(n));
	}

	/**
	 * Uses one of the n-th item held.
	 * @return how many of it are left
	 */
	public final int useEquipment(int n) {
		return --owned[getEquipmentSlot(n)];
	}

	public final void emptySuitcase() {
		for (int i = 0; i < owned.length; i++) {
			owned[i] = 0;
		}
	}

	/**
	 * @return a random number from 0 to n-1
	 */
	public final int nextRandom(int n) {
		return resources.random(n);
	}
}
