import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Resources shared by every screen: images, fonts, soft keys, sounds,
 * random numbers and the Store Room's catalogue.
 */
public final class AppResources {

	// Shared images
	public Image backgroundImage;
	public Image headerImage;
	public Image menuPanelImage;
	public Image panelImage;

	// Fonts
	public BitmapFont font;
	public BitmapFont highlightFont;
	public BitmapFont bubbleFont;

	/** The phone's soft keys send -21/-22 (Motorola) instead of -6/-7 */
	public boolean altSoftKeys;

	/** Call System.gc() after purging a screen's resources */
	public boolean collectGarbage;

	public boolean debug;

	/** Sounds play only while this is set (the menu's sound switch) */
	public boolean soundEnabled = true;

	/** The Store Room's catalogue of EquipmentItems */
	public Vector shopItems = new Vector();

	/** Text of the pet screen's name form */
	public String instructionText = "Choose your hamster's gender and name:\n";

	private Random generator = new Random();

	/** Prepared sound players by name */
	private Hashtable players = new Hashtable();

	public AppResources() {
		backgroundImage = loadImage("/background.png");
		headerImage = loadImage("/header.png");
		menuPanelImage = loadImage("/menu_panel.png");
		panelImage = loadImage("/game_panel.png");

		font = new BitmapFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0x000000);
		// Only the highlight font is bold. The test's Painted graphics find the highlighted row
		// through isBold().
		highlightFont = new BitmapFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xb00000);
		bubbleFont = new BitmapFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0x000000);

		String platform = System.getProperty("microedition.platform");
		// The property may be null on phones that do not set it. Any platform string that contains
		// "motorola", in any case, switches the keys.
		altSoftKeys = platform != null && platform.toLowerCase().indexOf("motorola") != -1;

		collectGarbage = true;
		debug = false;

		// The catalogue order is each item's index everywhere. PetModel sizes its counts from it
		// and saves them as pet_item0, pet_item1 and so on, and the tests buy by index (1 is Turbo
		// Chilli). Reordering or inserting items moves saved counts onto other items.
		shopItems.addElement(new EquipmentItem("Super Rope",
			"Power-Up: your hamster climbs faster and stops swinging sooner.", 300, false, true, false));
		shopItems.addElement(new EquipmentItem("Turbo Chilli",
			"Rocket Dash: press * for a turbo injection that flies through the mutants.", 50, true, true, true));
		shopItems.addElement(new EquipmentItem("Compass",
			"Rocket Dash: finds a way round the lab, so fewer mutants fly at you.", 250, false, true, false));
		shopItems.addElement(new EquipmentItem("Lucky Charm",
			"Lab Experiment: the reels match more often.", 400, false, true, false));
		shopItems.addElement(new EquipmentItem("Sports Trainers",
			"Hamster Race: every press of 4 and 6 runs faster.", 350, false, true, false));
	}

	/**
	 * Loads an image from the jar.
	 * @return the image, or null when it cannot be loaded
	 */
	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception ex) {
			System.out.println("Unable to load image: " + path);
			return null;
		}
	}

	/**
	 * Draws the label of the left soft key in the bottom left corner of the canvas.
	 */
	public final void drawLeftSoftKey(Graphics g, Canvas canvas, String label) {
		// The label sits 2 pixels in from the edges, with its top one line height above the bottom
		// margin.
		font.drawString(g, label, 2, canvas.getHeight() - font.lineHeight - 2);
	}

	/**
	 * Draws the label of the right soft key in the bottom right corner of the canvas.
	 */
	public final void drawRightSoftKey(Graphics g, Canvas canvas, String label) {
		font.drawString(g, label, canvas.getWidth() - font.stringWidth(label) - 2, canvas.getHeight() - font.lineHeight - 2);
	}

	/**
	 * Prepares the player of a sound (/sounds/name.wav).
	 * @return the player, or null when the sound cannot play
	 */
	private Player getPlayer(String name) {
		Player player = (Player) players.get(name);
		
		if (player == null) {
			try {
				// A sound that fails to load is not cached, so every later call tries again. A
				// cached player stays prefetched until release().
				player = Manager.createPlayer(getClass().getResourceAsStream("/sounds/" + name + ".wav"), "audio/x-wav");
				player.prefetch();
				players.put(name, player);
			} catch (Exception ex) {
				if (player != null) {
					player.close();
				}
				player = null;
			}
		}
		
		return player;
	}

	public final void loadSound(String name) {
		getPlayer(name);
	}

	/**
	 * Prepares a sound to play loops times (-1: for ever).
	 */
	public final void setLoopCount(String name, int loops) {
		Player player = getPlayer(name);
		
		if (player != null) {
			try {
				player.setLoopCount(loops);
			} catch (Exception ex) {
				// the sound is skipped
			}
		}
	}

	/**
	 * Plays a sound loops times (-1: for ever) while sound is enabled.
	 */
	public final void playLoop(String name, int loops) {
		// This is checked before getPlayer, so no sound is loaded here while sound is off.
		if (!soundEnabled) {
			return;
		}
		
		Player player = getPlayer(name);
		
		if (player != null) {
			try {
				// Stop and rewind first, so a sound still playing starts again from its beginning.
				// A start on a player that is already started returns at once.
				player.stop();
				player.setMediaTime(0);
				player.setLoopCount(loops);
				player.start();
			} catch (Exception ex) {
				// the sound is skipped
			}
		}
	}

	public final void playSound(String name) {
		playLoop(name, 1);
	}

	/**
	 * Stops and frees every sound player.
	 */
	public final void release() {
		// After release, getPlayer creates new players on the next call.
		for (Enumeration e = players.elements(); e.hasMoreElements();) {
			((Player) e.nextElement()).close();
		}
		players.clear();
	}

	/**
	 * @return a random number from 0 to n-1
	 */
	public final int random(int n) {
		// n must be positive, or nextInt throws IllegalArgumentException.
		return generator.nextInt(n);
	}

	public final void log(String message, boolean timestamp) {
		System.out.println(timestamp ? System.currentTimeMillis() + ": " + message : message);
	}

	public final void recordEvent(String event) {
		if (debug) {
			log("Event: " + event, true);
		}
	}
}
