/*
 * Hosts the board view and passes input from the bottom button bar, the options or popup menu,
 * check boxes, spinners and numbered dialogs to the engine settings object that onCreate takes
 * from the view. onCreateDialog builds each dialog from its number. onPrepareDialog stores that
 * number in dialogId, and the shared DialogInterface click handler later switches on the stored
 * number, so a dialog has to pass through onPrepareDialog before its buttons are handled. Packed
 * integers in dialogValue and the settings bit fields give spinners and check boxes their first
 * state. Lifecycle callbacks set or clear engine flags around pause, resume and configuration
 * changes.
 */
package com.telnetec.android.chess;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/*
 * The CgActivity class is the main GUI class. It hosts the CgView
 * (board display), the bottom button bar, the options menu and all
 * selection dialogs and popup windows.
 */

public class CgActivity extends Activity implements
    DialogInterface.OnCancelListener, DialogInterface.OnClickListener,
    View.OnClickListener,
    AdapterView.OnItemSelectedListener
{
    // Instance data
    private CgView gameView;      // Game view
    /**
     * Set once in onCreate from the board view's engine. Almost every handler reads or changes it,
     * so it must be set before any menu, dialog or button callback runs.
     */
    BoardRenderThread settings;   // Shortcut to engine settings
    /**
     * Last applied bar layout domain: 8 or 9 for portrait or landscape, plus 2 when the board is
     * inverted. It starts at 0, so the first showing of the bar always applies gravity,
     * orientation, margins and colours.
     */
    private int layoutMode;
    /**
     * Computed only on the first inflation of the bar buttons, as one fiftieth of the bar width.
     * Later layout changes reuse it.
     */
    private int buttonMargin;
    /**
     * Number of the dialog last prepared. The DialogInterface onClick switches on it, and the
     * close button removes it.
     */
    int dialogId;
    /**
     * Packed input for dialogs 3, 4 and 6, each of which splits it into bit fields. applyKeyInput
     * instead stores the difference between the entered key and the current one.
     */
    int dialogValue;
    /**
     * True when bit 0 of dialogValue was set while dialog 4 was built. It picks that dialog's
     * title.
     */
    boolean flagSet;
    /**
     * Created once, empty, in onCreate so other code can reuse it for short messages.
     */
    Toast toast;

    // String field identifiers
    final int[] textFieldIds = {
      IdRes.infoFieldFirst, IdRes.infoFieldSecond, IdRes.infoFieldThird,
      IdRes.infoFieldFourth, IdRes.infoFieldFifth, IdRes.infoFieldSixth,
      0
    };

    // Check box identifiers and options
    final int[] boolOptionIds = {
      IdRes.setupCheck32, 32,
      IdRes.setupCheck16, 16,
      IdRes.setupCheck128, 128,
      IdRes.setupCheck64, 64,
      0
    };

    // Check box identifiers and setting flags
    final int[] colorOptionIds = {
      IdRes.flagsCheck512, 512,
      IdRes.flagsCheck256, 256,
      IdRes.flagsCheck4096, 4096,
      0
    };

    // Option check boxes and the setting flags they toggle
    private final int[] menuToggleIds = {
      IdRes.optionsCheck65536, 65536,
      IdRes.fullscreenCheck, 16384,
      IdRes.optionsCheck16, 16,
      IdRes.optionsCheck32, 32,
      IdRes.optionsCheck64, 64,
      IdRes.optionsCheck4096, 4096,
      0
    };

    // Extended UI (bottom bar)
    private final int[] layoutButtonIds = {
      IdRes.barButtonStart, IdRes.barButtonBack, IdRes.barButtonForward, IdRes.barButtonEnd
    };


    /**
     * Mode 0 collects the flags of the checked boxes, mode 1 sets the boxes
     * from data, mode 2 additionally registers this activity as listener.
     */

    final int applyCheckBoxes (final int mode, final View view, final int[] ids, final int data)
      {
        // The ids array holds pairs of check box id and flag value and ends at the first 0 id; i
        // steps across both halves of each pair.
        int i = 0, opt = 0;
        while (ids[i] != 0)
          {
            // After this increment, ids[i] is the flag paired with the box just looked up.
            final CheckBox box = (CheckBox)view.findViewById(ids[i++]);
            if (mode == 0)
              {
                // Example for mode 0 with boolOptionIds: boxes 32 and 128 checked give opt = 32 |
                // 128 = 160.
                if (box.isChecked())
                  opt |= ids[i];
              }
            else
              {
                // Example for modes 1 and 2: data 48 checks the boxes for 32 and 16 and unchecks
                // those for 128 and 64.
                box.setChecked ((ids[i] & data) != 0);
                // Mode 2 routes each box click to onClick(View), which looks the id up in
                // menuToggleIds and toggles the matching setting.
                if (mode == 2)
                  box.setOnClickListener(this);
              }  
            // Skips the flag half of the pair so i lands on the next box id or on the terminating
            // 0.
            ++i;
          }
        return opt;
      }


    /**
     * Returns the flags of the checked boxes in the given view.
     */

    static int readCheckBoxes (final CgActivity activity, final View view, final int[] ids)
      {
        return activity.applyCheckBoxes (0, view, ids, 0);
      }


    /**
     * Hides (mode < 0), refreshes a visible (mode 0) or shows (mode > 0)
     * the bottom button bar.
     */

    private void updateBottomBar (final int mode)
      {
        // Mode 0 only refreshes a bar that is already visible; a hidden bar stays hidden.
        final LinearLayout group = (LinearLayout)findViewById (IdRes.bottomBar);
        if (mode == 0 && group.getVisibility() != View.VISIBLE)
          return;
        if (mode < 0)
          group.setVisibility(View.GONE);
        else
          {
            // w stays 0 unless the buttons are inflated in this call, so their size, text size and
            // click listeners are set only once.
            int w = 0;
            if (group.findViewById (IdRes.barButtonStart) == null)
              {
                final LayoutInflater inflater = LayoutInflater.from(this);
                group.addView(inflater.inflate(LayoutRes.bottomBarButtons, null));
                
                final DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
                // The bar uses the shorter screen side minus two row heights. Example: a 1080 by
                // 1920 screen with rowHeight 100 gives 1080 - 200 = 880 pixels.
                w = Math.min (dm.heightPixels, dm.widthPixels) - (settings.rowHeight << 1);
                // Caps the width at 2.2 inches. At xdpi 400 the cap is 880, so the example keeps w
                // = 880 and buttonMargin = 17.
                if (w > dm.xdpi*2.2)
                  w = (int)(dm.xdpi*2.2);
                buttonMargin = w / 50;
              }
            // Combines orientation and board inversion into one number, so a change in either one
            // redoes the layout below.
            int domain = (settings.landscape)? 9: 8;
            if (settings.invertedBoard)
              domain += 2;
            // In landscape the bar sits on the right and the main layout stacks vertically; in
            // portrait the bar sits at the bottom and the layout runs horizontally.
            if (layoutMode != domain)
              {
                group.setGravity ((settings.landscape)? Gravity.RIGHT | Gravity.CENTER_VERTICAL:
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                ((LinearLayout)findViewById(IdRes.mainLayout)).setOrientation (
                    (settings.landscape)? LinearLayout.VERTICAL: LinearLayout.HORIZONTAL);
              }  
            // The four buttons are Start, Back, Forward and End, in the order of layoutButtonIds.
            for (int i = 0; i < 4; ++i)
              {
                final Button btn = (Button)group.findViewById(layoutButtonIds[i]);
                // With w = 880 each button is 220 by 146 pixels, and its text is raised to at
                // least 97 pixels.
                if (w > 0)
                  {
                    btn.setWidth (w/4);
                    btn.setHeight (w/6);
                    if (btn.getTextSize() < w/9)
                      btn.setTextSize (TypedValue.COMPLEX_UNIT_PX, w/9);
                    btn.setOnClickListener(this);
                  }
                // Landscape adds top and bottom margins between the stacked buttons, and the text
                // colour resource follows board inversion.
                if (layoutMode != domain)
                  {
                    final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)btn.getLayoutParams();
                    params.bottomMargin = params.topMargin = (settings.landscape)? buttonMargin: 0;
                    btn.setLayoutParams (params);
                    btn.setTextColor (getResources().getColorStateList(
                        (settings.invertedBoard)? StringResources.messageTextRes: StringResources.titleTextRes));
                  }
                // The first two buttons depend on flag 0x200, the last two on flag 0x100
                boolean enabled = i >= 2 || (settings.displayMode & 0x200) != 0;
                // Example: displayMode 0x300 enables all four buttons, while 0x200 alone enables
                // only Start and Back.
                if (i >= 2 && (settings.displayMode & 0x100) == 0)
                  enabled = false;
                btn.setEnabled(enabled);
              }
            group.setVisibility(View.VISIBLE);
            // Recorded after the layout is applied, so a later call with the same domain skips the
            // gravity, orientation and colour work.
            layoutMode = domain;
          }   
      }


    /**
     * Shows the menu image button sized to the row height.
     */

    static void showMenuButton (final CgActivity activity)
      {
        final ImageButton button = (ImageButton)activity.findViewById (IdRes.menuButton);
        // The menu button may be absent from the layout, so the null check avoids a crash.
        if (button != null)
          {
            button.setAdjustViewBounds (true);
            final ViewGroup.LayoutParams params = button.getLayoutParams();
            // A square button whose side equals the row height, with the padding removed so the
            // image fills it.
            params.height = params.width = activity.settings.rowHeight;
            button.setLayoutParams (params);
            button.setPadding (0, 0, 0, 0);
            button.setVisibility (View.VISIBLE);
          }
      }


    /**
     * Fills the menu either with the demo items or with the regular items.
     */

    private void updateMenu (final Menu menu)
      {
        updateBottomBar(-2); // repair bottom bar if hidden
        // Display mode bit 4 switches the menu to the demo item set; otherwise the regular set is
        // used.
        if ((settings.displayMode & 4) != 0)
          {
            // The menu is rebuilt only when it does not already hold this set, found by probing
            // item 31 here and item 1 below. Repeated prepares therefore keep the existing items.
            if (menu.findItem (31) == null)
              {
                menu.clear();
                menu.add (0, 31, 0, StringIds.ok);
                menu.add (0, 32, 0, StringIds.cancel);
                menu.add (0, 33, 0, StringIds.menuTitle33);
                menu.add (0, 34, 0, StringIds.menuTitle34);
                menu.add (0, 35, 0, StringIds.menuTitle35);
                menu.add (0, 16, 0, StringIds.menuTitle16);
              }
            final MenuItem menuItem = menu.findItem(33);
            menuItem.setCheckable(true);
            // Item 33 shows as checked, with a ticked box icon, while bit 1 of displayMode is
            // clear.
            final boolean paused = ((settings.displayMode & 1) == 0);
            menuItem.setChecked(paused);
            menuItem.setIcon(paused? android.R.drawable.checkbox_on_background: android.R.drawable.checkbox_off_background);
          }
        else
          {
            // The submenu uses item id 0, so choosing it reaches onOptionsItemSelected only as a
            // default request for command 0.
            if (menu.findItem(1) == null)
              {
                menu.clear();
                menu.add(0, 1, 0, StringIds.menuTitle1);
                menu.add(0, 2, 0, StringIds.menuTitle2);
                menu.add(0, 3, 0, StringIds.menuTitle3);
                menu.add(0, 7, 0, StringIds.menuTitle7);
                menu.add(0, 10, 0, StringIds.menuTitle10);
                menu.add(0, 11, 0, StringIds.menuTitle11);
                menu.add(0, 4, 0, StringIds.menuTitle4);
                menu.add(0, 12, 0, StringIds.menuTitle12);
                menu.add(0, 19, 0, StringIds.menuTitle19);
                final SubMenu sub = menu.addSubMenu(0, 0, 0, StringIds.menuTitleSub);
                sub.add(0, 17, 0, StringIds.menuTitle17);
                sub.add(0, 18, 0, StringIds.menuTitle18);
                menu.add(0, 24, 0, StringIds.menuTitle24);
                menu.add(0, 13, 0, StringIds.menuAbout);
                menu.add(0, 14, 0, StringIds.menuWeb);
              }
            // Item 7 is shown only while displayMode bit 0x400 is set. This runs on every prepare,
            // not only after a rebuild.
            menu.findItem(7).setVisible((settings.displayMode & 0x400) != 0);           
          }            
      }


    /**
     * Fills a spinner from a string array resource and selects an item.
     */

    private void setupSpinner (final View view, final int spinnerId, 
        final int stringsId, final int itemId, final boolean register)
      {
        final Spinner spinner = (Spinner)view.findViewById(spinnerId);
        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource (this, 
            stringsId, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter (adapter);
        // itemId is a position within the string array, so the packed fields that callers pass
        // must fit that array's length.
        spinner.setSelection (itemId);
        // When registered, every selection, including the first one the spinner delivers, goes to
        // onItemSelected and from there to settings.setOption.
        if (register)
          spinner.setOnItemSelectedListener (this);
      }


    /**
     * Takes the number entered in the key dialog and checks it with the engine.
     */

    static void applyKeyInput (final CgActivity activity, final TextView view, final boolean force)
      {
        // An entry that does not parse leaves the key at 99999, and the engine then checks that
        // value.
        int key = 99999;
        try
          {
            key = Integer.parseInt (view.getText().toString());
          }
        catch (NumberFormatException e) { }
        activity.removeDialog (8);
        // dialogValue becomes the difference from the stored key, so zero means the entry did not
        // change.
        activity.dialogValue = key - activity.settings.lookupKey;
        // Without force, an unchanged key is neither sent nor reported. With force the same key is
        // checked again.
        if (force || activity.dialogValue != 0)
          {
            // An accepted key opens dialog 9; a rejected one shows a long toast.
            if (activity.settings.applyLookupKey (key))
              activity.showDialog (9);
            else
              Toast.makeText (activity.getApplicationContext(), StringIds.keyRejected, Toast.LENGTH_LONG).show();
          }
      }


    /**
     * Collects the PGN files below dir; returns true when the search
     * should stop descending.
     */

    private boolean collectPgnFiles (final ArrayList<File> fileList, final File dir, final int level)
      {
        // Below depth 3, a directory with more than 100 entries stops further descent, although
        // its own PGN files are still collected.
        boolean stop = false;
        final File[] list = dir.listFiles();
        // Example: a level 4 directory with 150 entries sets stop. Its subdirectories are skipped,
        // and the true result also stops its level 3 parent from entering later sibling
        // directories.
        if (level > 3 && list != null && list.length > 100)
          stop = true;
        try // security exceptions may occur for some directories
          {
            for (File f: list)
              {
                if (f.isDirectory())
                  {
                    if (!stop)
                      {
                        // Once stop is true, the remaining subdirectories at this level are not
                        // searched, but plain files are still checked.
                        stop = collectPgnFiles (fileList, f, level + 1);
                        if (level < 3)
                          stop = false; // 3 recursive levels guaranteed
                      }   
                  }
                else if (f.getName().toLowerCase(Locale.US).endsWith(".pgn"))
                  fileList.add(f);
              }   
          }
        catch (Exception e) { }
        // A null listing throws inside the try and is caught there, so this returns false with
        // nothing added.
        return stop;
      }    


    /**
     * Static wrapper that lets code outside this class run the private updateBottomBar with the
     * same mode rules.
     */
    static void refreshBottomBar (final CgActivity activity, final int mode)
      {
        activity.updateBottomBar (mode);
      }


    @Override
    public void onCancel (final DialogInterface dialog)
      {
        // A cancelled dialog is handled like a press on the neutral button, so the engine sees
        // cancel as BUTTON_NEUTRAL.
        onClick (dialog, DialogInterface.BUTTON_NEUTRAL);
      }


    @Override
    public void onClick (final DialogInterface dialog, final int button)
      {
        // dialogId comes from onPrepareDialog, so this switch acts on the dialog prepared most
        // recently.
        switch (dialogId) 
          {
            case 3:
            case 10:
            case 11:
            case 19:
              removeDialog (dialogId); // fall through:
            // For these dialogs the engine gets the dialog number and the button. Dialogs 1, 2, 5,
            // 21, 25 and 26 stay cached for reuse, while the cases above are removed first so they
            // are rebuilt next time.
            case 1:
            case 2:
            case 5:
            case 21:
            case 25:
            case 26:
                settings.handleControl (dialogId, button);
                break;

            // These dialogs are only discarded here; their positive buttons use their own
            // listeners.
            case 4:
            case 6:
            case 7:
            case 8:
            case 15:
            case 18:
              removeDialog (dialogId);
              break;
              
            // Cancelling one of these file steps removes it and reopens file dialog 17.
            case 16:
            case 20:
            case 22:
            case 23:
            case 24:
              removeDialog (dialogId);
              showDialog(17);
              break;
            default:
              break;
        }  
      }


    @Override
    public void onClick (final View view)
      {
        // i is the index used in the toggle scan at the end. Bar buttons map to commands 8, 5, 6
        // and 9 for start, back, forward and end.
        int i = 0, id = view.getId();
        if (id == IdRes.barButtonStart)
          settings.requestCommand (8);
        else if (id == IdRes.menuButton)
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            openOptionsMenu();
          else
            {
              // On Honeycomb and later the menu button opens a popup filled by the same updateMenu
              // used for the options menu.
              final PopupMenu pop = new PopupMenu (this, findViewById(IdRes.menuButton));
              final Menu menu = pop.getMenu();
              updateMenu (menu);
              pop.setOnMenuItemClickListener (new MenuItemListener (this));
              pop.show();
            }  
        else if (id == IdRes.barButtonBack)
          settings.requestCommand (5);
        else if (id == IdRes.barButtonForward)
          settings.requestCommand (6);
        else if (id == IdRes.barButtonEnd)
          settings.requestCommand (9);
        else if (id == IdRes.fileButton20)
          {
            // Each file button sends its matching command number and closes file dialog 17, which
            // stays cached because it is dismissed rather than removed.
            settings.requestCommand (20);
            dismissDialog (17);
          }
        else if (id == IdRes.fileButton21)
          {
            settings.requestCommand (21);
            dismissDialog (17);
          }  
        else if (id == IdRes.fileButton22)
          {
            settings.requestCommand (22);
            dismissDialog (17);
          }
        else if (id == IdRes.fileButton23)
          {
            settings.requestCommand (23);
            dismissDialog (17);
          }          
        else if (id == IdRes.fileButton25)
          {
            settings.requestCommand (25);
            dismissDialog (17);
          }
        else if (id == IdRes.fileButton26)
          {
            settings.requestCommand (26);
            dismissDialog (17);
          }   
        else if (id == IdRes.fileButton27)
          {
            settings.requestCommand (27);
            dismissDialog (17);
          }  
        else if (id == IdRes.marketButton || id == IdRes.linkButton)
          {
            // The link button opens a URL from a string resource; the market button opens a fixed
            // store link. A failed start, such as when no app handles the link, is caught and
            // ignored.
            String root = (id == IdRes.linkButton)? getString (StringIds.linkUrl): 
                "market://details?id=com.example.app";
            final Intent intent = new Intent (Intent.ACTION_VIEW, Uri.parse(root));
            try
              {
                startActivity (intent);
              }
            catch (Exception e) { }
          }
        else if (id == IdRes.closeButton)
          removeDialog (dialogId);
        else
          {
            // Any other view id is looked up among the option check boxes, which dialog 6
            // registers through applyCheckBoxes mode 2.
            while (menuToggleIds[i] != 0)
              {
                if (menuToggleIds[i] == id)
                  {
                    // Toggles the flag paired with the clicked box, for example 16384 for the full
                    // screen box.
                    settings.toggleSetting (menuToggleIds[i + 1]);
                    if (id == IdRes.fullscreenCheck)
                      {
                        // The full screen box also flips the window flag at once, matching the
                        // 0x4000 check applied in onCreate.
                        final WindowManager.LayoutParams lp = getWindow().getAttributes();
                        lp.flags ^= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                        getWindow().setAttributes (lp);
                      }
                    break;
                  }
                i += 2;
              }
          }
      }


    @Override
    public void onConfigurationChanged (final Configuration newConfig)
      {
        // Flag 128 is set only while the superclass handles the configuration change and cleared
        // right after.
        settings.setFlag (true, 128);
        super.onConfigurationChanged (newConfig);
        settings.setFlag (false, 128);
      }


    @Override
    protected void onCreate (final Bundle savedInstanceState)
      {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activityMain);
        gameView = (CgView)findViewById (IdRes.boardView);
        // The engine comes from the board view, so the content view must be set before this line.
        settings = gameView.getEngine();
        // Settings bit 0x4000 starts the activity in full screen; the full screen check box later
        // flips the same state.
        if ((settings.settings & 0x4000) != 0)
          getWindow().addFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Prebuilt toast with empty text, kept in the toast field.
        toast = Toast.makeText (getApplicationContext(), "", Toast.LENGTH_SHORT);
        // Gives the engine a handler bound to this activity so it can post back to the interface.
        settings.setHandler (new MessageHandler(this));
      }


    @Override
    protected Dialog onCreateDialog (final int id)
      {
        // i is reused: as the field index when parsing game info, and as the extension cut in the
        // file name dialog.
        int i = 0;
        Dialog dialog = null;
        switch (id) 
          {
            case 1:
              dialog = new AlertDialog.Builder(this)
                  .setTitle(StringIds.dialog1Title)
                  .setMessage(StringIds.dialog1Message)
                  .setPositiveButton (StringIds.yes, this)
                  .setNegativeButton (StringIds.no, this)
                  .setOnCancelListener(this)
                  .create();
              break;

            case 2:
              dialog = new AlertDialog.Builder(this)
                  .setTitle(StringIds.dialog2Title)
                  .setItems(ArrayRes.dialog2Items, this)
                  .setOnCancelListener(this)
                  .create();
              break;

            case 3:
              {
                View setupView = LayoutInflater.from(this).inflate (LayoutRes.setupDialog, null);
                final EditText field = (EditText)setupView.findViewById (IdRes.setupCounterEdit);
                // dialogValue bits 16 and up give the counter value, and the low 4 bits give the
                // spinner position.
                field.setText (Integer.toString (dialogValue >> 16));
                setupSpinner (setupView, IdRes.setupChoiceSpinner, ArrayRes.setupChoices, (dialogValue & 0xf), false);
                // The same packed value also sets the option check boxes from flags 32, 16, 128
                // and 64.
                applyCheckBoxes (1, setupView, boolOptionIds, dialogValue);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(StringIds.menuTitle12)
                    .setView(setupView)
                    .setPositiveButton(StringIds.ok, new OptionsDialogListener(this, setupView))
                    .setOnCancelListener(this)
                    .create();
                break;
              }

            case 4:
              {
                // Example: dialogValue 0x01020301 gives flagSet true, high spinner 1, middle
                // spinner 2 and low spinner 3.
                flagSet = ((dialogValue & 0x1) == 0x1);
                View flagsView = LayoutInflater.from(this).inflate (LayoutRes.flagsDialog, null);
                // The three spinners read bits 24 and up, bits 16 to 17, and bits 8 to 11; they
                // are not registered, so nothing changes until OK.
                setupSpinner (flagsView, IdRes.flagsSpinnerHigh, ArrayRes.flagsHighChoices, dialogValue >> 24, false);
                setupSpinner (flagsView, IdRes.flagsSpinnerMid, ArrayRes.flagsMidChoices, (dialogValue >> 16) & 0x3, false);
                setupSpinner (flagsView, IdRes.flagsSpinnerLow, ArrayRes.flagsLowChoices, (dialogValue >> 8) & 0xf, false);
                // The colour check boxes reflect settings.settings, not dialogValue.
                applyCheckBoxes (1, flagsView, colorOptionIds, settings.settings);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(flagSet? StringIds.menuTitle10: StringIds.menuTitle11)
                    .setView(flagsView)
                    .setPositiveButton(StringIds.ok, new FlagsDialogListener(this, flagsView))
                    .setNegativeButton(StringIds.cancel, this)
                    .setOnCancelListener(this)
                    .create();
                break;
              }

            case 5:
              dialog = new AlertDialog.Builder(this)
                  .setTitle(StringIds.menuTitle10)
                  .setMessage(StringIds.dialog5Message)
                  .setPositiveButton (StringIds.yes, this)
                  .setNegativeButton (StringIds.no, this)
                  .setOnCancelListener(this)
                  .create();
              break;

            case 6:
              {
                // A plain dialog with no dimming and no title, holding the options content inside
                // a frame with its own close button.
                dialog = new Dialog(this);
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                final View frameView = LayoutInflater.from(this).inflate (LayoutRes.optionsFrame, null);
                dialog.setContentView(frameView);
                frameView.findViewById(IdRes.closeButton).setOnClickListener(this);
                dialog.setOnCancelListener(this);
                final View engView = LayoutInflater.from(this).inflate (LayoutRes.optionsContent, null);
                ((FrameLayout)frameView.findViewById(IdRes.optionsContainer)).addView(engView);
                // Example: dialogValue 0x02030105 gives high 2, mid 3, low 1 and base 1, since
                // 0x05 & 3 = 1.
                setupSpinner (engView, IdRes.optionsSpinnerHigh, ArrayRes.optionsHighChoices, dialogValue >> 24, true);
                // These spinners are registered, so each change is sent to the engine at once
                // through onItemSelected, without an OK step.
                setupSpinner (engView, IdRes.optionsSpinnerMid, ArrayRes.optionsMidChoices, (dialogValue >> 16) & 0xf, true);
                setupSpinner (engView, IdRes.optionsSpinnerLow, ArrayRes.optionsLowChoices, (dialogValue >> 8) & 3, true);
                setupSpinner (engView, IdRes.optionsSpinnerBase, ArrayRes.optionsBaseChoices, dialogValue & 3, true);
                setupSpinner(engView, IdRes.optionsSpinnerSetting, ArrayRes.settingChoices, settings.getSettingIndex(), true);
                // Mode 2 both sets the boxes from the current settings and sends their clicks to
                // onClick(View).
                applyCheckBoxes (2, engView, menuToggleIds, settings.settings);
                dialog.setCanceledOnTouchOutside(true);
                break;
              }

            case 7:
              {
                String version = "?";
                try
                  {
                    version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                  }
                catch (PackageManager.NameNotFoundException e) { }
                String s = "";
                int edition = StringIds.editionTitle;
                boolean divider;
                // Display mode bits 0x3000 select the edition title. Only 0x2000 adds a key line,
                // whose text depends on bit 0x4000.
                switch (settings.displayMode & 0x3000)
                  {
                    case 0:
                      edition = StringIds.editionTitleNone;
                      divider = false;
                      break;
                    case 0x1000:
                      divider = false;
                      break;
                    case 0x2000:
                      edition = StringIds.editionTitleMarked;
                      // divider is true only in the marked edition with bit 0x4000 set, and it is
                      // passed to the OK listener.
                      divider = (settings.displayMode & 0x4000) != 0;
                      s = getString(divider? StringIds.keyTitle: StringIds.keyPrompt);
                      break;
                    default:
                      divider = false;
                      break;
                  }
                dialog = new AlertDialog.Builder(this)
                  .setTitle(edition)
                  .setMessage (String.format(getString(StringIds.aboutFormat), version, s, " 2014 Sample Corp.\nwww.sample.example"))
                  .setPositiveButton (StringIds.ok, new ChainDialogListener(this, divider))
                  .setOnCancelListener(this)
                  .create();
                break; 
              }

            case 8:
              {
                View keyView = LayoutInflater.from(this).inflate (LayoutRes.keyDialog, null);
                final EditText textField = (EditText)keyView.findViewById (IdRes.keyEdit);
                // The field starts with the current key, so applyKeyInput sees a zero difference
                // if the user changes nothing.
                textField.setText (Integer.toString (settings.lookupKey));
                final TextView messageField = (TextView)keyView.findViewById (IdRes.keyInfoText);
                messageField.setText (String.format(getString(StringIds.keyMessageFormat), settings.resolveDeviceId()));
                dialog = new AlertDialog.Builder(this)
                    .setTitle(StringIds.keyTitle)
                    .setView(keyView)
                    .setPositiveButton(StringIds.ok, new ConfirmInputListener(this, textField))
                    .setOnCancelListener(new CancelInputListener(this, textField))
                    .setNegativeButton(StringIds.cancel, this)
                    .create();
                break;
              }

            case 9:
              {
                // Message that confirms an accepted key, formatted with the device id.
                final String err = String.format (getString(StringIds.keyAcceptedFormat), settings.resolveDeviceId());
                dialog = new AlertDialog.Builder(this)
                    .setTitle(StringIds.keyAcceptedTitle)
                    .setMessage(err)
                    .setPositiveButton(StringIds.ok, new ErrorDialogListener(this))
                    .create();
                break;
              }

            case 10:
            case 11:
              {
                final View messageView = LayoutInflater.from(this).inflate (LayoutRes.messageDialog, null);
                // Dialog 10 shows the engine's input text; dialog 11 shows a string fetched for
                // the current game number.
                if (id == 10)
                  ((TextView)messageView.findViewById(IdRes.messageText)).setText (settings.inputText);
                else
                  ((TextView)messageView.findViewById(IdRes.messageText)).setText 
                    (settings.fetchString (3, settings.dbGameNumber, 0));
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setView(messageView)
                    .setPositiveButton(StringIds.messageAccept, this)
                    .setNeutralButton(StringIds.cancel, this)
                    .setOnCancelListener(this);
                // Only dialog 11 gets a third, reject button; both dialogs route their buttons to
                // the engine through onClick.
                if (id == 11)
                  builder.setNegativeButton(StringIds.messageReject, this);
                dialog = builder.create();              
                break;
              }

            case 12:
              dialog = new AlertDialog.Builder(this)
                  .setTitle (settings.getLabel(0))
                  .setMessage(StringIds.dialog12Message)
                  .setPositiveButton(StringIds.ok, null)
                  .create();
              break;

            case 13:
              dialog = new AlertDialog.Builder(this)
                  .setTitle (StringIds.menuTitle4)
                  .setMessage(StringIds.dialog13Message)
                  .setPositiveButton(StringIds.ok, null)
                  .create();
              break;

            case 14:
              {
                final View helpView = LayoutInflater.from(this).inflate (LayoutRes.linksDialog, null);
                final Button marketButton = (Button)helpView.findViewById (IdRes.marketButton);
                final Button linkButton = (Button)helpView.findViewById (IdRes.linkButton);
                // Install button listeners
                marketButton.setOnClickListener (this);
                linkButton.setOnClickListener (this);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(StringIds.editionTitleNone)
                    .setView(helpView)
                    .setNegativeButton (StringIds.cancel, null)
                    .create();
                break;
              }

            case 15:
            case 16:
              {
                final View dbView = LayoutInflater.from(this).inflate (LayoutRes.gameInfoDialog, null);
                // The game info string holds fields separated by NUL characters, followed by one
                // character whose low two bits choose the spinner item.
                final String str = settings.fetchString (2, 0, 32); 
                // The fields are separated by '\0', the spinner value follows the last one
                int start = 0, last;
                while (true)
                  {
                    final int fieldId = textFieldIds[i++];
                    if (fieldId == 0)
                      {
                        // After all six fields are filled, last points to the character right
                        // after the final separator.
                        last = start;
                        break;
                      }
                    // A missing separator sets last to -1 and ends parsing, so the later fields
                    // and the spinner are left unset.
                    last = str.indexOf (0, start);
                    if (last < 0)
                      break;
                    ((EditText)dbView.findViewById (fieldId)).setText(str.substring(start, last));
                    start = last + 1;
                  }
                // Example: "a\0b\0c\0d\0e\0f\0" followed by the character 2 sets the six fields
                // and selects item 2, since last = 12 and 2 & 3 = 2.
                if (last > 0)
                  setupSpinner (dbView, IdRes.infoSpinner, ArrayRes.infoChoices, str.charAt(last) & 3, false);
                String openTitle = (id == 15)?
                    getString (StringIds.menuTitle24): String.format(getString(StringIds.gameInfoFormat), settings.dbFilePath); 
                dialog = new AlertDialog.Builder(this)
                    .setTitle(openTitle)
                    .setView(dbView)
                    .setPositiveButton(StringIds.ok, new InputFieldsListener(this, dbView))
                    .setNegativeButton(StringIds.cancel, this)
                    .setOnCancelListener(this)
                    .create();
                break;
              }

            case 17:
              {
                final View dbGameView = LayoutInflater.from(this).inflate (LayoutRes.fileDialog, null);
                dbGameView.findViewById(IdRes.fileButton20).setOnClickListener(this);
                dbGameView.findViewById(IdRes.fileButton21).setOnClickListener(this);
                dbGameView.findViewById(IdRes.fileButton22).setOnClickListener(this);
                dbGameView.findViewById(IdRes.fileButton23).setOnClickListener(this);
                dbGameView.findViewById(IdRes.fileButton25).setOnClickListener(this);
                dbGameView.findViewById(IdRes.fileButton26).setOnClickListener(this);
                dbGameView.findViewById(IdRes.fileButton27).setOnClickListener(this);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(StringIds.menuTitle19)
                    .setView(dbGameView)
                    .setNegativeButton(StringIds.cancel, this)
                    .setOnCancelListener(this)
                    .create();
                break;
              }

            case 19:
              {
                // A game number above the game count is shown as selecting the first entry.
                int current = settings.dbGameNumber;
                if (current > settings.dbGameCount)
                  current = 0;
                dialog = new AlertDialog.Builder(this)
                    .setTitle(settings.dbFilePath)
                    .setSingleChoiceItems (new GameListAdapter (this, this), current, this)
                    .setOnCancelListener(this)
                    .create();
                break;
              }

            case 20:
              {
                File root = Environment.getExternalStorageDirectory();
                // Without external storage a toast is shown and no dialog is returned.
                if (root == null)
                  {
                    Toast.makeText (getApplicationContext(), StringIds.storageUnavailable, Toast.LENGTH_LONG).show();
                    break;
                  }
                ArrayList<File> fileList = new ArrayList<>(); 
                // The search starts at depth 0 at the storage root.
                collectPgnFiles (fileList, root, 0);
                int n = fileList.size();
                if (n == 0)
                  {        
                    Toast.makeText (getApplicationContext(), StringIds.noPgnFiles, Toast.LENGTH_LONG).show();
                    break;
                  }
                // Preselect the current file, else the first one
                do
                  --n;
                while (n > 0 && !fileList.get(n).getAbsolutePath().equalsIgnoreCase(settings.dbFilePath));
                // The loop stops at the first index, searching from the end, whose path matches
                // the current file ignoring case; with no match n reaches 0. Example: 3 files with
                // the match at index 1 give n = 1.
                dialog = new AlertDialog.Builder(this)
                  .setTitle(StringIds.pgnFileListTitle)
                  .setSingleChoiceItems (new FileListAdapter(this, this, fileList), n, new FileChooserListener(this, fileList))
                  .setNegativeButton (StringIds.cancel, this)
                  .setOnCancelListener(this)
                  .create();
                break;
              }

            case 21:
              dialog = new AlertDialog.Builder(this)
                  .setTitle(StringIds.storageUnavailable)
                  .setMessage(StringIds.dialog21Message)
                  .setPositiveButton (StringIds.yes, this)
                  .setNegativeButton (StringIds.no, this)
                  .setOnCancelListener(this)
                  .create();
              break;

            case 22:            
            case 23:  
              {
                final View saveView = LayoutInflater.from(this).inflate (LayoutRes.fileNameDialog, null);
                String fileName = "newDataBase";
                if (id == 23)
                  {
                    // The file name drops the last four characters and everything up to the last
                    // slash. Example: "/sdcard/games.pgn" gives j = 7, i = 13 and "games".
                    i = settings.dbFilePath.length() - 4; // skip extension
                    final int j = settings.dbFilePath.lastIndexOf("/");
                    fileName = settings.dbFilePath.substring(j + 1, i);
                  }
                ((EditText)saveView.findViewById(IdRes.fileNameEdit)).setText (fileName);
                String cmdTitle = (id == 22)?
                    getString (StringIds.newFileTitle): getString (StringIds.currentFileTitle) + " " + settings.dbFilePath;
                dialog = new AlertDialog.Builder(this)
                    .setTitle(cmdTitle)
                    .setView (saveView)
                    .setPositiveButton(StringIds.ok, new InputDialogListener(this, saveView))
                    .setNegativeButton(StringIds.cancel, this)
                    .setOnCancelListener(this)
                    .create();     
                break;
              }

            case 24:
              dialog = new AlertDialog.Builder(this)
                  .setTitle(StringIds.dialog24Title)
                  .setMessage (settings.dbFilePath)
                  .setPositiveButton(StringIds.ok, new ResetDialogListener(this))
                  .setNegativeButton(StringIds.no, this)
                  .setOnCancelListener(this)
                  .create();
              break;

            case 25:
              dialog = new AlertDialog.Builder(this)
                  .setTitle(StringIds.dialog25Title)
                  .setMessage(StringIds.dialog25Message)
                  .setPositiveButton(StringIds.yes, this)
                  .setNegativeButton(StringIds.no, this)
                  .setOnCancelListener(this)
                  .create();
              break;

            case 26:
              dialog = new AlertDialog.Builder(this)
                  .setTitle(StringIds.dialog26Title)
                  .setPositiveButton(StringIds.yes, this)
                  .setNegativeButton(StringIds.no, this)
                  .setOnCancelListener(this)
                  .create();
              break;

            default:
              break;
          } 
        return dialog;
      }


    @Override
    public void onItemSelected (final AdapterView<?> parent, final View view, final int position, final long id)
      {
        // The spinner's view id tells the engine which option changed; position is the new index.
        settings.setOption (parent.getId(), position);
      }


    @Override
    public void onNothingSelected (final AdapterView<?> parent)
      {
      }


    @Override
    public boolean onOptionsItemSelected (final MenuItem item)
      {
        // Only About, Web and item 4 are handled here; every other id, including submenu items, is
        // sent to the engine as a command number.
        switch (item.getItemId())
          {
            case 4:
              showDialog (13);
              break; 
            case 13:
              showDialog (7);
              break; 
            case 14:
              final Intent intent = new Intent (Intent.ACTION_VIEW, Uri.parse(getString(StringIds.webUrl)));
              startActivity (intent);
              break;
            default:
              settings.requestCommand (item.getItemId());
              break;
          }
        // Returns true for every item, including ids the engine may ignore.
        return true;
      }


    @Override
    protected void onPause()
      {
        super.onPause();
        // Flag 4 marks the paused state before the engine saves its state; onResume clears it.
        settings.setFlag(true, 4);
        settings.persistState (true);
      }


    @Override
    protected void onPrepareDialog (final int id, final Dialog dialog)
      {
        updateBottomBar(-2); // repair bottom bar if hidden
        // Recording the id here lets the shared onClick and the close button find the active
        // dialog.
        dialogId = id;
        if (id == 17)
          {
            ((TextView)dialog.findViewById(IdRes.fileInfoText)).setText
            (String.format(getString(StringIds.fileInfoFormat), 
                settings.dbFilePath, settings.dbGameCount, settings.dbFileSize));
            // The file dialog's info line and button states are refreshed every time it opens,
            // because it stays cached between uses.
            dialog.findViewById(IdRes.fileButton21).setEnabled (settings.dbGameCount > 0);
            // The third file button is enabled from the result of advanceToNextGame(false).
            dialog.findViewById(IdRes.fileButton22).setEnabled (settings.advanceToNextGame (false));
          }
      }


    @Override
    public boolean onPrepareOptionsMenu (final Menu menu)
      {
        updateMenu (menu);
        return super.onPrepareOptionsMenu (menu);
      }


    @Override
    protected void onResume()
      {
        super.onResume();
        // Clears the pause flag set in onPause.
        settings.setFlag(false, 4);
      }


    @Override
    protected void onSaveInstanceState (final Bundle icicle)
      {
        // Adds nothing to the saved bundle; the engine's persistState in onPause handles state.
        super.onSaveInstanceState (icicle);
      }
  }
