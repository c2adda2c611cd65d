import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the real MobilePet in MicroEmulator's headless mode (with a descriptor that
 * switches on the debug menu) and plays it by pressing keys on the screen shown.
 */
final class GameDriver {

	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	private static boolean emulatorStarted = false;

	/**
	 * Starts a new instance of the MIDlet, which loads the pet kept in RMS.
	 */
	static MobilePet start() throws Exception {
		// The MIDlet current before is kept, so the loop waits for a new instance and not the old
		// one.
		Object old = MIDletBridge.getCurrentMIDlet();
		if (!emulatorStarted) {
			emulatorStarted = true;
			// The emulator starts once per JVM. Later starts create the MIDlet again inside it,
			// and the in-memory RMS keeps the pet saved by the instance before.
			Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
				"--propertiesjad", "src/test/resources/debug.jad", "MobilePet"});
		} else {
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		// This makes up to 400 checks 25 ms apart, about 10 seconds, until the new MIDlet has its
		// pet and shows the pet screen.
		for (int i = 0; i < 400; i++) {
			Object midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet instanceof MobilePet && midlet != old && ((MobilePet) midlet).petModel != null
				&& Display.getDisplay((MobilePet) midlet).getCurrent() instanceof PetCanvas) {
				return (MobilePet) midlet;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("MobilePet did not start");
	}

	/**
	 * Starts the MIDlet with a new pet: in its egg, or hatched and named "Tester".
	 */
	static MobilePet startWithNewPet(boolean egg) throws Exception {
		MobilePet midlet = start();
		if (egg) {
			midlet.resetPet();
		} else {
			midlet.quickReset();
			waitForText(midlet, "Continue", 3000);
			press(midlet, RIGHT_SOFT); // the name form, continued as a player does
			midlet.petModel.setName("Tester");
			midlet.petModel.save();
		}
		return midlet;
	}

	static Canvas screen(MobilePet midlet) {
		return (Canvas) Display.getDisplay(midlet).getCurrent();
	}

	static boolean running(MobilePet midlet) {
		return MIDletBridge.getCurrentMIDlet() == midlet;
	}

	/**
	 * Presses and releases each key on the screen shown, on the phone's event thread,
	 * and waits until the screen change it started has happened.
	 */
	static void press(MobilePet midlet, int... keys) throws Exception {
		final Display display = Display.getDisplay(midlet);
		final DisplayAccess keypad = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		for (final int key : keys) {
			final CountDownLatch done = new CountDownLatch(1);
			display.callSerially(new Runnable() {
				public void run() {
					keypad.keyPressed(key);
					keypad.keyReleased(key);
					// Two more nested serial calls let the serial calls the key queued, such as a
					// screen switch's purge, run before the latch opens.
					display.callSerially(new Runnable() {
						public void run() {
							display.callSerially(new Runnable() {
								public void run() {
									done.countDown();
								}
							});
						}
					});
				}
			});
			// A key that ends the MIDlet may leave the latch closed, and that end is taken as
			// handled. 100 waits of 50 ms give about 5 seconds.
			for (int wait = 0; !done.await(50, TimeUnit.MILLISECONDS); wait++) {
				if (!running(midlet)) {
					return; // the key ended the MIDlet
				}
				if (wait == 100) {
					throw new AssertionError("key " + key + " was not handled");
				}
			}
		}
	}

	/**
	 * Holds a key down for a while, as a player steers, on the phone's event thread.
	 */
	static void hold(MobilePet midlet, final int key, long millis) throws Exception {
		Display display = Display.getDisplay(midlet);
		final DisplayAccess keypad = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		display.callSerially(new Runnable() {
			public void run() {
				keypad.keyPressed(key);
			}
		});
		Thread.sleep(millis);
		// Unlike press, this returns without waiting for the release to be handled.
		display.callSerially(new Runnable() {
			public void run() {
				keypad.keyReleased(key);
			}
		});
	}

	/**
	 * Paints the screen shown, on the event thread, and returns what it drew.
	 */
	static Painted paint(MobilePet midlet) throws Exception {
		final DisplayAccess screen = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		final Painted painted = new Painted();
		final Throwable[] failure = new Throwable[1];
		final CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				try {
					screen.paint(painted);
				} catch (Throwable t) {
					// A failure thrown on the event thread is kept and thrown again here, so the
					// test fails with its cause.
					failure[0] = t;
				}
				done.countDown();
			}
		});
		if (!done.await(5, TimeUnit.SECONDS)) {
			throw new AssertionError("the screen was not painted");
		}
		if (failure[0] != null) {
			throw new AssertionError("painting " + screen.getCurrent().getClass().getName() + " failed", failure[0]);
		}
		return painted;
	}

	/** The text the screen shows, a string a line */
	static String text(MobilePet midlet) throws Exception {
		return paint(midlet).text.toString();
	}

	/** The text the screen shows, its lines joined by spaces as sentences wrap */
	static String words(MobilePet midlet) throws Exception {
		return text(midlet).replace('\n', ' ');
	}

	/**
	 * Waits until the screen shows the text.
	 */
	static String waitForText(MobilePet midlet, String expected, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		String text = text(midlet);
		while (text.indexOf(expected) == -1) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the screen did not show \"" + expected + "\" but:\n" + text);
			}
			Thread.sleep(50);
			text = text(midlet);
		}
		return text;
	}

	/**
	 * @return the line that the screen shows after the label
	 */
	static String after(String text, String label) {
		// Each drawn string ends in "\n", so the label must be a whole line and the value is the
		// whole next line.
		int start = text.indexOf(label + "\n");
		if (start == -1) {
			throw new AssertionError("no \"" + label + "\" in:\n" + text);
		}
		start += label.length() + 1;
		return text.substring(start, text.indexOf('\n', start));
	}

	/**
	 * Moves down a menu to the item, and selects it with the right soft key.
	 */
	static void choose(MobilePet midlet, String item) throws Exception {
		for (int step = 0; step < 24; step++) {
			String selected = null;
			// A step paints up to 10 times, since the highlight moves a row each paint. The search
			// gives up after 24 steps down.
			for (int i = 0; i < 10 && (selected == null || !selected.equals(item)); i++) {
				selected = paint(midlet).highlighted; // the menu scrolls a row each paint
			}
			if (item.equals(selected)) {
				press(midlet, RIGHT_SOFT);
				return;
			}
			press(midlet, DOWN);
		}
		throw new AssertionError("no menu item " + item);
	}

	/**
	 * Goes back to the main menu with the left soft key, as each screen's Back/Menu/No does.
	 */
	static void backToMenu(MobilePet midlet) throws Exception {
		for (int i = 0; !(screen(midlet) instanceof PetMenuCanvas); i++) {
			// Back is pressed four times at most.
			if (i == 4) {
				throw new AssertionError("no way back to the menu from " + screen(midlet));
			}
			press(midlet, LEFT_SOFT);
		}
	}

	/** The game's shared resources, as the MIDlet handed them to its screens */
	static AppResources resources(MobilePet midlet) throws Exception {
		Field field = MobilePet.class.getDeclaredField("resources");
		// resources is private in MobilePet, so it is read through reflection.
		field.setAccessible(true);
		return (AppResources) field.get(midlet);
	}

	/** A field of a screen that shows nothing of it, such as the effect of an item */
	static Object field(Object screen, String name) throws Exception {
		Field field = screen.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(screen);
	}

	/** What a screen drew: its text, the soft-key labels and the row in the highlight font */
	static final class Painted extends Graphics {
		final StringBuffer text = new StringBuffer();
		String leftSoftKey = null;
		String rightSoftKey = null;
		String highlighted = null;
		private boolean bold = false;

		public void drawString(String s, int x, int y, int anchor) {
			text.append(s).append('\n');
			if (bold) {
				highlighted = s;
			}
			if (y > 200) {
				if (x < 88) {
					leftSoftKey = s;
				} else {
					rightSoftKey = s;
				}
			}
		}

		public void drawImage(Image image, int x, int y, int anchor) {
			if (image == null) {
				// loadImage returns null for an image it cannot load. This turns that into a paint
				// failure.
				throw new NullPointerException("an image is missing");
			}
		}

		public void setFont(Font font) {
			// Only the highlight font is bold, so a string drawn in bold is the highlighted row.
			bold = font.isBold();
		}

		public void setColor(int rgb) {}
		public void setClip(int x, int y, int width, int height) {}
		public void fillRect(int x, int y, int width, int height) {}
		public void drawRect(int x, int y, int width, int height) {}
	}
}
