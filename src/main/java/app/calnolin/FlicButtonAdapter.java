/*
 * Shows Flic buttons in a RecyclerView as one flat list of section-header strings and button rows.
 * setItems sorts the buttons by state into a connected group and a saved group, each after its
 * header. getItemViewType tells the two row kinds apart by runtime type, and onCreateViewHolder
 * and onBindViewHolder switch on that. The rename icon on each row opens a dialog whose Save
 * action either names the button itself or keeps the name in FlicAliasStore under the same key the
 * row reads it from.
 */
package app.calnolin;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evdanor.auxiliummobilesolutions.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import app.selrera.FlicAliasStore;
import flicsdk.FlicButton;

public class FlicButtonAdapter extends RecyclerView.Adapter {
  /**
   * Holds String headers and FlicButton rows in the order header, connected buttons, header, saved
   * buttons; both headers are present even when a group is empty, e.g. 1 connected and 2 saved
   * buttons give positions 0 header, 1 button, 2 header, 3–4 buttons, size 5.
   */
  private final List<Object> items = new ArrayList<>();

  public void setItems(List<FlicButton> buttons) {
    items.clear();
    List<FlicButton> connected = new ArrayList<>();
    List<FlicButton> saved = new ArrayList<>();
    for (FlicButton button : buttons) {
      int state = button.getState();
      // A button still connecting is grouped with connected ones, although its row status reads
      // "Connecting…".
      if (state == FlicButton.STATE_CONNECTED_READY || state == FlicButton.STATE_CONNECTED_STARTING || state == FlicButton.STATE_CONNECTING) connected.add(button);
      else saved.add(button);
    }
    items.add("Connected Flics");
    items.addAll(connected);
    items.add("Saved Flics");
    items.addAll(saved);
    // The whole list is rebuilt, so a full refresh is signalled rather than item-level changes.
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  // Headers are strings (type 0), buttons are type 1.
  @Override
  public int getItemViewType(int position) {
    return (items.get(position) instanceof String) ? 0 : 1;
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    if (getItemViewType(position) == 0) {
      ((HeaderViewHolder) holder).textView.setText((String) items.get(position));
      return;
    }

    ButtonViewHolder vh = (ButtonViewHolder) holder;
    FlicButton button = (FlicButton) items.get(position);
    Context context = vh.itemView.getContext();

    // Identifier is preferred and address is the fallback; saveRename writes aliases under this
    // same key, so both must derive it identically.
    String storageId = (button.getIdentifier() != null) ? button.getIdentifier() : button.getAddress();
    // A stored alias wins over the button's own name; a null or empty alias falls back to the
    // button name, then to "Flic".
    String displayName = FlicAliasStore.getAlias(context, storageId);
    if (TextUtils.isEmpty(displayName)) {
      displayName = (button.getName() != null) ? button.getName() : "Flic";
    }
    vh.nameView.setText(displayName);

    vh.macView.setText(button.getAddress());

    String status;
    int state = button.getState();
    if (state == FlicButton.STATE_CONNECTED_READY || state == FlicButton.STATE_CONNECTED_STARTING) status = "Connected";
    else if (state == FlicButton.STATE_CONNECTING) status = "Connecting…";
    else status = "Saved";
    vh.statusView.setText(status);

    // Only the two connected states get the disconnect hint; connecting and saved rows get the tap
    // hint.
    if ("Connected".equals(status)) {
      vh.hintView.setText("Swipe right to disconnect · Swipe left to forget");
    } else {
      vh.hintView.setText("Tap to connect · Swipe left to forget");
    }

    // Copied into a final local because displayName is reassigned above and the lambda needs an
    // effectively final value.
    final String finalName = displayName;
    vh.renameButton.setOnClickListener(view -> showRenameDialog(context, finalName, button, storageId, holder, vh, view));
  }

  private void showRenameDialog(Context context, String currentName, FlicButton button, String storageId,
                                RecyclerView.ViewHolder holder, ButtonViewHolder vh, View v) {
    EditText editText = new EditText(context);
    editText.setHint("Up to 23 characters");
    editText.setText(currentName);

    new androidx.appcompat.app.AlertDialog.Builder(context)
      .setTitle("Rename button")
      .setView(editText)
      .setNegativeButton("Cancel", null)
      .setPositiveButton("Save", (dlg, which) -> saveRename(editText, button, context, storageId, holder, vh, dlg, which))
      .show();
  }

  private void saveRename(EditText editText, FlicButton button, Context context, String storageId,
                          RecyclerView.ViewHolder holder, ButtonViewHolder vh, DialogInterface dlg, int which) {
    // Input is trimmed; blank input returns with nothing changed.
    String newName = (editText.getText() != null) ? editText.getText().toString().trim() : "";
    if (newName.isEmpty()) return;

    // Fall back to storing the name locally if the button rejects it; a name it takes drops the local one.
    try { button.setName(newName); FlicAliasStore.setAlias(context, storageId, null); } catch (Throwable ignored) { FlicAliasStore.setAlias(context, storageId, newName); }
    // Rebinding the row makes onBindViewHolder read the name and alias again.
    notifyItemChanged(holder.getAdapterPosition());
    Snackbar.make(vh.itemView, "Renamed to “" + newName + "”", Snackbar.LENGTH_SHORT).show();
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    // Header rows are built in code rather than inflated from a layout.
    if (viewType == 0) {
      TextView textView = new TextView(parent.getContext());
      // setPadding takes pixels, so these offsets do not scale with screen density.
      textView.setPadding(16, 24, 16, 8);
      textView.setTextAppearance(android.R.style.TextAppearance_Medium);
      textView.setTextColor(androidx.core.content.ContextCompat.getColor(parent.getContext(), R.color.text));
      return new HeaderViewHolder(textView);
    }

    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_flic_button, parent, false);
    return new ButtonViewHolder(view);
  }

  /**
   * Its item view is itself the TextView created for header rows in onCreateViewHolder.
   */
  static class HeaderViewHolder extends RecyclerView.ViewHolder {
    final TextView textView;

    HeaderViewHolder(@NonNull View itemView) {
      super(itemView);
      this.textView = (TextView) itemView;
    }
  }

  /**
   * Caches the child views of item_flic_button by id so binding does no lookups.
   */
  static class ButtonViewHolder extends RecyclerView.ViewHolder {
    final TextView nameView, macView, statusView, hintView;
    final ImageButton renameButton;

    ButtonViewHolder(@NonNull View itemView) {
      super(itemView);
      this.nameView = itemView.findViewById(R.id.txtName);
      this.macView = itemView.findViewById(R.id.txtMac);
      this.hintView = itemView.findViewById(R.id.txtHint);
      this.statusView = itemView.findViewById(R.id.txtStatus);
      this.renameButton = itemView.findViewById(R.id.btnRename);
    }
  }
}
