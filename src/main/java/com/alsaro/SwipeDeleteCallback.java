/*
 * Makes a left swipe on a RecyclerView row reveal a red trash button instead of removing the row.
 * onChildDraw draws the button behind the sliding item and, until the button is revealed, installs
 * a touch listener on the RecyclerView. On release that listener hands over to a press listener,
 * and on the next touch down the press listener hands over to a release listener that may call
 * onDeleteClicked. Each stage replaces the previous one through setOnTouchListener. The swiping,
 * revealed and revealBounds fields carry state between these stages and
 * convertToAbsoluteDirection.
 */
package com.alsaro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.alsaro.faxfile.R;

/**
 * Swiping to reveal a delete button on a list item
 */
abstract class SwipeDeleteCallback extends ItemTouchHelper.Callback {
    private final Drawable trashIcon;
    private final int iconWidth;
    private final int iconHeight;
    private final ColorDrawable background;
    private final int backgroundColor;
    private final Paint paint;
    /**
     * Set by the swipe listener when the finger lifts or the gesture is cancelled; while it is
     * true, convertToAbsoluteDirection reports no direction.
     */
    private boolean swiping = false;
    /**
     * True once a release came past the button width; it clamps the drawn offset and enables the
     * delete hit test.
     */
    private boolean revealed = false;
    /**
     * Screen area of the button, kept only while revealed, and tested against touch points in the
     * press and release listeners.
     */
    private RectF revealBounds = null;

