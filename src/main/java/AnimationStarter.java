/**
 * Loads an animation's frames on its own thread, then hands the animation to the pet screen.
 */
public final class AnimationStarter extends Thread {

	private AnimationPlayer animation;
	private PetCanvas canvas;

	public AnimationStarter(AnimationPlayer animation, PetCanvas canvas) {
		this.animation = animation;
		this.canvas = canvas;
	}

	public final void run() {
		animation.load();
		canvas.onAnimationFinished(animation);
	}
}
