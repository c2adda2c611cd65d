import javax.microedition.lcdui.Image;

/**
 * The frames of one of the pet's states (an entry of PetModel.animationSets),
 * shown one after the other while playing.
 */
public final class AnimationPlayer {

	/** How long each frame stays on screen */
	private static final int FRAME_MILLIS = 400;

	private AppResources resources;
	private int[] animationSet;

	private Image[] frames = null;
	private boolean playing = false;
	private long startTime = 0;
	private int pausedFrame = 0;

	public AnimationPlayer(AppResources resources, int[] animationSet) {
		this.resources = resources;
		this.animationSet = animationSet;
	}

	/**
	 * Loads the frames; AnimationStarter calls this away from the screen's loop.
	 */
	public final void load() {
		if (resources.debug) {
			resources.log("AnimationPlayer.load(): state " + animationSet[0], true);
		}
		
		Image[] loaded = new Image[animationSet[1]];
		for (int i = 0; i < loaded.length; i++) {
			loaded[i] = AppResources.loadImage("/pet/pet" + animationSet[0] + "_" + i + ".png");
		}
		frames = loaded;
	}

	private int frameIndex(int frameCount) {
		if (!playing) {
			return pausedFrame;
		}
		return (int) ((System.currentTimeMillis() - startTime) / FRAME_MILLIS % frameCount);
	}

	/**
	 * @return the frame to draw now, or null while the frames are not loaded
	 */
	public final Image currentFrame() {
		Image[] current = frames;
		
		if (current == null) {
			return null;
		}
		return current[frameIndex(current.length)];
	}

	public final int anchorX() {
		return animationSet[2];
	}

	public final int anchorY() {
		return animationSet[3];
	}

	public final void play() {
		if (!playing) {
			startTime = System.currentTimeMillis() - pausedFrame * FRAME_MILLIS;
			playing = true;
		}
	}

	public final void pause() {
		Image[] current = frames;
		
		if (current != null) {
			pausedFrame = frameIndex(current.length);
		}
		playing = false;
	}

	public final void dispose() {
		playing = false;
		frames = null;
	}
}