    public SwipeDeleteCallback(Context context) {
        this.trashIcon = ContextCompat.getDrawable(context,
                R.drawable.ic_trash);

        // if we can't load the drawable, fall back to a fixed size
        if (this.trashIcon == null) {
            // Without the drawable no icon is drawn; this size then only shapes the fallback
            // bounds in getButtonBounds.
            this.iconWidth = 50;
            this.iconHeight = 50;
        } else {
            this.iconWidth = trashIcon.getIntrinsicWidth();
            this.iconHeight = trashIcon.getIntrinsicHeight();
        }

        this.background = new ColorDrawable();
        this.backgroundColor = Color.parseColor("#f44336");
        this.paint = new Paint();
        this.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }


    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView,
                                @NonNull RecyclerView.ViewHolder viewHolder) {
        if (!isSwipeEnabled(recyclerView, viewHolder)) {
            return 0;
        }

        // No drag directions; swipes to the left only.
        return ItemTouchHelper.Callback.makeMovementFlags(0, ItemTouchHelper.LEFT);
    }

    @Override
    public int convertToAbsoluteDirection(int actionState, int flags) {
        // if the views are animating from the swipe events
        if (swiping) {
            // prevent actual swipe deletion
            if (revealed) {
                // While the button is revealed the flag stays set, so later calls also refuse;
                // otherwise it is reset after this one refusal.
                this.swiping = true;
            } else {
                this.swiping = false;
            }
            return 0;
        }
        return super.convertToAbsoluteDirection(actionState, flags);
    }

    private Rect getButtonBounds(RecyclerView.ViewHolder viewHolder) {
        if (viewHolder == null || viewHolder.itemView == null) {
            return new Rect(0, 0, iconWidth, iconHeight);
        }

        View itemView = viewHolder.itemView;
        // A square as tall as the row at its right edge, with the left side at 100 px or more. For
        // example, right 1080 and height 160 give 920 to 1080, while right 200 and height 150 give
        // 100 to 200.
        return new Rect(
                Math.max(100, itemView.getRight() - itemView.getHeight()),
                itemView.getTop(),
                itemView.getRight(),
                itemView.getBottom());
    }

    private void setChildrenClickable(@NonNull RecyclerView recyclerView, boolean clickable) {
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            // Stops row clicks from firing while the button is revealed and restores them on
            // release.
            recyclerView.getChildAt(i).setClickable(clickable);
        }
    }

    private void drawRevealButton(@Nullable Canvas c,
                                  @NonNull RecyclerView.ViewHolder viewHolder, float dX) {
        if (c == null)
            return;

        // background
        View itemView = viewHolder.itemView;
        background.setColor(backgroundColor);
        // dX is negative for a left swipe, so this fills the gap from the item's moved right edge
        // to the row's right edge.
        background.setBounds((int) (itemView.getRight() + dX), itemView.getTop(), itemView.getRight(), itemView.getBottom());
        background.draw(c);

        // icon
        Rect buttonBounds = getButtonBounds(viewHolder);
        if (trashIcon != null) {
            // Centres the icon in the button; for example, a 160 px square with a 48 px icon
            // places the icon 56 px in on each axis.
            Rect r = new Rect(
                    buttonBounds.left + (buttonBounds.width() - this.iconWidth) / 2,
                    buttonBounds.top + (buttonBounds.height() - this.iconHeight) / 2,
                    buttonBounds.left + (buttonBounds.width() - this.iconWidth) / 2 + iconWidth,
                    buttonBounds.top + (buttonBounds.height() - this.iconHeight) / 2 + iconHeight);
            trashIcon.setBounds(r);
            trashIcon.draw(c);
        }

        // Recorded on every frame so the hit area follows the latest bounds, and cleared when not
        // revealed so that no tap deletes.
        if (revealed) {
            revealBounds = new RectF(buttonBounds);
        } else {
            revealBounds = null;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void attachSwipeListener(final Canvas c,
                                     @NonNull final RecyclerView recyclerView,
                                     @NonNull final RecyclerView.ViewHolder viewHolder,
                                     final float dX, final float dY, final int actionState, final boolean isCurrentlyActive) {
        // Replaces any earlier listener. Because this is re-attached on every frame until
        // revealed, the captured dX is the latest offset.
        recyclerView.setOnTouchListener((v, event) -> {
            swiping = (event.getAction() == MotionEvent.ACTION_CANCEL ||
                    event.getAction() == MotionEvent.ACTION_UP);

            if (swiping) {
                // Dragging past the button width counts as revealed: with a 160 px button, dX of
                // -200 reveals and -100 does not.
                if (dX < -getButtonBounds(viewHolder).width()) {
                    revealed = true;
                }
                if (revealed) {
                    attachPressListener(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                    setChildrenClickable(recyclerView, false);
                }
            }

            return false;
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void attachReleaseListener(final Canvas c,
                                       @NonNull final RecyclerView recyclerView,
                                       @NonNull final RecyclerView.ViewHolder viewHolder,
                                       final float dX, final float dY, final int actionState,
                                       final boolean isCurrentlyActive) {
        recyclerView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // animate the release and allow clicks
                super.onChildDraw(c, recyclerView, viewHolder, 0, dY, actionState, isCurrentlyActive);
                // A listener that does nothing ends the chain, so the next swipe starts again from
                // onChildDraw.
                recyclerView.setOnTouchListener((v1, event1) -> false);
                setChildrenClickable(recyclerView, true);
                swiping = false;

                // process delete click if it was clicked
                if (revealed) {
                    // The hit test uses where the finger lifted, not where it went down.
                    if (revealBounds != null && revealBounds.contains(event.getX(), event.getY())) {
                        onDeleteClicked(recyclerView, viewHolder);
                    }
                }
                revealed = false;
            }

            return false;
        });
    }

    /**
     * Called from the release listener when the revealed button is tapped; removing the item is
     * left to the subclass.
     */
    abstract void onDeleteClicked(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder);

    /**
     * Checked per row by getMovementFlags; false makes the row ignore swipes.
     */
    abstract boolean isSwipeEnabled(@NonNull RecyclerView recyclerView,
                                    @NonNull RecyclerView.ViewHolder viewHolder);

    @SuppressLint("ClickableViewAccessibility")
    private void attachPressListener(final Canvas c,
                                     @NonNull final RecyclerView recyclerView,
                                     @NonNull final RecyclerView.ViewHolder viewHolder,
                                     final float dX, final float dY, final int actionState,
                                     final boolean isCurrentlyActive) {
        recyclerView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // A touch down outside the button snaps the row back, while one inside leaves it
                // open until release; either way the release listener takes over.
                if (revealed && revealBounds != null && !revealBounds.contains(event.getX(), event.getY())) {
                    super.onChildDraw(c, recyclerView, viewHolder, 0, dY, actionState, isCurrentlyActive);
                }
                attachReleaseListener(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
            return false;
        });
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    /**
     * Left empty because convertToAbsoluteDirection blocks completed swipes; deletion happens only
     * through onDeleteClicked.
     */
    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

    }

    @Override
    public void onChildDraw(@Nullable Canvas c,
                                @NonNull RecyclerView recyclerView,
                                @NonNull RecyclerView.ViewHolder viewHolder,
                                float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Once revealed, the offset is held at least the button width: with a 160 px button, a
            // dX of -50 is drawn as -160, while -300 stays -300.
            if (revealed) {
                // only swipe enough to reveal the delete button
                dX = Math.min(dX, -getButtonBounds(viewHolder).width());
            } else {
                attachSwipeListener(c,
                        recyclerView,
                        viewHolder,
                        dX,
                        dY,
                        actionState,
                        isCurrentlyActive);
            }
        }

        // The button is drawn first, so the item drawn by super covers it except where the item
        // has slid away.
        this.drawRevealButton(c, viewHolder, dX);
        super.onChildDraw(c,
                recyclerView,
                viewHolder,
                dX,
                dY,
                actionState,
                isCurrentlyActive);
    }
}
