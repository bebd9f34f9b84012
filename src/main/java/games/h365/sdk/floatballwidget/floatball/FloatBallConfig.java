package games.h365.sdk.floatballwidget.floatball;

// The float ball's size in pixels, whether it can be dragged, and where it starts
public class FloatBallConfig {
    public final int size;
    public final boolean isDraggable;
    public final Gravity gravity;

    public FloatBallConfig(int size, boolean isDraggable, Gravity gravity) {
        this.size = size;
        this.isDraggable = isDraggable;
        this.gravity = gravity;
    }

    public enum Gravity {
        LEFT_BOTTOM(android.view.Gravity.LEFT | android.view.Gravity.BOTTOM);

        public final int value;

        Gravity(int value) {
            this.value = value;
        }
    }
}
