/*
 * Lets the user delete a stored identity by swiping its row to the left. Only left swipes are
 * enabled, and dragging to reorder is off. A finished swipe passes the row's adapter position to
 * the adapter's deleteItem, which removes the entry from storage and from the list. While the row
 * moves, onChildDraw paints a red area with a delete icon in the space the row uncovers on the
 * right. The icon is loaded once, from the adapter's context, when the callback is built, so the
 * adapter needs a context before this is created.
 */
package ch.landerel.carsharing.example_gui.login;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import ch.landerel.carsharing.R;

/**
 * Swipe to delete callback
 */

public class SwipeToDeleteIdentityCallback extends ItemTouchHelper.SimpleCallback {

  private UserListAdapter adapter;
  private Drawable icon;
  private final ColorDrawable background;

  SwipeToDeleteIdentityCallback(UserListAdapter adapter) {
    // A drag-direction mask of 0 turns off drag-and-drop, so LEFT is the only gesture that reaches
    // onSwiped.
    super(0, ItemTouchHelper.LEFT);
    this.adapter = adapter;
    icon = ContextCompat.getDrawable(adapter.getContext(), R.drawable.ic_delete_white);
    background = new ColorDrawable(Color.RED);
  }

  @Override
  public boolean onMove(@NonNull RecyclerView recyclerView,
                        @NonNull RecyclerView.ViewHolder viewHolder,
                        @NonNull RecyclerView.ViewHolder target) {
    // Dragging is disabled in the constructor, so rows are never reordered and this always refuses
    // the move.
    return false;
  }

  @Override
  public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int swipeDir) {
    // Uses the adapter's current index for the row, which is the index deleteItem expects.
    int position = viewHolder.getAdapterPosition();
    adapter.deleteItem(position);
  }

  @Override
  public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView,
      @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY,
      int actionState, boolean isCurrentlyActive) {
    // The base class applies the swipe offset dX to the row before the background and icon are
    // drawn below.
    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

    View itemView = viewHolder.itemView;
    int backgroundCornerOffset = 20;

    // One margin both centres the icon vertically and sets its gap from the right edge. For
    // example, a 168 px row with a 72 px icon gives a margin of 48, so the icon sits 48 px from
    // the top and from the right.
    int iconMargin = (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
    int iconTop = itemView.getTop() + (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
    int iconBottom = iconTop + icon.getIntrinsicHeight();


    if (dX < 0) { // Swiping to the left
      int iconLeft = itemView.getRight() - iconMargin - icon.getIntrinsicWidth();
      int iconRight = itemView.getRight() - iconMargin;
      icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);

      // The red area runs from 20 px behind the row's moved left edge, under its corners, to its
      // fixed right edge. For example, with right = 1080 and dX = -100, it spans 960 to 1080.
      background.setBounds(itemView.getRight() + (int) dX - backgroundCornerOffset,
          itemView.getTop(), itemView.getRight(), itemView.getBottom());
    } else { // view is unSwiped
      // Empty bounds, so no red area is painted when the row rests or moves right.
      background.setBounds(0, 0, 0, 0);
    }

    // The background is drawn before the icon so that the icon appears on top of the red area.
    background.draw(c);
    icon.draw(c);
  }
}
