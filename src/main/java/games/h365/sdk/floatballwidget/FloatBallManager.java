/*
 * Draws a round, optionally draggable button and a vertical menu as direct children of the
 * activity's content frame, and passes taps on them to listeners the game sets. One shared
 * instance from getInstance holds the activity and the views. init stores the activity and queues
 * build on the UI thread, and build removes any earlier ball and menu before adding new ones. show
 * and hide post visibility changes to the main looper and do nothing before init. A dragged ball's
 * position is saved through SPUtils and restored on the next build.
 */
package games.h365.sdk.floatballwidget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import games.h365.sdk.R;
import games.h365.sdk.floatballwidget.floatball.FloatBallConfig;
import games.h365.sdk.floatballwidget.utils.DensityUtil;
import games.h365.sdk.floatballwidget.utils.SPUtils;

// The in game portal's float ball over the game, and its menu of eight items
public class FloatBallManager {
    /**
     * SPUtils keys under which the ball's translation is saved after a drag and read back by
     * build.
     */
    private static final String KEY_X = "x";
    private static final String KEY_Y = "y";
    /**
     * Index of the menu item that gets the unread dot. If the string array has no item at this
     * index, no dot is made and setNotificationItemRedDot does nothing.
     */
    private static final int NOTIFICATION_ITEM = 7;
    private static FloatBallManager instance;
    private Activity activity;
    private TextView floatBall;
    private LinearLayout menu;
    private TextView hCoinsItem;
    /**
     * The first item's original label, kept so each balance update writes "label : balance"
     * instead of adding to the previous text.
     */
    private String hCoinsLabel;
    private TextView redDot;
    private OnFloatBallClickListener onFloatBallClickListener;
    private OnFloatBallItemClickListener onFloatBallItemClickListener;

    public interface OnFloatBallClickListener {
        void onClick();
    }

    public interface OnFloatBallItemClickListener {
        void onClick(View view, int position);
    }

    /**
     * Synchronized, so two threads calling at the same moment still share one instance.
     */
    public static synchronized FloatBallManager getInstance() {
        if (instance == null) {
            instance = new FloatBallManager();
        }
        return instance;
    }

