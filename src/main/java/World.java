/** Actor's name for the race scene: every World member is GameScene's. */
class World extends GameScene {
}
