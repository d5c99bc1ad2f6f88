/*
 * Manages Flic buttons from one settings screen: it lists them through FlicButtonAdapter, pairs
 * new ones and handles swipe gestures on the list. Tapping the scan button checks permissions
 * (Bluetooth scan and connect from Android 12, fine location before), asks for them under request
 * code 1001 when missing and starts the scan once all are granted. A scan shows the pairing bottom
 * sheet and disables the scan button until a connect result, a cancel or onStop ends it. A
 * successful connect result connects the button, attaches the press listener and asks for a name.
 * Disconnect and forget methods are found by reflection, and the list is reloaded from FlicManager
 * after each change.
 */
package app.calnolin;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdanor.auxiliummobilesolutions.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import app.selrera.FlicAliasStore;
import app.selrera.FlicPress;
import app.selrera.FlicPrefs;

import flicsdk.FlicButton;
import flicsdk.FlicManager;
import flicsdk.ScanCallbacks;
import flicsdk.ScanListener;

public class FlicSettingsFragment extends Fragment {
  private RecyclerView buttonList;
  private FlicButtonAdapter adapter;
  private Button scanButton;
  private BottomSheetDialog pairingSheet;
  /**
   * Only onConnectResult does work; it resets the scan button and closes the sheet for every
   * result, so a failed pairing also ends the scan UI.
   */
  private final ScanListener connectionListener = new ScanListener() {
    @Override
    public void onScanStarted() {
      ScanCallbacks.notifyStarted(this);
    }

    @Override
    public void onScanStopped() {}

    @Override
    public void onButtonFound(FlicButton button) {}

    @Override
    public void onConnectResult(int status, int errorCode, FlicButton button) {
      // Other statuses, or a null button, skip straight to the cleanup below.
      if (status == FlicManager.SCAN_RESULT_SUCCESS && button != null) {
        // Each step is guarded on its own so that a failed connect still lets the press listener,
        // naming dialog and list refresh run.
        try { button.connect(); } catch (SecurityException ignored) {}
        try { FlicPress.attachListener(requireContext(), button); } catch (Throwable ignored) {}
        showRenameDialog(button);
        refreshFlicList();
        if (getView() != null) {
          Snackbar.make(getView(), "Connected to " + (button.getName() != null ? button.getName() : "Flic"), Snackbar.LENGTH_SHORT).show();
        }
      }
      setScanning(false);
      dismissPairingSheet();
    }

    @Override
    public void onScanError(String msg) {}
  };

  public FlicSettingsFragment() {
    super(R.layout.fragment_flic_settings);
  }