    // Build the ball and its menu over the game, hidden until show()
    public void init(Activity activity, FloatBallConfig config) {
        // Set before the build runs, so show and hide see a non-null activity even while the build
        // is still queued.
        this.activity = activity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                build(config);
            }
        });
    }

    private void build(FloatBallConfig config) {
        // Removing the old views first lets init be called again, for example with a new config,
        // without leaving a second ball on screen.
        remove(floatBall);
        remove(menu);
        FrameLayout content = activity.findViewById(android.R.id.content);
        // Distance in pixels a finger must travel before a touch counts as a drag rather than a
        // tap.
        int touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();

        floatBall = new TextView(activity);
        floatBall.setBackground(round(Color.rgb(230, 0, 18)));
        floatBall.setText(R.string.float_ball);
        floatBall.setTextColor(Color.WHITE);
        floatBall.setGravity(Gravity.CENTER);
        // Restores the translation saved after the last drag, so the ball comes back where the
        // player left it.
        floatBall.setTranslationX(SPUtils.getFloat(activity, KEY_X));
        floatBall.setTranslationY(SPUtils.getFloat(activity, KEY_Y));
        floatBall.setVisibility(View.GONE);
        floatBall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu copies the ball's translation so it opens beside the ball wherever it
                // was dragged, since both use the same gravity.
                menu.setTranslationX(view.getTranslationX());
                menu.setTranslationY(view.getTranslationY());
                menu.setVisibility(menu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                if (onFloatBallClickListener != null) {
                    onFloatBallClickListener.onClick();
                }
            }
        });
        // A drag moves the ball and keeps its place, anything else is a tap
        floatBall.setOnTouchListener(new View.OnTouchListener() {
            private float downX, downY, startX, startY;
            private boolean dragged;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getRawX();
                        downY = event.getRawY();
                        startX = view.getTranslationX();
                        startY = view.getTranslationY();
                        dragged = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getRawX() - downX;
                        float dy = event.getRawY() - downY;
                        // Once a move passes the slop, dragged stays true so later small moves
                        // still follow the finger; a ball that is not draggable never moves, and
                        // its touch ends as a tap. Example: down at (10, 10) and move to (110, 60)
                        // gives dx 100, dy 50, hypot about 111.8, above the slop, so the ball
                        // shifts 100 to the right.
                        if (config.isDraggable && (dragged || Math.hypot(dx, dy) > touchSlop)) {
                            dragged = true;
                            // The menu would be left at the ball's old place, so it is closed
                            // while the ball moves.
                            menu.setVisibility(View.GONE);
                            view.setTranslationX(startX + dx);
                            view.setTranslationY(startY + dy);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (dragged) {
                            // Only a finished drag is saved, so a plain tap never overwrites the
                            // stored position.
                            SPUtils.putFloat(activity, KEY_X, view.getTranslationX());
                            SPUtils.putFloat(activity, KEY_Y, view.getTranslationY());
                        } else {
                            // onTouch consumes every event, so the click listener would never fire
                            // on its own; a touch without a drag is turned into a click here.
                            view.performClick();
                        }
                        break;
                }
                // Consuming ACTION_DOWN is what makes the view receive the MOVE and UP events of
                // the same gesture.
                return true;
            }
        });
        // The ball is a square config.size pixels wide, anchored at the config's corner.
        content.addView(floatBall, new FrameLayout.LayoutParams(config.size, config.size, config.gravity.value));

        menu = new LinearLayout(activity);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setBackgroundColor(Color.WHITE);
        menu.setVisibility(View.GONE);
        int padding = DensityUtil.dip2px(activity, 8f);
        String[] labels = activity.getResources().getStringArray(R.array.float_ball_items);
        for (int i = 0; i < labels.length; i++) {
            final int position = i;
            TextView item = new TextView(activity);
            item.setText(labels[i]);
            item.setTextColor(Color.BLACK);
            item.setPadding(padding, padding, padding, padding);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onFloatBallItemClickListener != null) {
                        onFloatBallItemClickListener.onClick(view, position);
                    }
                }
            });
            // The notification item is wrapped in a row with the dot beside it, so this child of
            // the menu is a LinearLayout, not a TextView.
            if (position == NOTIFICATION_ITEM) {
                LinearLayout row = new LinearLayout(activity);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.addView(item);
                redDot = new TextView(activity);
                redDot.setBackground(round(Color.RED));
                redDot.setTextColor(Color.WHITE);
                redDot.setGravity(Gravity.CENTER);
                redDot.setVisibility(View.GONE);
                int dotSize = DensityUtil.dip2px(activity, 18f);
                row.addView(redDot, new LinearLayout.LayoutParams(dotSize, dotSize));
                menu.addView(row);
            } else {
                menu.addView(item);
            }
        }
        // Child 0 is the plain TextView of the first label only while NOTIFICATION_ITEM is not 0;
        // labels must also hold at least one entry.
        hCoinsItem = (TextView) menu.getChildAt(0);
        hCoinsLabel = labels[0];
        FrameLayout.LayoutParams menuParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, config.gravity.value);
        // A bottom margin equal to the ball's size puts the menu just above the ball when the
        // gravity is at the bottom.
        menuParams.bottomMargin = config.size;
        content.addView(menu, menuParams);
    }

    /**
     * Detaches the view from whichever parent holds it; null or detached views are skipped, which
     * covers the first build.
     */
    private static void remove(View view) {
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Solid oval fill, shared by the ball and the unread dot.
     */
    private static GradientDrawable round(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    // Both queue behind the build that init() may have queued
    public void show() {
        // Before init there is no activity and nothing is built, so show returns without posting
        // anything.
        if (activity == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                floatBall.setVisibility(View.VISIBLE);
            }
        });
    }

    // Called from the game's thread
    public void hide() {
        if (activity == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                floatBall.setVisibility(View.GONE);
                menu.setVisibility(View.GONE);
            }
        });
    }

    public void setOnFloatBallClickListener(OnFloatBallClickListener listener) {
        onFloatBallClickListener = listener;
    }

    public void setOnFloatBallItemClickListener(OnFloatBallItemClickListener listener) {
        onFloatBallItemClickListener = listener;
    }

    /**
     * hCoinsItem is null until the build has run, so an update that arrives earlier is dropped.
     */
    public void updateHCoinsBalanceText(String text) {
        if (hCoinsItem != null) {
            hCoinsItem.setText(hCoinsLabel + " : " + text);
        }
    }

    // A red dot with the unread count on the notification item, hidden when there is none
    public void setNotificationItemRedDot(int count) {
        if (redDot != null) {
            redDot.setText(String.valueOf(count));
            // The text is always set, but a count of zero or less hides the dot.
            redDot.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }
}
