/** A rectangle of the screen that a touch hits, and the action it stands for. */
final class TouchArea {
    int x;
    int y;
    int width;
    int height;
    int action;
}
