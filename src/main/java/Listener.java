/**
 * Marker interface of the game canvas; nothing calls a member on it.
 */
interface Listener {
}
