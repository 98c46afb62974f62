/*
 * Runs the main screen of a chess game viewer and PGN editor. The screen's views are built in
 * code. The game is held as a list of "SAN|FEN" history entries, and the board array, currentFen
 * and the rendered movetext are kept in step. A board move flows through isLegalMove, makeMove and
 * onMoveMade into positionHistory, then into the movetext, which is tokenised again and redrawn;
 * navigation reads the same history back through goToMove. Up to two UCI engines answer on reader
 * threads through onLine, and their results reach the UI thread through volatile fields and posted
 * ContinueRunnables. The cla_* preferences drive colours, book, engine levels and buttons, and
 * onActivityResult routes each sub-screen's result by its request code.
 */
package app.packs.adminpgn;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import app.packs.adminpgn.billing.BillingHelper;
import app.packs.adminpgn.billing.InventoryHolder;
import app.packs.adminpgn.billing.PurchaseFinishedListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;
import org.xmlpull.v1.XmlPullParser;

/**
 * Also the EngineListener whose onLine the engine reader threads call. Almost all state is
 * package-private, so that the many listener and runnable classes can read and write it directly,
 * and those fields are shared mutable state that any of them may change.
 */
public class PrincipalActivity extends Activity implements EngineListener {

    /** Builds the main screen, sets up each part, then posts the start-up intent handling. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so that every string the views pick up while buildMainScreen
        // creates them already comes from the chosen locale.
        applyLanguage();
        setContentView(buildMainScreen());
        // Must come before setupBook and setupBilling: it sets appDirectory, which the books
        // folder and the storage-permission check read, and it creates preferencesEditor.
        setupFolders();
        setupEngines();
        setupBook();
        // Comes after setupEngines and buildMainScreen: it sizes boardView and its frame, and it
        // calls readEnginePreferences, which pushes the arrow count to the view.
        applyPreferences();
        setupBilling();
        // Posting defers the start-up intent handling until onCreate has returned and the layout
        // exists, so the runnable can load a game into views that are already attached.
        new android.os.Handler().post(new IntentHandlerRunnable(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1000 is the settings screen (openSettings). Language and every preference are
        // applied again. 2100 is the moves screen, 2200 the openings screen, 1100 an engine file
        // from the explorer and 10010 billing; every other code (list, tags, explorer files) goes
        // to handleFileResult.
        if (requestCode == 1000) {
            applyLanguage();
            applyPreferences();
        }
        else if (requestCode == 2100) onMovesScreenResult(resultCode, data);
        else if (requestCode == 2200) onOpeningsResult(resultCode, data);
        else if (requestCode == 1100) handleEngineResult(requestCode, resultCode, data);
        else if (requestCode == 10010) handleBillingResult(requestCode, resultCode, data);
        else handleFileResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The tone generator exists only once live follow has beeped; releasing it frees its audio
        // resources.
        if (liveTone != null) liveTone.release();
        // Ends the engine processes before the activity goes away, so that no reader thread is
        // left posting to a dead activity.
        releaseEngines();
        // Nulls billingHelper, which makes the billing listeners do nothing if they answer late.
        disposeBilling();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        String[] names = getResources().getStringArray(R.array.menu_barra);
        // Item ids equal their positions in menu_barra, and the switch in onOptionsItemSelected
        // relies on that order.
        for (int i = 0; i < names.length; i++) menu.add(0, i, i, names[i]).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids 0 to 4 are the positions of the menu_barra entries added in onCreateOptionsMenu.
        switch (item.getItemId()) {
            case 0: showMenu(R.array.menu_principal, new MenuClickListener(this)); return true;
            case 1: showFileMenu(this); return true;
            case 2: showGameMenu(this); return true;
            case 3: showEngineMenu(this); return true;
            case 4: showPurchaseDialog(); return true;
            default: return super.onOptionsItemSelected(item);
        }
    }

    /** cla_Lenguajes sets the app's locale: 1 the device's language, 2 English (the languages whose strings the app holds). */
    void applyLanguage() {
        // A copy of the current configuration is changed and then applied, so only the locale
        // differs from what the app already uses.
        android.content.res.Configuration c = new android.content.res.Configuration(getResources().getConfiguration());
        // Resources.getSystem() gives the device's own locale, which this app's earlier override
        // does not touch, so choosing "1" really goes back to the device language. Any value other
        // than "2" counts as the device language.
        c.setLocale(PreferenceManager.getDefaultSharedPreferences(this).getString("cla_Lenguajes", "1").equals("2")
                ? Locale.ENGLISH : Resources.getSystem().getConfiguration().locale);
        getResources().updateConfiguration(c, getResources().getDisplayMetrics());
    }

    /** A plain list dialog whose item positions are the listener's case numbers. */
    void showMenu(int itemsId, android.content.DialogInterface.OnClickListener listener) {
        // Every menu goes through showColoredList, so its rows get the move-text background and
        // listTextColor.
        showColoredList(getResources().getStringArray(itemsId), listener);
    }

    /** Main menu 0: a new game or the board editor (NewGameDialogListener). */
    static void showNewGameMenu(PrincipalActivity pa) {
        pa.showMenu(R.array.menu_nueva_partida, new NewGameDialogListener(pa));
    }

    /** Main menu 2: the file menu (MenuClickListener3). */
    static void showFileMenu(PrincipalActivity pa) {
        pa.showMenu(R.array.menu_archivo, new MenuClickListener3(pa));
    }

    /** Main menu 3: the game menu (MenuClickListener2). */
    static void showGameMenu(PrincipalActivity pa) {
        pa.showMenu(R.array.menu_partida, new MenuClickListener2(pa));
    }

    /** Main menu 4: the engine menu (MainMenuClickListener). */
    static void showEngineMenu(PrincipalActivity pa) {
        pa.showMenu(R.array.menu_motores, new MainMenuClickListener(pa));
    }

    private TextView addText(LinearLayout parent, float size) {
        TextView t = new TextView(this);
        t.setTextSize(size);
        parent.addView(t);
        return t;
    }

    private LinearLayout addPanel(LinearLayout parent, int orientation) {
        LinearLayout p = new LinearLayout(this);
        p.setOrientation(orientation);
        parent.addView(p);
        return p;
    }

    private Button addButton(LinearLayout parent, String text, View.OnClickListener listener) {
        Button b = new Button(this);
        b.setText(text);
        b.setOnClickListener(listener);
        // A width of 0 with weight 1 makes every button in a row take an equal share of its width,
        // however long the label.
        parent.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return b;
    }

    /** The main screen: title, board, buttons, labels, engine lines, move text and notes. */
    private View buildMainScreen() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        gamePanel = addPanel(root, LinearLayout.VERTICAL);
        titleText = addText((LinearLayout) gamePanel, 15);
        fullTitleText = addText((LinearLayout) gamePanel, 12);
        headerText = addText((LinearLayout) gamePanel, 12);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The board side is the smaller of the screen width and three fifths of the height. For
        // example, 1080×1920 gives min(1080, 1152) = 1080 pixels, so the square always fits.
        int side = Math.min(dm.widthPixels, dm.heightPixels * 3 / 5);
        FrameLayout frame = new FrameLayout(this);
        boardView = new ChessBoardView(this, this);
        // The arrow paths must exist before the view draws any analysis arrow; applyPreferences
        // and readEnginePreferences only build them again when fewer than two exist.
        ChessBoardView.initArrowPaths(boardView);
        boardView.setOnTouchListener(new BoardTouchListener(this));
        frame.addView(boardView, new FrameLayout.LayoutParams(side, side));
        // The frame becomes borderView, whose background applyBoardTheme colours. applyPreferences
        // later resizes the board view and this parent together.
        borderView = frame;
        root.addView(frame, new LinearLayout.LayoutParams(side, side));

        annotationPanel = addPanel(root, LinearLayout.VERTICAL);
        annotationTextView = addText((LinearLayout) annotationPanel, 20);
        annotationTextView.setOnTouchListener(new TextTouchListener(this));
        // The palette panel starts hidden and takes no space until something makes it visible.
        annotationPanel.setVisibility(View.GONE);

        // controlsPanel, the optional panel the board editor hides, holds the two button rows that the Buttons setting shows
        LinearLayout controls = addPanel(root, LinearLayout.VERTICAL);
        controlsPanel = controls;
        LinearLayout nav = addPanel(controls, LinearLayout.HORIZONTAL);
        navigationBar = nav;
        // "|<" jumps to ply 0, the start position; its long press goes to LongClickResetListener
        // instead.
        Button start = addButton(nav, "|<", v -> goToMove(0));
        start.setOnLongClickListener(new LongClickResetListener(this));
        // The long press on "<" is handled separately by ResetBoardLongClickListener.
        addButton(nav, "<", v -> stepBack()).setOnLongClickListener(new ResetBoardLongClickListener(this));
        addButton(nav, ">", v -> stepForward());
        addButton(nav, "<<", new PreviousMoveListener(this));
        addButton(nav, ">>", new NextMoveClickListener(this));

        LinearLayout bar = addPanel(controls, LinearLayout.HORIZONTAL);
        buttonBar = bar;
        addButton(bar, getString(R.string.rec_boton_motor), new StartClickListener(this));
        addButton(bar, getString(R.string.rec_boton_parar), new ClearStateClickListener(this));
        // ToggleClickListener names only the activity's own state, which nothing reads: it sits on the screen itself, not on a button
        root.setOnClickListener(new ToggleClickListener(this));

