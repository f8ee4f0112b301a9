package unnamed;

/**
 * Constants shared by the game classes: the screen size and the fall and aim distances.
 */
interface GameConstants
{

	/** Screen width and height in pixels, as GameCanvas reports them. */
	int SCREEN_WIDTH = 176;
	/**
	 * The two sizes give a portrait screen, 176 pixels wide by 220 tall.
	 */
	int SCREEN_HEIGHT = 220;

	/** Pixels the camera leads in the facing direction while a unit aims. */
	int AIM_OFFSET = 40;

	/** 16.16 depth below a unit's position probed for ground before it starts to fall. */
	int FOOT_OFFSET = 4 << 16;
	/** 16.16 end of the second probe; clear ground down to it makes the fall a long one. */
	int FALL_PROBE = 20 << 16;
	/** 16.16 drop at or below which a fall does no damage. */
	int FALL_MIN = 100 << 16;
	/** 16.16 drop at which fall damage reaches its cap of 30. */
	int FALL_MAX = 250 << 16;



}
