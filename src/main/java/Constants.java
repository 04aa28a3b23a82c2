/**
 * Enemy health and the damage the player's blows deal, each indexed by difficulty (0 to 2, save
 * byte 8). Health is on the same scale as the boss's 900; a wounded enemy is one at or below half
 * of ENEMY_HEALTH.
 */
interface Constants {
	/** Starting health of a type 9 enemy. */
	int[] ENEMY_HEALTH = {300, 400, 500};
	/** Starting health of a type 18 guard. */
	int[] GUARD_HEALTH = {400, 500, 600};
	/** Damage of a normal blow; the boss takes twice this outside stage 5. */
	int[] HIT_DAMAGE = {100, 80, 60};
	/** Damage of the heavy blow (player state 76). */
	int[] HEAVY_HIT_DAMAGE = {150, 120, 90};
}