        LinearLayout labels = addPanel(root, LinearLayout.HORIZONTAL);
        analysisPanel = labels;
        analysisLabel = addText(labels, 13);
        evalLabel = addText(labels, 13);
        bookTextView = addText(labels, 13);
        statusText = addText(labels, 13);
        clockView = addText(labels, 13);
        // The clock stays hidden until relojMostrar turns it on.
        clockView.setVisibility(View.GONE);
        evalBar = new View(this);
        evalBar.setVisibility(View.GONE);
        // An 8-pixel strip across the full width. showEngineEvaluation paints White's share into
        // it as a clipped layer.
        root.addView(evalBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 8));

        LinearLayout engines = addPanel(root, LinearLayout.VERTICAL);
        engineBar = engines;
        firstEngineText = addText(engines, 12);
        secondEngineText = addText(engines, 12);
        engineLineView = addText(engines, 13);
        // A tap on the engine line changes its mode, and a long press goes to
        // EditModeLongClickListener.
        engineLineView.setOnClickListener(new ModeClickListener(this));
        engineLineView.setOnLongClickListener(new EditModeLongClickListener(this));
        bestMoveView = addText(engines, 13);
        engineOutputPanel = addPanel(root, LinearLayout.VERTICAL);
        engineOutputView = addText((LinearLayout) engineOutputPanel, 12);
        engineOutputView.setOnLongClickListener(new ClearSelectionLongClickListener(this));
        // The raw engine output panel takes no space until it is made visible.
        engineOutputPanel.setVisibility(View.GONE);
        evaluationText = addText(root, 12);

        notationScroll = new ScrollView(this);
        movesTextView = new TextView(this);
        // The touch listener records touchX and touchY, which selectMoveFromView turns into a text
        // offset when the click and long-click listeners run.
        movesTextView.setOnTouchListener(new TouchPositionListener(this));
        movesTextView.setOnClickListener(new ViewClickListener(this));
        movesTextView.setOnLongClickListener(new CommentLongClickListener(this));
        notationScroll.addView(movesTextView);
        // Height 0 with weight 1 gives the scrolling move text all the vertical space the other
        // rows leave.
        root.addView(notationScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout notes = addPanel(root, LinearLayout.VERTICAL);
        notesPanel = notes;
        notesView = addText(notes, 12);
        commentView = addText(notes, 12);
        resultView = addText(notes, 12);
        // Added last, so the banner sits at the bottom of the screen.
        setupBanner(root);
        return root;
    }

    // ===================== full version, rating, notices =====================

    // Billing: the helper (stand-in in stubs/), its listeners, and what the inventory confirmed.
    BillingHelper billingHelper;
    InventoryHolder inventoryListener;
    PurchaseFinishedListener purchaseFinishedListener;
    // Written only by InventoryListener from this run's inventory ("escuappr" owned); read by the gates.
    boolean premiumUnlocked;

    // Rate dialog: open now, and whether to offer it (pref cla_MostrarValorarApp).
    boolean rateDialogOpen;
    /**
     * Starts true; setupBilling replaces it with the saved cla_MostrarValorarApp value.
     */
    boolean showRateDialog = true;
    // The full-version option "hide the ad banner" (RatingToggleListener); premium only.
    boolean optionChecked;

    // "Don't show again" notices 2-6, for this session (ShowAgainClickListener, DisableAfterCheckListener).
    boolean secondNoticeSuppressed;
    /**
     * Session-only flags: they start true on every launch, and nothing shown here saves them.
     */
    boolean showThirdNotice = true;
    boolean showFourthNotice = true;
    boolean showFifthNotice = true;
    boolean showSixthNotice = true;
    boolean showSixthNoticeExtra = true;

    /**
     * Called from onCreate: starts billing (the inventory result arrives later through
     * InventoryListener), offers the rate dialog every 5th start, and asks for the storage
     * permission when the app's folder could not be made.
     */
    void setupBilling() {
        if (preferencesEditor == null) {
            // Normally already made by setupFolders. The check keeps this method usable when the
            // order of setup calls changes.
            preferencesEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        showRateDialog = sp.getBoolean("cla_MostrarValorarApp", true);
        int starts = sp.getInt("cla_NumArranques", 0) + 1;
        // The start counter is written with commit, so each onCreate adds exactly one even if the
        // app is killed soon after.
        preferencesEditor.putInt("cla_NumArranques", starts).commit();
        Handler h = new Handler(Looper.getMainLooper());
        // Every fifth start (5, 10, 15, …) offers the rate dialog. It is posted to the main
        // looper, so it opens after onCreate has finished building the screen.
        if (starts % 5 == 0) h.post(this::maybeShowRateDialog);
        // Posted like the rate dialog. When both are due, the rate dialog is queued first.
        if (appDirectory != null && !new File(appDirectory).isDirectory()) h.post(this::askStoragePermission);
        // The listeners are created before startSetup, so the setup callback can use them at once.
        billingHelper = new BillingHelper(this);
        inventoryListener = new InventoryListener(this);
        purchaseFinishedListener = new PurchaseListener(this);
        // A failed setup shows rec_falla_ini_iab and closes the activity (InventoryListener2).
        billingHelper.startSetup(new InventoryListener2(this));
    }

    /** Called from onDestroy: the listeners do nothing once billingHelper is null. */
    void disposeBilling() {
        if (billingHelper != null) {
            // dispose is called once, and the null that follows keeps isPremiumValid and
            // handleBillingResult from using the disposed helper.
            billingHelper.dispose();
            billingHelper = null;
        }
    }

    /** Called from onActivityResult: the purchase screen's result (request 10010). */
    void handleBillingResult(int req, int res, Intent data) {
        if (req == 10010 && billingHelper != null) {
            // The helper gets the result only while it is still alive; after onDestroy the
            // purchase result is dropped.
            billingHelper.handleActivityResult(req, res, data);
        }
    }

    /** True only when this run's billing inventory confirmed the full-version purchase. */
    boolean isPremiumValid() {
        // Fails once the helper has been disposed, even if the flag was set earlier in the run.
        return premiumUnlocked && billingHelper != null && !billingHelper.disposed;
    }

    /** Applies the inventory's answer to the premium option. */
    void updatePurchaseState() {
        // Without a confirmed purchase the premium option is cleared, so the banner comes back in
        // refreshOptions.
        if (!(premiumUnlocked && isPremiumValid())) optionChecked = false;
        refreshOptions();
        // Re-applies all settings so that anything depending on the purchase is redrawn.
        applyPreferences();
    }

    /** The "hide the ad banner" option may be ticked only in the full version. */
    static boolean canCheckOption(PrincipalActivity activity) {
        if (activity.premiumUnlocked && activity.isPremiumValid()) return true;
        // showMessage with false shows a long toast.
        activity.showMessage(activity.getString(R.string.rec_opcion_no_libre), false);
        return false;
    }

    /** Applies optionChecked: the ad banner is hidden while it is set. */
    void refreshOptions() {
        // Does nothing until setupBanner has created the banner.
        if (bannerView != null) bannerView.setVisibility(optionChecked ? View.GONE : View.VISIBLE);
    }

    /** A message dialog with an OK button (purchase results and errors). */
    void showDialogMessage(String message) {
        // No dialog is built for an activity that is already closing.
        if (isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.rec_aceptar), new DismissDialogListener3(this));
        builder.create().show();
    }

    /** The full-version dialog: buy, the premium option, reset the purchase (when owned), close. */
    void showPurchaseDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setTitle(getString(R.string.rec_version_completa));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(24, 16, 24, 16);
        TextView text = new TextView(this);
        text.setText(getString(R.string.rec_comprar_version_completa));
        layout.addView(text);
        Button buy = new Button(this);
        buy.setText(getString(R.string.rec_comprar));
        buy.setOnClickListener(new PurchaseClickListener(this, dialog));
        layout.addView(buy);
        CheckBox hideAds = new CheckBox(this);
        hideAds.setText(getString(R.string.rec_ocultar_anuncios));
        // The box starts in the current state; RatingToggleListener decides whether a tick is
        // kept.
        hideAds.setChecked(optionChecked);
        hideAds.setOnCheckedChangeListener(new RatingToggleListener(this, dialog));
        layout.addView(hideAds);
        // The reset button exists only while the purchase is confirmed for this run.
        if (premiumUnlocked && isPremiumValid()) {
            Button consume = new Button(this);
            consume.setText(getString(R.string.rec_anular_compra));
            consume.setOnClickListener(new ConsumeClickListener(this, dialog));
            layout.addView(consume);
        }
        Button close = new Button(this);
        close.setText(getString(R.string.rec_cerrar));
        close.setOnClickListener(new DismissDialogClickListener(this, dialog));
        layout.addView(close);
        dialog.setContentView(layout);
        dialog.show();
    }

    /** Offers the rate dialog unless it was declined ("never") or is already open. */
    void maybeShowRateDialog() {
        // Also skips when the activity is finishing, so a dialog posted during start-up cannot
        // open on a closing screen.
        if (showRateDialog && !rateDialogOpen && !isFinishing()) openRateDialog();
    }

    /** The rate dialog: rate now, later, never, or send a comment by e-mail (with a topic). */
    void openRateDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setTitle(getString(R.string.rec_valorar_app));
        // Not cancelable: the dialog can only be closed through its buttons, which handle
        // rateDialogOpen.
        dialog.setCancelable(false);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(24, 16, 24, 16);
        TextView text = new TextView(this);
        text.setText(getString(R.string.rec_valorar_app_texto));
        layout.addView(text);
        Button rate = new Button(this);
        rate.setText(getString(R.string.rec_valorar_ahora));
        rate.setOnClickListener(new DismissDialogListener(this, dialog));
        layout.addView(rate);
        Button later = new Button(this);
        later.setText(getString(R.string.rec_mas_tarde));
        later.setOnClickListener(new CancelRatingListener(this, dialog));
        layout.addView(later);
        Button never = new Button(this);
        never.setText(getString(R.string.rec_no_volver_preguntar));
        never.setOnClickListener(new NeverRateListener(this, dialog));
        layout.addView(never);
        Spinner topics = new Spinner(this);
        ArrayAdapter topicAdapter = ArrayAdapter.createFromResource(this, R.array.Temas_Comentario, android.R.layout.simple_spinner_item);
        topicAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        topics.setAdapter(topicAdapter);
        layout.addView(topics);
        Button send = new Button(this);
        send.setText(getString(R.string.rec_enviar_comentario));
        send.setOnClickListener(new FeedbackEmailListener(this, topics, dialog));
        layout.addView(send);
        dialog.setContentView(layout);
        // Set before show, so a second maybeShowRateDialog does not open a second copy.
        rateDialogOpen = true;
        dialog.show();
    }

    /** "Rate now" of the rate dialog (DismissDialogListener): opens the store page, and stops asking. */
    static void rateNow(PrincipalActivity activity) {
        // Clears both flags so the dialog is neither considered open nor offered again this run.
        activity.rateDialogOpen = false;
        activity.showRateDialog = false;
        // Saved with commit, so "rated" survives restarts and setupBilling reads false next time.
        activity.preferencesEditor.putBoolean("cla_MostrarValorarApp", false);
        activity.preferencesEditor.commit();
        try {
            // The market: URI names this app's package; it needs an installed app that handles
            // that scheme.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            // Without a handler, a short toast names the package so the user can look it up.
            activity.showMessage(activity.getString(R.string.rec_abre_app_playstore) + " " + activity.getPackageName(), true);
        }
    }

    /**
     * Whether notice `mode` is still wanted: 0 long-click and 1 swipe-moves notices (saved prefs),
     * 2-6 for this session.
     */
    boolean isNoticeWanted(int mode) {
        // Modes 0 and 1 are stored preferences that outlive the session; the others are fields
        // that reset on each launch. Any other mode returns false, so showNotice shows nothing for
        // it.
        switch (mode) {
            case 0:
                return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("cla_MostrarAvisoClickLargo", true);
            case 1:
                return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("cla_MostrarAvisoSwipeJugadas", true);
            case 2:
                return !secondNoticeSuppressed;
            case 3:
                return showThirdNotice;
            case 4:
                return showFourthNotice;
            case 5:
                return showFifthNotice;
            case 6:
                return showSixthNotice;
            default:
                return false;
        }
    }

    /** Shows notice `mode` with a "don't show again" box, unless it was declined before. */
    void showNotice(int mode, String message) {
        // Also skipped while finishing, so a swipe notice cannot open on a closing activity.
        if (isFinishing() || !isNoticeWanted(mode)) return;
        CheckBox box = new CheckBox(this);
        box.setText(getString(R.string.rec_no_mostrar_mas));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setView(box);
        // Notice 5 has its own listener; every other mode passes its number, so the listener knows
        // which flag or preference to clear when the box is ticked.
        if (mode == 5) builder.setPositiveButton(getString(R.string.rec_aceptar), new DisableAfterCheckListener(this, box));
        else builder.setPositiveButton(getString(R.string.rec_aceptar), new ShowAgainClickListener(this, mode, box));
        builder.create().show();
    }

    /** Asks for the storage permission (API 23+) when it is not granted yet. */
    void askStoragePermission() {
        // Before API 23 (M) storage permission is granted at install time, so there is nothing to
        // ask.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || isFinishing()) return;
        // Already granted: no dialog.
        if (checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.rec_permiso_almacenamiento));
        builder.setPositiveButton(getString(R.string.rec_aceptar), new StoragePermissionClickListener(this, this));
        builder.create().show();
    }

    /** The answer to the storage permission request (StoragePermissionClickListener): allowed, the folders are made now. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is read and requestCode is not checked. On a grant the folders are
        // made again; otherwise the explanation shows as a long toast.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setupFolders();
        else showMessage(getString(R.string.rec_permiso_almacenamiento), false);
    }

    // ===================== chess board, rules, editor, board controls =====================

    static final String BOARD_START_FEN = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

    /** Square of a pending promotion: row rank-8-first (0 = rank 8), col file (0 = a). */
    static final class PromotionSquare { int row = -1, col = -1; }

    /** Move number and start FEN of the game begun from the board editor (ResetBoardClickListener). */
    static final class GameStart { String moveNumber = "1"; String startFen = ""; }

    /** Swipe on the board when tap navigation is off: right to left steps forward, left to right back. */
    final class BoardGestureHandler {
        /**
         * -1 means no ACTION_DOWN is pending; a swipe is measured only from a recorded press.
         */
        float downX = -1;
        boolean handleTouch(MotionEvent event) {
            // Returns false on the press so the board's own touch handling still gets the event.
            if (event.getAction() == MotionEvent.ACTION_DOWN) { downX = event.getX(); return false; }
            if (event.getAction() == MotionEvent.ACTION_UP && downX >= 0) {
                float dx = event.getX() - downX;
                // Reset on every release, so each swipe needs its own press.
                downX = -1;
                // A swipe must travel more than a quarter of the board width and at least 40
                // pixels (80 without a view). An 800-pixel board needs more than 200 pixels.
                int min = boardView != null ? Math.max(boardView.getWidth() / 4, 40) : 80;
                // The notice comes before the step and appears for a swipe in either direction
                // until it is declined.
                if (Math.abs(dx) > min) showNotice(1, getString(R.string.rec_aviso_swipe_jugadas));
                // A negative dx (finger moved right to left) steps forward; the event is consumed.
                if (dx < -min) { stepForward(); return true; }
                if (dx > min) { stepBack(); return true; }
            }
            return false;
        }
    }

    // ---- board and position ----
    ChessBoardView boardView;
    /**
     * The played position, rank-8-first (row 0 is rank 8, column 0 is file a), with "v" for an
     * empty square.
     */
    String[][] board = fenToArray(BOARD_START_FEN);
    /**
     * The start position's array; loadStartPosition and the editor paths fill it.
     */
    String[][] initialBoard = fenToArray(BOARD_START_FEN);
    String[][] editBoard = fenToArray(BOARD_START_FEN);
    String[][] fenBoard = fenToArray(BOARD_START_FEN);
    /**
     * The FEN of the position on the board; the rules code reads its six fields through fenFields.
     */
    String currentFen = BOARD_START_FEN;
    String editFen = BOARD_START_FEN;
    String initialFen = BOARD_START_FEN;
    String originalFen = BOARD_START_FEN;
    String startFen = BOARD_START_FEN;
    String emptyFen = "8/8/8/8/8/8/8/8 w - - 0 1";
    /**
     * Starts as "v", the empty-square code used throughout the board arrays.
     */
    String editPiece = "v";
    String castlingRights = "KQkq";
    String sideToMove = "w";
    String fileLetters = "abcdefgh";
    boolean whiteToMove = true;
    int halfMoveClock = 0;
    int halfMoveIndex = 0;
    boolean boardFlipped = false;
    boolean editingBoard = false;
    boolean boardEnabled = true;
    /**
     * The last move's squares, rank-8-first, for markLastMove; -1 means none.
     */
    int moveFromRow = -1, moveFromColumn = -1, moveToRow = -1, moveToColumn = -1;
    GameStart currentGame = new GameStart();
    BoardGestureHandler gestureHandler = new BoardGestureHandler();
    // source square of the move accepted by isLegalMove, used by makeMove (rank-8-first)
    int pendingFromRow = -1, pendingFromCol = -1;

    // ---- history / move list ----
    ArrayList positionHistory = new ArrayList();
    /**
     * Kept the same length as positionHistory while the two are in step; addHistoryEntry only
     * extends it then.
     */
    ArrayList variantHistory = new ArrayList();
    /**
     * One comment per history entry, padded with "" so that index ply is always valid.
     */
    ArrayList moveComments = new ArrayList();
    TreeMap variationTree = new TreeMap();
    TreeMap savedVariationTree = new TreeMap();
    boolean insertingVariation = false;
    String loadedGame = "";
    String selectedTag = "", defaultTag = "", moveTag = "";

    // ---- promotion ----
    boolean promotionPending = false;
    String promotionPiece = "";
    PromotionSquare promotionSquare = new PromotionSquare();
    /**
     * currentMove holds the coordinate move ("e7e8") of a pending promotion.
     */
    String editedMove = "", currentMove = "";
    String promotionMove = "";
    boolean autoScroll = true;
    // position the last board move was played from, its history index, and the move texts before it
    String moveFromFen = "";
    int movePly = -1;
    boolean moveRecorded = true;
    String movesTextBeforeMove = null, commentedTextBeforeMove = "";

    // ---- engine hooks read by the view and reset by the board listeners ----
    ArrayList engineDepths = new ArrayList();
    // engineActive: the engine is engaged to move for engineForWhite/engineForBlack (auto-play and board taps read it);
    // playingEngine: the game under way is one against the engine, a game type like manualGame (set first by the play dialog).
    boolean autoAnalysis, engineActive, engineForWhite, engineForBlack;
    boolean engineStopped, engineTurn, manualGame, onlineGame, onlineGameAccepted;
    boolean resumeAnalysis, engineOutputHidden, engineOutputVisible;
    boolean loopMode, loopRunning, hintPending, hintShown, evaluationShown;
    String engineInfo = "", engineOutput = "", engineLineText = "", bestMoveText = "", firstEngineOutput = "", secondEngineOutput = "";
    ArrayList hintLines = new ArrayList(), hintEvals = new ArrayList();
    ArrayList engineMoves = new ArrayList(), engineMoveItems = new ArrayList(), engineMoveScores = new ArrayList(), engineMoveLines = new ArrayList();

    // ---- views (created in onCreate) ----
    View analysisPanel, annotationPanel, buttonBar, controlsPanel, engineBar, engineOutputPanel;
    View gamePanel, navigationBar, notesPanel;
    ScrollView notationScroll;
    TextView annotationTextView, bestMoveView, commentView, engineLineView, engineOutputView, evaluationText;
    TextView firstEngineText, secondEngineText, headerText, notesView, resultView, statusText;
    /**
     * Luminance of the move-text background; 255 until applyPreferences computes it.
     */
    double backgroundBrightness = 255.0;
    /**
     * 0 picks black or white list text from the background brightness, 2 always black, any other
     * value always white.
     */
    int textColorMode = 0;
    // the Buttons setting: showNavigation the navigation row, showExtraButtons the Engine/Stop row (buttonBar)
    boolean showEngineBar = true, showExtraButtons = true, showGameList, showNavigation = true;
    int gameListState = 0;

    // ---- touch and small controls ----
    boolean tapNavigation, touchDisabled;
    int touchX, touchY;
    boolean singleTapMode, tapHandled, selectionPending, primaryMode, secondaryMode, selectionDrawn, selectionLocked, overlayShown;
    boolean toggled;
    ArrayList selectedSquares = new ArrayList(), highlightedSquares = new ArrayList();
    ArrayList squareMarks = new ArrayList(), arrowMarks = new ArrayList(), arrowList = new ArrayList(), markList = new ArrayList();
    ArrayList arrowsFrom = new ArrayList(), arrowsTo = new ArrayList(), arrowColors = new ArrayList();
    ArrayList markedSquares = new ArrayList(), markColors = new ArrayList(), annotationSquares = new ArrayList(), annotationColors = new ArrayList();

    // ---- game state reset by SelectPositionListener / ResetBoardClickListener ----
    ArrayList sanHistory = new ArrayList(), timeHistory = new ArrayList(), capturedPieces = new ArrayList();
    ArrayList variantPositions = new ArrayList(), variantMoveList = new ArrayList(), whiteMoves = new ArrayList(), blackMoves = new ArrayList();
    ArrayList moveNumbers = new ArrayList(), gameMoves = new ArrayList(), gameFens = new ArrayList(), gameComments = new ArrayList();
    ArrayList gameNags = new ArrayList(), gameVariations = new ArrayList(), gameClocks = new ArrayList(), gameEvaluations = new ArrayList();
    ArrayList gameAnnotations = new ArrayList(), notationStarts = new ArrayList(), notationEnds = new ArrayList(), notationMoves = new ArrayList();
    ArrayList moveTimes = new ArrayList(), clockTimes = new ArrayList(), moveSymbols = new ArrayList(), variations = new ArrayList();
    ArrayList variationStarts = new ArrayList(), variationEnds = new ArrayList(), bookmarks = new ArrayList(), nags = new ArrayList();
    ArrayList<String> fenList = new ArrayList<String>();
    String variantName = "", variantMoves = "", variantStart = "", pendingMove = "";
    String resultComment = "", resultReason = "", lastMove = "", importedText = "", currentGameText = "", sourceMode = "v";
    String commentText = "", whiteName = "", blackName = "", eventName = "", dateText = "", resultText = "";
    String openingName = "", ecoCode = "", variationName = "", filterText = "";
    int plyCount, variationCount, commentCount, rememberedChoice;
    int moveCounter, variationDepth, selectedMove;
    boolean setupMode, unsavedChanges, reviewMode, editMode, commentMode, gameLoaded, variantLoaded;
    boolean newGame, variationMode, gameFinished, annotationMode, positionEdited, clockRunning;

    // ===================== chess rules (static, on rank-8-first String[8][8] arrays) =====================

    /** Placement field of a FEN as a rank-8-first array of "P".."k" / "v". */
    static String[][] fenToArray(String fen) {
        // Filled with "v" first, so missing ranks or short ranks come out as empty squares.
        String[][] b = new String[8][8];
        for (String[] row : b) Arrays.fill(row, "v");
        // Only the placement field is used; runs of spaces separate fields.
        String[] rows = fen.trim().split(" +")[0].split("/");
        // Ranks beyond the eighth are ignored.
        for (int r = 0; r < 8 && r < rows.length; r++) {
            int c = 0;
            for (char ch : rows[r].toCharArray()) {
                // A digit skips that many files. For example, "3p4" puts the pawn at column 3.
                if (Character.isDigit(ch)) c += ch - '0';
                else { if (c < 8) b[r][c] = String.valueOf(ch); c++; }
            }
        }
        return b;
    }

    /**
     * The inverse of fenToArray: "v" and null both count as empty.
     */
    static String arrayToPlacement(String[][] b) {
        StringBuilder sb = new StringBuilder();
        for (int r = 0; r < 8; r++) {
            int empty = 0;
            for (int c = 0; c < 8; c++) {
                // Empty squares are counted and written as one digit before the next piece or at
                // the rank's end, so ["v","v","P","v","v","v","v","v"] becomes "2P5".
                if (b[r][c] == null || b[r][c].equals("v")) empty++;
                else { if (empty > 0) sb.append(empty); empty = 0; sb.append(b[r][c]); }
            }
            if (empty > 0) sb.append(empty);
            // The ranks are joined with '/', eight ranks in all.
            if (r < 7) sb.append('/');
        }
        return sb.toString();
    }

    /** The six fields of a FEN, missing ones completed ("w", "-", "-", "0", "1"). */
    static String[] fenFields(String fen) {
        // Runs of spaces separate fields. For example, "8/8/8/8/8/8/8/8 b" becomes [placement,
        // "b", "-", "-", "0", "1"]; fields beyond the sixth are ignored.
        String[] f = fen.trim().split(" +");
        String[] d = {"8/8/8/8/8/8/8/8", "w", "-", "-", "0", "1"};
        for (int i = 0; i < f.length && i < 6; i++) d[i] = f[i];
        return d;
    }

    static String joinFen(String[] f) {
        return f[0] + " " + f[1] + " " + f[2] + " " + f[3] + " " + f[4] + " " + f[5];
    }

    /**
     * "v" is lower case and so counts as not white; callers test for "v" before relying on this.
     */
    static boolean isWhitePiece(String p) { return p.length() == 1 && Character.isUpperCase(p.charAt(0)); }
    static boolean onBoard(int r, int c) { return r >= 0 && r < 8 && c >= 0 && c < 8; }
    /**
     * Row 0 is rank 8, so (6, 4) gives "e2".
     */
    static String squareName(int r, int c) { return "abcdefgh".charAt(c) + String.valueOf(8 - r); }

    static boolean squareAttacked(String[][] b, int r, int c, boolean byWhite) {
        // A white pawn that attacks row r stands one row further down the array (r + 1), because
        // White moves toward row 0. For example, a pawn on e4 (row 4) attacks d5 (row 3, column
        // 3).
        int pr = byWhite ? r + 1 : r - 1;
        String pawn = byWhite ? "P" : "p", knight = byWhite ? "N" : "n", king = byWhite ? "K" : "k";
        String rook = byWhite ? "R" : "r", bishop = byWhite ? "B" : "b", queen = byWhite ? "Q" : "q";
        for (int dc = -1; dc <= 1; dc += 2) if (onBoard(pr, c + dc) && b[pr][c + dc].equals(pawn)) return true;
        int[][] jumps = {{1, 2}, {2, 1}, {-1, 2}, {-2, 1}, {1, -2}, {2, -1}, {-1, -2}, {-2, -1}};
        // The eight knight jumps around the square.
        for (int[] j : jumps) if (onBoard(r + j[0], c + j[1]) && b[r + j[0]][c + j[1]].equals(knight)) return true;
        // An adjacent enemy king also counts as attacking, which keeps kings from standing next to
        // each other.
        for (int dr = -1; dr <= 1; dr++) for (int dc = -1; dc <= 1; dc++)
            if ((dr != 0 || dc != 0) && onBoard(r + dr, c + dc) && b[r + dr][c + dc].equals(king)) return true;
        // The first four directions are straight (rook or queen); the last four are diagonal
        // (bishop or queen). The test d < 4 below relies on this order.
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
        for (int d = 0; d < 8; d++) {
            int rr = r + dirs[d][0], cc = c + dirs[d][1];
            while (onBoard(rr, cc)) {
                String p = b[rr][cc];
                // The first piece met on a ray ends it: it either attacks or blocks.
                if (!p.equals("v")) {
                    if (p.equals(queen) || p.equals(d < 4 ? rook : bishop)) return true;
                    break;
                }
                rr += dirs[d][0];
                cc += dirs[d][1];
            }
        }
        return false;
    }

    static boolean kingInCheck(String[][] b, boolean white) {
        String k = white ? "K" : "k";
        // Only the first king of that colour is tested. With no king the result is false.
        for (int r = 0; r < 8; r++) for (int c = 0; c < 8; c++)
            if (b[r][c].equals(k)) return squareAttacked(b, r, c, !white);
        return false;
    }

    static boolean pathClear(String[][] b, int fr, int fc, int tr, int tc) {
        // signum gives a step of -1, 0 or 1 per axis. That only walks true lines, so callers use
        // it only for straight or diagonal moves.
        int dr = Integer.signum(tr - fr), dc = Integer.signum(tc - fc);
        int r = fr + dr, c = fc + dc;
        // Only the squares strictly between the ends are tested; the target may hold a piece.
        while (r != tr || c != tc) {
            if (!b[r][c].equals("v")) return false;
            r += dr;
            c += dc;
        }
        return true;
    }

    /** Piece pattern, path, own-capture, pawn, en passant and castling rules; not the own-king check. */
    static boolean pseudoLegal(String[][] b, String[] f, int fr, int fc, int tr, int tc) {
        if (!onBoard(fr, fc) || !onBoard(tr, tc) || (fr == tr && fc == tc)) return false;
        String p = b[fr][fc], t = b[tr][tc];
        if (p.equals("v")) return false;
        boolean white = isWhitePiece(p);
        // Only a piece of the side to move (f[1]) may move.
        if (white != f[1].equals("w")) return false;
        // Capturing one's own piece is never allowed.
        if (!t.equals("v") && isWhitePiece(t) == white) return false;
        int dr = tr - fr, dc = tc - fc, adr = Math.abs(dr), adc = Math.abs(dc);
        switch (p.toUpperCase().charAt(0)) {
            case 'N': return (adr == 1 && adc == 2) || (adr == 2 && adc == 1);
            case 'B': return adr == adc && pathClear(b, fr, fc, tr, tc);
            case 'R': return (dr == 0 || dc == 0) && pathClear(b, fr, fc, tr, tc);
            case 'Q': return (adr == adc || dr == 0 || dc == 0) && pathClear(b, fr, fc, tr, tc);
            case 'K':
                // A king step of one square in any direction; check is left to legalMove.
                if (adr <= 1 && adc <= 1) return true;
                int home = white ? 7 : 0;
                // Castling only from e1 or e8 (column 4), two files sideways on the home rank.
                if (dr != 0 || adc != 2 || fr != home || fc != 4) return false;
                boolean kingSide = dc > 0;
                String right = white ? (kingSide ? "K" : "Q") : (kingSide ? "k" : "q");
                // The matching castling letter must be present in the castling field.
                if (!f[2].contains(right)) return false;
                int rookCol = kingSide ? 7 : 0;
                // The rook must stand in its corner with every square up to the king empty; on the
                // queen side this includes the b-file.
                if (!b[home][rookCol].equals(white ? "R" : "r") || !pathClear(b, home, 4, home, rookCol)) return false;
                // not out of, through or into check
                return !squareAttacked(b, home, 4, !white) && !squareAttacked(b, home, kingSide ? 5 : 3, !white)
                        && !squareAttacked(b, home, kingSide ? 6 : 2, !white);
            case 'P':
                // White pawns move toward row 0 (-1), Black's toward row 7.
                int dir = white ? -1 : 1;
                if (dc == 0) {
                    // A straight pawn move needs an empty target.
                    if (!t.equals("v")) return false;
                    if (dr == dir) return true;
                    // The double step only from rank 2 or 7 (rows 6 and 1), with the passed square
                    // empty too.
                    return dr == 2 * dir && fr == (white ? 6 : 1) && b[fr + dir][fc].equals("v");
                }
                if (adc != 1 || dr != dir) return false;
                // A diagonal step must capture, or land on the en passant square named in f[3]
                // (for example "d6").
                return !t.equals("v") || squareName(tr, tc).equals(f[3]);
        }
        return false;
    }

    /** New array after the move: en passant capture, castling rook, promotion ("" = queen). */
    static String[][] applyMoveToArray(String[][] b, int fr, int fc, int tr, int tc, String promo) {
        // Each row is copied, so the caller's array is left unchanged.
        String[][] n = new String[8][];
        for (int i = 0; i < 8; i++) n[i] = b[i].clone();
        String p = b[fr][fc];
        boolean white = isWhitePiece(p);
        // A pawn moving diagonally to an empty square is taking en passant, so the captured pawn
        // is removed from the mover's row at the target file. For example, e5xd6 clears d5.
        if (p.equalsIgnoreCase("P") && fc != tc && b[tr][tc].equals("v")) n[fr][tc] = "v";
        // A two-file king move also moves the rook: h to f on the king side (7 to 5), a to d on
        // the queen side (0 to 3).
        if (p.equalsIgnoreCase("K") && Math.abs(tc - fc) == 2) {
            int rookFrom = tc > fc ? 7 : 0, rookTo = tc > fc ? 5 : 3;
            n[fr][rookTo] = n[fr][rookFrom];
            n[fr][rookFrom] = "v";
        }
        // Only a pawn reaching row 0 or 7 is promoted; the letter's case follows the pawn's
        // colour.
        if (p.equalsIgnoreCase("P") && (tr == 0 || tr == 7)) {
            String letter = (promo == null || promo.equals("")) ? "Q" : promo.toUpperCase();
            p = white ? letter : letter.toLowerCase();
        }
        n[tr][tc] = p;
        n[fr][fc] = "v";
        return n;
    }

    static boolean legalMove(String[][] b, String[] f, int fr, int fc, int tr, int tc) {
        // legalMove is pseudoLegal plus the own-king test.
        if (!pseudoLegal(b, f, fr, fc, tr, tc)) return false;
        // Tested with a queen on any promotion square: the own king's safety does not depend on
        // which piece stands there.
        return !kingInCheck(applyMoveToArray(b, fr, fc, tr, tc, ""), f[1].equals("w"));
    }

    static boolean hasLegalMove(String[][] b, String[] f) {
        boolean white = f[1].equals("w");
        // Brute force: every own piece against all 64 targets, stopping at the first legal move.
        for (int fr = 0; fr < 8; fr++) for (int fc = 0; fc < 8; fc++) {
            if (b[fr][fc].equals("v") || isWhitePiece(b[fr][fc]) != white) continue;
            for (int tr = 0; tr < 8; tr++) for (int tc = 0; tc < 8; tc++)
                if (legalMove(b, f, fr, fc, tr, tc)) return true;
        }
        return false;
    }

    /** FEN after the move: castling rights, en passant square, half-move clock, move number, side. */
    static String fenAfterMove(String[][] b, String[] f, int fr, int fc, int tr, int tc, String promo) {
        String[][] n = applyMoveToArray(b, fr, fc, tr, tc, promo);
        String p = b[fr][fc];
        boolean white = isWhitePiece(p);
        // "-" becomes "" so that rights can be removed by replace.
        String castling = f[2].equals("-") ? "" : f[2];
        // Any king move, castling included, gives up both of that side's rights.
        if (p.equals("K")) castling = castling.replace("K", "").replace("Q", "");
        if (p.equals("k")) castling = castling.replace("k", "").replace("q", "");
        int[][] corners = {{7, 7}, {7, 0}, {0, 7}, {0, 0}};
        String[] rights = {"K", "Q", "k", "q"};
        // A move from or to a corner square removes that corner's right, whether its rook moved or
        // was captured. For example, Bxh8 removes "k".
        for (int i = 0; i < 4; i++)
            if ((fr == corners[i][0] && fc == corners[i][1]) || (tr == corners[i][0] && tc == corners[i][1]))
                castling = castling.replace(rights[i], "");
        boolean pawn = p.equalsIgnoreCase("P");
        // A diagonal pawn move counts as a capture even en passant, when the target square is
        // empty.
        boolean capture = !b[tr][tc].equals("v") || (pawn && fc != tc);
        // A pawn's double step sets the en passant square halfway: e2e4 gives row (6 + 4) / 2 = 5,
        // which is "e3".
        String ep = pawn && Math.abs(tr - fr) == 2 ? squareName((fr + tr) / 2, fc) : "-";
        // The half-move clock restarts on a pawn move or a capture, otherwise it grows by one.
        int half = pawn || capture ? 0 : parseIntOr(f[4], 0) + 1;
        // The move number grows only after Black's move.
        int full = parseIntOr(f[5], 1) + (white ? 0 : 1);
        return arrayToPlacement(n) + " " + (white ? "b" : "w") + " " + (castling.equals("") ? "-" : castling)
                + " " + ep + " " + half + " " + full;
    }

    static int parseIntOr(String s, int def) {
        // Returns def for null, blanks or non-numbers.
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; }
    }

    /** SAN of a legal move in the position (b, f), with =Q promotion and + / # suffix. */
    static String moveToSan(String[][] b, String[] f, int fr, int fc, int tr, int tc, String promo) {
        String p = b[fr][fc];
        String type = p.toUpperCase();
        String san;
        // A king moving two files is written as castling.
        if (type.equals("K") && Math.abs(tc - fc) == 2) {
            san = tc > fc ? "O-O" : "O-O-O";
        } else if (type.equals("P")) {
            // A pawn capture starts with the file it came from, for example "exd5".
            san = (fc != tc ? "abcdefgh".charAt(fc) + "x" : "") + squareName(tr, tc);
            if (tr == 0 || tr == 7) san += "=" + ((promo == null || promo.equals("")) ? "Q" : promo.toUpperCase());
        } else {
            // Disambiguation: the other pieces of the same kind that could also legally reach the
            // target.
            boolean sameFile = false, sameRank = false, other = false;
            for (int r = 0; r < 8; r++) for (int c = 0; c < 8; c++) {
                if ((r == fr && c == fc) || !b[r][c].equals(p)) continue;
                if (legalMove(b, f, r, c, tr, tc)) {
                    other = true;
                    if (c == fc) sameFile = true;
                    if (r == fr) sameRank = true;
                }
            }
            String dis = "";
            if (other) {
                // The file is enough when no rival shares it, else the rank, else the full square.
                // For example, knights on b1 and f3 reaching d2 give "Nbd2".
                if (!sameFile) dis = String.valueOf("abcdefgh".charAt(fc));
                else if (!sameRank) dis = String.valueOf(8 - fr);
                else dis = squareName(fr, fc);
            }
            // "x" only for an occupied target; en passant is only possible for pawns, which are
            // handled above.
            san = type + dis + (b[tr][tc].equals("v") ? "" : "x") + squareName(tr, tc);
        }
        String after = fenAfterMove(b, f, fr, fc, tr, tc, promo);
        String[] af = fenFields(after);
        String[][] n = fenToArray(after);
        // The check sign comes from the position after the move: "#" when that side has no legal
        // move, else "+".
        if (kingInCheck(n, af[1].equals("w"))) san += hasLegalMove(n, af) ? "+" : "#";
        return san;
    }

    /** Checks a FEN: placement of 8 ranks of 8 squares, one king each, no pawn on rank 1/8, side not to move not in check. */
    static boolean isValidFen(String fen) {
        if (fen == null) return false;
        String[] f = fen.trim().split(" +");
        // Two to six fields are accepted; missing later fields are not checked.
        if (f.length < 2 || f.length > 6) return false;
        // The limit -1 keeps empty ranks, so "8/8//…" still has to pass the eight-square count and
        // fails it.
        String[] rows = f[0].split("/", -1);
        if (rows.length != 8) return false;
        int wk = 0, bk = 0;
        for (int r = 0; r < 8; r++) {
            int n = 0;
            for (char ch : rows[r].toCharArray()) {
                // Only the digits 1 to 8 are allowed; '0' or '9' fall through to the error branch.
                if (ch >= '1' && ch <= '8') n += ch - '0';
                else if ("PNBRQKpnbrqk".indexOf(ch) >= 0) {
                    n++;
                    if (ch == 'K') wk++;
                    if (ch == 'k') bk++;
                    // Pawns on the first or last rank make the position invalid.
                    if ((ch == 'P' || ch == 'p') && (r == 0 || r == 7)) return false;
                } else return false;
            }
            if (n != 8) return false;
        }
        if (wk != 1 || bk != 1) return false;
        if (!f[1].equals("w") && !f[1].equals("b")) return false;
        // The castling field must be "-" or letters in the order KQkq.
        if (f.length > 2 && !f[2].matches("-|K?Q?k?q?") ) return false;
        // An en passant square can only lie on rank 3 or rank 6.
        if (f.length > 3 && !f[3].matches("-|[a-h][36]")) return false;
        if (f.length > 4 && !f[4].matches("\\d+")) return false;
        if (f.length > 5 && !f[5].matches("\\d+")) return false;
        // The side not to move must not be in check, or its king could be captured. With "w" to
        // move, Black's king is tested.
        return !kingInCheck(fenToArray(fen), !f[1].equals("w"));
    }

    /** Castling rights of f[2] kept only where king and rook stand on their squares. */
    static String checkedCastling(String[][] b, String rights) {
        String out = "";
        // Each right is kept only with its king on e1/e8 and its rook in the corner. For example,
        // "KQkq" with no rook on h1 gives "Qkq".
        if (rights.contains("K") && b[7][4].equals("K") && b[7][7].equals("R")) out += "K";
        if (rights.contains("Q") && b[7][4].equals("K") && b[7][0].equals("R")) out += "Q";
        if (rights.contains("k") && b[0][4].equals("k") && b[0][7].equals("r")) out += "k";
        if (rights.contains("q") && b[0][4].equals("k") && b[0][0].equals("r")) out += "q";
        return out.equals("") ? "-" : out;
    }

    // ===================== ChessBoardView contract =====================

    static boolean isPieceOfSideToMove(PrincipalActivity a, String piece) {
        // Nothing may be picked up during a promotion or while the board is disabled.
        if (a.promotionPending || piece == null || piece.equals("v") || !a.boardEnabled) return false;
        return isWhitePiece(piece) == fenFields(a.currentFen)[1].equals("w");
    }

    /** Rows rank-8-first. Remembers the source square for makeMove. */
    boolean isLegalMove(String piece, int fromRow, int fromCol, int toRow, int toCol) {
        if (promotionPending || !onBoard(fromRow, fromCol) || !onBoard(toRow, toCol)) return false;
        // The piece the view reports must be the one on the activity's own board.
        if (!board[fromRow][fromCol].equals(piece)) return false;
        if (!legalMove(board, fenFields(currentFen), fromRow, fromCol, toRow, toCol)) return false;
        // The source square is kept because makeMove receives only the piece and the target.
        pendingFromRow = fromRow;
        pendingFromCol = fromCol;
        return true;
    }

    static ArrayList getLegalMoves(PrincipalActivity a, int row, int col) {
        ArrayList moves = new ArrayList();
        if (!onBoard(row, col)) return moves;
        String[] f = fenFields(a.currentFen);
        for (int tr = 0; tr < 8; tr++) for (int tc = 0; tc < 8; tc++)
            if (legalMove(a.board, f, row, col, tr, tc)) moves.add(squareName(row, col) + squareName(tr, tc));
        return moves;
    }

    /**
     * Plays the move accepted by isLegalMove on board/currentFen (the view is redrawn by onMoveMade).
     * A pawn reaching the last rank is played as a queen and the promotion dialog is shown;
     * PromotionPieceListener then calls applyPromotion with the chosen piece.
     */
    static boolean makeMove(PrincipalActivity a, String piece, int toRow, int toCol) {
        int fr = a.pendingFromRow, fc = a.pendingFromCol;
        // The piece must still stand on the square that isLegalMove accepted.
        if (!onBoard(fr, fc) || !a.board[fr][fc].equals(piece)) return false;
        String[] f = fenFields(a.currentFen);
        if (!legalMove(a.board, f, fr, fc, toRow, toCol)) return false;
        // Detected before the move is played, because afterwards the square holds a queen.
        boolean promotion = piece.equalsIgnoreCase("P") && (toRow == 0 || toRow == 7);
        // The full pre-move position, which historyIndexOf uses in onMoveMade and applyPromotion
        // replays with the chosen piece.
        a.moveFromFen = joinFen(f);
        // A promotion is first played as a queen ("").
        a.lastMove = a.playOnBoard(fr, fc, toRow, toCol, "");
        // Cleared so that a second makeMove without a new isLegalMove fails.
        a.pendingFromRow = -1;
        a.pendingFromCol = -1;
        if (promotion) {
            a.promotionPending = true;
            a.promotionSquare.row = toRow;
            a.promotionSquare.col = toCol;
            a.currentMove = squareName(fr, fc) + squareName(toRow, toCol);
            a.editedMove = "";
            // posted: a caller that answers the promotion itself (engine move) leaves nothing pending
            a.promotionHandler.post(a.promotionDialogRunnable);
        }
        // onMoveMade sets this back to true once it records the move; applyPromotion reads it to
        // know whether a history entry already exists.
        a.moveRecorded = false;
        return true;
    }

    /** Applies the move to board, currentFen and side/clock fields; returns its SAN. */
    String playOnBoard(int fr, int fc, int tr, int tc, String promo) {
        String[] f = fenFields(currentFen);
        // The SAN must be worked out on the position before the move.
        String san = moveToSan(board, f, fr, fc, tr, tc, promo);
        currentFen = fenAfterMove(board, f, fr, fc, tr, tc, promo);
        // The board array is rebuilt from the new FEN, so the two always agree.
        board = fenToArray(currentFen);
        String[] nf = fenFields(currentFen);
        sideToMove = nf[1];
        whiteToMove = nf[1].equals("w");
        halfMoveClock = parseIntOr(nf[4], 0);
        castlingRights = nf[2];
        // These last-move squares are what afterBoardMove marks and what applyPromotion replays
        // from.
        moveFromRow = fr;
        moveFromColumn = fc;
        moveToRow = tr;
        moveToColumn = tc;
        return san;
    }

    final android.os.Handler promotionHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    final Runnable promotionDialogRunnable = new Runnable() {
        public void run() {
            // The flag is read when the post runs, after the caller's own work has finished.
            if (promotionPending) showPromotionDialog();
        }
    };

    void showPromotionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("\u2655 \u2656 \u2657 \u2658");
        // The item order (queen, rook, bishop, knight) matches the "qrbn" index used for engine
        // promotions.
        builder.setItems(new String[]{"\u2655 Queen", "\u2656 Rook", "\u2657 Bishop", "\u2658 Knight"}, new PromotionPieceListener(this));
        // Not cancelable: a piece must be chosen to finish the move.
        builder.setCancelable(false);
        builder.create().show();
    }

    /** Called by PromotionPieceListener with the chosen letter on the promotion square (rank-8-first). */
    void applyPromotion(String piece, int row, int col) {
        promotionPending = false;
        // Needs the pre-move FEN and the source square saved by makeMove and playOnBoard.
        if (moveFromFen.equals("") || !onBoard(moveFromRow, moveFromColumn)) return;
        String[] f = fenFields(moveFromFen);
        String[][] before = fenToArray(moveFromFen);
        // Guards against a stale call when the source square held no pawn in the saved position.
        if (!before[moveFromRow][moveFromColumn].equalsIgnoreCase("P")) return;
        String san = moveToSan(before, f, moveFromRow, moveFromColumn, row, col, piece);
        // The move is replayed from the saved position with the chosen piece, replacing the queen
        // placed earlier.
        currentFen = fenAfterMove(before, f, moveFromRow, moveFromColumn, row, col, piece);
        board = fenToArray(currentFen);
        sideToMove = fenFields(currentFen)[1];
        whiteToMove = sideToMove.equals("w");
        lastMove = san;
        if (!moveRecorded) return; // onMoveMade still to come: it records the move as now completed
        String entry = san + "|" + currentFen;
        // Once the move is recorded, its entry at movePly is overwritten in place; index 0, the
        // start, is never touched.
        if (movePly > 0 && movePly < positionHistory.size()) positionHistory.set(movePly, entry);
        if (movePly > 0 && movePly < variantHistory.size()) variantHistory.set(movePly, entry);
        // moveList always mirrors positionHistory after a change.
        moveList.clear();
        moveList.addAll(positionHistory);
        afterBoardMove();
    }

    /** After the view reported a move: history entry "SAN|FEN", move text, redraw, game end. */
    static void onMoveMade(PrincipalActivity a) {
        // The history index the move was played from, so that a move from an earlier position cuts
        // the later ones off.
        int from = a.historyIndexOf(a.moveFromFen);
        // A move from the last entry keeps the old move text, so afterBoardMove can append one
        // move; otherwise null forces a rebuild.
        a.movesTextBeforeMove = from == a.positionHistory.size() - 1 ? a.movesText : null;
        a.commentedTextBeforeMove = a.commentedMovesText;
        a.addHistoryEntry(from, a.lastMove + "|" + a.currentFen);
        a.moveRecorded = true;
        a.moveList.clear();
        a.moveList.addAll(a.positionHistory);
        a.shownPly = a.movePly;
        a.unsavedChanges = true;
        // The mover's clock is recorded: with White to move now, Black just moved, so clockBlack
        // is stored.
        if (a.clockRunning) a.clockTimes.add(a.whiteToMove ? a.clockBlack : a.clockWhite);
        a.afterBoardMove();
    }

    /** History index of the position fen: the shown ply if it holds fen, else the last entry holding it, else the last entry. */
    int historyIndexOf(String fen) {
        // The shown ply wins when it holds this position, unless the next entry is the ".."
        // placeholder.
        if (shownPly >= 0 && shownPly < positionHistory.size() && fenOfEntry(shownPly).equals(fen)
                && !(shownPly + 1 < positionHistory.size() && ((String) positionHistory.get(shownPly + 1)).startsWith("..|"))) return shownPly;
        for (int i = positionHistory.size() - 1; i >= 0; i--)
            if (fenOfEntry(i).equals(fen)) {
                // the ".." placeholder of a game where Black moves first holds the same position
                if (i + 1 < positionHistory.size() && ((String) positionHistory.get(i + 1)).startsWith("..|")) return i + 1;
                return i;
            }
        // A position that appears nowhere falls back to the last entry.
        return positionHistory.size() - 1;
    }

    String fenOfEntry(int i) {
        String e = (String) positionHistory.get(i);
        // Everything after the first '|'. For example, "e4|rnbq…" gives the FEN.
        return e.substring(e.indexOf('|') + 1);
    }

    /** Entry for the move played from history index from: later entries (and their comment slots) are dropped. */
    void addHistoryEntry(int from, String entry) {
        // from is clamped into the history, and the new move goes one past it. For example, with
        // entries 0 to 4 and from = 2, entries 3 and 4 are dropped and the move becomes entry 3.
        int ply = Math.max(0, Math.min(from, positionHistory.size() - 1)) + 1;
        // Tested before any removal: variantHistory follows only when it had the same length.
        boolean inStep = variantHistory.size() == positionHistory.size();
        while (positionHistory.size() > ply) positionHistory.remove(positionHistory.size() - 1);
        while (moveComments.size() > ply) moveComments.remove(moveComments.size() - 1);
        while (moveComments.size() < ply) moveComments.add("");
        // The comment list was trimmed and padded to ply just above, so the new "" lines up with
        // the new entry.
        positionHistory.add(entry);
        moveComments.add("");
        if (inStep) {
            while (variantHistory.size() > ply) variantHistory.remove(variantHistory.size() - 1);
            variantHistory.add(entry);
        }
        // movePly is the index of the new entry; applyPromotion and onMoveMade read it.
        movePly = ply;
    }

    /** Redraw with the last move marked, update the move text and detect mate/stalemate. */
    void afterBoardMove() {
        if (boardView != null) {
            ChessBoardView.loadBoard(boardView, board);
            // The last move is marked only when playOnBoard or markMoveSquares set a source
            // square.
            if (moveFromRow >= 0) ChessBoardView.markLastMove(boardView, moveFromRow, moveFromColumn, moveToRow, moveToColumn);
            boardView.invalidate();
        }
        // A posted refresh, so several moves in a row cause only one book lookup.
        refreshBookDisplay();
        // Runs before the move text is built, so that a reload of the text can keep gameOver.
        updateGameEnd();
        if (showsLoadedText()) { // a loaded game keeps its lines
            // its text is reloaded once the promotion piece is chosen; the reload keeps the game end
            boolean over = gameOver;
            if (!promotionPending) updateMovesAfterBoardMove();
            gameOver = over;
            return;
        }
        // After a board move the shown line is the main line up to the new ply.
        shownPath = mainPath(shownPly);
        if (movesTextBeforeMove != null) {
            // move added at the end of the game: append it to the text(s) as they were
            movesText = appendMoveText(movesTextBeforeMove, lastMove);
            if (!commentedTextBeforeMove.equals("")) {
                commentedMovesText = appendMoveText(commentedTextBeforeMove, lastMove);
            }
        } else {
            // a new line from an earlier position replaces the rest of the game
            movesText = buildMovesText();
            commentedMovesText = "";
        }
        // a game played on the board has its text (header plus moves) like a loaded one
        generalText = movesText.trim().equals("") ? "" : getGameHeaders() + movesText;
        // Renders movesText, highlights shownPly and recomputes the variation arrows.
        refreshMoveList();
    }

    /** Sets gameOver and the result for checkmate or stalemate in currentFen. */
    void updateGameEnd() {
        String[] f = fenFields(currentFen);
        boolean mated = false, stalemate = false;
        if (!hasLegalMove(board, f)) {
            // No legal move: mate when the side to move is in check, else stalemate.
            if (kingInCheck(board, f[1].equals("w"))) mated = true;
            else stalemate = true;
        }
        gameOver = mated || stalemate;
        if (gameOver) {
            // The side to move is the loser on mate: with White to move and mated, the result is
            // "0-1".
            String result = stalemate ? "1/2-1/2" : (f[1].equals("w") ? "0-1" : "1-0");
            if (gameHeader != null) gameHeader.result = result;
            resultText = result;
            resultReason = mated ? "checkmate" : "stalemate";
            resultComment = mated ? "#" : "stalemate";
            Toast.makeText(this, (mated ? "Checkmate " : "Stalemate ") + result, Toast.LENGTH_SHORT).show();
        }
    }

    /** text + the move just played (numbered from currentFen), a trailing result token removed. */
    String appendMoveText(String text, String san) {
        // A trailing result token is stripped so that the new move goes before where it stood.
        String t = text.trim().replaceAll("\\s*(1-0|0-1|1/2-1/2|\\*)$", "").trim();
        String[] f = fenFields(currentFen);
        // Black to move means White just moved.
        boolean whiteMoved = f[1].equals("b");
        // The board counts from move 1, and startMoveNumber restores the real number. For example,
        // a game starting at move 20 has f[5] = 1 after White's first move, which gives 1 + 19 =
        // 20, so "20. e4".
        int number = parseIntOr(f[5], 1) - (whiteMoved ? 0 : 1) + Math.max(0, startMoveNumber - 1);
        // A Black move needs "N..." at the very start, after a comment "}", a variation ")" or a
        // NAG "$n".
        boolean needNumber = whiteMoved || t.equals("") || t.endsWith("}") || t.endsWith(")") || t.matches("(?s).*\\$\\d+$");
        String piece = whiteMoved ? number + ". " + san : (needNumber ? number + "... " + san : san);
        return t.equals("") ? piece : t + " " + piece;
    }

    /** Move text "1. e4 e5 2. Nf3" from the SAN of positionHistory. */
    String buildMovesText() {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < positionHistory.size(); i++) {
            String[] parts = ((String) positionHistory.get(i)).split("\\|");
            String san = parts[0];
            // The start entry and the ".." placeholder carry no move.
            if (san.equals("") || san.equals("..") || parts.length < 2) continue;
            String[] f = fenFields(parts[1]);
            boolean whiteMoved = f[1].equals("b");
            // As in appendMoveText: the number comes from the FEN after the move, corrected for
            // side and start.
            int number = parseIntOr(f[5], 1) - (whiteMoved ? 0 : 1) + Math.max(0, startMoveNumber - 1);
            if (sb.length() > 0) sb.append(' ');
            if (whiteMoved) sb.append(number).append(". ");
            else if (sb.length() == 0) sb.append(number).append("... ");
            sb.append(san);
        }
        return sb.toString();
    }

    static void onIllegalMove(PrincipalActivity a) {
        Toast.makeText(a, "Illegal move", Toast.LENGTH_SHORT).show();
    }

    /** Variant arrow k of the view ("fromRank,fromFile,toRank,toFile", rank 1 first) is played as a board move. */
    static void selectVariant(PrincipalActivity a, int index) {
        if (a.boardView == null || index < 0 || index >= a.boardView.variantMoves.size()) return;
        // The first variantSans.size() arrows come from the move text (showVariantArrows); they
        // are shown, not played.
        if (index < a.variantSans.size()) {
            // a line of the move text: its position is shown, the game stays as it is
            ArrayList<String> path = a.shownLine();
            path.add(a.variantSans.get(index));
            ArrayList<String> main = a.mainPath(a.positionHistory.size() - 1);
            // A path that is a prefix of the main line is shown by its ply; the placeholder adds
            // one when Black started.
            if (main.size() >= path.size() && samePath(new ArrayList<String>(main.subList(0, path.size())), path))
                a.goToMove(path.size() + (a.startWhite ? 0 : 1));
            else if (a.showPathPosition(path)) a.highlightCurrent();
            a.showVariantArrows();
            return;
        }
        String[] m = ((String) a.boardView.variantMoves.get(index)).split(",");
        if (m.length < 4) return;
        // The arrows count ranks from rank 1, so each row is 7 - rank. For example, "1,4,3,4" is
        // row 6 to row 4, e2 to e4.
        int fr = 7 - parseIntOr(m[0], -1), fc = parseIntOr(m[1], -1), tr = 7 - parseIntOr(m[2], -1), tc = parseIntOr(m[3], -1);
        if (!onBoard(fr, fc) || !onBoard(tr, tc)) return;
        String piece = a.board[fr][fc];
        // isLegalMove also stores the source square that makeMove needs.
        if (!a.isLegalMove(piece, fr, fc, tr, tc)) return;
        // the game's own next move: just step to it; another move starts a new line from here
        int next = a.historyIndexOf(a.currentFen) + 1;
        String after = fenAfterMove(a.board, fenFields(a.currentFen), fr, fc, tr, tc, "");
        // If the game's next entry already has this position, that entry is shown instead of
        // adding a duplicate line.
        if (next < a.positionHistory.size() && a.fenOfEntry(next).equals(after)) {
            a.goToMove(next);
            return;
        }
        if (makeMove(a, piece, tr, tc)) onMoveMade(a);
    }

    /**
     * playSan: plays a SAN (or coordinate "e2e4"/"e7e8q") move in the current position like a user move,
     * without the dialog, redraw or move text: board, currentFen and positionHistory get it; false if illegal.
     */
    boolean playSan(String san) {
        int[] m = resolveSan(san);
        if (m == null) return false;
        // sanPromo was set by resolveSan just before.
        String played = playOnBoard(m[0], m[1], m[2], m[3], sanPromo);
        lastMove = played;
        // Always appended after the last entry, not after the shown ply, because replayMainLine
        // and fensAfterPath build a line from its start.
        addHistoryEntry(positionHistory.size() - 1, played + "|" + currentFen);
        return true;
    }

    String sanPromo = "";

    /** Squares {fr, fc, tr, tc} (rank-8-first) of a SAN or coordinate move legal in currentFen, its promotion in sanPromo; null if none. */
    int[] resolveSan(String san) {
        if (san == null) return null;
        // Check, mate and annotation signs and "e.p." are dropped, and zero castling becomes
        // letter castling, so "0-0+" becomes "O-O".
        String s = san.trim().replace("e.p.", "").trim().replaceAll("[+#!?]", "").replace("0-0-0", "O-O-O").replace("0-0", "O-O");
        String[] f = fenFields(currentFen);
        boolean white = f[1].equals("w");
        int fr = -1, fc = -1, tr = -1, tc = -1;
        String promo = "";
        // Castling becomes the king's squares for the side to move; legality is checked at the
        // end.
        if (s.equals("O-O") || s.equals("O-O-O")) {
            fr = white ? 7 : 0;
            fc = 4;
            tr = fr;
            tc = s.equals("O-O") ? 6 : 2;
        } else if (s.matches("[a-h][1-8][a-h][1-8][qrbnQRBN]?")) {
            // Row is '8' minus the rank character, so '2' gives 6; a fifth letter is the
            // promotion.
            fc = s.charAt(0) - 'a'; fr = '8' - s.charAt(1); tc = s.charAt(2) - 'a'; tr = '8' - s.charAt(3);
            if (s.length() == 5) promo = s.substring(4);
        } else {
            // Groups: the piece letter, optional source file, optional source rank, target,
            // promotion. For example, "Nbd7" gives N, b, d7; "exd5" gives a pawn from the e-file.
            java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("([KQRBN])?([a-h])?([1-8])?[x:-]?([a-h][1-8])(?:=?([QRBNqrbn]))?").matcher(s);
            if (!m.matches()) return null;
            String type = m.group(1) == null ? "P" : m.group(1);
            String piece = white ? type : type.toLowerCase();
            tc = m.group(4).charAt(0) - 'a';
            tr = '8' - m.group(4).charAt(1);
            promo = m.group(5) == null ? "" : m.group(5);
            int found = 0;
            // Every piece that matches the hints and can reach the target is counted.
            for (int r = 0; r < 8; r++) for (int c = 0; c < 8; c++) {
                if (!board[r][c].equals(piece)) continue;
                if (m.group(2) != null && c != m.group(2).charAt(0) - 'a') continue;
                if (m.group(3) != null && r != '8' - m.group(3).charAt(0)) continue;
                if (legalMove(board, f, r, c, tr, tc)) { fr = r; fc = c; found++; }
            }
            // No candidate, or more than one (an under-specified SAN), gives null.
            if (found != 1) return null;
        }
        // Set only on success, so a failed call leaves the previous value.
        sanPromo = promo;
        // The final legality test also covers the castling and coordinate forms, which were not
        // searched.
        return onBoard(fr, fc) && onBoard(tr, tc) && legalMove(board, f, fr, fc, tr, tc) ? new int[]{fr, fc, tr, tc} : null;
    }

    /**
     * The SAN behind each of the first arrows, in the same order, for selectVariant.
     */
    ArrayList<String> variantSans = new ArrayList<String>();

    boolean onMainLine() {
        // The board must show entry shownPly, reached along the main line rather than a variation
        // with the same position.
        return shownPly >= 0 && shownPly < positionHistory.size() && fenOfEntry(shownPly).equals(currentFen)
                && samePath(shownPath, mainPath(shownPly));
    }

    /** Moves from the start to the shown position. */
    ArrayList<String> shownLine() {
        return onMainLine() ? mainPath(shownPly) : new ArrayList<String>(shownPath);
    }

    /** Variant arrows on the board: the moves the move text goes on with from the shown position, when there are several. */
    void showVariantArrows() {
        if (boardView == null) return;
        variantSans.clear();
        ArrayList arrows = new ArrayList();
        boolean main = onMainLine();
        // Off the main line, the shown move is found by its path in the shown tokens.
        int cur = main ? -1 : findTokenByPath(shownTokens, shownPath);
        // On the main line, it is the depth-0 move numbered shownPly.
        for (int k = 0; main && k < shownTokens.size(); k++) {
            MoveTextToken t = shownTokens.get(k);
            if (t.type == MoveTextToken.MOVE && t.depth == 0 && t.ply == shownPly) cur = k;
        }
        // "At start" means ply 0, or the ".." placeholder on the main line; the pattern matches ""
        // and "..".
        boolean atStart = main ? plyMove(shownPly).matches("(\\.\\.)?") : shownPath.isEmpty();
        for (int k = cur + 1; (cur >= 0 || atStart) && k < shownTokens.size(); k++) {
            MoveTextToken t = shownTokens.get(k);
            // Only tokens continuing the shown move (the next move and the first moves of its
            // variations) are checked against the shown position.
            int[] m = t.type == MoveTextToken.MOVE && t.prevMove == cur ? resolveSan(t.text) : null;
            // Arrows count ranks from rank 1, so rows are converted back with 7 - row.
            String arrow = m == null ? null : (7 - m[0]) + "," + m[1] + "," + (7 - m[2]) + "," + m[3];
            // The same move written twice gives one arrow.
            if (arrow != null && !arrows.contains(arrow)) {
                arrows.add(arrow);
                variantSans.add(t.text);
            }
        }
        // With fewer than two continuations there is no choice to show, so no arrows at all.
        if (arrows.size() < 2) {
            arrows.clear();
            variantSans.clear();
        }
        ChessBoardView.setVariantMoves(boardView, arrows);
        boardView.invalidate();
    }

    // ===================== board editor =====================

    /** currentFen's placement into editBoard; castling rights taken from its third field. */
    void fenToBoard() {
        editBoard = fenToArray(currentFen);
        // The castling field is taken too, so boardToFen can check it against the edited pieces.
        castlingRights = fenFields(currentFen)[2];
    }

    /** currentFen (6 fields) from editBoard, castlingRights (checked against the pieces) and the old fields. */
    void boardToFen() {
        String[] f = fenFields(currentFen);
        f[0] = arrayToPlacement(editBoard);
        // Rights whose king or rook has moved are dropped; null counts as "-".
        castlingRights = checkedCastling(editBoard, castlingRights == null ? "-" : castlingRights);
        f[2] = castlingRights;
        currentFen = joinFen(f);
    }

    /** Palette text: marks the glyph of editPiece (the row/offset arguments are unused when -1). */
    void updatePieceSelection(int start, int end) {
        if (annotationTextView == null) return;
        // The palette text holds a glyph and a separator per piece, whites from offset 0, blacks
        // from offset 13. For example, "N" gives 8 and "n" gives 13 + 8 = 21.
        int index = "KQRBNP".indexOf(editPiece);
        if (index >= 0) index = index * 2;
        else if ("kqrbnp".indexOf(editPiece) >= 0) index = 13 + "kqrbnp".indexOf(editPiece) * 2;
        // A given range wins; otherwise the glyph of editPiece is boxed when its offset fits the
        // text.
        if (start >= 0 && end > start) highlightSymbol(start, end);
        else if (index >= 0 && index < annotationTextView.getText().length()) highlightSymbol(index, index + 1);
    }

    /** Loads the editor FEN's placement and side into fenBoard etc. (SelectPositionListener). */
    void loadBoardFromFen() {
        fenBoard = fenToArray(currentFen);
        String[] f = fenFields(currentFen);
        sideToMove = f[1];
        whiteToMove = f[1].equals("w");
        castlingRights = f[2];
        halfMoveClock = parseIntOr(f[4], 0);
    }

    /** True for a FEN that can be played (4 to 6 fields, see isValidFen). */
    boolean isPlayableFen(String fen) {
        // Stricter than isValidFen alone: at least four fields, so castling and en passant are
        // present.
        return fen != null && fen.trim().split(" +").length >= 4 && isValidFen(fen);
    }

    void loadStartPosition() {
        initialBoard = fenToArray(startFen);
    }

    /** Opens the side/castling/en passant/clock dialog of the board editor (FenEditorApplyListener). */
    void showFenFieldsDialog() {
        String[] f = fenFields(editFen);
        android.widget.LinearLayout box = new android.widget.LinearLayout(this);
        box.setOrientation(android.widget.LinearLayout.VERTICAL);
        android.widget.RadioGroup side = new android.widget.RadioGroup(this);
        android.widget.RadioButton white = new android.widget.RadioButton(this), black = new android.widget.RadioButton(this);
        white.setText("\u2654 w");
        black.setText("\u265A b");
        // Ids are needed so the group can check one button.
        white.setId(View.generateViewId());
        black.setId(View.generateViewId());
        side.addView(white);
        side.addView(black);
        side.check(f[1].equals("b") ? black.getId() : white.getId());
        box.addView(side);
        android.widget.CheckBox[] castle = new android.widget.CheckBox[4];
        String[] labels = {"O-O \u2654", "O-O-O \u2654", "O-O \u265A", "O-O-O \u265A"};
        for (int i = 0; i < 4; i++) {
            castle[i] = new android.widget.CheckBox(this);
            castle[i].setText(labels[i]);
            // Box i corresponds to letter i of "KQkq".
            castle[i].setChecked(f[2].contains("KQkq".substring(i, i + 1)));
            castle[i].setOnClickListener(castleBoxListener(i, castle[i]));
            box.addView(castle[i]);
        }
        android.widget.EditText ep = new android.widget.EditText(this), half = new android.widget.EditText(this), number = new android.widget.EditText(this);
        ep.setText(f[3]);
        half.setText(f[4]);
        number.setText(f[5]);
        box.addView(ep);
        box.addView(half);
        box.addView(number);
        android.widget.Button apply = new android.widget.Button(this);
        apply.setText(android.R.string.ok);
        box.addView(apply);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(box).create();
        // The listener receives every field and the dialog, and reads them when OK is pressed.
        apply.setOnClickListener(new FenEditorApplyListener(this, white, black, castle[0], castle[1], castle[2], castle[3], ep, half, number, dialog));
        dialog.show();
    }

    /**
     * Leaving the board editor: a valid edited position can be accepted as a new game (ResetBoardClickListener),
     * or the edit discarded (RefreshBoardClickListener).
     */
    void showLeaveEditorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String[] f = fenFields(editFen);
        // Rights are trimmed to the pieces first, so a stale right does not invalidate the
        // position.
        f[2] = checkedCastling(fenToArray(editFen), f[2]);
        String fen = joinFen(f);
        if (isValidFen(fen)) {
            initialFen = fen;
            initialBoard = fenToArray(fen);
            // 1 when Black moves first, the ".." placeholder's index.
            shownPly = f[1].equals("b") ? 1 : 0;
            final ResetBoardClickListener accept = new ResetBoardClickListener(this);
            // The OK button runs the new-game listener first and then editedGameStarted, which
            // builds the history.
            builder.setPositiveButton(android.R.string.ok, (d, w) -> { accept.onClick(d, w); editedGameStarted(); });
        } else {
            // Without OK the only way out is cancel, which drops the edit.
            builder.setMessage(getString(R.string.rec_fen_no_valido));
        }
        builder.setNegativeButton(android.R.string.cancel, new RefreshBoardClickListener(this));
        builder.create().show();
    }

    /** After ResetBoardClickListener: side/castling/move list from the new start, FEN tag, game end, then a refresh. */
    void editedGameStarted() {
        seedHistory(currentFen);
        // A FEN tag and SetUp are written only for a non-standard start.
        if (gameHeader != null && !currentFen.equals(BOARD_START_FEN)) {
            gameHeader.fen = currentFen;
            gameHeader.setUp = "1";
        }
        updateGameEnd();
        // The refresh is posted so it runs after the dialog's own handling has finished.
        promotionHandler.post(new UpdateRunnable(this));
    }

    // ===================== new game, reset, navigation =====================

    /** First setup (onCreate): the standard start position shown on boardView, history ["|"+fen]. */
    void initializeBoard() {
        board = fenToArray(BOARD_START_FEN);
        initialBoard = fenToArray(BOARD_START_FEN);
        currentFen = BOARD_START_FEN;
        initialFen = BOARD_START_FEN;
        originalFen = BOARD_START_FEN;
        startFen = BOARD_START_FEN;
        editFen = BOARD_START_FEN;
        // Also resets the side, castling and clock fields and the move list.
        seedHistory(currentFen);
        resetHeader();
        if (boardView != null) {
            ChessBoardView.loadBoard(boardView, board);
            boardView.invalidate();
        }
        // a tap on the title clears a pending selection or hint; one on the analysis label switches the engine
        if (titleText != null) titleText.setOnClickListener(new PrincipalClickHandler(this));
        // The title and the analysis label only become clickable here.
        if (analysisLabel != null) analysisLabel.setOnClickListener(new RefreshClickListener(this));
    }

    /** positionHistory/variantHistory/moveComments for a game starting at fen (".." entry when Black moves first). */
    void seedHistory(String fen) {
        positionHistory.clear();
        variantHistory.clear();
        moveComments.clear();
        positionHistory.add("|" + fen);
        variantHistory.add("|" + fen);
        moveComments.add("");
        // Black first: a ".." placeholder takes ply 1, so White's nonexistent move keeps index
        // equal to ply.
        if (fenFields(fen)[1].equals("b")) {
            positionHistory.add("..|" + fen);
            variantHistory.add("..|" + fen);
            moveComments.add("");
        }
        String[] f = fenFields(fen);
        sideToMove = f[1];
        whiteToMove = f[1].equals("w");
        castlingRights = f[2];
        halfMoveClock = parseIntOr(f[4], 0);
        // A new start never has a promotion pending or a finished game.
        promotionPending = false;
        gameOver = false;
        moveFromRow = moveFromColumn = moveToRow = moveToColumn = -1;
        moveList.clear();
        moveList.addAll(positionHistory);
        // The last entry: 0 for a White start, 1 for Black's placeholder.
        shownPly = positionHistory.size() - 1;
        shownPath = new ArrayList<String>();
        // side of the first move of the move text
        startWhite = f[1].equals("w");
    }

    /** Start FEN with move number 1, so that history index == ply. */
    static String normalizedStartFen(String fen) {
        String[] f = fenFields(fen);
        // The number is forced to 1. For example, "… b - - 0 35" becomes "… b - - 0 1"; loadGame
        // keeps 35 in startMoveNumber for the text.
        f[5] = "1";
        return joinFen(f);
    }

    /** Drops the moves of the current game; the game restarts at its start position (NewGameDialogListener). */
    void resetGame() {
        // An invalid start falls back to the standard position.
        String fen = isValidFen(initialFen) ? normalizedStartFen(initialFen) : BOARD_START_FEN;
        originalFen = fen;
        initialFen = fen;
        startFen = fen;
        currentFen = fen;
        board = fenToArray(fen);
        initialBoard = fenToArray(fen);
        seedHistory(fen);
        resultComment = "";
        resultReason = "";
        resultText = "";
        lastMove = "";
        movesText = "";
        generalText = "";
        commentedMovesText = "";
        unsavedChanges = false;
        // Evaluation ratings belong to the moves that are dropped.
        moveRatings.clear();
        resetHeader();
        if (boardView != null) {
            // Selection, legal-move marks and interaction state are cleared before the new
            // position is drawn.
            boardView.clearLegalMoveMarks();
            boardView.clearSelection();
            ChessBoardView.resetInteractionState(boardView);
            ChessBoardView.loadBoard(boardView, board);
            boardView.invalidate();
        }
        refreshMoveList();
    }

    /** Back to the game's start before the editor was opened (RefreshBoardClickListener copies initialBoard to board). */
    void restorePosition() {
        currentFen = originalFen;
        initialFen = originalFen;
        initialBoard = fenToArray(originalFen);
        seedHistory(originalFen);
        movesText = "";
    }

    /** Title line from the header after a position change. */
    void updateInfo() {
        if (titleText != null && gameHeader != null)
            titleText.setText(gameHeader.white.equals("") && gameHeader.black.equals("") ? ""
                    : " " + gameHeader.white + " (" + gameHeader.result + ") " + gameHeader.black);
        if (statusText != null) statusText.setText("");
    }

    void resetHeader() {
        if (gameHeader == null) return;
        gameHeader.clear();
        // the settings' default tags (cla_EventDef ...); an empty Device is the device model, the types name Tipo_Jugador_Def
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        // Each tag gets the settings' default, read under GameHeader.extraKey(tag) + "Def".
        for (String tag : DEFAULT_TAGS) gameHeader.set(tag, p.getString(GameHeader.extraKey(tag) + "Def", ""));
        String[] types = getResources().getStringArray(R.array.Tipo_Jugador_Def);
        // The player types are stored as 1-based indexes, so "2" becomes types[1].
        if (!gameHeader.whiteType.equals("")) gameHeader.whiteType = types[Integer.parseInt(gameHeader.whiteType) - 1];
        if (!gameHeader.blackType.equals("")) gameHeader.blackType = types[Integer.parseInt(gameHeader.blackType) - 1];
        // An empty Device tag gets the device's model.
        if (gameHeader.device.equals("")) gameHeader.device = Build.MODEL;
        gameHeader.result = "*";
        // a game without a FEN tag numbers its moves from 1 (the text's first move number)
        startMoveNumber = 1;
    }

    /** Tags a new game takes from the settings (key cla_<Tag>Def, cla_EcoDef for ECO). */
    static final String[] DEFAULT_TAGS = {"Event", "Site", "Round", "White", "Black", "ECO", "Opening", "Variation",
            "WhiteElo", "BlackElo", "EventDate", "TimeControl", "Annotator", "Device", "WhiteType", "BlackType"};

    void resetPlayState() {
        playingEngine = false;
        manualGame = false;
        engineActive = false;
        engineForWhite = false;
        engineForBlack = false;
        engineTurn = false;
        promotionPending = false;
        gameOver = false;
        // the new game is shown from its start (SelectPositionListener rebuilds the history)
        shownPly = 0;
        // The path is emptied too, so the shown position is the main line's start.
        shownPath = new ArrayList<String>();
    }

    /** Long press: a new game at the standard start position. */
    void resetBoard() {
        resetPlayState();
        // Set before resetGame, which reads initialFen, so the new game starts from the standard
        // position.
        initialFen = BOARD_START_FEN;
        resetGame();
        startFen = BOARD_START_FEN;
        if (boardView != null) {
            ChessBoardView.clearAnalysisArrows(boardView);
            ChessBoardView.clearVariantArrows(boardView);
            ChessBoardView.clearOpeningArrows(boardView);
            ChessBoardView.resetBoardHighlights(boardView);
            boardView.invalidate();
        }
        updateInfo();
    }

    /** Long press: back to the start position, keeping the moves. */
    void resetToStart() {
        if (positionHistory.size() > 0) {
            goToMove(0);
            // -1 removes the current-move highlight.
            highlightLink(-1);
        }
    }

    void stepForward() {
        // Variation stepping goes first; only the main line falls back to the history index.
        if (stepShownLine(1)) return;
        // One past the index of the board's position.
        int ply = historyIndexOf(currentFen) + 1;
        if (ply < positionHistory.size()) {
            goToMove(ply);
            highlightLink(ply);
        }
    }

    void stepBack() {
        if (stepShownLine(-1)) return;
        int ply = historyIndexOf(currentFen) - 1;
        if (ply >= 0) {
            goToMove(ply);
            highlightLink(ply);
        }
    }

    /** Shows movesText in the move view, current move highlighted. */
    void refreshMoveList() {
        // move numbering of the text follows the game's start
        if (positionHistory.size() > 0) {
            // True unless entry 1 is the ".." placeholder.
            startWhite = !(positionHistory.size() > 1 && ((String) positionHistory.get(1)).startsWith("..|"));
        }
        showMoves(movesText);
        highlightLink(shownPly);
        showVariantArrows();
    }

    /** Flips the view only; boardFlipped is the user's setting (see toggleBoardFlip). */
    void flipBoard() {
        if (boardView != null) ChessBoardView.flipBoard(boardView);
    }

    void toggleBoardFlip() {
        boardFlipped = !boardFlipped;
        // The user's flag flips first, then the view.
        flipBoard();
    }

    // ===================== small controls and engine hooks =====================

    void restoreOptionalPanel() {
        if (controlsPanel != null) controlsPanel.setVisibility(View.VISIBLE);
    }

    static void clearEngineOutput(PrincipalActivity a) {
        a.engineOutput = "";
        if (a.engineOutputView != null) a.engineOutputView.setText("");
    }

    static void refreshAfterClick(PrincipalActivity a) {
        if (a.boardView != null) a.boardView.invalidate();
    }

    void onTap() {
        if (singleTapMode) tapHandled = true;
    }

    void cancelSelection() {
        if (boardView == null) return;
        boardView.clearLegalMoveMarks();
        boardView.clearSelection();
        ChessBoardView.resetInteractionState(boardView);
        boardView.invalidate();
    }

    void hideOverlay() {
        if (boardView != null) boardView.invalidate();
    }

    void cancelHint() {
        hintLines.clear();
        hintEvals.clear();
        if (boardView != null) {
            ChessBoardView.clearAnalysisArrows(boardView);
            boardView.invalidate();
        }
    }

    void handleMainButton() {
        // The main button and the engine button do the same thing.
        engineButton();
    }

    void toggle() {
        toggled = true;
    }

    void untoggle() {
        toggled = false;
    }

    void toggleEngine() {
        toggleAnalysis();
    }

    boolean isEngineReady() {
        return isEngineReady(this);
    }

    void endCurrentGame() {
        // Unlike stopEngineGame, this also clears manualGame.
        playingEngine = false;
        manualGame = false;
        engineActive = false;
        engineForWhite = false;
        engineForBlack = false;
        stopEngines();
    }

    void stopEngine() {
        stopEngines();
    }

    void stopEngineGame() {
        playingEngine = false;
        engineActive = false;
        engineForWhite = false;
        engineForBlack = false;
        stopEngines();
    }

    void stopAutoAnalysis() {
        autoAnalysis = false;
        stopEngines();
    }


    void suspendEngineOutput() {
        engineOutputHidden = true;
        if (engineOutputPanel != null) engineOutputPanel.setVisibility(View.GONE);
    }

    void resetAnalysis() {
        analysisLines.clear();
        analysisEvals.clear();
        engineDepths.clear();
        if (boardView != null) {
            ChessBoardView.clearAnalysisArrows(boardView);
            boardView.invalidate();
        }
    }


    // ===================================================================================
    // Opening book (Polyglot .bin) and openings screen
    // ===================================================================================

    /** File name of the chosen book: "Libro.bin" (built-in, copied to getFilesDir()) or a .bin of the books folder. */
    String bookFileName = "Libro.bin";
    /** Index of the chosen book in the choice dialog: 0 = built-in, then the books folder's files. */
    int selectedBook = 0;
    /** Editor of the default preferences (cla_* keys). */
    SharedPreferences.Editor preferencesEditor;
    /** Text of the book moves of the shown position: rec_libro + ": " + bookMoveNames, or "". */
    String bookText = "";
    /** Book text cached per ply. */
    HashMap<Integer, String> bookTexts = new HashMap<Integer, String>();
    /** Book moves of the shown position as display text, e.g. "e2e4 (60%)", highest weight first. */
    ArrayList<String> bookMoveNames = new ArrayList<String>();
    /** Book moves of the shown position as arrows "fromRank,fromFile,toRank,toFile" (rank 0 = rank 1). */
    ArrayList<String> bookArrows = new ArrayList<String>();
    /** Engine search started when the book has no move for the engine's turn. */
    EngineAnalysisTask engineSearchTask;
    /** The open book. */
    SearchTable openingBook;
    /** Book entries of the shown position, highest weight first. */
    ArrayList<SearchSlot> bookSlots = new ArrayList<SearchSlot>();
    /**
     * Used only by getBookMove's weighted pick.
     */
    Random bookRandom = new Random();

    static final String BUILT_IN_BOOK = "Libro.bin";
    static final String BOOKS_FOLDER = "Libros";

    /** Called from onCreate: copies the built-in book out of the assets and restores the chosen book. */
    void setupBook() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        if (preferencesEditor == null)
            preferencesEditor = sp.edit();
        // The built-in book is copied out of the assets on every start.
        new ChessFileUtils(this).copyAssetToFiles(BUILT_IN_BOOK);
        bookFileName = BUILT_IN_BOOK;
        selectedBook = 0;
        // The built-in book is stored as "App " + rec_libro (localised), so only the fixed prefix is tested.
        String chosen = sp.getString("cla_LibroAperturasElegido", "");
        // The built-in entry is stored as "App " plus a localised word, so it is recognised by the
        // prefix alone.
        if (!chosen.equals("") && !chosen.startsWith("App ")) {
            int idx = Arrays.asList(getBookNames()).indexOf(chosen);
            // Index 0 is the built-in book. A name that is no longer in the folder, or any name
            // while folder books are off (only entry 0 is listed), keeps the built-in one.
            if (idx > 0) {
                bookFileName = chosen;
                selectedBook = idx;
            }
        }
        // The book is opened once here; updateBookMoves reopens it only when the chosen file
        // changes.
        openingBook = new SearchTable(getBookFile());
        refreshBookDisplay();
        String fav = sp.getString("cla_sVarFavoritas", null);
        // Favourites saved by onOpeningsResult come back from the same key.
        if (fav != null)
            favoriteVariations = fav;
    }

    /** Folder of the user's books: the app folder's "Libros" subfolder (rec_dir_adminpgn_libros_bin). */
    File getBooksDir() {
        String base = appDirectory;
        if (base == null || base.equals(""))
            base = getFilesDir().getPath();
        return new File(base, BOOKS_FOLDER);
    }

    /**
     * Names for the choice dialog: entry 0 the built-in book, then (with cla_UsarLibroAperturas)
     * the .bin files of the books folder.
     */
    String[] getBookNames() {
        ArrayList<String> names = new ArrayList<String>();
        names.add("App " + getString(R.string.rec_libro));
        // With folder books off, no files are listed and only entry 0 remains.
        File[] files = areFolderBooksEnabled() ? getBooksDir().listFiles() : null;
        if (files != null) {
            ArrayList<String> bins = new ArrayList<String>();
            for (File f : files) {
                if (f.isFile() && f.getName().toLowerCase().endsWith(".bin"))
                    bins.add(f.getName());
            }
            // Sorted, so the indexes stay the same between calls and selectedBook keeps pointing
            // at the same file.
            java.util.Collections.sort(bins);
            names.addAll(bins);
        }
        return names.toArray(new String[names.size()]);
    }

    File getBookFile() {
        // The built-in file answers whenever folder books are off, even if a folder book was
        // chosen earlier.
        if (selectedBook == 0 || bookFileName == null || bookFileName.equals("") || !areFolderBooksEnabled())
            return new File(getFilesDir(), BUILT_IN_BOOK);
        return new File(getBooksDir(), bookFileName);
    }

    /** Opens the book choice dialog (OpeningBookListener does the change). */
    void showOpeningBookDialog() {
        String[] names = getBookNames();
        // Clamped in case files were removed since the choice.
        if (selectedBook < 0 || selectedBook >= names.length)
            selectedBook = 0;
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.pref_libro_aperturas))
                .setSingleChoiceItems(names, selectedBook, new OpeningBookListener(this, names))
                .setNegativeButton(android.R.string.cancel, new CancelDialogListener2(this))
                .show();
    }

    /** Loads (selects) the book at path; an empty path keeps the chosen book, a bare name is looked up like bookFileName. */
    void loadBook(String path) {
        File f;
        if (path == null || path.equals(""))
            f = getBookFile();
        else if (path.indexOf('/') < 0)
            f = path.equals(BUILT_IN_BOOK) ? new File(getFilesDir(), BUILT_IN_BOOK) : new File(getBooksDir(), path);
        else
            f = new File(path);
        // The book is reopened only for a different file.
        if (openingBook == null || !f.equals(openingBook.file))
            openingBook = new SearchTable(f);
    }

    /** Setting cla_LibroAperturas ("Opening book"): book moves shown and played. */
    boolean isBookEnabled() {
        return getBookFlag("cla_LibroAperturas", true);
    }

    /** Setting cla_UsarLibroAperturas: the .bin books of the books folder may be chosen. */
    boolean areFolderBooksEnabled() {
        return getBookFlag("cla_UsarLibroAperturas", false);
    }

    boolean getBookFlag(String key, boolean def) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(key, def);
        } catch (ClassCastException e) {
            return def;
        }
    }

    /** A ListPreference value (stored as a string holding an int), or def. */
    int getBookPref(String key, int def) {
        try {
            String v = PreferenceManager.getDefaultSharedPreferences(this).getString(key, "");
            // List preferences keep numbers as strings; an empty or unreadable value gives def.
            return v.equals("") ? def : Integer.parseInt(v.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    /**
     * Looks up the shown position (currentFen) in the chosen book and fills bookSlots,
     * bookMoveNames and bookArrows (count from cla_FlechasLibroAperturas: 1 none, 2-6 one to five,
     * 7 all). All empty when the book is off or the position is not in it; the board's old book
     * arrows are then removed.
     */
    void updateBookMoves() {
        bookSlots.clear();
        bookMoveNames.clear();
        bookArrows.clear();
        if (isBookEnabled() && currentFen != null && !currentFen.trim().equals("")) {
            File f = getBookFile();
            // Reopened when the settings pointed at another file.
            if (openingBook == null || !f.equals(openingBook.file))
                openingBook = new SearchTable(f);
            try {
                // A failing lookup counts as "not in the book" rather than stopping the refresh.
                bookSlots.addAll(openingBook.lookup(currentFen));
            } catch (RuntimeException e) {
                bookSlots.clear();
            }
        }
        int total = 0;
        for (SearchSlot s : bookSlots)
            total += s.score;
        int arrowSetting = getBookPref("cla_FlechasLibroAperturas", 4);
        // The arrow setting maps 1 to 0 arrows, 4 to 3, and 7 or more to all.
        int maxArrows = arrowSetting >= 7 ? Integer.MAX_VALUE : Math.max(0, arrowSetting - 1);
        for (int i = 0; i < bookSlots.size(); i++) {
            SearchSlot s = bookSlots.get(i);
            String move = SearchTable.moveText(s);
            // Each move's share of the total weight. For example, weights 60, 30 and 10 give 60%,
            // 30% and 10%.
            bookMoveNames.add(move + " (" + (total > 0 ? Math.round(s.score * 100f / total) : 0) + "%)");
            if (bookArrows.size() < maxArrows) {
                // The low six bits hold the square index 0 to 63.
                int to = s.to & 63;
                // Square index / 8 is the rank counted from rank 1 and % 8 the file, the arrow
                // form the view uses.
                bookArrows.add((s.from / 8) + "," + (s.from % 8) + "," + (to / 8) + "," + (to % 8));
            }
        }
        if (bookArrows.isEmpty() && boardView != null) {
            // With no arrows, the previous position's book arrows are removed.
            ChessBoardView.clearOpeningArrows(boardView);
            boardView.invalidate();
        }
    }

    /** Shows bookArrows on the board, in the colour chosen in ColoresActivity. */
    void drawBookArrows() {
        if (boardView == null)
            return;
        try {
            boardView.setColorFlechasLibroAperturas(PreferenceManager.getDefaultSharedPreferences(this)
                    .getInt("cla_ColorFlechasLibroAperturasActual", 0xFF44DD66));
        } catch (ClassCastException e) {
        }
        ChessBoardView.setOpeningMoves(boardView, bookArrows);
    }

    final Handler bookHandler = new Handler(Looper.getMainLooper());
    RefreshLibraryRunnable bookRefresh;

    /** After a position change: posts one refresh of the book text and arrows for the shown position. */
    void refreshBookDisplay() {
        if (bookRefresh == null)
            bookRefresh = new RefreshLibraryRunnable(this, "");
        // A refresh still queued is removed first, so many position changes in a row cause one
        // refresh.
        bookHandler.removeCallbacks(bookRefresh);
        bookHandler.post(bookRefresh);
    }

    /**
     * The book move for the engine's turn in engine-result form ("bestmove e2e4") as the book mode
     * cla_ModoLibroAperturas says (1 at random by weight, 2 the highest weight, 3 none), or "" when
     * the book is off, the position is not in the book, or it lies beyond the depth of
     * cla_ProfArbolLibroAperturas (in moves).
     * updateBookMoves() must have run for the position.
     */
    String getBookMove() {
        int mode = getBookPref("cla_ModoLibroAperturas", 1);
        if (!isBookEnabled() || bookSlots.isEmpty() || mode == 3)
            return "";
        // 0 means no depth limit; otherwise it is a 1-based index into Prof_ArbolLibroAperturas.
        int depthSetting = getBookPref("cla_ProfArbolLibroAperturas", 2);
        if (depthSetting > 0) {
            int limit;
            try {
                limit = Integer.parseInt(getResources().getStringArray(R.array.Prof_ArbolLibroAperturas)[depthSetting - 1].trim());
            } catch (RuntimeException e) {
                limit = 0;
            }
            int moveNumber = 1;
            try {
                moveNumber = Integer.parseInt(currentFen.trim().split("\\s+")[5]);
            } catch (RuntimeException e) {
            }
            // Beyond the limit the book stays silent. For example, limit 10 at move 12 gives "".
            if (limit > 0 && moveNumber > limit)
                return "";
        }
        int total = 0;
        for (SearchSlot s : bookSlots)
            total += s.score;
        SearchSlot pick = bookSlots.get(0);
        // A weighted pick. With weights 60, 30 and 10 and r = 75: 75 - 60 = 15, 15 - 30 < 0, so
        // the second move. Mode 2 or a zero total keeps the heaviest, the first.
        if (total > 0 && mode != 2) {
            int r = bookRandom.nextInt(total);
            for (SearchSlot s : bookSlots) {
                r -= s.score;
                if (r < 0) {
                    pick = s;
                    break;
                }
            }
        }
        return "bestmove " + SearchTable.moveText(pick);
    }

    /**
     * Result of AperturasActivity (request 2200): keeps the favourites (cla_sVarFavoritas, also
     * saved in the preferences) and, when an opening was chosen, shows its moves as a new game.
     */
    void onOpeningsResult(int resultCode, Intent data) {
        if (data == null)
            return;
        String fav = data.getStringExtra(AperturasActivity.EXTRA_FAVORITES);
        if (fav != null) {
            favoriteVariations = fav;
            if (preferencesEditor == null)
                preferencesEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            // The preference key is the extra's own name, so setupBook reads it back under the
            // same key.
            preferencesEditor.putString(AperturasActivity.EXTRA_FAVORITES, fav);
            preferencesEditor.commit();
        }
        String moves = data.getStringExtra(AperturasActivity.EXTRA_MOVES);
        // Favourites are kept even when the screen was cancelled; moves are loaded only on
        // RESULT_OK.
        if (resultCode == RESULT_OK && moves != null && !moves.trim().equals("")) {
            String name = data.getStringExtra(AperturasActivity.EXTRA_NAME);
            // An opening's moves become a new game shown from its start.
            loadGame(AperturasActivity.toPgn(name == null ? "" : name, moves), true, false);
        }
    }

    // ===== colours: board theme, frame, coordinates, arrows, guide, board options =====

    // Board theme 0..10 (pref cla_ColorCasillas, 0-based; the order of ColorOptionsListener's list).
    int squareTheme = 1;
    // Square colours in use, and the user-defined ones ("0xAARRGGBB", cla_ColorCasillas*Pers) for theme 0.
    int lightSquareColor = 0xFFFFF0F0;
    int darkSquareColor = 0xFF408008;
    String lightSquareColorHex = "0xFFFFF0F0";
    String darkSquareColorHex = "0xFF408008";
    // -1 = plain colours, 7..10 = texture; tone 1 = white coordinates, 2 = black, 0 = none.
    int boardImage = -1;
    int boardImageTone = 0;
    // Frame (cla_TipoMarcoTablero): 1 none; 2 dark-square colour; 3 light-square colour;
    // 4 translucent grey; 5 user colour.
    boolean borderEnabled = true;
    int borderStyle = 2;
    int borderColor = 0xFFCEADA7;
    // The view whose background is the frame colour (the board view itself unless set).
    View borderView;
    // Coordinates: colour wanted, mode (cla_ColorCoordenadas: 1 follow theme, 2 user colour), on/off.
    int coordinatesColor = Color.RED;
    int coordinatesColorMode = 1;
    boolean showCoordinates = true;
    // Board options item 1 (meaning unknown; only toggled).
    boolean boardOptionEnabled;
    // Text colour of ColoredArrayAdapter lists.
    int listTextColor = Color.BLACK;
    // True while applyPreferences re-applies the stored theme, so that the free-version mapping
    // made then (billing may not have answered yet) is not saved over the user's choice.
    boolean applyingStoredTheme;
    // cla_MostrarComentarios as last applied: a change on the settings screen overrides menu 11's choice.
    Boolean commentsPref;

    // Move-text colour rows of ColoresActivity (base keys) with their defaults, and the
    // backgrounds of the colour themes 1..4 (cla_ColorTemas).
    static final String[] MOVE_COLOUR_KEYS = {"cla_ColorFondo", "cla_ColorJugadasPrincipal", "cla_ColorApertura",
            "cla_ColorNumerosJugadas", "cla_ColorNAGs", "cla_ColorJugadasVariantes", "cla_ColorJugadasComentarios",
            "cla_ColorCursorJugadas", "cla_ColorValoracionJugadaIncorrecta", "cla_ColorValoracionJugadaMala",
            "cla_ColorValoracionJugadaBlunder"};
    static final int[] MOVE_COLOURS = {0xFFEAEAEA, 0xFF000000, 0xFFCC8800, 0xFFFF0000, 0xFFCC7500, 0xFF0000FF,
            0xFF00CD00, 0xFFCEADA7, 0xFFDD9900, 0xFF00CD00, 0xFF0080CC};
    static final int[] THEME_BACKGROUNDS = {0xFFEAEAEA, 0xFF804000, 0xFF474747, 0xFF1A1A1A};

    /** Numeric string list preference; the default when absent or not a number. */
    static int colourListPref(SharedPreferences p, String key, int def) {
        try {
            return Integer.parseInt(p.getString(key, String.valueOf(def)).trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** User-defined colour "0xAARRGGBB" (ColoresActivity); the default when absent or bad. */
    static int colourPers(SharedPreferences p, String key, int def) {
        try {
            return (int) Long.parseLong(p.getString(key, "").substring(2), 16);
        } catch (RuntimeException e) {
            return def;
        }
    }

    /**
     * Reads the board settings of the default preferences into the fields above and pushes them
     * to boardView: theme (colours or texture), frame, coordinates, pieces, move guide, arrows.
     * Also writes the cla_*Actual ints that ColoresActivity shows as "current".
     */
    void applyPreferences() {
        // false only fills keys that have no value yet; the user's choices are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);

        lightSquareColorHex = p.getString("cla_ColorCasillasBlancasPers", "0xFFFFF0F0");
        darkSquareColorHex = p.getString("cla_ColorCasillasNegrasPers", "0xFF408008");
        squareTheme = colourListPref(p, "cla_ColorCasillas", 1);
        // Any out-of-range theme falls back to 1.
        if (squareTheme < 0 || squareTheme > 10) squareTheme = 1;

        int frame = colourListPref(p, "cla_TipoMarcoTablero", 2);
        // An unknown frame becomes 2. Frame 1 means no frame at all.
        if (frame < 1 || frame > 5) frame = 2;
        borderEnabled = frame >= 2;
        borderStyle = frame;
        coordinatesColorMode = colourListPref(p, "cla_ColorCoordenadas", 1);
        if (frame == 5) {
            borderColor = colourPers(p, "cla_ColorMarcoTableroPers", 0xFFCEADA7);
            // For a user frame colour, black coordinates on a light frame and white on a dark one
            // (luminance above 100).
            coordinatesColor = ColoresActivity.luminance(borderColor) > 100 ? Color.BLACK : Color.WHITE;
        }
        // The user's own coordinate colour overrides the frame-based choice.
        if (coordinatesColorMode == 2) coordinatesColor = colourPers(p, "cla_ColorCoordenadasPers", Color.RED);

        // Move-text colours of the colour theme (cla_ColorTemas, 0 = the user's own), written as
        // the *Actual ints that the moves view reads.
        SharedPreferences.Editor e = p.edit();
        // Theme 0 uses the user's colours for every row; themes 1 to 4 use the defaults with a
        // fixed background.
        int colourTheme = colourListPref(p, "cla_ColorTemas", 1);
        int bg = 0;
        // cla_ColoresBloqueJugadas 2: the move text takes the user's colours (all rows but the background) in any theme.
        boolean ownTextColours = colourListPref(p, "cla_ColoresBloqueJugadas", 1) == 2;
        for (int i = 0; i < MOVE_COLOUR_KEYS.length; i++) {
            boolean own = colourTheme == 0 || (ownTextColours && i > 0);
            int c = own ? colourPers(p, MOVE_COLOUR_KEYS[i] + "Pers", MOVE_COLOURS[i]) : MOVE_COLOURS[i];
            // The background row comes from THEME_BACKGROUNDS, with themes above 4 clamped to the
            // last entry.
            if (colourTheme > 0 && i == 0) c = THEME_BACKGROUNDS[Math.min(colourTheme, 4) - 1];
            // Without the user's colours, the main-move colour contrasts with the background set
            // at i = 0. For example, theme 3's 0xFF474747 gives white moves.
            if (!own && i == 1) c = ColoresActivity.luminance(bg) > 100 ? Color.BLACK : Color.WHITE;
            if (i == 0) bg = c;
            e.putInt(MOVE_COLOUR_KEYS[i] + "Actual", c);
        }
        // Committed before readMovesTextSettings reads these *Actual keys below.
        e.commit();
        backgroundBrightness = ColoresActivity.luminance(bg);
        // textColorMode 0 follows the background's brightness.
        listTextColor = ((textColorMode == 0 && backgroundBrightness > 100.0) || textColorMode == 2)
                ? Color.BLACK : Color.WHITE;

        // Settings read by the other parts: engine, encoding, live interval, move text (book below).
        readEnginePreferences();
        fileEncoding = encodingFromPreference(p.getString("cla_Codificacion", "1"));
        liveRefreshSeconds = liveSecondsFromPreference(p.getString("cla_TiempoActLive", "3"));
        Boolean comments = p.getBoolean("cla_MostrarComentarios", true);
        // A change made on the settings screen makes readMovesTextSettings read
        // cla_MostrarComentarios again, overriding the choice made in the comments dialog.
        if (commentsPref != null && !comments.equals(commentsPref)) showCommentsPrefRead = false;
        commentsPref = comments;
        readMovesTextSettings();
        if (movesTextView != null) updateMovesView();
        // Buttons (cla_SeleccionarBotones): 1 the navigation row, 2 also the extra row (Engine, Stop), 3 none.
        int buttons = colourListPref(p, "cla_SeleccionarBotones", 2);
        // 3 hides both rows; only 2 shows the Engine/Stop row.
        showNavigation = buttons != 3;
        showExtraButtons = buttons == 2;
        if (navigationBar != null) navigationBar.setVisibility(showNavigation ? View.VISIBLE : View.GONE);
        if (buttonBar != null) buttonBar.setVisibility(showExtraButtons ? View.VISIBLE : View.GONE);

        // Everything below needs the board view.
        if (boardView == null) return;
        if (borderView == null) borderView = boardView;

        // Board size: a percentage (cla_TamannoTablero*) of the side the main screen gives it.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Landscape and portrait have separate size preferences.
        boolean landscape = dm.widthPixels > dm.heightPixels;
        int pct = 100;
        try {
            // The value is a 1-based index into TamannoTableroVert for both orientations, and only
            // the digits of the entry are used. For example, "80 %" gives 80.
            pct = Integer.parseInt(getResources().getStringArray(R.array.TamannoTableroVert)[colourListPref(p,
                    landscape ? "cla_TamannoTableroHoriz" : "cla_TamannoTableroVert", 1) - 1].replaceAll("[^0-9]", ""));
        } catch (RuntimeException ex) {
        }
        // The same base side as buildMainScreen, scaled by the percentage.
        int w = Math.min(dm.widthPixels, dm.heightPixels * 3 / 5) * pct / 100;
        // Resizes the board view and then its parent, the frame, and stops there.
        for (View v = boardView; v != null && v.getLayoutParams() != null; v = v == boardView ? (View) v.getParent() : null) {
            v.getLayoutParams().width = w;
            v.getLayoutParams().height = w;
            v.requestLayout();
        }
        // Frame width: wide enough for the coordinates to sit in it (more than a third of a square).
        boardView.setTamMarco(borderEnabled ? (w / 16) & ~1 : 0);
        // Tells the view to rebuild its cached squares and tiles for the new size.
        boardView.needsSquareRebuild = true;
        boardView.needsTileRebuild = true;

        // Theme, frame and coordinate colours, with the same rules as a tap in the theme list.
        applyBoardTheme();
        // Hidden coordinates are drawn in a transparent colour.
        if (!showCoordinates) boardView.setColorCoordenadas(Color.TRANSPARENT);

        boolean userPieces = colourListPref(p, "cla_ColorPiezas", 1) == 2;
        int whitePieces = userPieces ? colourPers(p, "cla_ColorPiezasBlancasPers", 0xFFF0F0F0) : 0xFFF0F0F0;
        int blackPieces = userPieces ? colourPers(p, "cla_ColorPiezasNegrasPers", Color.BLACK) : Color.BLACK;
        ChessBoardView.setPieceColors(boardView, whitePieces, blackPieces);

        boardView.setTipoGuiaJugadasTablero(colourListPref(p, "cla_TipoGuiaJugadasTablero", 2));
        boolean userGuide = colourListPref(p, "cla_ColorGuiaJugadasTablero", 1) == 2;
        int guideColor = userGuide ? colourPers(p, "cla_ColorGuiaJugadasTableroPers", 0xFFEF5050) : 0xFFEF5050;
        int guideHelpColor = userGuide ? colourPers(p, "cla_ColorGuiaAyudaJugadasTableroPers", 0xFF8040FF) : 0xFF8040FF;
        boardView.setColorFlechaPrincipal(guideColor);
        boardView.setColorGuiaAyudaJugadasTablero(guideHelpColor);
        boardView.setMostrarGuiaAyudaJugadasTablero(colourListPref(p, "cla_OpcGuiaAyudaJugadasTablero", 1) == 1);

        // The paths are made again if missing before the arrow count is applied.
        if (boardView.analysisPaths.size() < 2) ChessBoardView.initArrowPaths(boardView);
        boardView.setCantFlechas(arrowCount);
        int analysisColor = colourListPref(p, "cla_ColorFlechasAnalisis", 1) == 2
                ? colourPers(p, "cla_ColorFlechasAnalisisPers", 0xFFCC55BB) : 0xFFCC55BB;
        boolean userVariantArrows = colourListPref(p, "cla_ColorFlechasVariantes", 1) == 2;
        int variantColor = userVariantArrows ? colourPers(p, "cla_ColorFlechasVariantesPers", 0xFF44DD66) : 0xFF44DD66;
        // The book arrows follow the variation arrows' user-colour switch.
        int bookColor = userVariantArrows ? colourPers(p, "cla_ColorFlechasLibroAperturasPers", 0xFF44DD66) : 0xFF44DD66;
        boardView.setColorFlechasAnalisis(analysisColor);
        boardView.setColorFlechasVariantes(variantColor);
        boardView.setColorFlechasLibroAperturas(bookColor);
        // Arrow width w / 60, at least 4 pixels; head w / 24, at least 20.
        boardView.setGrosorFlechas(Math.max(4, w / 60));
        boardView.setTamPuntaFlecha(Math.max(20, w / 24));

        e = p.edit();
        // These *Actual values are what ColoresActivity shows as the colours in use.
        e.putInt("cla_ColorCasillasBlancasActual", lightSquareColor);
        e.putInt("cla_ColorCasillasNegrasActual", darkSquareColor);
        e.putInt("cla_ColorMarcoTableroActual", borderColor);
        e.putInt("cla_ColorPiezasBlancasActual", whitePieces);
        e.putInt("cla_ColorPiezasNegrasActual", blackPieces);
        e.putInt("cla_ColorCoordenadasActual", coordinatesColor);
        e.putInt("cla_ColorGuiaJugadasTableroActual", guideColor);
        e.putInt("cla_ColorGuiaAyudaJugadasTableroActual", guideHelpColor);
        e.putInt("cla_ColorFlechasAnalisisActual", analysisColor);
        e.putInt("cla_ColorFlechasVariantesActual", variantColor);
        e.putInt("cla_ColorFlechasLibroAperturasActual", bookColor);
        e.commit();
        // The book arrows are redrawn in the new colours once a game exists.
        if (bookTextView != null && positionHistory.size() > 0) refreshBookDisplay();

        boardView.invalidate();
    }

    /** Applies theme squareTheme through ThemeItemClickListener, as a tap in the theme list would. */
    void applyBoardTheme() {
        ArrayList<ColorItem> items = new ArrayList<ColorItem>();
        // Eleven placeholder items, one per theme, so any position 0 to 10 exists in the list.
        for (int i = 0; i < 11; i++) items.add(new ColorItem());
        if (squareTheme < 0 || squareTheme > 10) squareTheme = 1;
        // The flag stops saveSquareTheme from writing while the stored theme is applied; finally
        // clears it even after an exception.
        applyingStoredTheme = true;
        try {
            new ThemeItemClickListener(new ColorOptionsListener(this), items, new ColorAdapter(this, items))
                    .onItemClick(null, null, squareTheme, squareTheme);
        } finally {
            applyingStoredTheme = false;
        }
    }

    /** Keeps the theme in use as pref cla_ColorCasillas (0-based string). */
    void saveSquareTheme() {
        // Skipped during applyBoardTheme, so re-applying the stored theme does not save over it.
        if (applyingStoredTheme) return;
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("cla_ColorCasillas", String.valueOf(squareTheme)).commit();
    }

    /** The board options list; ColorOptionsListener handles the six items by position. */
    void showBoardOptions() {
        // Order matters: ColorOptionsListener acts on the position. A tick marks options that are
        // on.
        String[] items = new String[] {
                getString(R.string.col_girar_tablero),
                getString(R.string.col_opcion_tablero) + (boardOptionEnabled ? " \u2713" : ""),
                getString(R.string.rec_coordenadas) + (showCoordinates ? " \u2713" : ""),
                getString(R.string.rec_color_casillas),
                getString(R.string.col_navegacion_toque) + (tapNavigation ? " \u2713" : ""),
                getString(R.string.title_activity_preferencias) };
        showColoredList(items, new ColorOptionsListener(this));
    }

    /** A plain list dialog whose rows (ColoredArrayAdapter) are in listTextColor on the moves background. */
    void showColoredList(String[] items, DialogInterface.OnClickListener listener) {
        AlertDialog d = new AlertDialog.Builder(this)
                .setAdapter(new ColoredArrayAdapter(this, this, java.util.Arrays.asList(items)), listener).create();
        // The list takes the move-text background; the rows use listTextColor.
        d.getListView().setBackgroundColor(backgroundColor);
        d.show();
    }

    /** The click listeners of the board editor's four castling boxes (each keeps its box's own toggle). */
    View.OnClickListener castleBoxListener(int i, CheckBox box) {
        // Boxes 0 to 3 are K, Q, k and q, each with its own listener class.
        if (i == 0) return new CheckBoxStateListener(this, box);
        if (i == 1) return new CheckBoxToggleListener(this, box);
        return i == 2 ? new CheckBoxMirrorListener(this, box) : new CheckBoxSyncListener(this, box);
    }

    /** Board options item 5: the settings screen (its result re-applies every setting). */
    void openSettings() {
        // Request 1000: onActivityResult re-applies the language and every preference.
        startActivityForResult(new Intent(this, PreferenciasActivity.class), 1000);
    }

    // ===================================================================================
    // Engines (UCI): slots, engine lists, analysis, engine games and matches, auto-play
    // ===================================================================================

    /** Asset holding the bundled engine binary (copied out by ChessFileUtils.installEngineFromAssets). */
    static final String APP_ENGINE_ASSET = "stockfish";
    /** Name under which the bundled engine is listed. */
    static final String APP_ENGINE_NAME = "Stockfish";
    /** Apps with packs of engines built as native libraries, per ABI. */
    static final String[] LIBRARY_ENGINE_PACKS = {"app.packs.chessenginesotherfish64pack", "app.packs.chessenginesotherfishpack"};
    /** Settings dialog values: hash size in MB and number of threads. */
    static final String[] ENGINE_HASH_VALUES = {"16", "32", "64", "128", "256", "512", "1024"};
    static final String[] ENGINE_THREAD_VALUES = {"1", "2", "3", "4", "6", "8"};
    /**
     * 16 MB hash and 1 thread, the first entry of each value list.
     */
    static final String DEFAULT_ENGINE_CONFIG = "16|1";

    // What the running search is for; onLine reads it to route the engine's answer.
    static final int SEARCH_NONE = 0;
    /**
     * SEARCH_ANALYSIS is infinite analysis, SEARCH_MOVE an engine move in a game or match,
     * SEARCH_EVAL one ply of a game evaluation.
     */
    static final int SEARCH_ANALYSIS = 1;
    static final int SEARCH_MOVE = 2;
    static final int SEARCH_EVAL = 3;

    /** In-memory engine configuration (lastEngine mirrors the preference cla_MotorElegido). */
    static final class EngineConfig {
        String lastEngine = "";
    }

    EngineConfig config = new EngineConfig();

    // Slots
    UciEngine firstEngine;
    UciEngine secondEngine;
    /**
     * Set nowhere in the engine code shown.
     */
    boolean otherEngineActive = false;
    String engine1Name = "";
    String engine2Name = "";
    int engine1ListIndex = 0;
    int engine2ListIndex = 0;
    String engine1Config = "";
    String engine2Config = "";
    /**
     * The slot that plays White or Black in a match; -1 none. clearSlot resets it when that slot
     * empties.
     */
    int whiteEngineSlot = -1;
    int blackEngineSlot = -1;
    int pendingEngineSlot = -1;
    /**
     * Starting values for the settings dialog of an engine with nothing stored.
     */
    String pendingEngineConfig = DEFAULT_ENGINE_CONFIG;

    // Engine lists (option list order: none, app, oex, library, user)
    ArrayList<String> knownEngines = new ArrayList<String>();
    /**
     * Each group is rebuilt by scanEngines.
     */
    ArrayList<String> appEngines = new ArrayList<String>();
    ArrayList<String> oexEngines = new ArrayList<String>();
    ArrayList<String> libraryEngines = new ArrayList<String>();
    ArrayList<String> userEngines = new ArrayList<String>();
    /**
     * The uninstall list: user files, then OEX, then library engines.
     */
    ArrayList<String> installedEngines = new ArrayList<String>();
    ArrayList<String> directEngines = new ArrayList<String>();
    ArrayList<String> primaryEngines = new ArrayList<String>();
    ArrayList<String> secondaryEngines = new ArrayList<String>();
    /**
     * Engine name to file name in the engines folder.
     */
    HashMap<String, String> primaryEngineFiles = new HashMap<String, String>();
    HashMap<String, String> secondaryEngineFiles = new HashMap<String, String>();
    /**
     * Library engine name to the full path inside its pack app.
     */
    HashMap<String, String> libraryEnginePaths = new HashMap<String, String>();
    ArrayList<String> primaryEngineEntries = new ArrayList<String>();
    ArrayList<String> secondaryEngineEntries = new ArrayList<String>();
    String primaryEngineListFile = "";
    String secondaryEngineListFile = "";
    int firstEngineIndex = -1;
    int secondEngineIndex = -1;

    // Per-engine settings: key = engine name, value "hash|threads"
    SharedPreferences engineSettings;
    SharedPreferences.Editor engineSettingsEditor;
    ChessFileUtils fileHelper = new ChessFileUtils(this);
    AsyncTask engineTask;

    // State
    // Analysis on (Analysis on/off: toggleAnalysis, toggleEngine).
    boolean analyzing = false;
    boolean engineMatchRunning = false;
    boolean engineThinking = false;
    // A game against the engine is under way (engineActive: the engine is engaged for its side).
    boolean playingEngine = false;
    boolean gameOver = false;
    boolean engineClosing = false;
    boolean skipNextEngineUpdate = false;
    int engineMode = 0;
    int pendingAction = 0;
    /**
     * The MultiPV line count, kept between 1 and 3.
     */
    int engineLineCount = 1;
    /**
     * 0 to 2 analysis arrows.
     */
    int arrowCount = 1;
    /**
     * Engine levels run 1 to 15; levelDepth and levelMoveTime turn them into a search.
     */
    int analysisLevel = 11;
    String currentPath = "";

    // Analysis output
    ArrayList analysisLines = new ArrayList();
    ArrayList analysisEvals = new ArrayList();
    ArrayList analysisArrows = new ArrayList();
    String analysisText = "";
    String evalText = "";
    TextView analysisLabel;
    TextView evalLabel;
    View evalBar;
    boolean evalBarShown = false;
    /**
     * Created on first use by showEngineEvaluation.
     */
    ClipDrawable evalBarLevel;

    // Auto-play
    Handler autoPlayHandler = new Handler(Looper.getMainLooper());
    Runnable autoPlayRunnable = new ClockTickRunnable(this);
    /**
     * The seconds between auto-play steps.
     */
    int autoPlaySeconds = 3;

    // Search bookkeeping (written by the UI thread and the engine reader thread)
    Handler engineHandler = new Handler(Looper.getMainLooper());
    /**
     * volatile because the engine reader thread writes these and the UI thread reads them.
     */
    volatile int searchPurpose = SEARCH_NONE;
    volatile int searchSlot = 0;
    volatile String searchFen = "";
    volatile int evalPly = -1;
    volatile String lastEngineLine = "";
    /**
     * The last bestmove, waiting for runPendingAction on the UI thread; null means none.
     */
    volatile String pendingBestMove = null;
    volatile int pendingBestMovePurpose = SEARCH_NONE;
    volatile boolean engineViewDirty = false;
    volatile boolean matchMovePending = false;
    String enginePromotionPiece = "";
    String engineWatchedFen = "";
    boolean engineWatchPosted = false;
    long engineWatchDue = 0;
    /**
     * Per MultiPV line (index multipv - 1). All three arrays are only touched inside
     * synchronized(pvTexts).
     */
    final String[] pvTexts = new String[3];
    final String[] pvScores = new String[3];
    final String[] pvArrows = new String[3];
    volatile String lastScoreText = "";
    /**
     * 0 to 100 for the evaluation bar, 50 even; only the first line sets it.
     */
    volatile int lastScoreBar = 50;

    // ----------------------------------------------------------------- set-up

    /** Engine directories, settings, engine lists and the remembered slot-1 engine (from onCreate). */
    void setupEngines() {
        // Per-engine "hash|threads" settings, in their own private preferences file.
        engineSettings = getSharedPreferences("motores", MODE_PRIVATE);
        engineSettingsEditor = engineSettings.edit();
        File userDir = new File(getFilesDir(), "engines");
        File appDir = new File(getFilesDir(), "appengines");
        // Made if missing. The user and OEX engines live in "engines", the bundled one in
        // "appengines".
        userDir.mkdirs();
        appDir.mkdirs();
        externalEngineDir = userDir.getAbsolutePath();
        assetEngineDir = appDir.getAbsolutePath();
        primaryEngineListFile = new File(getFilesDir(), "motores_oex.txt").getAbsolutePath();
        secondaryEngineListFile = new File(getFilesDir(), "motores_libreria.txt").getAbsolutePath();
        // ExplorerActivity starts the engine file search here (request 1100).
        if (currentPath == null || currentPath.equals("")) currentPath = android.os.Environment.getExternalStorageDirectory().getPath();
        // The layout's views are bound by onCreate; unbound ones get detached stand-ins so that the
        // engine menu never meets a null view.
        if (analysisLabel == null) analysisLabel = new TextView(this);
        // Detached views, so the code below never has to test these for null.
        if (evalLabel == null) evalLabel = new TextView(this);
        if (evalBar == null) {
            evalBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            evalBar.setVisibility(View.GONE);
        }
        if (engineBar instanceof LinearLayout) {
            // A row with "−" and "+" for the MultiPV line count, inserted at the top of the engine
            // panel.
            LinearLayout row = new LinearLayout(this);
            for (int i = 0; i < 2; i++) {
                Button b = new Button(this);
                b.setText(i == 0 ? "−" : "+");
                b.setOnClickListener(i == 0 ? new DecreaseClickListener(this) : new IncreaseClickListener(this));
                row.addView(b);
            }
            ((LinearLayout) engineBar).addView(row, 0);
        }
        readEnginePreferences();
        // Order matters: the bundled engine is copied and the OEX list written before scanEngines
        // reads both.
        installAppEngine();
        importOexEngines();
        scanEngines();
        // The engine chosen last time is loaded again in slot 1.
        String last = PreferenceManager.getDefaultSharedPreferences(this).getString("cla_MotorElegido", "");
        config.lastEngine = last;
        // Reloaded only when it is still known, has stored settings, slot 1 is free and there is
        // memory for its hash.
        if (!last.equals("") && knownEngines.indexOf(last) >= 0 && engineSettings.contains(last)
                && !firstEngineActive && hasEnoughMemory(this, last)) {
            ArrayList<String> all = engineOptionList();
            // The last argument is the index of the last library entry: all the options except the
            // user engines and the "none" entry.
            activateEngine(this, last, 1, all.indexOf(last), all.size() - userEngines.size() - 1);
        }
    }

    /** Copies the bundled engine out of the assets, again after each app update. */
    void installAppEngine() {
        long updated = 0;
        try {
            // lastUpdateTime changes with each install or update of the app.
            updated = getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime;
        } catch (Exception e) {
            updated = 0;
        }
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        // A mismatch means a new app version, so the copy is overwritten.
        boolean overwrite = p.getLong("cla_MotorAppInstalado", -1) != updated;
        if (fileHelper.installEngineFromAssets(APP_ENGINE_ASSET, overwrite)) {
            // Stored only after a successful copy, so a failed copy is tried again on the next
            // start.
            p.edit().putLong("cla_MotorAppInstalado", updated).commit();
        }
    }

    /**
     * Engines offered by installed engine apps through the open-exchange convention: an activity
     * for the action "intent.chess.provider.ENGINE" with the meta-data
     * "chess.provider.engine.authority" and the list res/xml/enginelist.xml
     * (&lt;engine name= filename= target=/&gt;). A missing copy for this device's ABI is copied from
     * content://authority/filename into the engines directory; the list file keeps "name|file".
     */
    void importOexEngines() {
        if (externalEngineDir == null) return;
        // Existing "name|file" lines are kept, and new ones are added after them.
        ArrayList<String> entries = readEngineListFile(primaryEngineListFile);
        boolean changed = false;
        try {
            PackageManager pm = getPackageManager();
            List<ResolveInfo> providers = pm.queryIntentActivities(new Intent("intent.chess.provider.ENGINE"), PackageManager.GET_META_DATA);
            if (providers == null) return;
            for (ResolveInfo ri : providers) {
                ActivityInfo ai = ri.activityInfo;
                if (ai == null || ai.metaData == null) continue;
                String authority = ai.metaData.getString("chess.provider.engine.authority");
                if (authority == null) continue;
                Resources res = pm.getResourcesForApplication(ai.applicationInfo);
                // Engine apps publish their list as the XML resource "enginelist".
                int listId = res.getIdentifier("enginelist", "xml", ai.packageName);
                if (listId == 0) continue;
                XmlResourceParser xp = res.getXml(listId);
                for (int ev = xp.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = xp.next()) {
                    if (ev != XmlPullParser.START_TAG || !"engine".equals(xp.getName())) continue;
                    String name = xp.getAttributeValue(null, "name");
                    String fileName = xp.getAttributeValue(null, "filename");
                    String target = xp.getAttributeValue(null, "target");
                    // Entries without a name or file, or built for an ABI this device lacks, are
                    // skipped.
                    if (name == null || fileName == null || (target != null && !isAbiSupported(target))) continue;
                    File dest = new File(externalEngineDir, fileName);
                    // An engine already copied is not copied again; a failed copy leaves the entry
                    // out.
                    if (!dest.exists() && !copyOexEngine(authority, fileName, dest)) continue;
                    String entry = name + "|" + fileName;
                    // The same name and file are listed once.
                    if (entries.indexOf(entry) < 0) {
                        entries.add(entry);
                        changed = true;
                    }
                }
                xp.close();
            }
        } catch (Exception e) {
            // Any failure ends the scan, and the entries gathered so far are still written below.
            e.printStackTrace();
        }
        if (changed) {
            StringBuilder sb = new StringBuilder();
            // One entry per line, ending in CRLF.
            for (String e : entries) sb.append(e).append("\r\n");
            fileHelper.writeTextFile(primaryEngineListFile, sb.toString(), false);
        }
    }

    boolean copyOexEngine(String authority, String fileName, File dest) {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = getContentResolver().openInputStream(Uri.parse("content://" + authority + "/" + fileName));
            // A provider that gives no stream means the copy failed.
            if (in == null) return false;
            out = new FileOutputStream(dest);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            // Closed and nulled here, so finally does not close it a second time.
            out.close();
            out = null;
            // The copy must be executable for the app: the owner-only flag, then chmod 700 as a
            // backup.
            dest.setExecutable(true, true);
            Runtime.getRuntime().exec(new String[]{"chmod", "700", dest.getAbsolutePath()});
            return true;
        } catch (Exception e) {
            // A partial file is removed, so the exists test in importOexEngines tries again next
            // time.
            dest.delete();
            return false;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Preferences read by the engine code (levels are read when a search starts). */
    void readEnginePreferences() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // A 1-based index into AutoPlay_Segundos; only the entry's digits are used. For
            // example, "5 s" gives 5.
            int idx = Integer.parseInt(p.getString("cla_TiempoAutoPlay", "3"));
            String[] secs = getResources().getStringArray(R.array.AutoPlay_Segundos);
            if (idx >= 1 && idx <= secs.length) {
                autoPlaySeconds = Integer.parseInt(secs[idx - 1].replaceAll("[^0-9]", ""));
            }
        } catch (Exception e) {
            autoPlaySeconds = 3;
        }
        try {
            // Values 1, 2, 3 mean no arrows, 1 arrow and 2 arrows.
            arrowCount = Integer.parseInt(p.getString("cla_FlechasAnalisis", "2")) - 1;
        } catch (Exception e) {
            arrowCount = 1;
        }
        // Clamped to 0 to 2, whatever the stored value.
        if (arrowCount < 0) arrowCount = 0;
        if (arrowCount > 2) arrowCount = 2;
        if (boardView != null) {
            if (boardView.analysisPaths.size() < 2) ChessBoardView.initArrowPaths(boardView);
            // The view only gets a positive count.
            if (arrowCount > 0) boardView.setCantFlechas(arrowCount);
        }
    }

    int engineLevelPreference(String key, int def) {
        try {
            int v = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString(key, "" + def));
            // Outside 1 to 15 the default is used.
            return (v >= 1 && v <= 15) ? v : def;
        } catch (Exception e) {
            return def;
        }
    }

    /** Rebuilds the four engine groups and the uninstall lists from disk and the installed packs. */
    void scanEngines() {
        appEngines.clear();
        oexEngines.clear();
        libraryEngines.clear();
        userEngines.clear();
        knownEngines.clear();
        installedEngines.clear();
        directEngines.clear();
        primaryEngines.clear();
        secondaryEngines.clear();
        primaryEngineFiles.clear();
        secondaryEngineFiles.clear();
        libraryEnginePaths.clear();
        primaryEngineEntries.clear();
        secondaryEngineEntries.clear();
        // Both folders come from setupEngines; without them every list stays empty.
        if (externalEngineDir == null || assetEngineDir == null) return;
        // App group: the bundled asset
        if (new File(assetEngineDir, APP_ENGINE_ASSET).exists()) {
            // The bundled engine is listed only while its copied file exists.
            appEngines.add(APP_ENGINE_NAME);
        }
        // OEX group: "name|file" lines; the file lives in the engines directory
        for (String line : readEngineListFile(primaryEngineListFile)) {
            String[] parts = line.split("\\|");
            // An OEX entry counts only when its file is really there; a repeated name is listed
            // once.
            if (parts.length >= 2 && new File(externalEngineDir, parts[1].trim()).exists()
                    && oexEngines.indexOf(parts[0].trim()) < 0) {
                primaryEngineEntries.add(line);
                primaryEngines.add(parts[0].trim());
                primaryEngineFiles.put(parts[0].trim(), parts[1].trim());
                oexEngines.add(parts[0].trim());
            }
        }
        // Library group: executables shipped as lib<name>.so in the engine pack apps
        PackageManager pm = getPackageManager();
        for (String pack : LIBRARY_ENGINE_PACKS) {
            try {
                ApplicationInfo ai = pm.getApplicationInfo(pack, 0);
                File[] libs = ai.nativeLibraryDir == null ? null : new File(ai.nativeLibraryDir).listFiles();
                if (libs == null) continue;
                for (File f : libs) {
                    String fn = f.getName();
                    // Only "lib" + name + ".so" with a non-empty name, so "libx.so" gives "x".
                    if (!fn.startsWith("lib") || !fn.endsWith(".so") || fn.length() <= 6) continue;
                    String name = fn.substring(3, fn.length() - 3);
                    if (libraryEngines.indexOf(name) >= 0) continue;
                    libraryEngines.add(name);
                    libraryEnginePaths.put(name, f.getAbsolutePath());
                    secondaryEngines.add(name);
                    secondaryEngineFiles.put(name, fn);
                    secondaryEngineEntries.add(name + "|" + fn);
                }
            } catch (Exception e) {
                // pack not installed
            }
        }
        // User group: every other file in the engines directory
        File[] files = new File(externalEngineDir).listFiles();
        if (files != null) {
            for (File f : files) {
                // Files that belong to OEX entries are not counted twice as user engines.
                if (f.isFile() && !primaryEngineFiles.containsValue(f.getName())) {
                    userEngines.add(f.getName());
                    directEngines.add(f.getName());
                }
            }
        }
        Collections.sort(userEngines);
        Collections.sort(directEngines);
        // Uninstall list order: user files, OEX, library.
        installedEngines.addAll(directEngines);
        installedEngines.addAll(primaryEngines);
        installedEngines.addAll(secondaryEngines);
        // Option order: app, OEX, library, user. engineOptionList uses the same order after its
        // "none" entry.
        knownEngines.addAll(appEngines);
        knownEngines.addAll(oexEngines);
        knownEngines.addAll(libraryEngines);
        knownEngines.addAll(userEngines);
        // -1 when the loaded engine is not among the installed ones (for example, the bundled
        // engine).
        firstEngineIndex = installedEngines.indexOf(engine1Name);
        secondEngineIndex = installedEngines.indexOf(engine2Name);
    }

    static ArrayList<String> readEngineListFile(String path) {
        ArrayList<String> lines = new ArrayList<String>();
        if (path == null || path.equals("") || !new File(path).exists()) return lines;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(path));
            String l;
            while ((l = br.readLine()) != null) {
                // Blank lines are skipped and lines are trimmed.
                if (!l.trim().equals("")) lines.add(l.trim());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null) br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return lines;
    }

    /** The options list of the load dialog: [none, app..., oex..., library..., user...]. */
    ArrayList<String> engineOptionList() {
        ArrayList<String> all = new ArrayList<String>();
        // Index 0 is the "none" entry, so every engine's option index is one more than its index
        // in knownEngines.
        all.add("sin usar");
        all.addAll(appEngines);
        all.addAll(oexEngines);
        all.addAll(libraryEngines);
        all.addAll(userEngines);
        return all;
    }

    String enginePathFor(String name) {
        // The groups are searched in the same order as the options; an unknown name is taken as a
        // file in the engines folder.
        if (appEngines.indexOf(name) >= 0) {
            return new File(assetEngineDir, APP_ENGINE_ASSET).getAbsolutePath();
        }
        if (primaryEngineFiles.containsKey(name)) {
            return new File(externalEngineDir, primaryEngineFiles.get(name)).getAbsolutePath();
        }
        if (libraryEnginePaths.containsKey(name)) {
            return libraryEnginePaths.get(name);
        }
        return new File(externalEngineDir, name).getAbsolutePath();
    }

    /** Request 1100: ExplorerActivity returned an engine file to install in the user group. */
    void handleEngineResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 1100 || resultCode != RESULT_OK || data == null) return;
        String dir = data.getStringExtra("cla_sPath");
        String name = data.getStringExtra("cla_sNomFichero");
        String path;
        // The path comes from the first source present: an absolute file name, folder plus name, a
        // folder extra that is itself a file, or the intent's data URI.
        if (name != null && !name.equals("") && name.startsWith("/")) {
            path = name;
        } else if (name != null && !name.equals("") && dir != null) {
            path = dir + "/" + name;
        } else if (dir != null && new File(dir).isFile()) {
            path = dir;
        } else if (data.getData() != null && data.getData().getPath() != null) {
            path = data.getData().getPath();
        } else {
            return;
        }
        File src = new File(path);
        // The explorer starts in this folder next time.
        if (src.getParent() != null) currentPath = src.getParent();
        if (!src.isFile()) {
            showMessage(getString(R.string.rec_error_instalacion_motor), true);
            return;
        }
        if (fileHelper.installEngineFile(path)) {
            // Rescanned, so the new file appears in the lists at once.
            scanEngines();
            showMessage(getString(R.string.rec_motor) + ": " + src.getName(), true);
        } else {
            showMessage(getString(R.string.rec_error_instalacion_motor), true);
        }
    }

    // ----------------------------------------------------------------- engine dialogs

    /** Main menu 3: choose the slot (first or second engine), then the engine to load in it. */
    static void showEngineSlotChoice(PrincipalActivity a) {
        String none = "(" + a.getString(R.string.rec_motor_no_activo) + ")";
        CharSequence[] slots = {
                "1: " + (a.engine1Name.equals("") ? none : a.engine1Name),
                "2: " + (a.engine2Name.equals("") ? none : a.engine2Name)};
        AlertDialog.Builder b = new AlertDialog.Builder(a);
        b.setTitle(a.getString(R.string.rec_motor));
        b.setItems(slots, new EngineSlotClickListener(a));
        b.setNegativeButton(android.R.string.cancel, new DismissDialogListener4(a));
        b.create().show();
    }

    /** Main menu 4: the list of engines to configure. */
    static void showEngineSettingsList(PrincipalActivity a) {
        a.scanEngines();
        // With no engines there is a toast and no list.
        if (a.knownEngines.size() == 0) {
            a.showMessage(a.getString(R.string.rec_motor_no_instalado), true);
            return;
        }
        CharSequence[] names = a.knownEngines.toArray(new CharSequence[0]);
        AlertDialog.Builder b = new AlertDialog.Builder(a);
        b.setTitle(a.getString(R.string.rec_motor));
        b.setItems(names, new EngineChoiceClickListener(a, names));
        b.setNegativeButton(android.R.string.cancel, new DismissDialogListener4(a));
        b.create().show();
    }

    /** Main menu 5: the list of installed engines to uninstall. */
    static void showUninstallEngineList(PrincipalActivity a) {
        a.scanEngines();
        if (a.installedEngines.size() == 0) {
            a.showMessage(a.getString(R.string.rec_motor_no_instalado), true);
            return;
        }
        CharSequence[] names = a.installedEngines.toArray(new CharSequence[0]);
        AlertDialog.Builder b = new AlertDialog.Builder(a);
        b.setTitle(a.getString(R.string.rec_desinstalar_motor));
        b.setItems(names, new SelectEngineClickListener(a, names));
        b.setNegativeButton(android.R.string.cancel, new DismissDialogListener4(a));
        b.create().show();
    }

    /** Uninstall request: asks for confirmation, whose OK uninstalls. */
    static void confirmUninstallEngine(PrincipalActivity a, String name) {
        AlertDialog.Builder b = new AlertDialog.Builder(a);
        b.setTitle(a.getString(R.string.rec_desinstalar_motor));
        b.setMessage(name);
        b.setPositiveButton(android.R.string.ok, new UninstallEngineListener(a, name));
        b.setNegativeButton(android.R.string.cancel, new CancelDialogListener2(a));
        b.create().show();
    }

    /** Load/unload dialog for one slot (EngineOptionClickListener). */
    void showEngineSlotDialog(int slot) {
        scanEngines();
        ArrayList<String> all = engineOptionList();
        // The index of the last library entry; the options after it are user engines.
        int limit = all.size() - userEngines.size() - 1;
        CharSequence[] names = all.toArray(new CharSequence[0]);
        // names keep the real entries for the listener; only the shown copy replaces entry 0 with
        // "(not active)".
        CharSequence[] shown = all.toArray(new CharSequence[0]);
        shown[0] = "(" + getString(R.string.rec_motor_no_activo) + ")";
        String current = slot == 1 ? engine1Name : engine2Name;
        // An empty slot, or an engine no longer listed, checks entry 0.
        int checked = current.equals("") ? 0 : Math.max(0, all.indexOf(current));
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(getString(R.string.rec_motor) + " " + slot);
        b.setSingleChoiceItems(shown, checked, new EngineOptionClickListener(this, slot, names, limit));
        b.setNegativeButton(android.R.string.cancel, new DismissDialogListener4(this));
        b.create().show();
    }

    /**
     * Before the settings dialog of an engine that has none stored: the slot's current
     * configuration (or the default) becomes the dialog's starting values.
     */
    static void setPendingEngineConfig(PrincipalActivity a, String firstConfig, String middle, String secondConfig) {
        String cfg = DEFAULT_ENGINE_CONFIG;
        // The first config holding "|" wins, then the second, else the default.
        if (firstConfig != null && firstConfig.contains("|")) cfg = firstConfig;
        else if (secondConfig != null && secondConfig.contains("|")) cfg = secondConfig;
        a.pendingEngineConfig = cfg;
    }

    /** The settings dialog of one engine: hash and threads spinners. */
    static void selectEngine(PrincipalActivity a, String name, String gid, int mode) {
        // Mode 1 is a pick from a list: it is confirmed first, and the confirmation opens this
        // dialog again in mode 0.
        if (mode == 1) {
            // a pick from a list is confirmed first (ConfirmEngineClickListener, mode 0)
            new AlertDialog.Builder(a).setTitle(name).setMessage(a.enginePathFor(name))
                    .setPositiveButton(android.R.string.ok, new ConfirmEngineClickListener(a, name, gid))
                    .setNegativeButton(android.R.string.cancel, new ResetSelectionClickListener(a)).create().show();
            return;
        }
        String cfg = DEFAULT_ENGINE_CONFIG;
        // A stored config wins over the pending one; with neither, the default is used.
        if (a.engineSettings != null && a.engineSettings.contains(name)) {
            cfg = a.engineSettings.getString(name, DEFAULT_ENGINE_CONFIG);
        } else if (a.pendingEngineConfig != null) {
            cfg = a.pendingEngineConfig;
        }
        String[] parts = cfg.split("\\|");
        LinearLayout layout = new LinearLayout(a);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(24, 16, 24, 16);
        TextView hashLabel = new TextView(a);
        hashLabel.setText("Hash (MB)");
        Spinner hashSpinner = new Spinner(a);
        ArrayAdapter<String> hashAdapter = new ArrayAdapter<String>(a, android.R.layout.simple_spinner_item, ENGINE_HASH_VALUES);
        hashAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        hashSpinner.setAdapter(hashAdapter);
        // A value not in the list selects index 0, which is 16 MB or 1 thread.
        int hashIndex = indexOfValue(ENGINE_HASH_VALUES, parts.length > 0 ? parts[0] : "");
        // false: the selection is set without animation.
        hashSpinner.setSelection(hashIndex, false);
        hashSpinner.setOnItemSelectedListener(new EngineSpinnerSelectedListener(a, name, hashIndex, hashSpinner));
        TextView threadsLabel = new TextView(a);
        threadsLabel.setText("Threads");
        Spinner threadsSpinner = new Spinner(a);
        ArrayAdapter<String> threadsAdapter = new ArrayAdapter<String>(a, android.R.layout.simple_spinner_item, ENGINE_THREAD_VALUES);
        threadsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        threadsSpinner.setAdapter(threadsAdapter);
        int threadsIndex = indexOfValue(ENGINE_THREAD_VALUES, parts.length > 1 ? parts[1] : "");
        threadsSpinner.setSelection(threadsIndex, false);
        threadsSpinner.setOnItemSelectedListener(new EngineSpinnerSelectedListener(a, name, threadsIndex, threadsSpinner));
        layout.addView(hashLabel);
        layout.addView(hashSpinner);
        layout.addView(threadsLabel);
        layout.addView(threadsSpinner);
        AlertDialog.Builder b = new AlertDialog.Builder(a);
        b.setTitle(name);
        b.setView(layout);
        b.setPositiveButton(android.R.string.ok, new SaveEngineSelectionListener(a, name, hashSpinner, threadsSpinner));
        b.setNegativeButton(android.R.string.cancel, new ResetSelectionClickListener(a));
        b.create().show();
    }

    static int indexOfValue(String[] values, String v) {
        for (int i = 0; i < values.length; i++) {
            // The value is trimmed before the comparison; no match gives 0.
            if (values[i].equals(v.trim())) return i;
        }
        return 0;
    }

    static int[] engineConfigValues(PrincipalActivity a, String name) {
        String cfg = DEFAULT_ENGINE_CONFIG;
        if (a.engineSettings != null) cfg = a.engineSettings.getString(name, DEFAULT_ENGINE_CONFIG);
        int hash = 16;
        int threads = 1;
        try {
            String[] parts = cfg.split("\\|");
            // A stored value that cannot be read gives 16 MB and 1 thread.
            hash = Integer.parseInt(parts[0].trim());
            if (parts.length > 1) threads = Integer.parseInt(parts[1].trim());
        } catch (Exception e) {
            hash = 16;
            threads = 1;
        }
        return new int[]{hash, threads};
    }

    // ----------------------------------------------------------------- checks

    static boolean isAbiSupported(String abi) {
        // SUPPORTED_ABIS exists from Lollipop; older devices report at most two ABIs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.SUPPORTED_ABIS != null) {
            for (String s : Build.SUPPORTED_ABIS) {
                if (abi.equals(s)) return true;
            }
            return false;
        }
        return abi.equals(Build.CPU_ABI) || abi.equals(Build.CPU_ABI2);
    }

    /** OEX engine: its copy must be in the engines directory. */
    static boolean isEngineAvailable(PrincipalActivity a, String name) {
        String file = a.primaryEngineFiles.get(name);
        // A listed OEX engine is usable only while its copy is a file in the engines folder.
        if (file != null && new File(a.externalEngineDir, file).isFile()) return true;
        a.showMessage(a.getString(R.string.rec_motor_no_instalado) + ": " + name, true);
        return false;
    }

    /** Pack engine: the pack app must still be installed with the engine file. */
    static boolean isLibraryEngineAvailable(PrincipalActivity a, String name) {
        String path = a.libraryEnginePaths.get(name);
        // The path points into the pack app, so it vanishes when the app is removed.
        if (path != null && new File(path).isFile()) return true;
        a.showMessage(a.getString(R.string.rec_motor_no_instalado) + ": " + name + "\n"
                + a.getString(R.string.rec_abre_app_playstore), true);
        return false;
    }

    /** Free memory must hold the engine's hash table plus a margin. */
    static boolean hasEnoughMemory(PrincipalActivity a, String name) {
        int hash = engineConfigValues(a, name)[0];
        try {
            ActivityManager am = (ActivityManager) a.getSystemService(ACTIVITY_SERVICE);
            // Any missing information allows the load rather than blocking it.
            if (am == null) return true;
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            if (mi.availMem <= 0) return true;
            // The free memory in MB must cover the hash plus 16. For example, a 256 MB hash with
            // 200 MB free is refused.
            return mi.availMem / (1024L * 1024L) >= hash + 16;
        } catch (Exception e) {
            return true;
        }
    }

    /** Every loaded engine that is not searching answers readyok. */
    static boolean isEngineReady(PrincipalActivity a) {
        UciEngine[] engines = {a.firstEngineActive ? a.firstEngine : null, a.secondEngineActive ? a.secondEngine : null};
        for (UciEngine u : engines) {
            // A searching engine is not asked; only idle loaded engines are tested.
            if (u == null || u.searching) continue;
            String r = u.isReady();
            // A reply starting with "0|" counts as ready; one failure fails the whole check.
            u.ready = r.startsWith("0|");
            if (!u.ready) return false;
        }
        return true;
    }

    // ----------------------------------------------------------------- slots

    /**
     * Loads engine name into slot (1 or 2): starts the process, UCI handshake, the settings
     * "hash|threads", MultiPV and Syzygy path, then isready. index is the entry in the options list
     * and limit the index of its last library entry.
     */
    static void activateEngine(PrincipalActivity a, String name, int slot, int index, int limit) {
        // Any slot awaiting a load is cleared first.
        a.pendingEngineSlot = -1;
        if (slot != 1 && slot != 2) return;
        UciEngine old = slot == 1 ? a.firstEngine : a.secondEngine;
        // The old engine's search is stopped and its process ended before the slot is reused.
        if (old != null) {
            a.stopSearchAndWait(old);
            old.quit();
            old.close();
        }
        a.clearSlot(slot);
        String path = a.enginePathFor(name);
        UciEngine u = new UciEngine(a);
        u.enginePath = path;
        // The process must start and answer "uci" with "uciok" in any case; otherwise it is
        // closed.
        String r = u.start() ? u.sendAndRead("uci") : null;
        if (r == null || !r.toLowerCase(Locale.ENGLISH).contains("uciok")) {
            u.close();
            // an engine file that does not run can be uninstalled from here (ConfirmRemoveEngineListener)
            AlertDialog.Builder b = new AlertDialog.Builder(a).setTitle(name)
                    .setMessage(a.getString(R.string.rec_error_instalacion_motor)).setNegativeButton(android.R.string.cancel, new CancelDialogListener2(a));
            // Only an installed engine can be uninstalled from here; the bundled one gets only
            // cancel.
            if (a.installedEngines.indexOf(name) >= 0) b.setPositiveButton(R.string.rec_desinstalar_motor, new ConfirmRemoveEngineListener(a, name));
            b.create().show();
            return;
        }
        int[] cfg = engineConfigValues(a, name);
        u.setHash(cfg[0]);
        u.setThreads(cfg[1]);
        // MultiPV is clamped to 1 to 3, the lines the view can show.
        u.setMultiPv(Math.max(1, Math.min(3, a.engineLineCount)));
        String syzygy = PreferenceManager.getDefaultSharedPreferences(a).getString("cla_DirAlternoSyzygy", "");
        // setSyzygyPath is sent only when the preference is set.
        if (syzygy != null && !syzygy.trim().equals("")) u.setSyzygyPath(syzygy.trim());
        u.send("ucinewgame");
        // "ucinewgame" is sent before the ready test.
        u.ready = u.isReady().startsWith("0|");
        String cfgText = cfg[0] + "|" + cfg[1];
        if (slot == 1) {
            a.firstEngine = u;
            a.firstEngineActive = true;
            a.engine1Name = name;
            a.engine1ListIndex = index;
            a.engine1Config = cfgText;
            a.firstEngineIndex = a.installedEngines.indexOf(name);
            a.config.lastEngine = name;
            // Only slot 1's engine is remembered for the next start.
            SharedPreferences.Editor ed = a.preferencesEditor != null ? a.preferencesEditor
                    : PreferenceManager.getDefaultSharedPreferences(a).edit();
            ed.putString("cla_MotorElegido", name);
            ed.commit();
        } else {
            a.secondEngine = u;
            a.secondEngineActive = true;
            a.engine2Name = name;
            a.engine2ListIndex = index;
            a.engine2Config = cfgText;
            a.secondEngineIndex = a.installedEngines.indexOf(name);
        }
        // Posted, so the slot's text view shows "slot: name" once this call returns.
        a.engineHandler.post(new DelayedActionRunnable2(a, "" + slot, slot + ": " + name, 0));
    }

    /** Marks a slot empty (the engine object itself is stopped by the caller). */
    void clearSlot(int slot) {
        if (slot == 1) {
            firstEngineActive = false;
            engine1Name = "";
            engine1ListIndex = 0;
            firstEngineIndex = -1;
        } else {
            secondEngineActive = false;
            engine2Name = "";
            engine2ListIndex = 0;
            secondEngineIndex = -1;
        }
        // A slot that played a colour in a match loses that role.
        if (whiteEngineSlot == slot) whiteEngineSlot = -1;
        if (blackEngineSlot == slot) blackEngineSlot = -1;
    }

    UciEngine engineOfSlot(int slot) {
        if (slot == 1) return firstEngineActive ? firstEngine : null;
        if (slot == 2) return secondEngineActive ? secondEngine : null;
        return null;
    }

    int firstLoadedSlot() {
        if (firstEngineActive && firstEngine != null) return 1;
        if (secondEngineActive && secondEngine != null) return 2;
        return 0;
    }

    /** Stops a search and waits (bounded) until its reader thread has seen bestmove. */
    void stopSearchAndWait(UciEngine u) {
        if (u == null) return;
        // Only a searching engine is sent stop.
        if (u.searching) u.stopSearch();
        // The reader thread ends on bestmove; a new search must not share the stream with it.
        Thread t = u.outputThread;
        // The join is skipped on the reader thread itself, which cannot wait for its own end.
        if (t != null && t.isAlive() && t != Thread.currentThread()) {
            try {
                // Waits at most 2 seconds.
                t.join(2000);
            } catch (InterruptedException e) {
                // The interrupt flag is set again for the caller.
                Thread.currentThread().interrupt();
            }
        }
        // Marked idle even if the thread outlived the wait.
        u.searching = false;
    }

    /** Stops the searches of both slots; the engine processes stay loaded. */
    void stopEngines() {
        // Cleared before the stops, so output from the stopping engines is dropped by onLine.
        searchPurpose = SEARCH_NONE;
        pendingBestMove = null;
        matchMovePending = false;
        // false: a task already running is allowed to finish.
        if (engineTask != null) engineTask.cancel(false);
        stopSearchAndWait(firstEngine);
        stopSearchAndWait(secondEngine);
        analyzing = false;
        autoAnalysis = false;
        engineThinking = false;
        // The "A" analysis mark is cleared only if it is showing.
        if (analysisLabel != null && analysisLabel.getText().toString().equals("A")) analysisLabel.setText("");
    }

    /** Ends the engine processes (activity finishing). */
    void releaseEngines() {
        // From here onLine, engineAfterMove and handleEngineMove ignore everything.
        engineClosing = true;
        stopEngines();
        engineMatchRunning = false;
        playingEngine = false;
        if (firstEngine != null) {
            // Only active engines are sent quit, but every engine object is closed.
            if (firstEngineActive) firstEngine.quit();
            firstEngine.close();
        }
        if (secondEngine != null) {
            if (secondEngineActive) secondEngine.quit();
            secondEngine.close();
        }
        firstEngineActive = false;
        secondEngineActive = false;
    }

    // ----------------------------------------------------------------- analysis

    /** Starts or stops infinite analysis of the board position. */
    void toggleAnalysis() {
        // A second press stops the analysis.
        if (analyzing) {
            stopEngines();
            return;
        }
        int slot = firstLoadedSlot();
        if (slot == 0) {
            Toast.makeText(this, getString(R.string.rec_motor_no_activo), Toast.LENGTH_SHORT).show();
            return;
        }
        // Stops any match or engine game search first.
        stopEngines();
        engineMatchRunning = false;
        readEnginePreferences();
        analyzing = true;
        // The "A" mark means analysis is on; stopEngines clears it.
        if (analysisLabel != null) analysisLabel.setText("A");
        startInfiniteAnalysis(slot);
    }

    void startInfiniteAnalysis(int slot) {
        // Needs a full six-field FEN.
        if (currentFen == null || currentFen.trim().split(" ").length < 6) return;
        resetEngineOutput();
        // Slot, position and purpose are set before the task starts, so onLine sends the output to
        // the analysis.
        searchSlot = slot;
        searchFen = currentFen;
        engineWatchedFen = currentFen;
        searchPurpose = SEARCH_ANALYSIS;
        // Starts the position watch that notices later board changes.
        watchEnginePosition();
        // The engine is driven from a background thread so the UI thread never waits on it.
        new EngineResetTask(this, (byte) 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{Integer.valueOf(slot)});
    }

    /**
     * Called after the board position changed (a move on the board, a step in the game): analysis
     * restarts on the new position, and in a game against the engine it is the engine's turn.
     */
    void engineAfterMove() {
        if (engineClosing) return;
        if (engineMatchRunning) {
            // the next engine of the match moves (after an engine or a book move)
            if (!engineThinking && !matchMovePending) {
                // At most one match step is queued, 200 ms later.
                matchMovePending = true;
                engineHandler.postDelayed(new ContinueRunnable(this), 200);
            }
            return;
        }
        if (playingEngine && engineActive && !gameOver) {
            // In a game against the engine, the engine moves only on its turn and when it is not
            // already thinking.
            if (isEngineTurn() && !engineThinking) {
                int slot = firstLoadedSlot();
                if (slot != 0) requestEngineMove(slot);
            }
            return;
        }
        if (analyzing) {
            // The slot already searching is kept; otherwise the first loaded one.
            int slot = searchSlot != 0 && engineOfSlot(searchSlot) != null ? searchSlot : firstLoadedSlot();
            // NONE before the stop, so the old position's output is dropped.
            searchPurpose = SEARCH_NONE;
            stopSearchAndWait(engineOfSlot(slot));
            // No engine left: analysis ends.
            if (slot == 0) {
                analyzing = false;
                return;
            }
            startInfiniteAnalysis(slot);
        }
    }

    /** Increase/DecreaseClickListener (-102/-101): new MultiPV line count, analysis restarted. */
    static void applyEngineLineCount(PrincipalActivity a, int code) {
        if (code != -101 && code != -102) return;
        // The listeners changed the count; it is kept within 1 to 3 here.
        if (a.engineLineCount < 1) a.engineLineCount = 1;
        if (a.engineLineCount > 3) a.engineLineCount = 3;
        boolean wasAnalyzing = a.analyzing;
        int slot = a.searchSlot != 0 && a.engineOfSlot(a.searchSlot) != null ? a.searchSlot : a.firstLoadedSlot();
        if (wasAnalyzing) {
            // The running analysis is stopped first, so the new MultiPV is sent to an idle engine.
            a.searchPurpose = SEARCH_NONE;
            a.stopSearchAndWait(a.engineOfSlot(slot));
        }
        // Searching engines are left alone.
        if (a.firstEngineActive && a.firstEngine != null && !a.firstEngine.searching) a.firstEngine.setMultiPv(a.engineLineCount);
        if (a.secondEngineActive && a.secondEngine != null && !a.secondEngine.searching) a.secondEngine.setMultiPv(a.engineLineCount);
        if (wasAnalyzing && slot != 0) a.startInfiniteAnalysis(slot);
    }

    void resetEngineOutput() {
        lastEngineLine = "";
        // Under the same lock as parseInfoLine, so a half-built line list is never cleared.
        synchronized (pvTexts) {
            analysisLines.clear();
            analysisEvals.clear();
            analysisArrows.clear();
            for (int i = 0; i < 3; i++) {
                pvTexts[i] = null;
                pvScores[i] = null;
                pvArrows[i] = null;
            }
        }
    }

    // ----------------------------------------------------------------- engine output

    /** EngineListener: a "score" info line or the bestmove line, on the engine reader thread. */
    public void onLine(String line) {
        if (line == null) return;
        // Repeated lines in a row are dropped.
        line = line.trim();
        // A line equal to the one before it in this search adds nothing and is dropped.
        if (line.equals("") || line.equals(lastEngineLine)) return;
        lastEngineLine = line;
        // Read once, so a change during this call cannot split its routing.
        int purpose = searchPurpose;
        // Output of stopped searches, or after closing, is ignored.
        if (purpose == SEARCH_NONE || engineClosing) return;
        if (line.startsWith("bestmove")) {
            String[] t = line.split("\\s+");
            // "bestmove" alone gives "".
            pendingBestMove = t.length > 1 ? t[1] : "";
            // The purpose is kept with the move; the posted runnable handles both on the UI
            // thread.
            pendingBestMovePurpose = purpose;
            engineHandler.post(new ContinueRunnable(this));
            return;
        }
        // Other lines (id, option, readyok) are ignored.
        if (line.startsWith("info")) parseInfoLine(line, purpose);
    }

    void parseInfoLine(String line, int purpose) {
        String[] t = line.split("\\s+");
        int depth = -1;
        int multipv = 1;
        String scoreType = null;
        int score = 0;
        ArrayList<String> pv = new ArrayList<String>();
        // Only depth, multipv, score and pv are read; other words are skipped.
        for (int i = 1; i < t.length; i++) {
            try {
                if (t[i].equals("depth") && i + 1 < t.length) {
                    depth = Integer.parseInt(t[++i]);
                } else if (t[i].equals("multipv") && i + 1 < t.length) {
                    multipv = Integer.parseInt(t[++i]);
                } else if (t[i].equals("score") && i + 2 < t.length) {
                    scoreType = t[i + 1];
                    // The score type (cp or mate) and its value. A bound word that follows is then
                    // skipped as unknown.
                    score = Integer.parseInt(t[i + 2]);
                    i += 2;
                } else if (t[i].equals("pv")) {
                    // pv takes the rest of the line.
                    for (int j = i + 1; j < t.length; j++) pv.add(t[j]);
                    break;
                }
            } catch (NumberFormatException e) {
                // A number that cannot be read drops the whole line.
                return;
            }
        }
        // Lines without a score, or beyond MultiPV 3, are dropped.
        if (scoreType == null || multipv < 1 || multipv > 3) return;
        // Scores are reported for the side to move; they are shown from White's side.
        boolean blackToMove = searchFen != null && searchFen.split(" ").length > 1 && searchFen.split(" ")[1].equals("b");
        // Scores are turned to White's side. For example, Black to move with cp 35 gives -35,
        // shown "-0.35".
        int white = blackToMove ? -score : score;
        String scoreText;
        int bar;
        if (scoreType.equals("mate")) {
            scoreText = "#" + white;
            // The bar is full for a White mate and empty for a Black one.
            bar = white > 0 ? 100 : 0;
        } else {
            scoreText = String.format(Locale.US, "%+.2f", white / 100.0);
            // The bar is 50 + white / 20, clamped to 0 to 100. For example, +2.00 (200) gives 60
            // and +10.00 gives 100.
            bar = 50 + Math.max(-50, Math.min(50, white / 20));
        }
        StringBuilder moves = new StringBuilder();
        // At most ten moves of the line are shown.
        for (int i = 0; i < pv.size() && i < 10; i++) {
            if (i > 0) moves.append(' ');
            moves.append(pv.get(i));
        }
        // For example, "+0.35 (18) e2e4 e7e5".
        String lineText = scoreText + (depth >= 0 ? " (" + depth + ") " : " ") + moves;
        String text;
        String output;
        ArrayList arrows = new ArrayList();
        synchronized (pvTexts) {
            pvTexts[multipv - 1] = lineText;
            pvScores[multipv - 1] = scoreText;
            pvArrows[multipv - 1] = pv.size() > 0 ? uciToArrow(pv.get(0)) : "";
            analysisLines.clear();
            analysisEvals.clear();
            analysisArrows.clear();
            StringBuilder sb = new StringBuilder();
            // Lines are gathered up to engineLineCount, skipping any that have not arrived yet.
            for (int i = 0; i < Math.min(3, Math.max(1, engineLineCount)); i++) {
                if (pvTexts[i] == null) continue;
                analysisLines.add(pvTexts[i]);
                analysisEvals.add(pvScores[i]);
                analysisArrows.add(pvArrows[i]);
                // Only the first arrowCount lines get arrows.
                if (arrows.size() < arrowCount) arrows.add(pvArrows[i]);
                if (sb.length() > 0) sb.append('\n');
                sb.append(pvTexts[i]);
            }
            text = sb.toString();
            analysisText = text;
        }
        // Only the first line drives the evaluation label and bar.
        if (multipv == 1) {
            lastScoreText = scoreText;
            lastScoreBar = bar;
        }
        String engineName = searchSlot == 2 ? engine2Name : engine1Name;
        output = engineName + (depth >= 0 ? "  depth " + depth : "") + "  " + lastScoreText;
        // Evaluation searches update no views here; handleBestMove shows their result.
        if (purpose == SEARCH_ANALYSIS || purpose == SEARCH_MOVE) {
            if (engineLineView != null && engineOutputView != null) {
                engineHandler.post(new ShowTextRunnable(this, purpose == SEARCH_ANALYSIS, text, arrows, output));
            }
            engineViewDirty = true;
            // The flag and the post let runPendingAction redraw the evaluation on the UI thread.
            engineHandler.post(new ContinueRunnable(this));
        }
    }

    /** "e2e4" to the board's arrow form "fromRank,fromFile,toRank,toFile" (rank 0 = rank 1). */
    static String uciToArrow(String m) {
        if (m == null || m.length() < 4) return "";
        int ff = m.charAt(0) - 'a';
        int fr = m.charAt(1) - '1';
        int tf = m.charAt(2) - 'a';
        int tr = m.charAt(3) - '1';
        // Anything off the board gives "". For example, "e2e4" gives "1,4,3,4".
        if (ff < 0 || ff > 7 || fr < 0 || fr > 7 || tf < 0 || tf > 7 || tr < 0 || tr > 7) return "";
        return fr + "," + ff + "," + tr + "," + tf;
    }

    /** Pending engine results and actions, on the UI thread (ContinueRunnable, DelayedStartRunnable). */
    void runPendingAction() {
        // Only the position watch's own run (due now) frees it; other ContinueRunnables leave it.
        if (engineWatchPosted && android.os.SystemClock.uptimeMillis() >= engineWatchDue) engineWatchPosted = false;
        // The position is checked first, so a move made since the last tick is handled before
        // stale results.
        checkEnginePosition();
        if (engineViewDirty) {
            engineViewDirty = false;
            showEngineEvaluation();
        }
        // Read and cleared before handling, so each answer is used once.
        String best = pendingBestMove;
        if (best != null) {
            pendingBestMove = null;
            handleBestMove(best, pendingBestMovePurpose);
        }
        if (matchMovePending) {
            matchMovePending = false;
            nextMatchMove();
        }
        // Read and reset, so the action runs once.
        int action = pendingAction;
        pendingAction = 0;
        if (action == 26) startEngineGame();
    }

    /**
     * While analysis, a game against the engine or a match runs, a change of the board position
     * (a move on the board, a step in the game) is noticed here and handed to engineAfterMove.
     */
    void checkEnginePosition() {
        // The watch stops itself when no engine mode is on.
        if (!analyzing && !playingEngine && !engineMatchRunning) return;
        if (currentFen != null && !currentFen.equals(engineWatchedFen)) {
            engineWatchedFen = currentFen;
            engineAfterMove();
        }
        // Re-armed every time, so the check repeats about every 300 ms while a mode is on.
        watchEnginePosition();
    }

    void watchEnginePosition() {
        // Only one watch post is outstanding at a time.
        if (engineWatchPosted || engineClosing) return;
        engineWatchPosted = true;
        // The due time lets runPendingAction tell its own run apart from other ContinueRunnables.
        engineWatchDue = android.os.SystemClock.uptimeMillis() + 300;
        engineHandler.postDelayed(new ContinueRunnable(this), 300);
    }

    void showEngineEvaluation() {
        evalText = lastScoreText;
        if (evalLabel != null) evalLabel.setText(evalText);
        // setupEngines creates a ProgressBar only when no bar existed; the screen's plain View
        // gets a drawable.
        if (evalBar instanceof ProgressBar) {
            ((ProgressBar) evalBar).setMax(100);
            ((ProgressBar) evalBar).setProgress(lastScoreBar);
        } else if (evalBar != null) {
            // White's share of the bar (from the left), over a black background
            if (evalBarLevel == null) {
                // The white layer is clipped from the left over a dark grey background.
                evalBarLevel = new ClipDrawable(new ColorDrawable(Color.WHITE), Gravity.LEFT, ClipDrawable.HORIZONTAL);
                evalBar.setBackground(new LayerDrawable(new Drawable[]{new ColorDrawable(Color.DKGRAY), evalBarLevel}));
            }
            // ClipDrawable levels run 0 to 10000, so bar 60 gives 6000, 60% white.
            evalBarLevel.setLevel(lastScoreBar * 100);
            evalBar.invalidate();
        }
    }

    void handleBestMove(String move, int purpose) {
        if (purpose == SEARCH_EVAL) {
            // The answer is stored for the ply that was searched.
            if (evalPly >= 0) storeEvaluation(evalPly, move);
            showEngineEvaluation();
            // The purpose is cleared only if no new search has started.
            if (searchPurpose == SEARCH_EVAL) searchPurpose = SEARCH_NONE;
            // Auto-analysis goes on with the next ply.
            if (autoAnalysis) nextPlyEvaluation(evalPly + 1);
            return;
        }
        if (purpose == SEARCH_MOVE) {
            if (searchPurpose == SEARCH_MOVE) searchPurpose = SEARCH_NONE;
            // The answer belongs to a position the board has left.
            if (currentFen == null || !currentFen.equals(searchFen)) {
                // the board moved on while the engine thought: the answer is stale
                engineThinking = false;
                engineAfterMove();
                return;
            }
            // Posted with the slot and position it was searched for, so a late change can still be
            // noticed.
            engineHandler.post(new DelayedActionRunnable(this, move, searchSlot, searchFen));
        }
    }

    /**
     * Plays an engine's answer ("bestmove e2e4 ..." or "e2e4") for engine engineNo in a game
     * against the engine or an engine match, then hands the turn on.
     */
    void handleEngineMove(String text, int engineNo) {
        engineThinking = false;
        if (engineClosing) return;
        // The skip flag swallows one answer only.
        if (skipNextEngineUpdate) {
            skipNextEngineUpdate = false;
            return;
        }
        if (!playingEngine && !engineMatchRunning) return;
        String move = text == null ? "" : text.trim();
        if (move.startsWith("bestmove")) {
            String[] t = move.split("\\s+");
            // For example, "bestmove e2e4 ponder e7e5" gives "e2e4".
            move = t.length > 1 ? t[1] : "";
        }
        // "(none)" and "0000" are the engines' way of saying there is no move.
        if (move.equals("") || move.equals("(none)") || move.equals("0000")) {
            // no legal move: the game is over
            engineMatchRunning = false;
            return;
        }
        // An illegal answer stops the match and shows the move with "?".
        if (!playEngineMove(move)) {
            engineMatchRunning = false;
            showMessage(getString(R.string.rec_motor) + ": " + move + " ?", true);
            return;
        }
        // The watch must not treat the engine's own move as a user move.
        engineWatchedFen = currentFen;
        engineAfterMove();
    }

    /** Plays a UCI move through the board's own move path. */
    boolean playEngineMove(String uci) {
        if (uci == null || uci.length() < 4 || boardView == null) return false;
        int ff = uci.charAt(0) - 'a';
        int fr = uci.charAt(1) - '1';
        int tf = uci.charAt(2) - 'a';
        int tr = uci.charAt(3) - '1';
        // A UCI move outside a1 to h8 is refused.
        if (ff < 0 || ff > 7 || fr < 0 || fr > 7 || tf < 0 || tf > 7 || tr < 0 || tr > 7) return false;
        String piece = boardView.board[fr][ff];
        if (piece == null || piece.equals("v")) return false;
        // The fifth character is the promotion letter.
        enginePromotionPiece = uci.length() > 4 ? uci.substring(4, 5) : "";
        // isLegalMove checks that this piece is on the activity's rank-8-first board at row 7 -
        // fr.
        if (!isLegalMove(piece, 7 - fr, ff, 7 - tr, tf)) {
            enginePromotionPiece = "";
            return false;
        }
        if (!makeMove(this, piece, 7 - tr, tf)) {
            enginePromotionPiece = "";
            return false;
        }
        // The moves after the position the move was played from are dropped, as for a board move.
        int ply = plyOfFen(currentFen);
        if (ply >= 0 && ply <= moveList.size() - 1) {
            for (int k = moveList.size() - 1; k >= ply; k--) moveList.remove(k);
        }
        // The engine's promotion is answered at once with its "qrbn" index (e7e8n gives 3). The
        // posted dialog then finds nothing pending.
        if (promotionPending && !enginePromotionPiece.equals("")) {
            int item = "qrbn".indexOf(enginePromotionPiece.toLowerCase(Locale.US));
            new PromotionPieceListener(this).onClick(null, item < 0 ? 0 : item);
        }
        enginePromotionPiece = "";
        // Recorded like a board move: history, text, redraw.
        onMoveMade(this);
        return true;
    }

    static int plyOfFen(String fen) {
        try {
            String[] f = fen.split(" ");
            int n = Integer.parseInt(f[5]);
            // The ply from the move number. For example, "w … 1" gives 0, "b … 1" gives 1 and "w …
            // 2" gives 2.
            return f[1].equals("w") ? n * 2 - 2 : n * 2 - 1;
        } catch (Exception e) {
            return -1;
        }
    }

    boolean isWhiteToMove() {
        // False for a missing or short FEN.
        return currentFen != null && currentFen.split(" ").length > 1 && currentFen.split(" ")[1].equals("w");
    }

    boolean isEngineTurn() {
        boolean white = isWhiteToMove();
        // True when the side to move is the one the engine plays.
        return (white && engineForWhite) || (!white && engineForBlack);
    }

    // ----------------------------------------------------------------- engine moves

    static int levelDepth(int level) {
        switch (level) {
            case 1: return 1;
            case 2: return 2;
            case 3: return 3;
            case 4: return 5;
            case 5: return 7;
            case 6: return 9;
            // Levels 1 to 6 search to fixed depths (1, 2, 3, 5, 7, 9); 7 to 15 return -1, meaning
            // a move time.
            default: return level >= 7 && level <= 15 ? -1 : 1;
        }
    }

    static int levelMoveTime(int level) {
        int[] ms = {20, 50, 100, 500, 1000, 2000, 5000, 10000, 15000};
        // Levels 7 to 15 map to 20 ms up to 15000 ms; level 10 is 500 ms.
        return level >= 7 && level <= 15 ? ms[level - 7] : -1;
    }

    /** The engine in slot plays the side to move: a book move or an EngineAnalysisTask search. */
    void requestEngineMove(int slot) {
        UciEngine u = engineOfSlot(slot);
        if (u == null) return;
        // NONE during the stop, so the old search's output is not taken as this move.
        searchPurpose = SEARCH_NONE;
        stopSearchAndWait(u);
        resetEngineOutput();
        // The playing level is read again for each move.
        analysisLevel = engineLevelPreference("cla_NivelJugadas", 11);
        searchSlot = slot;
        searchFen = currentFen;
        searchPurpose = SEARCH_MOVE;
        // Until the answer, engineAfterMove does not ask again.
        engineThinking = true;
        engineWatchedFen = currentFen;
        watchEnginePosition();
        // Posted so the book is asked first for this ply; engine number 0 or 1 comes from the
        // slot.
        engineHandler.post(new ReloadBookRunnable(this, plyOfFen(currentFen), slot == 2 ? 1 : 0));
    }

    /** EngineInstallTask (background): evaluates fen for ply with the loaded engine. */
    boolean evaluatePly(int ply, String fen) {
        int slot = firstLoadedSlot();
        UciEngine u = engineOfSlot(slot);
        if (u == null) return false;
        searchPurpose = SEARCH_NONE;
        stopSearchAndWait(u);
        resetEngineOutput();
        // The evaluation level has its own setting, default 10.
        int level = engineLevelPreference("cla_NivelEvaluarPosicion", 10);
        evalPly = ply;
        searchSlot = slot;
        searchFen = fen;
        searchPurpose = SEARCH_EVAL;
        // A fixed depth or a move time, following the level.
        if (levelDepth(level) > 0) u.goDepth(fen, levelDepth(level));
        else u.goMoveTime(fen, levelMoveTime(level));
        u.searching = true;
        // Marked searching, and the reader thread started so onLine receives the output.
        u.startOutputReader();
        return true;
    }

    /** Main menu 6 (50 ms later): the loaded engines play on from the current position. */
    void startEngineMatch() {
        int slot = firstLoadedSlot();
        if (slot == 0) {
            engineMatchRunning = false;
            Toast.makeText(this, getString(R.string.rec_motor_no_activo), Toast.LENGTH_SHORT).show();
            return;
        }
        stopEngines();
        // A match is not a game against the user.
        playingEngine = false;
        // With two engines, slot 1 plays White and slot 2 Black; one engine plays both sides.
        if (firstEngineActive && secondEngineActive) {
            whiteEngineSlot = 1;
            blackEngineSlot = 2;
        } else {
            whiteEngineSlot = slot;
            blackEngineSlot = slot;
        }
        engineMatchRunning = true;
        nextMatchMove();
    }

    void nextMatchMove() {
        if (!engineMatchRunning || engineClosing) return;
        String[] f = currentFen == null ? new String[0] : currentFen.split(" ");
        boolean fiftyMoves = false;
        try {
            // A half-move clock of 100 or more ends the match (fifty moves).
            fiftyMoves = f.length > 4 && Integer.parseInt(f[4]) >= 100;
        } catch (NumberFormatException e) {
            fiftyMoves = false;
        }
        if (gameOver || fiftyMoves) {
            engineMatchRunning = false;
            return;
        }
        int slot = isWhiteToMove() ? whiteEngineSlot : blackEngineSlot;
        // A missing engine falls back to the first loaded one.
        if (engineOfSlot(slot) == null) slot = firstLoadedSlot();
        if (slot == 0) {
            engineMatchRunning = false;
            return;
        }
        requestEngineMove(slot);
    }

    /** The play-against-the-engine dialog (DelayedStartListener starts, ColorChoiceListener declines). */
    void showEngineGameDialog() {
        if (firstLoadedSlot() == 0) {
            Toast.makeText(this, getString(R.string.rec_motor_no_activo), Toast.LENGTH_SHORT).show();
            return;
        }
        // A remembered "yes" starts the game without the dialog; a remembered "no" does nothing.
        if (rememberedChoice == 1) {
            pendingAction = 26;
            playingEngine = true;
            runPendingAction();
            return;
        }
        if (rememberedChoice == -1) return;
        Dialog dialog = new Dialog(this);
        dialog.setTitle(getString(R.string.rec_motor));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(24, 16, 24, 16);
        TextView tv = new TextView(this);
        String name = firstEngineActive ? engine1Name : engine2Name;
        // Names the engine and the side to move, the side it will take.
        tv.setText(name + " \u2192 " + (isWhiteToMove() ? "1-0 (w)" : "0-1 (b)"));
        CheckBox cb = new CheckBox(this);
        cb.setText("\u2713");
        Button play = new Button(this);
        play.setText(android.R.string.ok);
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        play.setOnClickListener(new DelayedStartListener(this, dialog, cb));
        cancel.setOnClickListener(new ColorChoiceListener(this, cb, dialog));
        layout.addView(tv);
        layout.addView(cb);
        layout.addView(play);
        layout.addView(cancel);
        dialog.setContentView(layout);
        dialog.show();
    }

    /** pendingAction 26: the engine takes the side to move and answers the user's moves. */
    void startEngineGame() {
        int slot = firstLoadedSlot();
        if (slot == 0) {
            playingEngine = false;
            Toast.makeText(this, getString(R.string.rec_motor_no_activo), Toast.LENGTH_SHORT).show();
            return;
        }
        // Auto-play and any search stop before the game begins.
        stopAutoPlay();
        stopEngines();
        engineMatchRunning = false;
        boolean white = isWhiteToMove();
        // The engine takes the side to move, so it makes the first move at once.
        engineForWhite = white;
        engineForBlack = !white;
        engineActive = true;
        playingEngine = true;
        requestEngineMove(slot);
    }

    // ----------------------------------------------------------------- auto-play and others

    void stopAutoPlay() {
        autoPlayOn = false;
        // Removes the next queued tick.
        if (autoPlayHandler != null && autoPlayRunnable != null) autoPlayHandler.removeCallbacks(autoPlayRunnable);
    }

    /** The main screen's Engine button: stops analysis, or offers a game, a game evaluation or analysis. */
    void engineButton() {
        // During a game, a match or an evaluation the button does nothing; with analysis on or no
        // engine it toggles, which stops analysis or shows the missing-engine toast.
        if (analyzing || firstLoadedSlot() == 0 || playingEngine || engineMatchRunning || autoAnalysis) {
            if (!playingEngine && !engineMatchRunning && !autoAnalysis) toggleEngine();
            return;
        }
        new AlertDialog.Builder(this).setTitle(firstEngineActive ? engine1Name : engine2Name)
                .setPositiveButton(R.string.rec_motor_jugar, (d, w) -> showEngineGameDialog())
                .setNeutralButton(R.string.rec_motor_evaluar, new ExecuteClickListener(this))
                .setNegativeButton(R.string.rec_motor_analisis, (d, w) -> toggleEngine()).create().show();
    }

    /** ExecuteClickListener: evaluates every position of the game in turn (auto-analysis). */
    static void startGameEvaluation(PrincipalActivity a) {
        if (a.firstLoadedSlot() == 0) return;
        a.stopEngines();
        // The previous evaluation's comments, alternatives and ratings are cleared.
        a.annotations.clear();
        a.annotationKeys.clear();
        a.insertedMoves.clear();
        a.insertedMoveKeys.clear();
        a.moveRatings.clear();
        a.autoAnalysis = true;
        // Begins with the start position, ply 0.
        a.nextPlyEvaluation(0);
    }

    void nextPlyEvaluation(int ply) {
        StringBuilder sb = new StringBuilder();
        // Summary of the evaluations: ply 0 as "0", odd plies as "N." (White moved), even ones as
        // "N...". For example, ply 3 gives "2." and ply 2 gives "1...".
        for (Object k : annotations.keySet()) {
            int p = (Integer) k;
            sb.append(p == 0 ? "0" : (p + 1) / 2 + (p % 2 == 1 ? "." : "...")).append(' ').append(annotations.get(k)).append("  ");
        }
        evaluationText.setText(sb.toString().trim());
        // Past the last entry, or when closing, auto-analysis ends.
        if (ply >= positionHistory.size() || engineClosing) {
            autoAnalysis = false;
            return;
        }
        // The FEN of that history entry is searched.
        engineHandler.post(new StartEngineTaskRunnable(this, ply, ((String) positionHistory.get(ply)).split("\\|")[1]));
    }

    /** The evaluation of ply as its comment; the engine's move from it, where the game's next move differs, as an alternative. */
    void storeEvaluation(int ply, String uci) {
        Integer p = Integer.valueOf(ply), n = Integer.valueOf(ply + 1);
        // A ply's key is added once, the first time it gets a score.
        if (annotations.put(p, lastScoreText) == null) annotationKeys.add(p);
        String[] f = fenFields(searchFen);
        String[][] b = fenToArray(searchFen);
        // Rates the move that led to this position.
        rateMove(ply, f[1].equals("w"));
        // No next move, the ".." placeholder, or an answer that is not a coordinate move: no
        // alternative.
        if (ply + 1 >= positionHistory.size() || plyMove(ply + 1).startsWith(".") || !uci.matches("[a-h][1-8][a-h][1-8][qrbn]?")) return;
        int fr = '8' - uci.charAt(1), fc = uci.charAt(0) - 'a', tr = '8' - uci.charAt(3), tc = uci.charAt(2) - 'a';
        if (!legalMove(b, f, fr, fc, tr, tc)) return;
        String san = moveToSan(b, f, fr, fc, tr, tc, uci.substring(4));
        // The engine agrees with the game's move, so nothing is inserted.
        if (sanKey(san).equals(sanKey(plyMove(ply + 1)))) return;
        // Stored as "N. san" or "N... san" with the position's move number.
        if (insertedMoves.put(n, f[5] + (f[1].equals("w") ? ". " : "... ") + san) == null) insertedMoveKeys.add(n);
    }

    static final String[] RATING_KEYS = {"cla_ValoracionJugadaIncorrecta", "cla_ValoracionJugadaMala", "cla_ValoracionJugadaBlunder"};
    /**
     * Each key's value is a 1-based index into its threshold array.
     */
    static final int[] RATING_VALUES = {R.array.Valoracion_Jugada_Incorrecta, R.array.Valoracion_Jugada_Mala, R.array.Valoracion_Jugada_Blunder};

    /**
     * Rates the move to ply by how far the score (White's side, stored per ply) fell for the side that
     * made it: at least the dubious, mistake or blunder threshold (in pawns) gives that rating.
     */
    void rateMove(int ply, boolean whiteToMove) {
        Object before = annotations.get(ply - 1);
        if (before == null || before.equals("") || lastScoreText.equals("")) return;
        // The fall is worked out for the side that just moved, which is the side not to move now.
        // For example, White moves from +0.50 to -1.20: the drop is 1.70.
        double drop = pawns(before.toString(), !whiteToMove) - pawns(lastScoreText, whiteToMove);
        if (whiteToMove) drop = -drop;
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        for (int i = 0; i < 3; i++)
            if (drop >= Double.parseDouble(getResources().getStringArray(RATING_VALUES[i])[colourListPref(p, RATING_KEYS[i], i == 0 ? 3 : 2) - 1]))
                moveRatings.put(ply, i);
        // Redrawn only when a rating was given, to colour the move.
        if (moveRatings.containsKey(ply)) showMoves(movesText);
    }

    /** A score as shown ("+0.35", "#-2") in pawns; a mate counts 100, "#0" against the side to move. */
    static double pawns(String score, boolean whiteToMove) {
        if (!score.startsWith("#")) return Double.parseDouble(score);
        int mate = Integer.parseInt(score.substring(1));
        // Any mate counts 100 pawns; "#0" means the side to move is mated. For example, "#-2"
        // gives -100.
        return mate > 0 || (mate == 0 && !whiteToMove) ? 100 : -100;
    }

    /** DelayedActionRunnable2: text in the text view of engine slot key, cleared delayMs later when positive. */
    static void showEngineSlotText(final PrincipalActivity a, String key, final String text, int delayMs) {
        final TextView v = "2".equals(key) ? a.secondEngineText : a.firstEngineText;
        if (v == null) return;
        v.setText(text);
        // Cleared only if the view still shows this text, so a newer message stays.
        if (delayMs > 0) a.engineHandler.postDelayed(() -> {
            if (v.getText().toString().equals(text)) v.setText("");
        }, delayMs);
    }

    // ===================================================================================
    // The game's move text (PGN movetext parsing, rendering, navigation,
    // annotation editing, the moves screen JugadasActivity).
    // ===================================================================================

    // ---- Move text versions ----
    /** The moves text in use (shown): the full annotated movetext in comment mode, else the main line. */
    String movesText = "";
    /** The game's movetext with comments, variations and NAGs; "" when the game has none. */
    String commentedMovesText = "";
    /** Text kept by the comments toggle so the action menu can restore it once. */
    String previousMovesText = "";
    /** Moves text saved before a move-option edit or a comment removal. */
    String undoMoves = "";
    String subtitle = "";
    /** Adjudication of the game (sent to the moves screen). */
    String adjudication = "";
    /**
     * Show or hide comments, variations and NAGs in the move text.
     */
    boolean showComments = true;
    boolean variationsAtStart = false;
    boolean autoFormat = false;
    /**
     * Counts move-option edits.
     */
    int editCount = 0;
    int freeUses = 0;

    // ---- Views ----
    TextView movesTextView;
    TextView bookTextView;
    app.packs.adminpgn.ads.BannerView bannerView;
    app.packs.adminpgn.ads.BannerRequest bannerRequest;
    /** cla_MostrarComentarios is read once; afterwards the comments dialog decides. */
    boolean showCommentsPrefRead = false;

    // ---- Rendering ----
    int backgroundColor = 0xFFEAEAEA;
    int movesColor = Color.BLACK;
    int moveNumbersColor = Color.RED;
    int nagsColor = 0xFFCC7500;
    int variationsColor = Color.BLUE;
    int commentsColor = 0xFF00CD00;
    int highlightColor = 0xFFCEADA7;
    int markColor = 0xFFCC8800;
    boolean showMarks = false;
    /** Evaluated moves rated 0 dubious, 1 mistake, 2 blunder (ply -> rating), their colours, and whether they are shown. */
    TreeMap moveRatings = new TreeMap();
    /**
     * Colours for ratings 0 to 2, from rows 8 to 10 of MOVE_COLOUR_KEYS.
     */
    int[] ratingColours = new int[3];
    boolean colourRatedMoves;
    boolean editing = false;
    /**
     * In sp units.
     */
    int movesTextSize = 16;
    /** Start and end offsets in movesText of the current move (the moves screen's first highlight). */
    int leftIndex = -1;
    int rightIndex = -1;
    int selectionStart = -1;
    int selectionEnd = -1;
    int cursorPosition = -1;
    /** '(' offset -> ')' offset in movesText. */
    SparseIntArray parenthesisPairs = new SparseIntArray();
    /** Move-number start -> end offset (exclusive) in movesText. */
    SparseIntArray moveNumberPairs = new SparseIntArray();
    /** NAG name (as in the annotation dialog) -> NAG number. */
    HashMap nagCodes = new HashMap();
    /** Tokens of the text shown in movesTextView, with their offsets in it and in the source. */
    ArrayList<MoveTextToken> shownTokens = new ArrayList<MoveTextToken>();
    /** Display offsets of each ply's move (index = positionHistory index; -1 = not shown). */
    ArrayList<Span> plyText = new ArrayList<Span>();
    /** The ply (positionHistory index) shown on the board. */
    int shownPly = 0;
    /** Moves (SAN) from the start to the position shown on the board; a variation's path too. */
    ArrayList<String> shownPath = new ArrayList<String>();
    /** The whole movetext of the game as last loaded (with its annotations). */
    String loadedMovetext = "";
    /** The start position (positionHistory entry 0) of the game as last loaded. */
    String loadedStartFen = "";
    /** The ply highlighted in the moves text (-1 none). */
    int highlightedPly = -1;
    /** Move number and side of the game's first move, from the start FEN. */
    int startMoveNumber = 1;
    boolean startWhite = true;

    // ---- Comment-mode data and per-ply caches ----
    TreeMap annotations = new TreeMap();
    ArrayList annotationKeys = new ArrayList();
    TreeMap insertedMoves = new TreeMap();
    ArrayList insertedMoveKeys = new ArrayList();
    ArrayList bookTextKeys = new ArrayList();
    TreeMap markers = new TreeMap();
    ArrayList markerKeys = new ArrayList();

    // ---- Navigation ----
    /** Per-ply list parallel to positionHistory ("move|FEN", start position first). */
    ArrayList moveList = new ArrayList();
    /** Notation links "label==ply"; entry 0 is the "no move" row. */
    ArrayList<String> notationLinks = new ArrayList<String>();
    int savedFromRow = -1;
    int savedFromColumn = -1;
    int savedToRow = -1;
    int savedToColumn = -1;
    int selectedIndex = -1;

    // ---- Auto-play (also the action menu's auto-advance) ----
    boolean autoPlayOn = false;

    // ---- Board editor palette ----
    /** Palette glyph -> piece code. */
    HashMap symbolCodes = new HashMap();
    /** Alternative glyph (e.g. a letter) -> key of symbolCodes. */
    HashMap symbolAliases = new HashMap();

    {
        // board editor palette: glyph -> piece code, letter -> glyph
        String glyphs = "\u2654\u2655\u2656\u2657\u2658\u2659\u265a\u265b\u265c\u265d\u265e\u265f";
        String codes = "KQRBNPkqrbnp";
        for (int k = 0; k < 12; k++) {
            symbolCodes.put(glyphs.substring(k, k + 1), codes.substring(k, k + 1));
            symbolAliases.put(codes.substring(k, k + 1), glyphs.substring(k, k + 1));
        }
        // Fills the NAG table once per activity.
        initNagCodes();
    }

    // ---- Tag flags sent to the tag editor ----
    boolean saveEco = true;
    boolean saveOpening = true;
    boolean saveVariation = true;
    boolean saveWhiteElo = true;
    boolean saveBlackElo = true;
    boolean savePlyCount = true;
    boolean saveEventDate = true;
    boolean saveTimeControl = true;
    boolean saveTermination = true;
    boolean saveTerminationDetails = true;
    boolean saveAnnotator = true;
    boolean saveDevice = true;
    boolean saveWhiteType = true;
    boolean saveBlackType = true;
    boolean saveOtherTags = true;

    /** Pending action run by the confirm buttons (ActionClickListener, ConfirmClickListener). */
    Runnable pendingConfirmedAction;

    /** One token of PGN movetext. */
    static final class MoveTextToken {
        /**
         * NUMBER, MOVE, NAG, COMMENT, OPEN "(", CLOSE ")" and RESULT.
         */
        static final int NUMBER = 0, MOVE = 1, NAG = 2, COMMENT = 3, OPEN = 4, CLOSE = 5, RESULT = 6;
        int type;
        String text;
        /**
         * The number of enclosing parentheses; an OPEN and its CLOSE both carry the outer depth.
         */
        int depth;
        /**
         * For a main-line move, its positionHistory index; -1 in variations and before numbering.
         */
        int ply = -1;
        /** Index of the previous move of this token's line (-1 = the start position). */
        int prevMove = -1;
        /**
         * src offsets are in the parsed text, disp offsets in the shown text.
         */
        int srcStart = -1, srcEnd = -1;
        int dispStart = -1, dispEnd = -1;

        MoveTextToken(int type, String text, int srcStart, int srcEnd) {
            this.type = type;
            this.text = text;
            this.srcStart = srcStart;
            this.srcEnd = srcEnd;
        }
    }

    // ===================================================================================
    // PGN movetext parsing
    // ===================================================================================

    static final String[] NAG_GLYPHS = {"", "!", "?", "!!", "??", "!?", "?!", "\u25a1", "", "", "=", "", "",
            "\u221e", "\u2a72", "\u2a71", "\u00b1", "\u2213", "+-", "-+"};

    /** NAG number for a suffix annotation or glyph, or -1. */
    static int nagForGlyph(String g) {
        // The four two-sided positional signs are matched first.
        if (g.equals("+/=")) return 14;
        if (g.equals("=/+")) return 15;
        if (g.equals("+/-")) return 16;
        if (g.equals("-/+")) return 17;
        // Entries without a glyph are skipped. For example, "!?" gives 5.
        for (int n = 1; n < NAG_GLYPHS.length; n++)
            if (!NAG_GLYPHS[n].equals("") && NAG_GLYPHS[n].equals(g)) return n;
        return -1;
    }

    /** Splits PGN movetext into tokens; depths count the enclosing variations. */
    static ArrayList<MoveTextToken> tokenizeMoves(String s) {
        ArrayList<MoveTextToken> out = new ArrayList<MoveTextToken>();
        int depth = 0;
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            MoveTextToken t = null;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            // A '%' at a line's start escapes that whole line.
            if (c == '%' && (i == 0 || s.charAt(i - 1) == '\n')) {
                int e = s.indexOf('\n', i);
                i = e < 0 ? n : e + 1;
                continue;
            }
            if (c == '{') {
                int e = s.indexOf('}', i + 1);
                // An unclosed brace runs to the end of the text.
                if (e < 0) e = n - 1;
                t = new MoveTextToken(MoveTextToken.COMMENT, s.substring(i + 1, Math.max(i + 1, e)).trim(), i, e + 1);
                i = e + 1;
            } else if (c == ';') {
                int e = s.indexOf('\n', i);
                if (e < 0) e = n;
                t = new MoveTextToken(MoveTextToken.COMMENT, s.substring(i + 1, e).trim(), i, e);
                i = e;
            } else if (c == '(') {
                t = new MoveTextToken(MoveTextToken.OPEN, "(", i, i + 1);
                // OPEN gets the depth outside it, and the depth grows after it.
                t.depth = depth;
                depth++;
                i++;
                out.add(t);
                continue;
            } else if (c == ')') {
                // A stray ')' cannot make the depth negative.
                if (depth > 0) depth--;
                t = new MoveTextToken(MoveTextToken.CLOSE, ")", i, i + 1);
                t.depth = depth;
                i++;
                out.add(t);
                continue;
            } else if (c == '$') {
                int e = i + 1;
                while (e < n && Character.isDigit(s.charAt(e))) e++;
                t = new MoveTextToken(MoveTextToken.NAG, s.substring(i, e), i, e);
                i = e;
            } else if (s.startsWith("1-0", i) || s.startsWith("0-1", i) || s.startsWith("1/2-1/2", i)
                    || s.startsWith("\u00bd-\u00bd", i) || c == '*') {
                // The result token is 1, 3 or 7 characters long; "½-½" becomes "1/2-1/2".
                int e = c == '*' ? i + 1 : (s.startsWith("1/2-1/2", i) ? i + 7 : i + 3);
                String r = s.substring(i, e);
                if (r.equals("\u00bd-\u00bd")) r = "1/2-1/2";
                t = new MoveTextToken(MoveTextToken.RESULT, r, i, e);
                i = e;
            } else if (Character.isDigit(c) && !s.startsWith("0-0", i)) {
                int e = i;
                while (e < n && Character.isDigit(s.charAt(e))) e++;
                int d = e;
                while (d < n && (s.charAt(d) == '.' || s.charAt(d) == '\u2026')) d++;
                // Three or more dots, or an ellipsis character, mark Black. For example, "12..."
                // is Black and "12." is White.
                boolean black = (d - e) >= 3 || (d > e && s.charAt(e) == '\u2026');
                String num = s.substring(i, e);
                if (d == e) {
                    // a bare number without a dot is taken as a move number too
                    black = false;
                }
                // The token ends after its dots, so moveSourceStart can take it with its move.
                t = new MoveTextToken(MoveTextToken.NUMBER, num + (black ? "..." : "."), i, d);
                i = d;
                // a following space before the move is allowed ("12. e4")
            } else {
                int e = i;
                while (e < n) {
                    char ch = s.charAt(e);
                    // A word ends at whitespace or at a character that starts another token.
                    if (Character.isWhitespace(ch) || ch == '{' || ch == '}' || ch == '(' || ch == ')' || ch == ';' || ch == '$')
                        break;
                    e++;
                }
                String w = s.substring(i, e);
                int tokStart = i;
                i = e;
                // A whole word that is a known glyph becomes a NAG.
                int g = nagForGlyph(w);
                if (g > 0) {
                    t = new MoveTextToken(MoveTextToken.NAG, "$" + g, tokStart, e);
                } else {
                    // suffix annotations glued to the move: e4!, Nf3?!
                    int k = w.length();
                    while (k > 0 && (w.charAt(k - 1) == '!' || w.charAt(k - 1) == '?')) k--;
                    String san = w.substring(0, k);
                    String suffix = w.substring(k);
                    // Zero castling is written with letters, like the board's SAN.
                    if (san.startsWith("0-0")) san = san.replace('0', 'O');
                    if (san.equals("")) {
                        // a lone unknown symbol
                        if (!suffix.equals("")) {
                            int sg = nagForGlyph(suffix);
                            if (sg > 0) {
                                t = new MoveTextToken(MoveTextToken.NAG, "$" + sg, tokStart, e);
                                t.depth = depth;
                                out.add(t);
                            }
                        }
                        // A word that is all ! and ? but unknown is dropped.
                        continue;
                    }
                    t = new MoveTextToken(MoveTextToken.MOVE, san, tokStart, tokStart + k);
                    t.depth = depth;
                    out.add(t);
                    if (!suffix.equals("")) {
                        int sg = nagForGlyph(suffix);
                        if (sg > 0) {
                            MoveTextToken nt = new MoveTextToken(MoveTextToken.NAG, "$" + sg, tokStart + k, e);
                            nt.depth = depth;
                            out.add(nt);
                        }
                    }
                    continue;
                }
            }
            if (t != null) {
                t.depth = depth;
                out.add(t);
            }
        }
        return out;
    }

    /**
     * Writes tokens back as normalised PGN movetext: "N." before White's moves, "N..." before a
     * Black move that starts a line or follows a comment or a variation, NAGs as $n, comments in
     * braces. Without annotations only the main line (and the result) is written.
     * Also numbers the moves: main-line moves get their positionHistory index in t.ply.
     */
    String buildMovetext(ArrayList<MoveTextToken> toks, boolean withAnnotations) {
        StringBuilder sb = new StringBuilder();
        // state per depth: move number and side to move before the next move, and before the last move
        ArrayList<int[]> stack = new ArrayList<int[]>();
        // cur holds the number and side before the next move, then the number and side before the
        // last move, which a variation starts from.
        int[] cur = {startMoveNumber, startWhite ? 1 : 0, startMoveNumber, startWhite ? 1 : 0};
        boolean needNumber = true;
        // Main-line plies start at 1, or at 2 after Black's placeholder.
        int ply = startWhite ? 1 : 2;
        boolean lastWasOpen = false;
        int skipDepth = Integer.MAX_VALUE;
        for (int k = 0; k < toks.size(); k++) {
            MoveTextToken t = toks.get(k);
            // Without annotations only depth-0 moves, numbers and results remain.
            if (!withAnnotations && (t.depth > 0 || t.type == MoveTextToken.OPEN || t.type == MoveTextToken.CLOSE
                    || t.type == MoveTextToken.COMMENT || t.type == MoveTextToken.NAG))
                continue;
            String piece;
            switch (t.type) {
                case MoveTextToken.NUMBER:
                    // Numbers in the input are dropped and written again from cur.
                    continue;
                case MoveTextToken.MOVE:
                    boolean white = cur[1] == 1;
                    // White always gets "N."; Black gets "N..." only after a break. For example,
                    // "1.e4 e5" or "(1...c5".
                    if (white)
                        piece = cur[0] + "." + t.text;
                    else if (needNumber)
                        piece = cur[0] + "..." + t.text;
                    else
                        piece = t.text;
                    cur[2] = cur[0];
                    cur[3] = cur[1];
                    // The number grows after Black's move.
                    if (!white) cur[0]++;
                    cur[1] = white ? 0 : 1;
                    if (t.depth == 0) t.ply = ply++;
                    else t.ply = -1;
                    needNumber = false;
                    break;
                case MoveTextToken.NAG:
                    piece = t.text;
                    break;
                case MoveTextToken.COMMENT:
                    // Braces inside a comment become parentheses, so it stays one token.
                    piece = "{" + t.text.replace("}", ")").replace("{", "(") + "}";
                    needNumber = true;
                    break;
                case MoveTextToken.OPEN:
                    stack.add(cur.clone());
                    // the variation replaces the last move: it starts from the state before it
                    cur = new int[]{cur[2], cur[3], cur[2], cur[3]};
                    piece = "(";
                    needNumber = true;
                    break;
                case MoveTextToken.CLOSE:
                    // ")" brings back the parent line's state.
                    if (!stack.isEmpty()) cur = stack.remove(stack.size() - 1);
                    piece = ")";
                    needNumber = true;
                    break;
                default:
                    piece = t.text;
                    break;
            }
            // No space after "(" or before ")".
            if (sb.length() > 0 && !lastWasOpen && t.type != MoveTextToken.CLOSE) sb.append(' ');
            sb.append(piece);
            lastWasOpen = t.type == MoveTextToken.OPEN;
        }
        return sb.toString();
    }

    /** True if the tokens hold comments, variations or NAGs. */
    static boolean hasAnnotations(ArrayList<MoveTextToken> toks) {
        for (MoveTextToken t : toks)
            if (t.type == MoveTextToken.COMMENT || t.type == MoveTextToken.OPEN || t.type == MoveTextToken.NAG)
                return true;
        return false;
    }

    /** Completes a FEN's missing fields ("w", "-", "-", 0, 1). */
    static String completeFen(String fen) {
        String[] f = fen.trim().split("\\s+");
        String[] d = {"", "w", "-", "-", "0", "1"};
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < 6; k++) {
            if (k > 0) sb.append(' ');
            sb.append(k < f.length ? f[k] : d[k]);
        }
        return sb.toString();
    }

    /**
     * Loads a game's text: a whole PGN game (header + movetext) or movetext alone, which then
     * replaces the moves of the current game keeping its header.
     * newGame: a new game (go to the start); keepSelection: keep the current ply (annotation edits).
     */
    void loadGame(String text, boolean newGame, boolean keepSelection) {
        if (text == null) text = "";
        // Ratings are dropped only for a new game; edits keep them.
        if (newGame) moveRatings.clear();
        readMovesTextSettings();
        String movetext = text;
        boolean withHeader = text.trim().startsWith("[");
        // the tags go to the game header; the rest is the movetext
        if (withHeader) movetext = gameHeader.parse(text);
        // Remembered before parsing changes anything, for the edit case.
        int keepPly = shownPly;
        // start position: the header's FEN (also when only the moves of the current game change)
        String startFen = BOARD_START_FEN;
        // The header's FEN tag, which may hold the real move number.
        String fen = headerFen();
        if (withHeader) {
            if (!fen.trim().equals("")) startFen = completeFen(fen);
        } else if (!newGame) {
            // new moves for the current game: its start position (the header's FEN keeps the real move number)
            String historyFen = positionHistory.isEmpty() ? "" : fenOfEntry(0);
            // The header FEN is used only if its placement matches the history's start; otherwise
            // the history's start is kept.
            if (!fen.trim().equals("") && (historyFen.equals("")
                    || completeFen(fen).split(" ")[0].equals(historyFen.split(" ")[0])))
                startFen = completeFen(fen);
            else if (!historyFen.equals(""))
                startFen = completeFen(historyFen);
        }
        String[] ff = startFen.split(" ");
        // Anything but "b" counts as White to move.
        startWhite = !ff[1].equals("b");
        try {
            // At least 1; an unreadable number gives 1.
            startMoveNumber = Math.max(1, Integer.parseInt(ff[5]));
        } catch (NumberFormatException e) {
            startMoveNumber = 1;
        }
        // the board numbers plies from move 1 (history index == ply); the text keeps the real numbers
        String playFen = normalizedStartFen(startFen);
        // The normalised start becomes the game's start for every reset path.
        initialFen = playFen;
        originalFen = playFen;
        this.startFen = playFen;
        ArrayList<MoveTextToken> toks = tokenizeMoves(movetext);
        boolean annotated = hasAnnotations(toks);
        // main-line moves, in order, with the comments that follow them
        ArrayList<MoveTextToken> mainMoves = new ArrayList<MoveTextToken>();
        ArrayList<String> sans = new ArrayList<String>();
        ArrayList<String> plyComments = new ArrayList<String>();
        // Main-line comments are attached to the move before them; comments before the first move
        // have no move and are dropped.
        for (int k = 0; k < toks.size(); k++) {
            MoveTextToken t = toks.get(k);
            if (t.depth == 0 && t.type == MoveTextToken.MOVE) {
                mainMoves.add(t);
                sans.add(t.text);
                plyComments.add("");
            } else if (t.depth == 0 && t.type == MoveTextToken.COMMENT && !plyComments.isEmpty()) {
                int last = plyComments.size() - 1;
                plyComments.set(last, (plyComments.get(last) + " " + t.text).trim());
            }
        }
        // The main line is played on the board to fill positionHistory.
        replayMainLine(playFen, sans, plyComments);
        // the played main-line moves are written as the board writes them
        int firstPly = startWhite ? 1 : 2;
        // Each played move takes the board's own SAN (with +, # and disambiguation); moves past an
        // illegal one keep their text.
        for (int k = 0; k < mainMoves.size() && firstPly + k < positionHistory.size(); k++)
            mainMoves.get(k).text = plyMove(firstPly + k);
        // The full version keeps the annotations; the plain one is the main line only.
        String full = buildMovetext(toks, true);
        String plain = buildMovetext(toks, false);
        loadedMovetext = full;
        loadedStartFen = positionHistory.isEmpty() ? "" : fenOfEntry(0);
        // "" means the game has no annotations to toggle.
        commentedMovesText = annotated ? full : "";
        movesText = (annotated && showComments) ? full : plain;
        generalText = full.trim().equals("") ? "" : getGameHeaders() + full;
        if (withHeader) updateTitle();
        subtitle = "";
        showMoves(movesText);
        // a new game starts at its first position; changed moves keep the shown ply
        int target = newGame ? 0 : Math.min(keepPly, positionHistory.size() - 1);
        // A new game shows ply 0; an edit keeps the ply, clamped to the new history.
        goToMove(Math.max(0, target));
        highlightLink(shownPly);
    }

    /** FEN tag of the current game header ("" if none). */
    String headerFen() {
        return gameHeader == null || gameHeader.fen == null ? "" : gameHeader.fen;
    }

    /**
     * Sets the board to the start position and plays the main-line moves with the board's SAN
     * player, so every ply has its "move|FEN" entry in positionHistory (and moveList).
     * A move that cannot be played ends the replay.
     */
    void replayMainLine(String startFen, ArrayList<String> sans, ArrayList<String> plyComments) {
        // Kept and put back, so a reload does not count as an unsaved change.
        boolean unsaved = unsavedChanges;
        setBoardPosition(startFen);
        seedHistory(startFen);
        for (int k = 0; k < sans.size(); k++) {
            String san = sans.get(k);
            int before = positionHistory.size();
            boolean ok;
            try {
                ok = playSan(san);
            } catch (RuntimeException e) {
                ok = false;
            }
            // The first move that cannot be played ends the line.
            if (!ok) break;
            // If playSan added no entry, one is added here.
            if (positionHistory.size() == before) positionHistory.add(san + "|" + currentFen);
            while (moveComments.size() < positionHistory.size()) moveComments.add("");
            // The ply's comment goes into the matching slot.
            moveComments.set(positionHistory.size() - 1, plyComments.get(k));
        }
        unsavedChanges = unsaved;
        moveList.clear();
        moveList.addAll(positionHistory);
        // The board ends at the last replayed move.
        shownPly = positionHistory.size() - 1;
    }

    /** Puts a FEN position on the board array and the board view (no last-move mark). */
    void setBoardPosition(String fen) {
        currentFen = fen;
        board = fenToArray(fen);
        loadBoardFromFen();
        if (boardView != null) {
            ChessBoardView.loadBoard(boardView, board);
            boardView.clearSelection();
            boardView.invalidate();
        }
        // Posted, so goToMove can set shownPly and shownPath before the arrows are worked out.
        promotionHandler.post(this::showVariantArrows);
        refreshBookDisplay();
    }

    /** Piece placement of a FEN as [row][col], row 0 = rank 8; "" = empty. */
    static String[][] fenSquares(String fen) {
        String[][] b = new String[8][8];
        // Unlike fenToArray, empty squares are "", and missing ranks come out empty.
        String[] rows = fen.split(" ")[0].split("/");
        for (int r = 0; r < 8; r++) {
            int c = 0;
            String row = r < rows.length ? rows[r] : "8";
            for (int k = 0; k < row.length() && c < 8; k++) {
                char ch = row.charAt(k);
                if (Character.isDigit(ch)) {
                    for (int e = 0; e < ch - '0' && c < 8; e++) b[r][c++] = "";
                } else
                    b[r][c++] = String.valueOf(ch);
            }
            while (c < 8) b[r][c++] = "";
        }
        return b;
    }


    /** Move part of a positionHistory entry. */
    String plyMove(int ply) {
        String entry = (String) positionHistory.get(ply);
        int p = entry.indexOf('|');
        // An entry without '|' is returned whole.
        return p < 0 ? entry : entry.substring(0, p);
    }

    // ===================================================================================
    // Rendering
    // ===================================================================================

    /** Reads the move-text colours and size from the preferences. */
    void readMovesTextSettings() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // The *Actual colours that applyPreferences wrote; a wrongly typed value keeps the
            // ones before.
            backgroundColor = p.getInt("cla_ColorFondoActual", backgroundColor);
            movesColor = p.getInt("cla_ColorJugadasPrincipalActual", movesColor);
            moveNumbersColor = p.getInt("cla_ColorNumerosJugadasActual", moveNumbersColor);
            nagsColor = p.getInt("cla_ColorNAGsActual", nagsColor);
            variationsColor = p.getInt("cla_ColorJugadasVariantesActual", variationsColor);
            commentsColor = p.getInt("cla_ColorJugadasComentariosActual", commentsColor);
            highlightColor = p.getInt("cla_ColorCursorJugadasActual", highlightColor);
            markColor = p.getInt("cla_ColorAperturaActual", markColor);
            for (int i = 0; i < 3; i++) ratingColours[i] = p.getInt(MOVE_COLOUR_KEYS[8 + i] + "Actual", MOVE_COLOURS[8 + i]);
        } catch (ClassCastException e) {
        }
        // the opening in its colour (cla_ColorAperturaBloqueJugadas 1) or as the moves (2); rated moves coloured (1) or not
        showMarks = colourListPref(p, "cla_ColorAperturaBloqueJugadas", 1) == 1;
        colourRatedMoves = colourListPref(p, "cla_ColorValoracionJugadas", 1) == 1;
        try {
            String size = p.getString("cla_TamannoJugadas", "");
            if (!size.equals("")) {
                String[] sizes = getResources().getStringArray(R.array.TamannoJugadas);
                int k = Integer.parseInt(size.trim());
                // The setting is a 1-based index into TamannoJugadas; its digits give the size.
                // For example, "18 sp" gives 18.
                if (k >= 1 && k <= sizes.length) movesTextSize = Math.round(Float.parseFloat(sizes[k - 1].replaceAll("[^0-9.]", "")));
            }
        } catch (RuntimeException e) {
        }
        // The preference is read once; afterwards the comments dialog decides, unless
        // applyPreferences resets the flag.
        if (!showCommentsPrefRead) {
            showCommentsPrefRead = true;
            try {
                showComments = p.getBoolean("cla_MostrarComentarios", showComments);
            } catch (ClassCastException e) {
            }
        }
    }


    /**
     * Shows movetext in the moves view: NAGs as glyphs glued to their move, colours for moves,
     * numbers, comments, variations and NAGs, and the current move in a HighlightSpan.
     * Also rebuilds the offset tables (pairs in the source text, ply offsets in the shown text).
     */
    void showMoves(String text) {
        if (text == null) text = "";
        ArrayList<MoveTextToken> toks = tokenizeMoves(text);
        // number the main-line moves as in positionHistory
        int ply = startWhite ? 1 : 2;
        for (MoveTextToken t : toks)
            if (t.type == MoveTextToken.MOVE) t.ply = t.depth == 0 ? ply++ : -1;
        // prevMove links are needed by showVariantArrows and the path lookups.
        linkMoves(toks);
        StringBuilder sb = new StringBuilder();
        MoveTextToken prev = null;
        for (MoveTextToken t : toks) {
            String piece = t.text;
            boolean glue = false;
            if (t.type == MoveTextToken.NAG) {
                int n = -1;
                try {
                    n = Integer.parseInt(t.text.substring(1));
                } catch (NumberFormatException e) {
                }
                // A NAG with a glyph is shown as the glyph, glued to its move or NAG (e.g. "e4!");
                // the others stay "$n".
                if (n > 0 && n < NAG_GLYPHS.length && !NAG_GLYPHS[n].equals("")) {
                    piece = NAG_GLYPHS[n];
                    glue = prev != null && (prev.type == MoveTextToken.MOVE || prev.type == MoveTextToken.NAG);
                }
            } else if (t.type == MoveTextToken.COMMENT) {
                piece = "{" + t.text + "}";
            } else if (t.type == MoveTextToken.MOVE && prev != null && prev.type == MoveTextToken.NUMBER
                    && prev.srcEnd == t.srcStart) {
                // Both branches glue a move to the number before it, so "1.e4" shows as one unit.
                glue = true;
            } else if (t.type == MoveTextToken.MOVE && prev != null && prev.type == MoveTextToken.NUMBER) {
                glue = true;
            }
            // No space after "(" or before ")".
            if (sb.length() > 0 && !glue && !(prev != null && prev.type == MoveTextToken.OPEN) && t.type != MoveTextToken.CLOSE)
                sb.append(' ');
            t.dispStart = sb.length();
            sb.append(piece);
            t.dispEnd = sb.length();
            prev = t;
        }
        shownTokens = toks;
        // offset tables in the source text
        parenthesisPairs.clear();
        // These tables use offsets in the source text, not the shown text.
        moveNumberPairs.clear();
        bracePairs.clear();
        ArrayList<Integer> opens = new ArrayList<Integer>();
        for (MoveTextToken t : toks) {
            if (t.type == MoveTextToken.OPEN) opens.add(t.srcStart);
            else if (t.type == MoveTextToken.CLOSE && !opens.isEmpty()) parenthesisPairs.put(opens.remove(opens.size() - 1), t.srcStart);
            else if (t.type == MoveTextToken.NUMBER) moveNumberPairs.put(t.srcStart, t.srcEnd);
            else if (t.type == MoveTextToken.COMMENT && text.charAt(t.srcStart) == '{') bracePairs.put(t.srcStart, t.srcEnd - 1);
        }
        // ply offsets in the shown text (a move glued to its number starts at the number)
        plyText.clear();
        // One slot per ply, enough for both the history and the numbered moves; -1 marks a ply
        // that is not shown.
        for (int k = 0; k < positionHistory.size() || k < ply; k++) {
            plyText.add(new Span());
        }
        notationLinks.clear();
        // Row 0 is the start position.
        notationLinks.add("==0");
        for (int k = 0; k < toks.size(); k++) {
            MoveTextToken t = toks.get(k);
            if (t.type == MoveTextToken.MOVE && t.ply >= 0) {
                int s = moveDisplayStart(toks, k);
                plyText.get(t.ply).start = s;
                plyText.get(t.ply).end = t.dispEnd;
                // For example, "1.e4==1": the label, then the ply.
                notationLinks.add(sb.substring(s, t.dispEnd) + "==" + t.ply);
            }
        }
        // Without the view only the tables are rebuilt.
        if (movesTextView == null) return;
        readMovesTextSettings();
        // Marks the opening's plies before they are coloured.
        markOpening();
        SpannableString sp = new SpannableString(sb.toString());
        for (MoveTextToken t : toks) {
            int color;
            switch (t.type) {
                case MoveTextToken.NUMBER:
                    color = t.depth > 0 ? variationsColor : moveNumbersColor;
                    break;
                case MoveTextToken.NAG:
                    color = nagsColor;
                    break;
                case MoveTextToken.COMMENT:
                    color = commentsColor;
                    break;
                case MoveTextToken.OPEN:
                case MoveTextToken.CLOSE:
                    color = variationsColor;
                    break;
                default:
                    color = t.depth > 0 ? variationsColor : movesColor;
                    if (t.depth == 0 && showMarks && markers.containsKey(t.ply)) color = markColor;
                    // A rating colour wins over the opening mark.
                    if (t.depth == 0 && colourRatedMoves && moveRatings.containsKey(t.ply)) color = ratingColours[(Integer) moveRatings.get(t.ply)];
                    break;
            }
            if (t.dispEnd > t.dispStart)
                sp.setSpan(new ForegroundColorSpan(color), t.dispStart, t.dispEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        movesTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, movesTextSize);
        movesTextView.setTextColor(movesColor);
        movesTextView.setBackgroundColor(backgroundColor);
        movesTextView.setText(sp, TextView.BufferType.SPANNABLE);
        // The current move is highlighted in the new text.
        highlightCurrent();
    }

    /** Sets each move's prevMove: the move before it in its line (a variation starts before the move it replaces). */
    static void linkMoves(ArrayList<MoveTextToken> toks) {
        ArrayList<Integer> stack = new ArrayList<Integer>();
        int last = -1;
        for (int k = 0; k < toks.size(); k++) {
            MoveTextToken t = toks.get(k);
            if (t.type == MoveTextToken.MOVE) {
                // Each move follows the previous move of its own line.
                t.prevMove = last;
                last = k;
            } else if (t.type == MoveTextToken.OPEN) {
                // A variation starts from the move before the one it replaces. For example, in
                // "1.e4 e5 (1...c5)", c5 follows e4.
                stack.add(last);
                last = last >= 0 ? toks.get(last).prevMove : -1;
            } else if (t.type == MoveTextToken.CLOSE && !stack.isEmpty()) {
                // After ")" the parent line goes on from its last move.
                last = stack.remove(stack.size() - 1);
            }
        }
    }

    /** The moves from the start up to and including move token k. */
    static ArrayList<String> pathOf(ArrayList<MoveTextToken> toks, int k) {
        ArrayList<String> path = new ArrayList<String>();
        while (k >= 0) {
            // Walks prevMove back to the start and builds the path front to back.
            path.add(0, toks.get(k).text);
            k = toks.get(k).prevMove;
        }
        return path;
    }

    /** A move without check, capture and annotation signs, for comparing moves written differently. */
    static String sanKey(String san) {
        // For example, "Nxf3+" gives "Nf3" and "0-0" gives "O-O".
        return san.replaceAll("[+#!?x:=]", "").replace('0', 'O');
    }

    /** True if two move lists are the same moves. */
    static boolean samePath(ArrayList<String> a, ArrayList<String> b) {
        if (a.size() != b.size()) return false;
        for (int k = 0; k < a.size(); k++)
            if (!sanKey(a.get(k)).equals(sanKey(b.get(k)))) return false;
        return true;
    }

    /** The move token whose path is `path`, or -1 (also -1 for the empty path). */
    static int findTokenByPath(ArrayList<MoveTextToken> toks, ArrayList<String> path) {
        if (path.isEmpty()) return -1;
        String lastKey = sanKey(path.get(path.size() - 1));
        for (int k = 0; k < toks.size(); k++) {
            MoveTextToken t = toks.get(k);
            // The first move token whose whole path matches is returned.
            if (t.type == MoveTextToken.MOVE && sanKey(t.text).equals(lastKey) && samePath(pathOf(toks, k), path))
                return k;
        }
        return -1;
    }

    /** The main-line moves up to ply. */
    ArrayList<String> mainPath(int ply) {
        ArrayList<String> path = new ArrayList<String>();
        for (int p = 1; p <= ply && p < positionHistory.size(); p++) {
            String m = plyMove(p);
            // The start entry and the ".." placeholder are skipped.
            if (!m.equals("") && !m.equals("..")) path.add(m);
        }
        return path;
    }

    /** Highlights the move of the shown position (main line or variation). */
    void highlightCurrent() {
        // On the main line the ply's link is used; a variation's move is found by its path.
        if (samePath(shownPath, mainPath(shownPly))) {
            highlightLink(shownPly);
            return;
        }
        int k = findTokenByPath(shownTokens, shownPath);
        if (k >= 0) highlightTokenRange(moveDisplayStart(shownTokens, k), shownTokens.get(k).dispEnd);
        else highlightLink(-1);
    }

    /** Display start of the move token at index k, including a move number glued to it. */
    static int moveDisplayStart(ArrayList<MoveTextToken> toks, int k) {
        MoveTextToken t = toks.get(k);
        if (k > 0) {
            MoveTextToken p = toks.get(k - 1);
            // A number counts only when it is glued to the move in the display.
            if (p.type == MoveTextToken.NUMBER && p.dispEnd == t.dispStart) return p.dispStart;
        }
        return t.dispStart;
    }

    /** Source start of the move token at index k, including its move number. */
    static int moveSourceStart(ArrayList<MoveTextToken> toks, int k) {
        MoveTextToken t = toks.get(k);
        if (k > 0) {
            MoveTextToken p = toks.get(k - 1);
            // In the source, any number right before the move belongs to it.
            if (p.type == MoveTextToken.NUMBER) return p.srcStart;
        }
        return t.srcStart;
    }

    /** Re-renders the moves view for the current showComments. */
    void updateMovesView() {
        // With comments shown, the full text; otherwise the main line is rebuilt from it.
        if (!commentedMovesText.equals("") && showComments)
            movesText = commentedMovesText;
        else if (!commentedMovesText.equals(""))
            movesText = buildMovetext(tokenizeMoves(commentedMovesText), false);
        showMoves(movesText);
    }

    /** Rebuilds the comment-mode text after movesText changed (e.g. after formatting). */
    void refreshComments() {
        commentedMovesText = movesText;
    }

    /** The movetext of the current game with the inserted moves and annotations, as loadable PGN. */
    String rebuildMovesText() {
        String base = !commentedMovesText.equals("") ? commentedMovesText : movesText;
        ArrayList<MoveTextToken> toks = tokenizeMoves(base);
        // Called only to number the plies of toks.
        buildMovetext(toks, true);
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < toks.size(); k++) {
            MoveTextToken t = toks.get(k);
            if (t.type == MoveTextToken.RESULT) continue;
            // The source text between tokens is copied unchanged.
            sb.append(base, k == 0 ? 0 : toks.get(k - 1).srcEnd, t.srcEnd);
            if (t.type == MoveTextToken.MOVE && t.ply >= 0) {
                // After each main-line move, its evaluation as a comment and the engine's
                // alternative as a variation.
                Object note = annotations.get(t.ply);
                if (note != null && !note.toString().equals("")) sb.append(" {").append(note.toString()).append("}");
                Object ins = insertedMoves.get(t.ply);
                if (ins != null && !ins.toString().trim().equals("")) sb.append(" (").append(ins.toString().trim()).append(")");
            }
        }
        // Result tokens are moved to the end.
        for (MoveTextToken t : toks)
            if (t.type == MoveTextToken.RESULT) sb.append(' ').append(t.text);
        return sb.toString();
    }

    /** The openings of aperturas.txt as their moves (read once). */
    static ArrayList<ArrayList<String>> openingLines;

    /** Marks (markers) the main-line plies of the longest opening of aperturas.txt that the game starts with. */
    void markOpening() {
        // Read once per process and shared by every instance.
        if (openingLines == null) {
            openingLines = new ArrayList<ArrayList<String>>();
            for (String line : AperturasActivity.readOpenings(this)) {
                ArrayList<String> moves = new ArrayList<String>();
                // Each line is "name|moves".
                for (MoveTextToken t : tokenizeMoves(line.substring(line.indexOf('|') + 1)))
                    if (t.type == MoveTextToken.MOVE) moves.add(t.text);
                openingLines.add(moves);
            }
        }
        markers.clear();
        markerKeys.clear();
        // Openings are marked only for games from the standard start.
        if (positionHistory.isEmpty() || !fenOfEntry(0).equals(BOARD_START_FEN)) return;
        int plies = 0;
        for (ArrayList<String> moves : openingLines)
            if (moves.size() > plies && samePath(moves, mainPath(moves.size()))) plies = moves.size();
        for (int ply = 1; ply <= plies; ply++) {
            markers.put(ply, "");
            markerKeys.add(ply);
        }
    }

    /** True if the move at this display offset belongs to a marked ply. */
    boolean isMarked(int textOffset) {
        for (int p = 0; p < plyText.size(); p++)
            if (plyText.get(p).start == textOffset) return markers.containsKey(p);
        return false;
    }

    // ===================================================================================
    // Navigation
    // ===================================================================================

    /** Shows the position after ply (positionHistory index) on the board. */
    void goToMove(int ply) {
        // Out of range does nothing.
        if (ply < 0 || ply >= positionHistory.size()) return;
        String fen = fenOfEntry(ply);
        setBoardPosition(fen);
        shownPly = ply;
        // Going to a ply always means the main line.
        shownPath = mainPath(ply);
        // The start and the ".." placeholder have no move to mark.
        if (ply > 0 && !plyMove(ply).equals("..") && !plyMove(ply).equals(""))
            markMoveSquares(fenOfEntry(ply - 1), fen);
        else
            markMoveSquares(null, fen);
        // comment of this ply
        String comment = ply < moveComments.size() && moveComments.get(ply) != null ? moveComments.get(ply).toString() : "";
        commentText = comment;
        if (commentView != null) commentView.setText(comment);
        highlightLink(ply);
    }

    /** Sets moveFrom/moveTo from the difference of two positions and marks them on the board. */
    void markMoveSquares(String before, String fen) {
        moveFromRow = -1;
        moveFromColumn = -1;
        moveToRow = -1;
        moveToColumn = -1;
        if (before != null) {
            String[][] a = fenSquares(before);
            String[][] b = fenSquares(fen);
            // Black to move means White moved.
            boolean whiteMoved = fen.split(" ").length > 1 && fen.split(" ")[1].equals("b");
            for (int r = 0; r < 8; r++)
                for (int c = 0; c < 8; c++) {
                    if (a[r][c].equals(b[r][c])) continue;
                    boolean wasMover = !a[r][c].equals("") && Character.isUpperCase(a[r][c].charAt(0)) == whiteMoved;
                    boolean isMover = !b[r][c].equals("") && Character.isUpperCase(b[r][c].charAt(0)) == whiteMoved;
                    // A square that lost a piece of the mover is the source; for castling the
                    // king's square wins over the rook's.
                    if (wasMover && b[r][c].equals("")) {
                        // castling moves two pieces: the king's square wins
                        if (moveFromRow < 0 || a[r][c].equalsIgnoreCase("k")) {
                            moveFromRow = r;
                            moveFromColumn = c;
                        }
                    } else if (isMover) {
                        if (moveToRow < 0 || b[r][c].equalsIgnoreCase("k")) {
                            moveToRow = r;
                            moveToColumn = c;
                        }
                    }
                }
        }
        if (boardView != null) {
            if (moveFromRow >= 0 && moveToRow >= 0)
                ChessBoardView.markLastMove(boardView, moveFromRow, moveFromColumn, moveToRow, moveToColumn);
            boardView.invalidate();
        }
    }

    /**
     * Plays path (SAN from the start) in a sandbox and returns {FEN before the last move, FEN after},
     * or null if a move cannot be played. The game's history and position are left as they were.
     */
    String[] fensAfterPath(ArrayList<String> path) {
        if (positionHistory.isEmpty()) return null;
        // Everything that playSan changes is saved.
        String savedFen = currentFen;
        String[][] savedBoard = board;
        ArrayList savedHistory = new ArrayList(positionHistory);
        ArrayList savedVariants = new ArrayList(variantHistory);
        ArrayList savedComments = new ArrayList(moveComments);
        boolean unsaved = unsavedChanges;
        String savedLast = lastMove;
        int fr = moveFromRow, fc = moveFromColumn, tr = moveToRow, tc = moveToColumn;
        String[] result = null;
        try {
            String fen = fenOfEntry(0);
            String before = fen;
            currentFen = fen;
            board = fenToArray(fen);
            boolean ok = true;
            for (String san : path) {
                // The position before each move, so after the loop it is the one before the last
                // move.
                before = currentFen;
                if (!playSan(san)) {
                    ok = false;
                    break;
                }
            }
            if (ok) result = new String[]{before, currentFen};
        } catch (RuntimeException e) {
            result = null;
        } finally {
            // Restored in finally, even when a move throws.
            positionHistory.clear();
            positionHistory.addAll(savedHistory);
            variantHistory.clear();
            variantHistory.addAll(savedVariants);
            moveComments.clear();
            moveComments.addAll(savedComments);
            unsavedChanges = unsaved;
            lastMove = savedLast;
            currentFen = savedFen;
            board = savedBoard;
            // Re-derives the side, castling and clock fields from the restored FEN.
            loadBoardFromFen();
            moveFromRow = fr;
            moveFromColumn = fc;
            moveToRow = tr;
            moveToColumn = tc;
        }
        return result;
    }

    /** Shows the position after a path of moves (a variation) on the board; the main line stays. */
    boolean showPathPosition(ArrayList<String> path) {
        String[] fens = fensAfterPath(path);
        if (fens == null) return false;
        setBoardPosition(fens[1]);
        // An empty path has no last move to mark.
        markMoveSquares(path.isEmpty() ? null : fens[0], fens[1]);
        shownPath = new ArrayList<String>(path);
        commentText = "";
        if (commentView != null) commentView.setText("");
        return true;
    }

    /** Moves the current-move highlight to ply's move in the text; -1 clears it. */
    void highlightLink(int ply) {
        if (movesTextView != null && movesTextView.getText() instanceof Spannable) {
            Spannable sp = (Spannable) movesTextView.getText();
            // Old HighlightSpans are removed, so only one highlight exists.
            for (HighlightSpan old : sp.getSpans(0, sp.length(), HighlightSpan.class)) sp.removeSpan(old);
            // Set only for a ply that is shown and lies inside the text.
            if (ply >= 0 && ply < plyText.size() && plyText.get(ply).start >= 0 && plyText.get(ply).end <= sp.length()) {
                sp.setSpan(new HighlightSpan(this), plyText.get(ply).start, plyText.get(ply).end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                movesTextView.invalidate();
            }
        }
        highlightedPly = ply;
        leftIndex = -1;
        rightIndex = -1;
        for (int k = 0; k < shownTokens.size(); k++) {
            MoveTextToken t = shownTokens.get(k);
            if (t.type == MoveTextToken.MOVE && t.ply == ply && ply >= 0) {
                // leftIndex and rightIndex cover the ply's move and its number in the source text.
                leftIndex = moveSourceStart(shownTokens, k);
                rightIndex = t.srcEnd;
                selectionStart = plyText.get(ply).start;
                selectionEnd = plyText.get(ply).end;
                cursorPosition = selectionStart;
            }
        }
    }

    /**
     * highlightLink(ply). With -1 during auto-play (ClockTickRunnable's tick) it steps to the next
     * move instead, and auto-play stops at the last one.
     */
    static void highlightOrAutoAdvance(PrincipalActivity pa, int ply) {
        if (ply == -1 && pa.autoPlayOn) {
            // Auto-play steps to the next ply until the last one, then stops.
            if (pa.shownPly < pa.positionHistory.size() - 1) {
                pa.goToMove(pa.shownPly + 1);
                pa.scrollToCurrentMove();
            } else {
                pa.stopAutoPlay();
            }
            return;
        }
        pa.highlightLink(ply);
    }

    /** Scrolls the moves view so the current move is visible. */
    void scrollToCurrentMove() {
        if (movesTextView == null || notationScroll == null) return;
        int p = highlightedPly >= 0 ? highlightedPly : shownPly;
        int offset = p >= 0 && p < plyText.size() && plyText.get(p).start >= 0 ? plyText.get(p).start : 0;
        // In a variation, the selection made by highlightTokenRange is used.
        if (!samePath(shownPath, mainPath(shownPly)) && selectionStart >= 0) offset = selectionStart;
        // Posted, so the scroll happens after layout.
        notationScroll.post(new ScrollToOffsetRunnable(this, offset));
    }

    /** Go to the move of list row `row` of notationLinks (row 0 = start position). */
    static void goToListRow(PrincipalActivity pa, int row) {
        // For example, "1.e4==1" gives ply 1; row 0 is the start.
        int ply = row > 0 && row < pa.notationLinks.size() ? Integer.parseInt(pa.notationLinks.get(row).split("==")[1]) : row;
        pa.goToMove(ply);
        pa.scrollToCurrentMove();
    }

    /** The token of the shown text at a display offset (a space goes to the token before), or -1. */
    int tokenAtDisplayOffset(int off) {
        int best = -1;
        for (int k = 0; k < shownTokens.size(); k++) {
            MoveTextToken t = shownTokens.get(k);
            // An offset inside a token picks it; a space between tokens goes to the one before.
            if (off >= t.dispStart && off < t.dispEnd) return k;
            if (t.dispEnd <= off) best = k;
        }
        return best;
    }

    /**
     * Turns the last touch point on the moves view into a text offset. On a comment it returns
     * "borrarcomentario|<{ offset>|<} offset>" (offsets in movesText); on a move it shows that
     * move (main line) and returns "jugada|<ply>|<start>|<end>" (offsets in movesText); else "".
     */
    String selectMoveFromView(View view) {
        if (!(view instanceof TextView)) return "";
        TextView tv = (TextView) view;
        Layout layout = tv.getLayout();
        if (layout == null || shownTokens.isEmpty()) return "";
        // The touch point is turned into layout coordinates using the padding and scroll.
        int y = touchY - tv.getTotalPaddingTop() + tv.getScrollY();
        int x = touchX - tv.getTotalPaddingLeft() + tv.getScrollX();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);
        int k = tokenAtDisplayOffset(off);
        if (k < 0) return "";
        MoveTextToken t = shownTokens.get(k);
        // A braced comment returns its '{' offset and the offset of '}' itself.
        if (t.type == MoveTextToken.COMMENT && movesText.length() > t.srcStart && movesText.charAt(t.srcStart) == '{')
            return "borrarcomentario|" + t.srcStart + "|" + (t.srcEnd - 1);
        // a number or a NAG selects its move
        if (t.type == MoveTextToken.NUMBER && k + 1 < shownTokens.size() && shownTokens.get(k + 1).type == MoveTextToken.MOVE)
            k++;
        while (k >= 0 && shownTokens.get(k).type == MoveTextToken.NAG) k--;
        // A NAG walks back to its move; nothing before it gives "".
        if (k < 0) return "";
        t = shownTokens.get(k);
        if (t.type != MoveTextToken.MOVE) return "";
        if (t.ply >= 0) {
            // A main-line move shows its ply.
            if (t.ply < positionHistory.size()) goToMove(t.ply);
        } else if (showPathPosition(pathOf(shownTokens, k))) {
            // a move inside a variation: its position is shown; the main line is kept
            highlightTokenRange(moveDisplayStart(shownTokens, k), t.dispEnd);
        }
        // The ply is -1 for a variation's move.
        return "jugada|" + t.ply + "|" + moveSourceStart(shownTokens, k) + "|" + t.srcEnd;
    }

    /** Highlights a display range with the current-move box. */
    void highlightTokenRange(int start, int end) {
        if (movesTextView == null || !(movesTextView.getText() instanceof Spannable)) return;
        Spannable sp = (Spannable) movesTextView.getText();
        for (HighlightSpan old : sp.getSpans(0, sp.length(), HighlightSpan.class)) sp.removeSpan(old);
        // Only a valid range is boxed; the old box is always removed.
        if (start >= 0 && end <= sp.length() && start < end)
            sp.setSpan(new HighlightSpan(this), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        selectionStart = start;
        selectionEnd = end;
        movesTextView.invalidate();
    }

    /**
     * To be called after a move was played on the board (positionHistory ends with it, currentFen is
     * the new position). The move goes into the game's movetext after the position it was played
     * from: at the end of its line it extends the line; where the line goes on with another move it
     * becomes a variation, so the main line stays intact. The text is reloaded and the new position
     * shown.
     */
    void updateMovesAfterBoardMove() {
        if (positionHistory.size() < 2) return;
        String san = plyMove(positionHistory.size() - 1);
        if (san.equals("") || san.equals("..")) return;
        // The move is inserted into the loaded text, annotations included.
        String base = loadedMovetext;
        ArrayList<MoveTextToken> toks = tokenizeMoves(base);
        linkMoves(toks);
        ArrayList<String> from = new ArrayList<String>(shownPath);
        // The token of the shown position, or -1 at the start.
        int cur = from.isEmpty() ? -1 : findTokenByPath(toks, from);
        // the move must have been played from the shown position of the loaded game
        ArrayList<String> played = new ArrayList<String>(from);
        played.add(san);
        // The shown path plus the new move is replayed to check that it is the same game.
        String[] check = fensAfterPath(played);
        boolean sameGame = fenOfEntry(0).equals(loadedStartFen) && check != null
                && check[1].split(" ")[0].equals(currentFen.split(" ")[0]);
        // Not a position of the loaded text: the main line of the history becomes the game, and
        // the annotations are lost.
        if (!sameGame || (!from.isEmpty() && cur < 0)) {
            // not a position of the text (e.g. a new game): the history is the game
            ArrayList<String> all = mainPath(positionHistory.size() - 1);
            StringBuilder sb = new StringBuilder();
            for (String m : all) sb.append(m).append(' ');
            loadGame(sb.toString().trim(), false, false);
            goToMove(positionHistory.size() - 1);
            return;
        }
        String newText = base;
        int existing = -1, next = -1;
        // The continuations of cur: the first one, or one that already has this move.
        for (int j = cur + 1; j < toks.size(); j++) {
            MoveTextToken t = toks.get(j);
            if (t.type != MoveTextToken.MOVE || t.prevMove != cur) continue;
            if (next < 0) next = j;
            if (sanKey(t.text).equals(sanKey(san))) {
                existing = j;
                break;
            }
        }
        if (existing < 0) {
            // An existing move is not inserted again.
            if (next >= 0) {
                // another move follows here: the new one becomes its variation
                int at = toks.get(next).srcEnd;
                // The variation goes after the next move and its NAGs and comments. For example,
                // "1.e4 e5 2.Nf3" with c5 played after e4 gives "1.e4 e5 (c5) 2.Nf3", which is
                // renumbered "(1...c5)".
                for (int j = next + 1; j < toks.size() && (toks.get(j).type == MoveTextToken.NAG
                        || toks.get(j).type == MoveTextToken.COMMENT); j++)
                    at = toks.get(j).srcEnd;
                newText = base.substring(0, at) + " (" + san + ")" + base.substring(at);
            } else {
                // the end of the line: before its ')' or the result
                int depth = cur >= 0 ? toks.get(cur).depth : 0;
                // At the line's end the move goes before its ")" or the result.
                int at = base.length();
                for (int j = cur + 1; j < toks.size(); j++) {
                    MoveTextToken t = toks.get(j);
                    if ((t.type == MoveTextToken.CLOSE && t.depth == depth - 1) || (depth == 0 && t.type == MoveTextToken.RESULT)) {
                        at = t.srcStart;
                        break;
                    }
                }
                newText = base.substring(0, at).trim() + " " + san + " " + base.substring(at).trim();
            }
            // Only a new move counts as an unsaved change.
            unsavedChanges = true;
        }
        from.add(san);
        loadGame(newText.trim(), false, false);
        int k = findTokenByPath(tokenizeAndLink(loadedMovetext), from);
        ArrayList<String> main = mainPath(positionHistory.size() - 1);
        // On the main line the board shows that ply; otherwise the variation's position.
        if (main.size() >= from.size() && samePath(new ArrayList<String>(main.subList(0, from.size())), from)) {
            int ply = from.size() + (startWhite ? 0 : 1);
            goToMove(ply);
        } else if (k >= 0 || showPathPosition(from)) {
            if (!samePath(shownPath, from)) showPathPosition(from);
            highlightCurrent();
        }
        scrollToCurrentMove();
    }

    /** True while the moves text shown is the last loaded one (with or without its annotations). */
    boolean showsLoadedText() {
        return !loadedMovetext.equals("") && (movesText.equals(loadedMovetext)
                || movesText.equals(buildMovetext(tokenizeMoves(loadedMovetext), false)));
    }

    /**
     * Steps along the shown line (direction 1 forward, -1 back). Where the next move has
     * variations the line is chosen in a dialog (IndexSelectListener); at the end of a variation a
     * dialog offers the way back to the main line (IndexedClickListener). Returns false where the
     * board's own stepping along the main line applies.
     */
    boolean stepShownLine(int direction) {
        boolean onMain = samePath(shownPath, mainPath(shownPly));
        ArrayList<MoveTextToken> toks = tokenizeAndLink(loadedMovetext);
        int cur = findTokenByPath(toks, shownPath);
        // Going back on the main line, or an unknown path, is left to the board's stepping.
        if ((cur < 0 && !shownPath.isEmpty()) || (onMain && direction < 0)) return false;
        if (direction < 0) {
            // Back means the path without its last move.
            showLine(new ArrayList<String>(shownPath.subList(0, shownPath.size() - 1)));
            return true;
        }
        ArrayList<Integer> next = new ArrayList<Integer>();
        for (int j = cur + 1; j < toks.size(); j++)
            if (toks.get(j).type == MoveTextToken.MOVE && toks.get(j).prevMove == cur) next.add(j);
        // Several continuations: the line is chosen in a dialog.
        if (next.size() > 1) {
            lineChoices.clear();
            String[] labels = new String[next.size()];
            for (int i = 0; i < labels.length; i++) {
                lineChoices.add(pathOf(toks, next.get(i)));
                labels[i] = toks.get(next.get(i)).text;
            }
            new AlertDialog.Builder(this).setTitle(R.string.mt_variations)
                    .setSingleChoiceItems(labels, -1, new IndexSelectListener(this)).create().show();
        } else if (onMain) {
            return false;
        } else if (next.isEmpty()) {
            // back to where the variation left the main line
            ArrayList<String> main = mainPath(positionHistory.size() - 1);
            // The moves the variation shares with the main line give the ply to return to.
            int common = 0;
            while (common < shownPath.size() && common < main.size() && sanKey(shownPath.get(common)).equals(sanKey(main.get(common))))
                common++;
            new AlertDialog.Builder(this).setMessage(R.string.mt_end_of_variation)
                    .setPositiveButton(R.string.mt_main_line, new IndexedClickListener(this, rowOf(common + (startWhite ? 0 : 1))))
                    .setNegativeButton(android.R.string.cancel, new EmptyClickListener(this)).create().show();
        } else {
            // A single continuation in a variation is shown directly.
            showLine(pathOf(toks, next.get(0)));
        }
        return true;
    }

    /** Tokens of text with the plies numbered and the lines linked. */
    ArrayList<MoveTextToken> tokenizeAndLink(String text) {
        ArrayList<MoveTextToken> toks = tokenizeMoves(text);
        // Called only to number the plies.
        buildMovetext(toks, true);
        linkMoves(toks);
        return toks;
    }

    /** Result of the moves screen (request 2100): show the chosen ply. */
    void onMovesScreenResult(int resultCode, Intent data) {
        if (resultCode != RESULT_OK || data == null) return;
        int ply = data.getIntExtra(JugadasActivity.EXTRA_SELECTED_PLY, -1);
        if (ply >= 0 && ply < positionHistory.size()) {
            goToMove(ply);
            // The refresh and then the scroll are posted in that order.
            notationScroll.post(new RefreshRunnable(this));
            notationScroll.post(this::scrollToCurrentMove);
        }
    }

    // ===================================================================================
    // Comment removal, move options and annotations
    // ===================================================================================

    /** Confirm dialog for deleting the comment at start..end (inclusive) of the moves text. */
    static void confirmDeleteComment(PrincipalActivity pa, int start, int end) {
        // The comment is cut from the annotated text when there is one.
        String text = !pa.commentedMovesText.equals("") ? pa.commentedMovesText : pa.movesText;
        // end is inclusive; an invalid range shows an empty message.
        String comment = start >= 0 && end < text.length() && start <= end ? text.substring(start, end + 1) : "";
        AlertDialog.Builder b = new AlertDialog.Builder(pa);
        b.setTitle(R.string.mt_delete_comment);
        b.setMessage(comment);
        b.setPositiveButton(android.R.string.ok, new RemoveTagListener(pa, start, end));
        b.setNegativeButton(android.R.string.cancel, new EmptyClickListener(pa));
        b.create().show();
    }

    /** The 4-item move options dialog for a move chosen with a long press. */
    static void onMoveLongPress(PrincipalActivity pa, String selection) {
        if (!selection.startsWith("jugada|")) return;
        // what a long press does (cla_LongClickJugadas: 1 move options, 2 comments, 3 nothing)
        String mode = PreferenceManager.getDefaultSharedPreferences(pa).getString("cla_LongClickJugadas", "1");
        // Mode 3 does nothing on a long press.
        if (mode.equals("2")) {
            pa.showCommentsDialog();
        } else if (!mode.equals("3")) {
            new AlertDialog.Builder(pa).setTitle(R.string.mt_move_options_title)
                    .setItems(R.array.mt_move_options, new MoveOptionListener(pa, selection)).create().show();
        }
    }

    /** ModeSelectListener (the comments dialog's long-press button): saves the long-press mode 0..2. */
    static void saveLongPressMode(PrincipalActivity pa, int mode) {
        // Choices 0 to 2 are saved as "1" to "3".
        PreferenceManager.getDefaultSharedPreferences(pa).edit().putString("cla_LongClickJugadas", String.valueOf(mode + 1)).commit();
    }

    /** A confirm dialog whose OK button (ok) runs action through performConfirmedAction. */
    void confirm(String message, Runnable action, DialogInterface.OnClickListener ok) {
        // Kept until OK runs it through performConfirmedAction.
        pendingConfirmedAction = action;
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, ok)
                .setNegativeButton(android.R.string.cancel, new NoOpDialogClickListener(this)).create().show();
    }

    /** Parsed "jugada|ply|start|end": {ply, start, end}, or null. */
    static int[] parseSelection(String selection) {
        String[] p = selection.split("\\|");
        // For example, "jugada|3|10|16" gives {3, 10, 16}.
        if (p.length < 4 || !p[0].equals("jugada")) return null;
        try {
            return new int[]{Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3])};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Index in shownTokens of the move whose source range is start..end, or -1. */
    int tokenForSource(int start, int end) {
        for (int k = 0; k < shownTokens.size(); k++) {
            MoveTextToken t = shownTokens.get(k);
            // The range includes the move's number, as in selectMoveFromView.
            if (t.type == MoveTextToken.MOVE && t.srcEnd == end && moveSourceStart(shownTokens, k) == start) return k;
        }
        return -1;
    }

    /** Move option 0: deletes, once confirmed, the moves that follow the selected one in its line. */
    static void confirmDeleteFollowingMoves(PrincipalActivity pa, String selection) {
        int[] s = parseSelection(selection);
        // The move's text is shown in the question.
        if (s == null || s[2] > pa.movesText.length()) return;
        pa.confirm(pa.getString(R.string.mt_delete_following, pa.movesText.substring(s[1], s[2])),
                () -> pa.deleteFollowingMoves(selection), new ConfirmClickListener(pa));
    }

    void deleteFollowingMoves(String selection) {
        int[] s = parseSelection(selection);
        if (s == null) return;
        int k = tokenForSource(s[1], s[2]);
        if (k < 0) return;
        String text = movesText;
        int depth = shownTokens.get(k).depth;
        int cut = shownTokens.get(k).srcEnd;
        // keep the move's own NAGs
        int j = k + 1;
        // The move's own NAGs are kept.
        while (j < shownTokens.size() && shownTokens.get(j).type == MoveTextToken.NAG) {
            cut = shownTokens.get(j).srcEnd;
            j++;
        }
        int resume = text.length();
        String result = "";
        for (; j < shownTokens.size(); j++) {
            MoveTextToken t = shownTokens.get(j);
            // In a variation, the text resumes at its ")"; on the main line only the result is
            // kept.
            if (depth > 0 && t.type == MoveTextToken.CLOSE && t.depth == depth - 1) {
                resume = t.srcStart;
                break;
            }
            if (depth == 0 && t.type == MoveTextToken.RESULT) result = " " + t.text;
        }
        // For example, "1.e4 e5 2.Nf3 Nc6 *" cut after e5 gives "1.e4 e5 *".
        String newText = text.substring(0, cut) + (resume < text.length() ? text.substring(resume) : result);
        loadGame(newText, false, false);
        unsavedChanges = true;
        editCount++;
    }

    /** Move options 1 and 2: 1 deletes (once confirmed) the variation holding the move, 2 promotes it. */
    static void deleteOrPromoteVariation(PrincipalActivity pa, String selection, int which) {
        if (which == 1) pa.confirm(pa.getString(R.string.mt_delete_variation), () -> pa.editVariation(selection, 1), new ActionClickListener(pa));
        else pa.editVariation(selection, which);
    }

    void editVariation(String selection, int which) {
        int[] s = parseSelection(selection);
        if (s == null) return;
        int k = tokenForSource(s[1], s[2]);
        if (k < 0) return;
        ArrayList<MoveTextToken> toks = shownTokens;
        int depth = toks.get(k).depth;
        // Only moves inside a variation can be deleted or promoted.
        if (depth == 0) {
            showMessage(getString(R.string.mt_not_in_variation), true);
            return;
        }
        int open = -1, close = -1;
        // The "(" and ")" that enclose the move's line.
        for (int j = k; j >= 0; j--)
            if (toks.get(j).type == MoveTextToken.OPEN && toks.get(j).depth == depth - 1) {
                open = j;
                break;
            }
        for (int j = k; j < toks.size(); j++)
            if (toks.get(j).type == MoveTextToken.CLOSE && toks.get(j).depth == depth - 1) {
                close = j;
                break;
            }
        if (open < 0) return;
        String text = movesText;
        int openSrc = toks.get(open).srcStart;
        int closeSrc = close >= 0 ? toks.get(close).srcEnd : text.length();
        String newText;
        if (which == 1) {
            // Deleting removes the parentheses as well.
            newText = text.substring(0, openSrc) + text.substring(closeSrc);
        } else {
            // the move the variation replaces: the last move of the parent line before "("
            int m = -1;
            // The move the variation replaces: the last parent-line move before "(".
            for (int j = open - 1; j >= 0; j--) {
                MoveTextToken t = toks.get(j);
                if (t.depth == depth - 1 && t.type == MoveTextToken.MOVE) {
                    m = j;
                    break;
                }
            }
            if (m < 0) return;
            // end of the parent line (before its ')' or the result)
            int lineEnd = text.length();
            // The parent line ends at its own ")" or, at depth 1, at the result.
            for (int j = open + 1; j < toks.size(); j++) {
                MoveTextToken t = toks.get(j);
                if ((t.type == MoveTextToken.CLOSE && t.depth == depth - 2) || (t.type == MoveTextToken.RESULT && depth == 1)) {
                    lineEnd = t.srcStart;
                    break;
                }
            }
            int varEnd = close >= 0 ? toks.get(close).srcStart : text.length();
            // the variation's first move (with its NAGs and comments) takes the place of the replaced move,
            // and the old line follows it as a variation
            int firstEnd = toks.get(open).srcEnd;
            // The first move of the variation with its NAGs and comments.
            for (int j = open + 1; j < toks.size() && (close < 0 || j < close); j++) {
                MoveTextToken t = toks.get(j);
                if (t.type == MoveTextToken.MOVE && t.depth == depth) {
                    firstEnd = t.srcEnd;
                    for (int q = j + 1; q < toks.size() && (toks.get(q).type == MoveTextToken.NAG
                            || toks.get(q).type == MoveTextToken.COMMENT); q++)
                        firstEnd = toks.get(q).srcEnd;
                    break;
                }
            }
            int mStart = moveSourceStart(toks, m);
            // The replaced move and the rest of the parent line become the new variation. For
            // example, "1.e4 e5 (1...c5 2.Nf3) 2.Nf3 *" becomes "1.e4 1...c5 (e5 2.Nf3) 2.Nf3 *"
            // before renumbering.
            String oldLine = text.substring(mStart, openSrc).trim() + " " + text.substring(closeSrc, Math.max(closeSrc, lineEnd)).trim();
            newText = text.substring(0, mStart) + text.substring(toks.get(open).srcEnd, firstEnd).trim()
                    + " (" + oldLine.trim() + ") " + text.substring(firstEnd, varEnd).trim() + " " + text.substring(lineEnd).trim();
        }
        loadGame(newText, false, false);
        unsavedChanges = true;
        editCount++;
    }

    /** Move option 3: the annotation dialog (NAGs, comment, variation) for the selected move. */
    static void showAnnotationDialog(PrincipalActivity pa, String selection) {
        int[] s = parseSelection(selection);
        if (s == null) return;
        String text = pa.movesText;
        if (s[1] < 0 || s[2] > text.length() || s[1] > s[2]) return;
        // The text is split around the move, so MoveInsertListener can write annotations between
        // the parts.
        String prefix = text.substring(0, s[1]);
        String separator = text.substring(s[1], s[2]);
        String suffix = text.substring(s[2]);
        // The space after the move is dropped; the listener adds its own.
        if (suffix.startsWith(" ")) suffix = suffix.substring(1);
        pa.initNagCodes();
        String[] moveNags = pa.getResources().getStringArray(R.array.mt_move_nags);
        String[] positionNags = pa.getResources().getStringArray(R.array.mt_position_nags);
        LinearLayout box = new LinearLayout(pa);
        box.setOrientation(LinearLayout.VERTICAL);
        Spinner first = new Spinner(pa);
        first.setAdapter(new ArrayAdapter<String>(pa, android.R.layout.simple_spinner_dropdown_item, moveNags));
        Spinner second = new Spinner(pa);
        second.setAdapter(new ArrayAdapter<String>(pa, android.R.layout.simple_spinner_dropdown_item, positionNags));
        first.setOnItemSelectedListener(new EmptyItemSelectedListener(pa));
        second.setOnItemSelectedListener(new EmptyItemSelectedListener(pa));
        EditText comment = new EditText(pa);
        comment.setHint(R.string.mt_comment);
        EditText variation = new EditText(pa);
        variation.setHint(R.string.mt_variation);
        box.addView(first);
        box.addView(second);
        box.addView(comment);
        box.addView(variation);
        AlertDialog.Builder b = new AlertDialog.Builder(pa);
        b.setTitle(separator);
        b.setView(box);
        b.setPositiveButton(android.R.string.ok,
                new MoveInsertListener(pa, first, second, comment, variation, prefix, separator, suffix));
        b.setNegativeButton(android.R.string.cancel, new NoOpDialogClickListener(pa));
        b.create().show();
    }

    /** NAG names of the annotation dialog -> NAG numbers. */
    void initNagCodes() {
        // Filled once.
        if (!nagCodes.isEmpty()) return;
        String[] names = {"!", "?", "!!", "??", "!?", "?!", "=", "\u221e", "+/=", "=/+", "+/-", "-/+", "+-", "-+"};
        String[] codes = {"1", "2", "3", "4", "5", "6", "10", "13", "14", "15", "16", "17", "18", "19"};
        for (int k = 0; k < names.length; k++) nagCodes.put(names[k], codes[k]);
    }

    /**
     * Replaces the whole movetext (annotation insert, comment removal). keepSelection: keep the
     * current ply. The subtitle is reset; the annotation caller restores it.
     */
    static void reloadMovetext(PrincipalActivity pa, String text, boolean newGame, boolean keepSelection) {
        pa.loadGame(text, newGame, keepSelection);
        pa.subtitle = "";
        // The refresh is posted so it runs after the reload.
        pa.notationScroll.post(new RefreshRunnable2(pa));
    }

    // ===================================================================================
    // Board redraw and other posted refreshes
    // ===================================================================================

    /** Redraws the board for the current position. */
    void updateBoardView() {
        if (boardView == null) return;
        ChessBoardView.loadBoard(boardView, board);
        boardView.invalidate();
    }

    /** General refresh of the moves view and board. */
    void refreshView() {
        showMoves(movesText);
        updateBoardView();
    }

    // ===================================================================================
    // Action menu, moves screen, auto-advance
    // ===================================================================================

    /** Labels of the notation links (row 0 = the start position). */
    String[] linkLabels() {
        // The links are built first if the text has not been shown yet.
        if (notationLinks.isEmpty()) showMoves(movesText);
        String[] labels = new String[notationLinks.size()];
        for (int k = 0; k < labels.length; k++) labels[k] = k == 0 ? "|<" : notationLinks.get(k).split("==")[0];
        return labels;
    }

    /** Row of ply in notationLinks (0 if not shown). */
    int rowOf(int ply) {
        for (int k = 1; k < notationLinks.size(); k++)
            if (notationLinks.get(k).endsWith("==" + ply)) return k;
        return 0;
    }

    /**
     * Action menu item 0: the game's moves in a list; a tap shows that position (through
     * DelayedItemClickListener while the engine output is shown, else MoveListItemClickListener).
     */
    void showMoveListDialog() {
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, linkLabels()));
        engineMoveItems.clear();
        // A copy of the links for the list's listeners.
        engineMoveItems.addAll(notationLinks);
        final android.widget.AdapterView.OnItemClickListener inner = engineOutputVisible
                ? new DelayedItemClickListener(this) : new MoveListItemClickListener(this);
        final Dialog d = new AlertDialog.Builder(this).setView(list).create();
        // The dialog closes before the chosen listener runs.
        list.setOnItemClickListener((parent, v, i, id) -> {
            d.dismiss();
            inner.onItemClick(parent, v, i, id);
        });
        d.show();
    }

    /** Action menu item 5: go to a move of the list; the choice runs 50 ms after the dialog closed. */
    void showGoToMoveDialog() {
        new AlertDialog.Builder(this).setItems(linkLabels(), new DelayedDismissListener(this)).create().show();
    }

    /** The game's tags for the moves screen and the tag editor. */
    void addTagExtras(Intent intent) {
        if (gameHeader != null) gameHeader.putExtras(intent);
    }

    /** Auto-play on (main menu item 7, action menu item 2): ticks of autoPlayRunnable every autoPlaySeconds, stepping to the last ply. */
    void startAutoPlay() {
        autoPlayOn = true;
        if (autoPlayRunnable == null) autoPlayRunnable = new ClockTickRunnable(this);
        // Removed first, so only one tick is ever waiting. For example, 3 seconds gives 3000 ms.
        autoPlayHandler.removeCallbacks(autoPlayRunnable);
        autoPlayHandler.postDelayed(autoPlayRunnable, autoPlaySeconds * 1000L);
    }

    // ===================================================================================
    // Small dialogs and unclear menu actions
    // ===================================================================================

    void performConfirmedAction() {
        Runnable r = pendingConfirmedAction;
        // Cleared before it runs, so it runs only once.
        pendingConfirmedAction = null;
        if (r != null) r.run();
    }

    /** "Go to move" choice: the notation link's jump (row 0 = the start position). */
    void goToChosenMove(int which) {
        // Row 0 goes to the start first; the posts then run in order.
        if (which == 0) goToMove(0);
        notationScroll.post(new MoveToIndexRunnable(this, which));
        notationScroll.post(new UpdateRunnable2(this));
        notationScroll.post(this::scrollToCurrentMove);
    }

    /** Variation choice: shows the chosen line's next move. */
    void showChosenLine(int which) {
        if (which >= 0 && which < lineChoices.size()) showLine(lineChoices.get(which));
    }

    ArrayList<ArrayList<String>> lineChoices = new ArrayList<ArrayList<String>>();

    /** Shows the position after path: the main line's ply when path is on it, else the variation's. */
    void showLine(ArrayList<String> path) {
        ArrayList<String> main = mainPath(positionHistory.size() - 1);
        // Same rule as selectVariant: a main-line prefix is shown by its ply.
        if (main.size() >= path.size() && samePath(new ArrayList<String>(main.subList(0, path.size())), path))
            goToMove(path.size() + (startWhite ? 0 : 1));
        else if (showPathPosition(path))
            highlightCurrent();
        scrollToCurrentMove();
    }

    /** Ad banner at the bottom of the main screen, loaded once laid out. */
    void setupBanner(LinearLayout root) {
        bannerView = new app.packs.adminpgn.ads.BannerView(this);
        bannerRequest = new app.packs.adminpgn.ads.BannerRequest();
        root.addView(bannerView);
        // Posted, so the banner loads once the layout has run.
        bannerView.post(new RefreshViewRunnable(this));
    }

    /** Board editor palette: boxes the chosen glyph (start..end) in annotationTextView. */
    void highlightSymbol(int start, int end) {
        if (annotationTextView == null) return;
        CharSequence cs = annotationTextView.getText();
        // A fresh SpannableString drops the old box.
        SpannableString sp = new SpannableString(cs.toString());
        // the word found by TextTouchListener may start at the space before the glyph
        while (start >= 0 && start < end && end <= sp.length() && Character.isWhitespace(cs.charAt(start))) start++;
        // Boxed only for a valid range.
        if (start >= 0 && end <= sp.length() && start < end)
            sp.setSpan(new BackgroundColorSpan(highlightColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        annotationTextView.setText(sp, TextView.BufferType.SPANNABLE);
    }

    /** The action menu (ActionMenuListener, 6 items). */
    void showActionMenu() {
        String[] items = getResources().getStringArray(R.array.mt_action_items);
        // Item 2 toggles its label while auto-play runs.
        if (autoPlayOn) items[2] = getString(R.string.mt_auto_advance_off);
        new AlertDialog.Builder(this).setItems(items, new ActionMenuListener(this)).create().show();
    }

    /** The comments dialog (ModeToggleListener): 0 show, 1 hide. */
    void showCommentsDialog() {
        new AlertDialog.Builder(this).setSingleChoiceItems(R.array.mt_comments_items, showComments ? 0 : 1, new ModeToggleListener(this))
                .setNeutralButton(R.string.pref_longclick_jugadas, (d, w) -> new AlertDialog.Builder(this).setTitle(R.string.pref_longclick_jugadas)
                        .setItems(R.array.LongClickJugadas, new ModeSelectListener(this)).create().show()).create().show();
    }

    // ===================================================================================
    // PGN files, the game list, tags, save/copy/paste/share, downloads, live.
    // ===================================================================================

    // ---- folders, preferences, files ----
    SharedPreferences preferences;
    /**
     * Set from cla_Codificacion; UTF-8 when the setting is unknown.
     */
    String fileEncoding = "UTF-8";
    File pgnDirectory;
    File fenDirectory;
    /** The folder the explorer starts in; remembered between launches. */
    File lastDirectory;
    /** The app's own folder (fav1.pgn lives here). */
    String appDirectory = "";
    /** Engine folders (set by setupEngines). */
    String assetEngineDir;
    String externalEngineDir;
    /** "pgn", "fen" or "vfen": what the explorer result (request 100) is used for. */
    String fileType = "pgn";
    /** The open PGN file ("" = none). */
    String currentFilePath = "";
    /** The file last opened through openPgnFile; "" makes DownloadTask open its file fresh. */
    String openedFilePath = "";
    /** How the open file came: 1 local file, intent or favourites; 2 downloaded. */
    int fileSource = 0;
    String favoriteVariations = "";

    // ---- game list ----
    PartidasAdapter gameListAdapter;
    ListView gameListView;
    /** Row of the selected game in the list, -1 = none. */
    int selectedGameIndex = -1;
    /** 1-based number (in the file) of the selected game of the full list, -1 = none. */
    int selectedGameNumber = -1;
    /** 1-based number of the selected game when the list is filtered, -1 = none. */
    int filteredSelectedGame = -1;
    /** 1 = the full list, 2 = the filtered list. */
    int listSource = 1;
    /**
     * Not read in the code shown.
     */
    int gameListTop = -1;
    boolean inSubActivity = false;
    boolean returningFromList = false;
    HashMap headerTable = new HashMap();
    HashMap commentTable = new HashMap();
    HashMap variationTable = new HashMap();
    TreeMap moveTable = new TreeMap();
    HashMap headerTableBackup = new HashMap();
    HashMap commentTableBackup = new HashMap();
    HashMap variationTableBackup = new HashMap();
    TreeMap moveTableBackup = new TreeMap();
    AsyncTask loadTask;
    AsyncTask saveTask;

    // ---- list filter ----
    String filterWhite = "";
    String filterBlack = "";
    String filterEvent = "";
    String filterSite = "";
    String filterDate = "";
    String filterRound = "";
    String filterResult = "";
    String filterEco = "";
    int filterRoundNumber = 0;
    boolean filterEnabled = false;
    /** Filter dialog option: show the filtered list (true) or its first game (false). */
    boolean filterOption = true;

    // ---- tags, save ----
    GameHeader gameHeader = new GameHeader();
    String defaultResult = "*";
    TextView titleText;
    TextView fullTitleText;
    /**
     * Title names are cut to this length minus 1.
     */
    int maxNameLength = 15;
    String variantText = "";
    String saveFormat = "pgn";
    String generalText = "";
    SparseIntArray bracePairs = new SparseIntArray();
    boolean pendingSave = false;
    boolean limitLargeGames = false;
    boolean largeGameLimitActive = false;

    // ---- download and live follow ----
    String downloadUrl = "";
    String webUrl = "";
    boolean liveFollowEnabled = false;
    boolean liveRefreshOn = false;
    Handler liveHandler;
    Runnable liveRunnable;
    int liveRefreshSeconds = 30;
    boolean confirmDownload = false;
    boolean downloadConfirmed = false;
    String lastDownloadedFile = "";

    // ---- analysis / engines / exit flags used by the listeners ----
    boolean firstEngineActive = false;
    boolean secondEngineActive = false;
    boolean engineBusy = false;
    boolean engineReady = false;
    boolean keepScreenOn = false;
    boolean exiting = false;
    List pendingCommands = new ArrayList();
    String pendingCommand = "";
    boolean backPressedOnce = false;

    // ---- clock ----
    boolean clockVisible = false;
    boolean clockStarted = false;

    // ===================================================================================
    // Setup (called by onCreate)
    // ===================================================================================

    /** Folders, preferences, encoding, the game list and the live-follow handler. */
    void setupFolders() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferencesEditor = preferences.edit();
        // The app folder on external storage; setupBilling asks for permission when it cannot be
        // made.
        File root = new File(Environment.getExternalStorageDirectory(), "AdminPgn");
        appDirectory = root.getPath();
        String work = preferences.getString("cla_DirTrabajo", "");
        // A chosen working folder replaces the default PGN folder.
        pgnDirectory = work.equals("") ? new File(root, "PGN") : new File(work);
        fenDirectory = new File(root, "FEN");
        // The results of mkdirs are not checked here.
        root.mkdirs();
        pgnDirectory.mkdirs();
        fenDirectory.mkdirs();
        lastDirectory = pgnDirectory;
        fileEncoding = encodingFromPreference(preferences.getString("cla_Codificacion", "1"));
        liveRefreshSeconds = liveSecondsFromPreference(preferences.getString("cla_TiempoActLive", "3"));
        if (fileHelper == null) fileHelper = new ChessFileUtils(this);
        if (titleText == null) titleText = new TextView(this);
        if (fullTitleText == null) fullTitleText = new TextView(this);
        if (gameListAdapter == null) gameListAdapter = new PartidasAdapter(this, new ArrayList<String>(), -1);
        // PartidasActivity shares this item list.
        PartidasActivity.listItems = gameListAdapter.items;
        // never shown: the list is PartidasActivity; Next/Previous refresh the adapter through it
        if (gameListView == null) gameListView = new ListView(this);
        // Next and Previous refresh the adapter through this hidden view.
        gameListView.setAdapter(gameListAdapter);
        if (liveHandler == null) liveHandler = new Handler(Looper.getMainLooper());
        // The live handler and runnable are made once and reused.
        if (liveRunnable == null) liveRunnable = new ConnectionCheckRunnable(this);
    }

    /** cla_Codificacion is a 1-based index into R.array.Codificacion. */
    String encodingFromPreference(String value) {
        try {
            String[] names = getResources().getStringArray(R.array.Codificacion);
            int i = Integer.parseInt(value.trim()) - 1;
            // The charset must exist on the device; otherwise UTF-8.
            if (i >= 0 && i < names.length && java.nio.charset.Charset.isSupported(names[i])) return names[i];
        } catch (Exception e) {
        }
        return "UTF-8";
    }

    /** cla_TiempoActLive is a 1-based index into R.array.ActualizacionLive_Segundos ("30 s"). */
    int liveSecondsFromPreference(String value) {
        try {
            String[] items = getResources().getStringArray(R.array.ActualizacionLive_Segundos);
            int i = Integer.parseInt(value.trim()) - 1;
            if (i >= 0 && i < items.length) {
                // For example, "30 s" gives 30; anything unreadable gives 30.
                String digits = items[i].replaceAll("[^0-9]", "");
                if (!digits.equals("")) return Integer.parseInt(digits);
            }
        } catch (Exception e) {
        }
        return 30;
    }

    // ===================================================================================
    // Activity results (called by onActivityResult)
    // ===================================================================================

    void handleFileResult(int requestCode, int resultCode, Intent data) {
        // 2300 is the game list.
        if (requestCode == 2300) {
            inSubActivity = false;
            boolean back = returningFromList;
            returningFromList = false;
            if (resultCode == RESULT_OK && data != null) {
                int row = data.getIntExtra("cla_PartidaSelLista", -1);
                // A valid row loads that game.
                if (row >= 0 && row < gameListAdapter.items.size()) selectGame(row);
            } else if (back) {
                // Back from the list that the back key opened: leave the app.
                closeApp();
            }
            return;
        }
        // 2000 is the tag editor.
        if (requestCode == 2000) {
            if (resultCode == RESULT_OK && data != null) applyTagResult(data);
            return;
        }
        if (resultCode != RESULT_OK || data == null) return;
        String dir = data.getStringExtra("cla_sPath");
        String name = data.getStringExtra("cla_sNomFichero");
        if (dir == null) return;
        if (name == null) name = "";
        // 300 is a new working folder, remembered across launches.
        if (requestCode == 300) {
            File d = new File(dir);
            if (d.isDirectory()) {
                pgnDirectory = d;
                lastDirectory = d;
                preferences.edit().putString("cla_DirTrabajo", d.getPath()).commit();
            }
            return;
        }
        if (name.equals("")) return;
        String path = new File(dir, name).getPath();
        lastDirectory = new File(dir);
        // 200 opens a PGN; 220 saves into one; 100 names a file to save or a FEN file.
        if (requestCode == 200) {
            fileSource = 1;
            openPgnFile(path);
        } else if (requestCode == 220) {
            showSaveDialog(path);
        } else if (requestCode == 100) {
            // An existing FEN file is read and its positions offered.
            if (fileType.equals("fen") && new File(path).exists()) {
                fenDirectory = new File(dir);
                loadFenFile(path);
                return;
            }
            if (fileType.equals("fen") || fileType.equals("vfen")) fenDirectory = new File(dir);
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle(name);
            // Otherwise writing to the path is confirmed first.
            b.setMessage(getString(R.string.pgn_confirmar_escritura, path));
            b.setPositiveButton(getString(R.string.rec_aceptar), new FileOpenListener(this, path));
            b.setNegativeButton(android.R.string.cancel, new SaveFailedListener(this));
            b.setOnKeyListener(new BackKeyListener(this));
            b.create().show();
        }
    }

    /** Request 2000: the tags and the cla_Grabar* flags edited in EtiquetasActivity. */
    void applyTagResult(Intent data) {
        gameHeader.readExtras(data);
        // A flag missing from the result keeps its current value.
        saveEco = data.getBooleanExtra("cla_GrabarEco", saveEco);
        saveOpening = data.getBooleanExtra("cla_GrabarOpening", saveOpening);
        saveVariation = data.getBooleanExtra("cla_GrabarVariation", saveVariation);
        saveWhiteElo = data.getBooleanExtra("cla_GrabarWhiteElo", saveWhiteElo);
        saveBlackElo = data.getBooleanExtra("cla_GrabarBlackElo", saveBlackElo);
        savePlyCount = data.getBooleanExtra("cla_GrabarPlyCount", savePlyCount);
        saveEventDate = data.getBooleanExtra("cla_GrabarEventDate", saveEventDate);
        saveTimeControl = data.getBooleanExtra("cla_GrabarTimeControl", saveTimeControl);
        saveTermination = data.getBooleanExtra("cla_GrabarTermination", saveTermination);
        saveTerminationDetails = data.getBooleanExtra("cla_GrabarTerminationDetails", saveTerminationDetails);
        saveAnnotator = data.getBooleanExtra("cla_GrabarAnnotator", saveAnnotator);
        saveDevice = data.getBooleanExtra("cla_GrabarDevice", saveDevice);
        saveWhiteType = data.getBooleanExtra("cla_GrabarWhiteType", saveWhiteType);
        saveBlackType = data.getBooleanExtra("cla_GrabarBlackType", saveBlackType);
        saveOtherTags = data.getBooleanExtra("cla_GrabarOtherTags", saveOtherTags);
        unsavedChanges = true;
        updateTitle();
    }

    // ===================================================================================
    // Open, reload, game list
    // ===================================================================================

    /** File menu 0: choose an existing PGN in the explorer (mode 2, request 200). */
    void openFile() {
        fileType = "pgn";
        lastDirectory = pgnDirectory;
        Intent i = new Intent(this, ExplorerActivity.class);
        // Explorer mode 2 chooses an existing file.
        i.putExtra("cla_OpcMenuArchivo", 2);
        i.putExtra("cla_sPath", pgnDirectory.getPath());
        i.putExtra("cla_sNomFichero", "");
        i.putExtra("cla_sTipoFichero", "pgn");
        startActivityForResult(i, 200);
    }

    /** Opens a PGN: lists all its games (LoadGameTask) and shows the first one. */
    void openPgnFile(String path) {
        if (path == null || path.equals("")) return;
        if (!new File(path).exists()) {
            showMessage(getString(R.string.rec_fichero_no_encontrado), true);
            return;
        }
        currentFilePath = path;
        openedFilePath = path;
        // The file is remembered across launches.
        if (preferences != null) preferences.edit().putString("cla_NomFichAbierto", path).commit();
        // A new file starts unfiltered with nothing selected.
        filterEnabled = false;
        selectedGameIndex = -1;
        selectedGameNumber = -1;
        filteredSelectedGame = -1;
        listSource = 1;
        PartidasAdapter.setSelectedIndex(-1);
        // The file is split and listed in the background.
        loadTask = new LoadGameTask(this, true).execute();
    }

    /** Rebuilds the list of the same file, keeping the selected game if it is still there. */
    void reloadPgnFile(String path) {
        if (path == null || path.equals("")) return;
        currentFilePath = path;
        openedFilePath = path;
        LoadGameTask t = new LoadGameTask(this, true);
        // The selected game stays selected if it is still in the file.
        t.keepSelection = true;
        loadTask = t.execute();
    }

    /** The text (tags and moves) of game index0 (0-based) of a PGN file, or "". */
    String readGame(String path, int index0) {
        // The file is read and split on every call.
        ArrayList<String> games = LoadGameTask.splitGames(LoadGameTask.readFile(path, fileEncoding));
        if (index0 < 0 || index0 >= games.size()) return "";
        return games.get(index0);
    }

    /** Selects row of the list and loads its game. */
    void selectGame(int row) {
        if (row < 0 || row >= gameListAdapter.items.size()) return;
        // The entry's 1-based number in the file.
        int number = LoadGameTask.entryNumber(gameListAdapter.items.get(row));
        selectedGameIndex = row;
        // The filtered and full lists keep separate selections.
        if (listSource == 2) filteredSelectedGame = number;
        else selectedGameNumber = number;
        PartidasAdapter.setSelectedIndex(row);
        gameListAdapter.notifyDataSetChanged();
        // The task gets the 0-based index as a string.
        new LoadMoveTask(this).execute(currentFilePath, String.valueOf(number - 1));
    }

    /** Shows one game given as PGN text (tags + movetext). */
    void showGameText(String pgn) {
        if (pgn == null || pgn.trim().equals("")) return;
        // The tags are parsed here, then loadGame loads the text as a new game.
        gameHeader.parse(pgn);
        loadGame(pgn, true, false);
        // cla_PosicionCarga: 1 = start position, 2 = final position
        if (preferences != null && preferences.getString("cla_PosicionCarga", "1").equals("2") && positionHistory.size() > 1)
            goToMove(positionHistory.size() - 1);
        // A freshly loaded game has nothing unsaved.
        gameLoaded = true;
        unsavedChanges = false;
        updateTitle();
    }

    /** The title: " White (result) Black", with a ½-½ draw and names cut to maxNameLength-1. */
    void updateTitle() {
        String result = gameHeader.result;
        // (char) 189 is "½".
        if (result.equals("1/2-1/2")) result = (char) 189 + "-" + (char) 189;
        if (fullTitleText != null) fullTitleText.setText(" " + gameHeader.white + " (" + result + ") " + gameHeader.black);
        String w = gameHeader.white;
        // Names are cut to maxNameLength - 1 characters. For example, a 20-character name becomes
        // its first 14 with the default of 15.
        if (w.length() >= maxNameLength) w = w.substring(0, maxNameLength - 1);
        String bl = gameHeader.black;
        if (bl.length() >= maxNameLength) bl = bl.substring(0, maxNameLength - 1);
        if (titleText != null) titleText.setText(" " + w + " (" + result + ") " + bl);
    }

    /** The game list: PartidasActivity (request 2300). */
    void showGameList() {
        inSubActivity = true;
        Intent i = new Intent(getApplicationContext(), PartidasActivity.class);
        i.putExtra("cla_PartidaSel", listSource == 2 ? filteredSelectedGame : selectedGameNumber);
        i.putExtra("cla_PartidaSelLista", selectedGameIndex);
        i.putExtra("cla_Fichero", currentFilePath);
        startActivityForResult(i, 2300);
    }

    /** The filter dialog of the list (ConfirmDialogListener / CancelDialogListener). */
    void showFilterDialog() {
        Dialog d = new Dialog(this);
        d.setTitle(getString(R.string.pgn_filtro_titulo));
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        EditText white = filterField(ll, "White", filterWhite);
        EditText black = filterField(ll, "Black", filterBlack);
        EditText event = filterField(ll, "Event", filterEvent);
        EditText site = filterField(ll, "Site", filterSite);
        EditText eco = filterField(ll, "ECO", filterEco);
        EditText round = filterField(ll, "Round", filterRound);
        EditText date = filterField(ll, "Date", filterDate);
        CheckBox cb = new CheckBox(this);
        cb.setText("Result");
        cb.setChecked(!filterResult.equals(""));
        ll.addView(cb);
        RadioGroup rg = new RadioGroup(this);
        RadioButton whiteWinsButton = new RadioButton(this);
        whiteWinsButton.setText("1-0");
        RadioButton drawButton = new RadioButton(this);
        drawButton.setText((char) 189 + "-" + (char) 189);
        RadioButton blackWinsButton = new RadioButton(this);
        blackWinsButton.setText("0-1");
        rg.addView(whiteWinsButton);
        rg.addView(drawButton);
        rg.addView(blackWinsButton);
        whiteWinsButton.setChecked(filterResult.equals("1-0"));
        drawButton.setChecked(filterResult.equals("1/2-1/2"));
        blackWinsButton.setChecked(filterResult.equals("0-1"));
        // The result radios are enabled only while the box is ticked.
        whiteWinsButton.setEnabled(cb.isChecked());
        drawButton.setEnabled(cb.isChecked());
        blackWinsButton.setEnabled(cb.isChecked());
        ll.addView(rg);
        cb.setOnClickListener(new CheckBoxEnableRadiosListener(this, cb, whiteWinsButton, drawButton, blackWinsButton));
        CheckBox listBox = new CheckBox(this);
        listBox.setText(getString(R.string.pgn_filtro_mostrar_lista));
        listBox.setChecked(filterOption);
        listBox.setOnClickListener(new CheckedFlagListener(this, listBox));
        ll.addView(listBox);
        LinearLayout buttons = new LinearLayout(this);
        Button ok = new Button(this);
        ok.setText(getString(R.string.rec_aceptar));
        ok.setOnClickListener(new ConfirmDialogListener(this, white, black, event, site, eco, round, date, cb, whiteWinsButton, drawButton, blackWinsButton, d));
        Button cancel = new Button(this);
        cancel.setText(getString(R.string.pgn_quitar_filtro));
        cancel.setOnClickListener(new CancelDialogListener(this, d));
        Button close = new Button(this);
        close.setText(android.R.string.cancel);
        close.setOnClickListener(new DismissListener(this, d));
        buttons.addView(ok);
        buttons.addView(cancel);
        buttons.addView(close);
        ll.addView(buttons);
        android.widget.ScrollView sv = new android.widget.ScrollView(this);
        sv.addView(ll);
        d.setContentView(sv);
        d.show();
    }

    EditText filterField(LinearLayout parent, String hint, String value) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setSingleLine(true);
        e.setText(value);
        parent.addView(e);
        return e;
    }

    /** Back key: the leave dialog; a second press within half a second is ignored. */
    @Override
    public void onBackPressed() {
        // In the board editor, Back asks about leaving it.
        if (editingBoard) { showLeaveEditorDialog(); return; }
        // A second press within 500 ms is ignored until ResetFlagRunnable clears the flag.
        if (backPressedOnce) return;
        backPressedOnce = true;
        new Handler(Looper.getMainLooper()).postDelayed(new ResetFlagRunnable(this), 500);
        showExitDialog();
    }

    /** Leaves the app: stops live follow and engines, saves the state, finishes. */
    void closeApp() {
        stopDownload();
        if (firstEngineActive || secondEngineActive) stopEngines();
        savePreferences();
        // A running list load is cancelled.
        if (loadTask != null) loadTask.cancel(true);
        exiting = true;
        finish();
    }

    /** Back key: a dialog whose OK (CloseGameClickListener) returns to the list or leaves. */
    void showExitDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(getString(R.string.pgn_salir));
        b.setPositiveButton(getString(R.string.rec_aceptar), new CloseGameClickListener(this));
        // The neutral button saves when something changed, else opens the list when there is one.
        if (unsavedChanges) b.setNeutralButton(getString(R.string.pgn_guardar), new SaveListener(this));
        else if (!gameListAdapter.items.isEmpty()) b.setNeutralButton(getString(R.string.pgn_lista_partidas), new OpenGamesListener(this));
        b.setNegativeButton(android.R.string.cancel, new DismissClickListener(this));
        b.create().show();
    }

    // ===================================================================================
    // Unsaved changes, new files, save
    // ===================================================================================

    /** "Unsaved changes" dialog; OK runs the file-menu action code through MenuClickListener4. */
    void confirmPendingAction(int code) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(getString(R.string.pgn_cambios_sin_guardar));
        b.setPositiveButton(getString(R.string.pgn_continuar), new MenuClickListener4(this, code));
        b.setNeutralButton(getString(R.string.pgn_guardar), new SaveConfirmListener(this));
        b.setNegativeButton(android.R.string.cancel, new NoOpClickListener(this));
        b.create().show();
    }

    /** Game menu 4: appends the game to the open file (save dialog), or names a new file. */
    void saveGame() {
        // Without an open .pgn, the explorer names a new file (mode 1), and its result opens the
        // save dialog.
        if (currentFilePath == null || currentFilePath.equals("") || !currentFilePath.toLowerCase().endsWith(".pgn")) {
            fileType = "pgn";
            lastDirectory = pgnDirectory;
            Intent i = new Intent(this, ExplorerActivity.class);
            i.putExtra("cla_OpcMenuArchivo", 1);
            i.putExtra("cla_sPath", pgnDirectory.getPath());
            i.putExtra("cla_sNomFichero", "");
            i.putExtra("cla_sTipoFichero", fileType);
            startActivityForResult(i, 100);
            return;
        }
        showSaveDialog(currentFilePath);
    }

    /** The save dialog: backup / with comments / variant boxes, then SaveFileListener. */
    void showSaveDialog(String path) {
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        CheckBox backup = new CheckBox(this);
        backup.setText(getString(R.string.pgn_copia_seguridad));
        CheckBox comments = new CheckBox(this);
        comments.setText(getString(R.string.pgn_con_comentarios));
        CheckBox variant = new CheckBox(this);
        variant.setText(getString(R.string.pgn_solo_variante));
        ll.addView(backup);
        ll.addView(comments);
        // The "variant only" box appears only when there is variant text.
        if (!variantText.equals("")) ll.addView(variant);
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(new File(path).getName());
        b.setView(ll);
        b.setPositiveButton(getString(R.string.pgn_guardar), new SaveFileListener(this, path, backup, comments, variant));
        b.setNeutralButton(getString(R.string.pgn_nuevo_mensual), new NewMonthlyFileListener(this));
        b.setNegativeButton(android.R.string.cancel, new NotSavedToastListener(this));
        b.create().show();
    }

    /** Backup copy of an existing file as path + ".bak". */
    boolean copiarArchivo(String path) {
        // The copy is the same path plus ".bak".
        return ChessFileUtils.copyFile(path, path + ".bak");
    }

    /** The PGN tag section of the current game, ending with a blank line (CRLF). */
    String getGameHeaders() {
        GameHeader h = gameHeader;
        StringBuilder s = new StringBuilder();
        // The seven required tags always appear, with "?" (or "????.??.??" for the date) when
        // empty.
        s.append(GameHeader.tagLine("Event", orDefault(h.event, "?")));
        s.append(GameHeader.tagLine("Site", orDefault(h.site, "?")));
        s.append(GameHeader.tagLine("Date", orDefault(h.date, "????.??.??")));
        s.append(GameHeader.tagLine("Round", orDefault(h.round, "?")));
        s.append(GameHeader.tagLine("White", orDefault(h.white, "?")));
        s.append(GameHeader.tagLine("Black", orDefault(h.black, "?")));
        s.append(GameHeader.tagLine("Result", currentResult()));
        // Each optional tag needs its flag and a value.
        optionalTag(s, saveEco, "ECO", h.eco);
        optionalTag(s, saveOpening, "Opening", h.opening);
        optionalTag(s, saveVariation, "Variation", h.variation);
        optionalTag(s, saveWhiteElo, "WhiteElo", h.whiteElo);
        optionalTag(s, saveBlackElo, "BlackElo", h.blackElo);
        optionalTag(s, savePlyCount, "PlyCount", h.plyCount);
        optionalTag(s, saveEventDate, "EventDate", h.eventDate);
        optionalTag(s, saveTimeControl, "TimeControl", h.timeControl);
        optionalTag(s, saveTermination, "Termination", h.termination);
        optionalTag(s, saveTerminationDetails, "TerminationDetails", h.terminationDetails);
        optionalTag(s, saveAnnotator, "Annotator", h.annotator);
        optionalTag(s, saveDevice, "Device", h.device);
        optionalTag(s, saveWhiteType, "WhiteType", h.whiteType);
        optionalTag(s, saveBlackType, "BlackType", h.blackType);
        // A start FEN goes with SetUp "1".
        if (!h.fen.equals("")) {
            s.append(GameHeader.tagLine("SetUp", "1"));
            s.append(GameHeader.tagLine("FEN", h.fen));
        }
        // Other tags are written one per line, trimmed.
        if (saveOtherTags && !h.otherTags.trim().equals("")) {
            for (String l : h.otherTags.split("\r\n|\n")) if (!l.trim().equals("")) s.append(l.trim()).append("\r\n");
        }
        // A blank line ends the tag section.
        s.append("\r\n");
        return s.toString();
    }

    static String orDefault(String v, String def) {
        return (v == null || v.trim().equals("")) ? def : v;
    }

    static void optionalTag(StringBuilder s, boolean wanted, String tag, String value) {
        if (wanted && value != null && !value.trim().equals("")) s.append(GameHeader.tagLine(tag, value));
    }

    /** The result to write: the header's, or defaultResult (or "*") when it has none. */
    String currentResult() {
        String r = gameHeader.result;
        // An empty result, or one equal to defaultResult, becomes defaultResult, and "*" when that
        // is empty too.
        if (r == null || r.equals("") || r.equals(defaultResult)) r = defaultResult;
        if (r == null || r.equals("")) r = "*";
        return r;
    }

    /** The whole game with its comments and variations, tags included. */
    String buildCommentedGame() {
        String text = commentedMovesText;
        if (text == null || text.trim().equals("")) text = movesText;
        if (text == null) text = "";
        // Shown forms such as "½" are turned back into PGN.
        text = prepareExportText(text).trim();
        if (!endsWithResult(text)) text = (text + " " + currentResult()).trim();
        // Two blank lines keep games apart in a file.
        return getGameHeaders() + formatMoves(text) + "\r\n\r\n";
    }

    /** The game as PGN for the companion analysis app; "" when there are no moves. */
    String buildGameForAnalysis() {
        if (movesText == null || movesText.trim().equals("")) return "";
        return getGameHeaders() + cleanMoves(movesText).trim() + " " + currentResult();
    }

    /**
     * Movetext for a file: ends with the game result (added when missing), wrapped at 80
     * columns with CRLF (the rule ChessFileUtils uses).
     */
    String formatMoves(String text) {
        if (text == null) text = "";
        // The result is added when missing.
        if (!endsWithResult(text)) text = (text.trim() + " " + currentResult()).trim();
        StringBuilder builder = new StringBuilder(text);
        int i = 0;
        // Each round finds the last space within 80 columns of the previous break and turns it
        // into CRLF.
        while (i + 80 < builder.length() && (i = builder.lastIndexOf(" ", i + 80)) != -1) {
            builder.replace(i, i + 1, "\r\n");
        }
        return builder.toString();
    }

    static boolean endsWithResult(String text) {
        String t = text.trim();
        return t.endsWith("1-0") || t.endsWith("0-1") || t.endsWith("1/2-1/2") || t.endsWith("*");
    }

    /** The moves without a trailing result token and with single spaces. */
    static String cleanMoves(String moves) {
        if (moves == null) return "";
        // "½-½" becomes "1/2-1/2"; line breaks, tabs and runs of spaces become single spaces.
        String t = moves.replace((char) 189 + "-" + (char) 189, "1/2-1/2").replaceAll("[\\r\\n\\t]+", " ").replaceAll(" {2,}", " ").trim();
        String[] results = { "1/2-1/2", "1-0", "0-1", "*" };
        for (String r : results) {
            // For example, "1.e4 e5 1-0" gives "1.e4 e5".
            if (t.endsWith(" " + r) || t.equals(r)) {
                t = t.substring(0, t.length() - r.length()).trim();
                break;
            }
        }
        return t;
    }

    /**
     * Movetext as shown → exportable PGN: "½" back to "1/2", tag lines kept as lines, the other
     * lines joined with single spaces.
     */
    static String prepareExportText(String text) {
        if (text == null) return "";
        String t = text.replace((char) 189 + "-" + (char) 189, "1/2-1/2").replace(String.valueOf((char) 189), "1/2").replace('\t', ' ');
        StringBuilder out = new StringBuilder();
        StringBuilder moves = new StringBuilder();
        for (String line : t.split("\r\n|\n|\r")) {
            String l = line.trim();
            // A tag line is kept only before the first move line.
            if (l.startsWith("[") && l.endsWith("]") && GameHeader.TAG.matcher(l).matches() && moves.length() == 0) {
                out.append(l).append("\r\n");
                continue;
            }
            // Blank lines are dropped; the other lines join into one.
            if (l.equals("")) continue;
            if (moves.length() > 0) moves.append(' ');
            moves.append(l);
        }
        if (out.length() > 0 && moves.length() > 0) out.append("\r\n");
        out.append(moves.toString().replaceAll(" {2,}", " "));
        return out.toString();
    }

    /** Writes the current position (FEN) as a line of a .fen file. */
    void saveFen(String path) {
        String fen = gameHeader.fen;
        // The board position wins over the header's FEN tag.
        if (currentFen != null && !currentFen.equals("")) fen = currentFen;
        if (fen == null || fen.equals("")) {
            showMessage(getString(R.string.rec_fichero_no_guardado), true);
            return;
        }
        boolean ok = fileHelper.writeTextFile(path, fen.trim() + "\r\n", true);
        showMessage(getString(ok ? R.string.rec_fichero_guardado : R.string.rec_fichero_no_guardado), true);
        // A saved FEN is listed once.
        if (ok && !fenList.contains(fen.trim())) fenList.add(fen.trim());
    }

    /** Writes the position of the open variant (its start FEN, else the current one). */
    void saveVariantFen(String path) {
        saveFen(path);
    }

    /** Reads the FEN lines of a file into fenList and offers them (SelectPositionListener). */
    void loadFenFile(String path) {
        String text = LoadGameTask.readFile(path, fileEncoding);
        fenList.clear();
        for (String l : text.split("\r\n|\n|\r")) {
            String f = l.trim();
            // A line counts as a FEN with four or more fields and a '/'.
            if (f.split(" ").length >= 4 && f.indexOf('/') > 0) fenList.add(f);
        }
        currentFilePath = path;
        showFenListDialog();
    }

    /** The FEN positions dialog: pick one (SelectPositionListener) or another file. */
    void showFenListDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(getString(R.string.pgn_posiciones_fen));
        String[] items = new String[fenList.size()];
        for (int i = 0; i < items.length; i++) items[i] = fenList.get(i);
        if (items.length > 0) b.setItems(items, new SelectPositionListener(this));
        else b.setMessage(getString(R.string.rec_lista_sin_partidas));
        b.setPositiveButton(getString(R.string.pgn_elegir_fen), new ExplorerOpenListener(this));
        // A .fen file also offers saving the current position into it.
        if (currentFilePath.toLowerCase().endsWith(".fen")) {
            fileType = "fen";
            b.setNeutralButton(getString(R.string.pgn_guardar_posicion), new FileOpenListener(this, currentFilePath));
        }
        b.setNegativeButton(android.R.string.cancel, new CancelListener(this));
        b.create().show();
    }

    /** File menu 10: the board editor on the shown position (NewGameDialogListener's "current start position"); its OK starts a game there, which the FEN items save. */
    void editFen() {
        // The editor starts from the shown position.
        initialFen = currentFen;
        new NewGameDialogListener(this).onClick(null, 0);
    }

    // ===================================================================================
    // Favourites, paste
    // ===================================================================================

    /** "Add to favourites?" dialog (FavoriteSaveListener). */
    void showFavoriteDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(getString(R.string.pgn_anadir_favoritos));
        b.setPositiveButton(getString(R.string.rec_aceptar), new FavoriteSaveListener(this));
        b.setNegativeButton(android.R.string.cancel, new EmptyDialogListener(this));
        b.create().show();
    }

    /** Before a pasted game is shown: it belongs to no file and no list. */
    void prepareForPaste() {
        currentFilePath = "";
        openedFilePath = "";
        selectedGameIndex = -1;
        selectedGameNumber = -1;
        filteredSelectedGame = -1;
        PartidasAdapter.setSelectedIndex(-1);
        // The old file's list is emptied.
        gameListAdapter.items.clear();
        gameListAdapter.notifyDataSetChanged();
    }

    void prepareLargeGame() {
        // Large games: nothing extra is needed by this implementation.
    }

    void prepareForChange() {
    }

    void resetTransientState() {
    }

    // ===================================================================================
    // Download, live follow, network
    // ===================================================================================

    /** File menu 4: the URL dialog (OK = SaveFileClickListener, Cancel = CloseDialogListener). */
    void openUrl() {
        Dialog d = new Dialog(this);
        d.setTitle(getString(R.string.pgn_abrir_url));
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        EditText url = new EditText(this);
        url.setSingleLine(true);
        url.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        url.setHint("http://.../file.pgn");
        // The last web address is offered first, else the download address.
        url.setText(!webUrl.equals("") ? webUrl : downloadUrl);
        CheckBox live = new CheckBox(this);
        live.setText(getString(R.string.pgn_directo));
        live.setChecked(liveFollowEnabled);
        LinearLayout buttons = new LinearLayout(this);
        Button ok = new Button(this);
        ok.setText(getString(R.string.rec_aceptar));
        ok.setOnClickListener(new SaveFileClickListener(this, d, url, live));
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new CloseDialogListener(this, d));
        buttons.addView(ok);
        buttons.addView(cancel);
        ll.addView(url);
        ll.addView(live);
        ll.addView(buttons);
        d.setContentView(ll);
        d.show();
    }

    android.media.ToneGenerator liveTone;

    /** Live follow (DownloadTask): a short tone when the reloaded game has more moves, if cla_SonidoJugadaNuevaDirecto is ticked. */
    void newLiveMoveSound(int pliesBefore) {
        // Only during live follow, only when the reload added plies, and only if the setting is
        // on.
        if (!liveRefreshOn || positionHistory.size() <= pliesBefore
                || !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("cla_SonidoJugadaNuevaDirecto", true)) return;
        // The tone is created once and released in onDestroy.
        if (liveTone == null) liveTone = new android.media.ToneGenerator(android.media.AudioManager.STREAM_NOTIFICATION, android.media.ToneGenerator.MAX_VOLUME);
        liveTone.startTone(android.media.ToneGenerator.TONE_PROP_BEEP, 200);
    }

    /** Stops the periodic download (live follow). */
    void stopDownload() {
        liveRefreshOn = false;
        liveFollowEnabled = false;
        // The queued live reload is removed.
        if (liveHandler != null && liveRunnable != null) liveHandler.removeCallbacks(liveRunnable);
    }

    static boolean isOnline(PrincipalActivity activity) {
        try {
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // Offline when no active network is connected or the check fails.
            return ni != null && ni.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    // ===================================================================================
    // Misc
    // ===================================================================================

    void showMessage(String text, boolean shortToast) {
        Toast.makeText(this, text, shortToast ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
    }

    void savePreferences() {
        if (preferences == null) return;
        SharedPreferences.Editor e = preferences.edit();
        // The open file is saved only when there is one.
        if (!currentFilePath.equals("")) e.putString("cla_NomFichAbierto", currentFilePath);
        if (pgnDirectory != null) e.putString("cla_DirTrabajo", pgnDirectory.getPath());
        e.commit();
    }

    TextView clockView;
    long clockWhite, clockBlack, clockLastTick, clockStartTime;
    final Handler clockHandler = new Handler(Looper.getMainLooper());
    final Runnable clockTickRunnable = () -> clockTick();

    /** File menu 5: shows the clock from 0:00 for both sides and starts its 1-second tick. */
    void relojMostrar() {
        clockVisible = true;
        clockStarted = clockRunning = true;
        // Both sides start at 0:00.
        clockWhite = clockBlack = 0;
        clockStartTime = clockLastTick = android.os.SystemClock.uptimeMillis();
        clockView.setVisibility(View.VISIBLE);
        // Any old tick is removed before the first one runs now.
        clockHandler.removeCallbacks(clockTickRunnable);
        clockTick();
    }

    /** Adds the elapsed time to the side to move while running; hides the clock and stops once it is hidden. */
    void clockTick() {
        // Once hidden, the clock stops ticking.
        if (!clockVisible) { clockView.setVisibility(View.GONE); return; }
        long now = android.os.SystemClock.uptimeMillis();
        // The time since the last tick goes to the side to move.
        if (clockRunning && fenFields(currentFen)[1].equals("w")) clockWhite += now - clockLastTick;
        else if (clockRunning) clockBlack += now - clockLastTick;
        clockLastTick = now;
        clockView.setText(getString(R.string.clock_text, clockTime(clockWhite), clockTime(clockBlack)));
        // The next tick lands on a whole second since the start. For example, 2350 ms elapsed
        // gives the next tick in 650 ms.
        clockHandler.postAtTime(clockTickRunnable, now + 1000 - (now - clockStartTime) % 1000);
    }

    static String clockTime(long ms) {
        // For example, 125000 ms gives "2:05".
        return String.format(Locale.US, "%d:%02d", ms / 60000, ms / 1000 % 60);
    }

    /** Clears the analysis lines, their arrows and the engine line shown. */
    void clearAnalysis() {
        analysisLines.clear();
        analysisEvals.clear();
        analysisArrows.clear();
        if (engineLineView != null) engineLineView.setText("");
        if (boardView != null) {
            ChessBoardView.clearAnalysisArrows(boardView);
            boardView.invalidate();
        }
    }

    void stopAnalysis() {
        analyzing = false;
        stopEngine();
    }

    /** A delayed load: the game found between offsets start and end of the file at path. */
    static void loadGameFromFile(PrincipalActivity activity, String path, int start, int end, int gameIndex) {
        String text = LoadGameTask.readFile(path, activity.fileEncoding);
        // Valid offsets cut the game out of the text; otherwise the game is read by its index.
        if (start >= 0 && end > start && end <= text.length()) text = text.substring(start, end);
        else text = activity.readGame(path, Math.max(0, gameIndex));
        activity.showGameText(text);
    }
}