  /**
   * Must check the same permissions that requestScanPermissions asks for, or a grant would never
   * satisfy this check.
   */
  private boolean hasScanPermission() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      boolean scanOk = androidx.core.content.ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.BLUETOOTH_SCAN)
        == PackageManager.PERMISSION_GRANTED;
      boolean connectOk = androidx.core.content.ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.BLUETOOTH_CONNECT)
        == PackageManager.PERMISSION_GRANTED;
      return scanOk && connectOk;
    }
    return androidx.core.content.ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
      == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * The field keeps the dismissed sheet; showPairingSheet checks isShowing, so a later scan builds
   * a new one.
   */
  private void dismissPairingSheet() {
    if (pairingSheet != null) {
      try {
        pairingSheet.dismiss();
      } catch (Throwable ignored) {}
    }
  }

  private void onScanClicked(View v) {
    if (hasScanPermission()) startScan();
    else requestScanPermissions();
  }

  /**
   * Unlike the adapter's rename, there is no local-alias fallback: on failure the old alias stays
   * and only a snackbar reports it, while success clears the alias so the button's own name is
   * shown.
   */
  private void saveFlicName(EditText editText, FlicButton button, DialogInterface dlg, int which) {
    String typed = (editText.getText() != null) ? editText.getText().toString().trim() : "";
    if (typed.isEmpty()) return;
    try {
      button.setName(typed);
      FlicAliasStore.setAlias(requireContext(), (button.getIdentifier() != null) ? button.getIdentifier() : button.getAddress(), null);
    } catch (Throwable t) {
      if (getView() != null) Snackbar.make(getView(), "Name not saved", Snackbar.LENGTH_SHORT).show();
      return;
    }
    if (getView() != null) {
      Snackbar.make(getView(), "Saved as “" + typed + "”", Snackbar.LENGTH_SHORT).show();
    }
  }

  private void onCancelScanClicked(View v) {
    try { FlicManager.getInstance().stopScan(); } catch (Throwable ignored) {}
    // Reached only from the sheet's own cancel button, so pairingSheet is set when this runs.
    pairingSheet.dismiss();
    setScanning(false);
    if (getView() != null) Snackbar.make(getView(), "Scan canceled", Snackbar.LENGTH_SHORT).show();
  }

  private void onCloseSheetClicked(View v) {
    dismissPairingSheet();
  }

  private void showRenameDialog(FlicButton button) {
    // Returns without a dialog when the fragment is no longer attached.
    if (getContext() == null) return;
    final EditText editText = new EditText(getContext());
    editText.setHint("Name (≤23 chars)");
    String flicName = null;
    // If reading the name throws, the field just starts empty.
    try { flicName = button.getName(); } catch (Throwable ignored) {}
    if (flicName != null) editText.setText(flicName);

    new androidx.appcompat.app.AlertDialog.Builder(getContext())
      .setTitle("Name your button")
      .setView(editText)
      .setNegativeButton("Skip", null)
      .setPositiveButton("Save", (dlg, which) -> saveFlicName(editText, button, dlg, which))
      .show();
  }

  /**
   * Falls back to an empty list when the manager is missing, returns null or throws, so the
   * adapter still shows both headers.
   */
  private void refreshFlicList() {
    List<FlicButton> buttons = new ArrayList<>();
    try {
      FlicManager manager = FlicManager.getInstance();
      if (manager != null && manager.getButtons() != null) {
        buttons = manager.getButtons();
      }
    } catch (Throwable ignored) {}
    adapter.setItems(buttons);
  }

  private void requestScanPermissions() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // Request code 1001 is matched in onRequestPermissionsResult to resume the scan.
      requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 1001);
    } else {
      requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1001);
    }
  }

  /**
   * Each step tolerates there being no sheet or scan, so onStop can call this unconditionally.
   */
  private void stopScan() {
    dismissPairingSheet();
    try {
      FlicManager.getInstance().stopScan();
    } catch (Throwable ignored) {}
    setScanning(false);
  }

  private void showPairingSheet() {
    // A sheet already on screen is reused, so repeated taps do not stack sheets.
    if (pairingSheet != null && pairingSheet.isShowing()) return;
    pairingSheet = new BottomSheetDialog(requireContext());
    pairingSheet.setContentView(R.layout.bottomsheet_flic_pairing);
    // An outside tap only dismisses the sheet; stopping the scan is left to the cancel button.
    pairingSheet.setCanceledOnTouchOutside(true);
    View cancelBtn = pairingSheet.findViewById(R.id.btnCancel);
    if (cancelBtn != null) cancelBtn.setOnClickListener(this::onCancelScanClicked);
    View closeBtn = null;
    // The close button is optional in the layout, so it is looked up by name.
    int closeId = getResources().getIdentifier("btnClose", "id", requireContext().getPackageName());
    if (closeId != 0) closeBtn = pairingSheet.findViewById(closeId);
    if (closeBtn != null) closeBtn.setOnClickListener(this::onCloseSheetClicked);
    pairingSheet.show();
  }

  /**
   * Shows the sheet and disables the scan button before the scan starts, so a failed start only
   * has to undo the button state. Any failure re-enables the button but leaves the sheet open; a
   * SecurityException also asks for permissions again.
   */
  private void startScan() {
    showPairingSheet();
    setScanning(true);
    try {
      FlicManager.getInstance().startScan(connectionListener);
    } catch (SecurityException se) {
      setScanning(false);
      requestScanPermissions();
    } catch (Throwable t) {
      setScanning(false);
    }
  }

  // Tries the known disconnect methods by reflection, first on the button, then on the manager.
  private void disconnectFlic(FlicButton button) {
    // Each name is tried with no arguments; a missing method moves on to the next name, but any
    // other exception from lookup or invocation ends the whole search through the outer catch.
    try {
      String[] methodNames = {"disconnect", "disconnectAndClose", "cancelConnection", "close"};
      for (String methodName : methodNames) {
        try {
          button.getClass().getMethod(methodName).invoke(button);
          return;
        } catch (NoSuchMethodException ignored) {}
      }
      FlicManager manager = FlicManager.getInstance();
      String[] managerMethodNames = {"disconnectButton", "cancelConnection", "removeActiveConnection"};
      for (String methodName : managerMethodNames) {
        try {
          // Manager methods are looked up with a single FlicButton parameter.
          manager.getClass().getMethod(methodName, FlicButton.class).invoke(manager, button);
          return;
        } catch (NoSuchMethodException ignored) {}
      }
    } catch (Throwable ignored) {}
  }

  // Returns true if a forget method could be invoked on the manager.
  private boolean forgetFlic(FlicButton button) {
    try {
      FlicManager manager = FlicManager.getInstance();
      String[] managerMethodNames = {"removeButton", "forgetButton"};
      for (String methodName : managerMethodNames) {
        try {
          // Any exception other than a missing method, including one thrown by the invoked method,
          // leads to false.
          manager.getClass().getMethod(methodName, FlicButton.class).invoke(manager, button);
          return true;
        } catch (NoSuchMethodException ignored) {}
      }
    } catch (Throwable ignored) {}
    return false;
  }

  /**
   * scanButton is null until onViewCreated, so calls before then change nothing.
   */
  private void setScanning(boolean scanning) {
    if (scanButton != null) {
      scanButton.setEnabled(!scanning);
      scanButton.setText(scanning ? "Scanning…" : "Add New Flic");
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Replaces the activity's container view when it has one, otherwise content_frame.
    if (item.getItemId() == R.id.action_sound_settings) {
      requireActivity().getSupportFragmentManager().beginTransaction()
        .replace(requireActivity().findViewById(R.id.container) != null ? R.id.container : R.id.content_frame,
          new SoundSettingsFragment())
        .addToBackStack(null)
        .commit();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Reloads on each start so state changes made while stopped appear.
    refreshFlicList();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Leaving the screen ends any scan and closes the sheet.
    stopScan();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Required for onCreateOptionsMenu to be called for this fragment.
    setHasOptionsMenu(true);

    // Sets the GPS preference on every view creation.
    FlicPrefs.setGpsEnabled(requireContext(), true);

    buttonList = view.findViewById(R.id.listButtons);
    scanButton = view.findViewById(R.id.btnScan);
    buttonList.setLayoutManager(new LinearLayoutManager(requireContext()));
    adapter = new FlicButtonAdapter();
    buttonList.setAdapter(adapter);

    // Zero drag flags with both horizontal swipe directions: rows can be swiped but not moved.
    new androidx.recyclerview.widget.ItemTouchHelper(
      new androidx.recyclerview.widget.ItemTouchHelper.SimpleCallback(
        0,
        androidx.recyclerview.widget.ItemTouchHelper.RIGHT | androidx.recyclerview.widget.ItemTouchHelper.LEFT
      ) {
        @Override
        public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder vh, RecyclerView.ViewHolder target) {
          return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder vh, int direction) {
          // Header rows cannot be removed; notifyItemChanged redraws the swiped row back in place.
          if (!(vh instanceof FlicButtonAdapter.ButtonViewHolder)) {
            adapter.notifyItemChanged(vh.getAdapterPosition());
            return;
          }

          // Rebuild the adapter's row layout to map the swiped position to its button.
          List<Object> rows = new ArrayList<>();
          // The partition must match setItems exactly, in states and header order, or a position
          // would resolve to a different row.
          List<FlicButton> connected = new ArrayList<>();
          List<FlicButton> saved = new ArrayList<>();

          try {
            List<FlicButton> buttons = FlicManager.getInstance().getButtons();
            if (buttons != null) {
              for (FlicButton button : buttons) {
                int state = button.getState();
                if (state == FlicButton.STATE_CONNECTED_READY || state == FlicButton.STATE_CONNECTED_STARTING || state == FlicButton.STATE_CONNECTING) connected.add(button);
                else saved.add(button);
              }
            }
          } catch (Throwable ignored) {}

          rows.add("Connected Flics");
          rows.addAll(connected);
          rows.add("Saved Flics");
          rows.addAll(saved);

          int adapterPos = vh.getAdapterPosition();
          // A position outside the rebuilt rows or on a header is ignored and the row redrawn.
          if (adapterPos < 0 || adapterPos >= rows.size() || !(rows.get(adapterPos) instanceof FlicButton)) {
            adapter.notifyItemChanged(vh.getAdapterPosition());
            return;
          }

          FlicButton button = (FlicButton) rows.get(adapterPos);

          // Swipe right disconnects; otherwise try to forget and fall back to disconnecting.
          if (direction == androidx.recyclerview.widget.ItemTouchHelper.RIGHT || !forgetFlic(button)) {
            disconnectFlic(button);
          }
          // Rebuilding the adapter also restores the swiped row's view.
          refreshFlicList();
        }
      }
    ).attachToRecyclerView(buttonList);

    scanButton.setOnClickListener(this::onScanClicked);
    refreshFlicList();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Any denied result aborts; an empty result array passes the loop and starts the scan.
    if (requestCode == 1001) {
      for (int result : grantResults) {
        if (result != PackageManager.PERMISSION_GRANTED) return;
      }
      startScan();
    }
  }

  @Override
  public void onCreateOptionsMenu(@NonNull android.view.Menu menu, @NonNull android.view.MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.menu_flic_settings, menu);
    // Failures while tinting, such as a missing menu item, are ignored and leave the icon as it
    // is.
    try {
      android.view.MenuItem settingsItem = menu.findItem(R.id.action_sound_settings);
      android.graphics.drawable.Drawable icon = settingsItem.getIcon();
      if (icon != null) icon.setTint(android.graphics.Color.WHITE);
    } catch (Throwable ignored) {}
  }
}
