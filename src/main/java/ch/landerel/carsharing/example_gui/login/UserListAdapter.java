/*
 * Backs the settings list of saved identities kept in TinyDB under the key "identities". Each row
 * shows a name and a user id, and a click hands the Identity to a listener. The list is read once
 * at construction. deleteItem reads the stored list again, removes the entry at the given
 * position, writes it back and swaps in the new list, so storage and display stay in the same
 * order. The context field feeds TinyDB and the swipe callback's icon lookup, and it is replaced
 * by the parent's context each time a view holder is created.
 */
package ch.landerel.carsharing.example_gui.login;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.landerel.carsharing.R;
import ch.landerel.carsharing.models.Identity;
import ch.landerel.carsharing.models.TinyDB;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of the user settings list.
 * Contains a list of all {@link Identity}s stored in {@link TinyDB}.
 */

public class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.ViewHolder> {

  private OnIdentityClickListener listener;
  private List<Identity> identities;
  private Context context;

  public Context getContext() {
    return context;
  }

  UserListAdapter(Context context, OnIdentityClickListener listener) {
    this.context = context;
    this.listener = listener;
    TinyDB tinydb = new TinyDB(getContext());
    // The key here must match the one read and written in deleteItem.
    this.identities = (tinydb.getListObject("identities", Identity.class));
  }

  @NonNull
  @Override
  public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.recycler_view_user_list, parent, false);
    // Replaces the constructor's context, which later TinyDB access and getContext callers will
    // use.
    context = parent.getContext();
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
    // Hands the listener the Identity object itself rather than its position.
    holder.bind(identities.get(position), listener);
  }

  @Override
  public int getItemCount() {
    return identities.size();
  }

  /**
   * Relies on the stored list having the same order as the displayed one. For example, deleting
   * position 1 from [A, B, C] stores [A, C] and animates only that row away. A position outside
   * the list makes ArrayList.remove throw IndexOutOfBoundsException before anything is written.
   */
  void deleteItem(int position) {
    TinyDB tinydb = new TinyDB(getContext());
    ArrayList<Identity> identities = tinydb.getListObject("identities", Identity.class);
    identities.remove(position);
    tinydb.putListObject("identities", identities);
    // The in-memory list is swapped before notifying, so getItemCount already reports the smaller
    // size.
    this.identities = identities;
    notifyItemRemoved(position);
  }

  public interface OnIdentityClickListener {
    void onIdentityClick(Identity identity);
  }

  static class ViewHolder extends RecyclerView.ViewHolder {

    private TextView userName;
    private TextView chipId;

    ViewHolder(View itemView) {
      super(itemView);

      userName = itemView.findViewById(R.id.user_name);
      chipId = itemView.findViewById(R.id.chip_id);
    }

    void bind(Identity identity, OnIdentityClickListener listener) {
      userName.setText(identity.getName());
      chipId.setText(identity.getUserId());
      // A new click listener is set on each bind because holders are recycled for other
      // identities.
      itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          listener.onIdentityClick(identity);
        }
      });
    }

  }

}
