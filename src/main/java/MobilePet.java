/*
 * Builds the shared resources and the pet once, creates every screen up front, then moves between
 * them through the public show methods. Each show method reloads its screen's resources if they
 * were freed, resets a game if needed, and calls show(), which sets the new screen and then, on
 * the event thread, frees the one it replaced. The pet is saved on pause, on destroy, on exit and
 * after each reset.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Lab Hamster's MIDlet: loads the pet, creates every screen once and switches between them.
 */
public final class MobilePet extends MIDlet {

	/**
	 * Stays null until startApp has created it, so code that waits for the MIDlet to start can
	 * poll it.
	 */
	public PetModel petModel = null;

	private AppResources resources = null;
	private Display display = null;

	private PetCanvas petCanvas;
	private PetMenuCanvas menuCanvas;
	private PetInfoCanvas infoCanvas;
	private HamsterGameCanvas powerUpCanvas;
	private PlayGameCanvas rocketDashCanvas;
	private SlotMachineCanvas labCanvas;
	private RaceScreen raceScreen;
	private ShopCanvas shopCanvas;
	private HelpCanvas helpCanvas;

	/** The screen shown now */
	private Canvas current = null;

	protected final void startApp() {
		// A non-null display means setup has already run, so setup runs only once per MIDlet
		// instance.
		if (display != null) {
			// Back from pauseApp: the screen shown stays
			return;
		}
		
		display = Display.getDisplay(this);
		resources = new AppResources();
		petModel = new PetModel(resources);
		petModel.load();
		
		petCanvas = new PetCanvas(this, petModel, resources);
		// The game screens get the pet screen's size because they are constructed before any of
		// them has been shown.
		int width = petCanvas.getWidth();
		int height = petCanvas.getHeight();
		
		menuCanvas = new PetMenuCanvas(this, petModel, resources);
		infoCanvas = new PetInfoCanvas(this, petModel, resources);
		powerUpCanvas = new HamsterGameCanvas(this, petModel, resources, width, height);
		rocketDashCanvas = new PlayGameCanvas(this, petModel, resources, width, height);
		labCanvas = new SlotMachineCanvas(this, petModel, resources, width, height);
		raceScreen = new RaceScreen(this, petModel, resources, width, height);
		shopCanvas = new ShopCanvas(this, petModel, resources);
		helpCanvas = new HelpCanvas(this, petModel, resources);
		
		showPet();
	}

	protected final void pauseApp() {
		petModel.save();
	}

	protected final void destroyApp(boolean unconditional) {
		petModel.save();
	}

	/**
	 * Shows the next screen, then frees the one it replaces once the next is on the display.
	 * A game's screen starts its thread itself when it is shown.
	 */
	private void show(Canvas next) {
		// The previous screen is captured before current is overwritten, so the deferred purge
		// frees the right screen.
		final Canvas previous = current;
		
		current = next;
		display.setCurrent(next);
		// callSerially runs the purge after the events already queued, including pending repaints,
		// so the old screen is freed only after the switch.
		display.callSerially(new Runnable() {
			public void run() {
				purge(previous);
			}
		});
	}

	/**
	 * On the first show, previous is null and matches no branch, so nothing is freed.
	 */
	private void purge(Canvas screen) {
		if (screen == petCanvas) {
			// The pet screen's loop is stopped before its resources are purged, so the loop does
			// not run without them.
			petCanvas.stopLoop();
			petCanvas.purgeResources();
		} else if (screen == menuCanvas) {
			menuCanvas.purgeResources();
		} else if (screen == infoCanvas) {
			infoCanvas.purgeResources();
		} else if (screen == powerUpCanvas) {
			powerUpCanvas.unloadResources();
		} else if (screen == rocketDashCanvas) {
			rocketDashCanvas.purgeResources();
		} else if (screen == labCanvas) {
			labCanvas.releaseImages();
		} else if (screen == raceScreen) {
			raceScreen.unloadImages();
		} else if (screen == shopCanvas) {
			shopCanvas.purgeResources();
		} else if (screen == helpCanvas) {
			helpCanvas.purgeResources();
		}
	}

	public final void showPet() {
		if (petCanvas.areResourcesPurged()) {
			petCanvas.loadResources();
		}
		petCanvas.startLoop();
		show(petCanvas);
	}

	public final void showMainMenu() {
		if (menuCanvas.isPurged()) {
			menuCanvas.loadResources();
		}
		show(menuCanvas);
	}

	public final void showPetInfo() {
		if (infoCanvas.isPurged()) {
			infoCanvas.loadResources();
		}
		show(infoCanvas);
	}

	public final void showPowerUp() {
		// Unlike most screens, Power-Up and the race load their images on every visit without
		// checking whether they were freed.
		powerUpCanvas.loadImages();
		powerUpCanvas.resetGame();
		show(powerUpCanvas);
	}

	public final void startRocketDash() {
		if (rocketDashCanvas.isResourcesPurged()) {
			rocketDashCanvas.loadResources();
		}
		rocketDashCanvas.resetGame();
		show(rocketDashCanvas);
	}

	public final void startLabExperiment() {
		if (labCanvas.isReleased()) {
			labCanvas.loadImages();
		}
		labCanvas.reset();
		show(labCanvas);
	}

	public final void startHamsterRace() {
		raceScreen.loadImages();
		raceScreen.resetRace();
		show(raceScreen);
	}

	public final void showStore() {
		if (shopCanvas.isResourcesPurged()) {
			shopCanvas.loadResources();
		}
		show(shopCanvas);
	}

	public final void showHelp() {
		if (helpCanvas.isPurged()) {
			helpCanvas.loadResources();
		}
		show(helpCanvas);
	}

	/**
	 * Saves the pet and ends the game.
	 */
	public final void exitApp() {
		petModel.save();
		notifyDestroyed();
	}

	/**
	 * A new pet, back in its egg.
	 */
	public final void resetPet() {
		petModel.reset(false);
		// The reset is saved at once, so a restart loads the new pet and not the old one.
		petModel.save();
	}

	/**
	 * A new pet, free at once.
	 */
	public final void quickReset() {
		petModel.reset(true);
		petModel.save();
	}
}
