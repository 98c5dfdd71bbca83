/*
 * Runs a Reversi game on one device, either against the computer or between two players, and keeps
 * per-level win statistics both locally and in a signed-in games-services account. Human moves
 * come in through playerMove and computer moves through computerMove, computeMove and
 * afterComputerMove. Each move changes the shared GameBoard, pushes a GameSnapshot onto game_stack
 * and refreshes the scores; once the board has fewer than 32 empty squares, a win-chance indicator
 * is also computed on a background thread. Games are serialized to JSON by encodeGame, cached on
 * pause, and rebuilt by restoreGame and replayScript from the cache, from imports or from web
 * links. When a game ends, finishGame records the result and syncs it with a cloud snapshot.
 */
package wellefen.reversi;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityManagerCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import wellefen.reversi.engine.TKind;
import wellefen.reversi.ui.GPanel;
import wellefen.reversi.ui.PlayerView;

import app.reversi.search.EdgeEvaluator;
import app.reversi.search.GameBoard;
import app.reversi.search.GameSnapshot;
import app.reversi.search.GameStatsCodec;
import app.reversi.search.MoveEntry;
import app.reversi.search.MoveListener;
import app.reversi.search.PositionStore;
import app.reversi.search.RetryingStatsTask;
import app.reversi.search.ReversiSearch;
import app.reversi.search.ProgressCallback;
import app.reversi.search.StatsStore;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.Analytics;
import common.FileTransferHelper;
import app.util.GameStateStore;
import app.util.StatsUploader;

import tools.Duplet;
import tools.TTSEngine;

/**
 * Implements GameStateStore through encodeGame, getMimeType and loadGameJson, and MoveListener
 * through onMove. playerMove and afterComputerMove pass this activity to board.play as the
 * listener, while replayScript passes none.
 */
public final class ReversiBase extends AppCompatActivity implements GameStateStore, MoveListener {
    /**
     * Part of debugTag and of the buildDebugInfo header, and returned by getVersionName.
     */
    public static final String VERSION = "1.5";
    public static final String URL = "https://reversi.example";
    private static final String TAG = "ReversiBase";
    private static final String debugConfig = "-8neg";
    /**
     * Tags every Analytics error report and is sent as the "s" field of the statistics upload,
     * identifying version and build configuration.
     */
    private static final String debugTag = "wellefen.reversi-" + VERSION + debugConfig;
    /**
     * Default for the "game_level" preference. The preference is stored as a string and parsed
     * with Integer.parseInt at each use. It is also the fallback for minLevel when a saved state
     * has none.
     */
    private static final String DEF_GAME_LEVEL = "4";
    private static final Random myRandom = new Random();
    private static final Random bootRandom = new Random();
    private static final String appName = "reversi";
    /**
     * Request codes for startActivityForResult. onActivityResult handles preferences, sign-in and
     * snapshot selection. The achievements and leaderboards codes reach its default branch, which
     * passes them to the file helper and then to the superclass.
     */
    private static final int RC_PREFERENCES = 1;
    private static final int RC_SIGN_IN = 9001;
    private static final int RC_ISETUP = 9002;
    private static final int RC_SHOW_ACHIEVEMENTS = 9003;
    private static final int RC_SHOW_LEADERBOARDS = 9004;
    private static final int RC_SELECT_SNAPSHOT = 9012;
    /**
     * Folder handed to the file helper: a subfolder path on SDK 29 and below, and the public
     * downloads directory above it. This is the same SDK 29 split used by the export and import
     * menu items.
     */
    static final String saveDir =
        (Build.VERSION.SDK_INT <= 29 ? "wellefen" + File.separator + "reversi" : Environment.DIRECTORY_DOWNLOADS);
    /**
     * Last sign-in or snapshot error text, shared by all instances. Successful sign-ins clear it,
     * and showStatistics passes it to the statistics screen as "error_message".
     */
    public static String errorMessage;
    /**
     * Single evaluator shared by all games. onCreate loads its tables from edge2x.ser, and
     * startGame sets its minStage from levelEffort before each game.
     */
    private static final EdgeEvaluator edgeStrategy = new EdgeEvaluator();
    // search effort by game level
    private static final int[] levelEffort = {
        51,
        51,
        35,
        51,
        35,
        19,
        19,
        19,
        19,
    };
    /**
     * Strategy handed to searches, stats tasks and uploads. startGame always resets it to
     * edgeStrategy, and its identity appears in uploads and debug info.
     */
    private static StatsStore strategy = edgeStrategy;
    /**
     * Maps achievement ids, read from string resources in onCreate, to the level 1 to 7 they
     * belong to; applyAchievements uses it to match loaded achievements with local win counts.
     * Because put replaces existing keys, each new activity instance still leaves seven entries in
     * each map.
     */
    private static final HashMap<String, Integer> beginnerAchievements = new HashMap<>();
    private static final HashMap<String, Integer> experiencedAchievements = new HashMap<>();
    /**
     * Win, lost and drawn count strings (indices 0, 1 and 2) that GameStatsCodec gathers from
     * other records while merging the cloud snapshot. getPlayerScore and applyAchievements add
     * them to the local counts. syncSnapshot and resetSignIn replace the array with an empty one.
     */
    public static String[] pendingStats = new String[3];
    /**
     * One-element array, so that GameStatsCodec can hand back a timestamp alongside pendingStats;
     * resetSignIn replaces it.
     */
    public static long[] pendingLastGameTs = new long[1];
    /**
     * Text of an exception caught while handling the launch intent in onCreate, which
     * buildDebugInfo appends; null when none occurred.
     */
    private static String debugInfo = null;
    /**
     * Compared with the hashCode of the package name in onCreate; a mismatch sends the user to
     * Redirect.
     */
    private static final int expectedHash = -799153801;
    /**
     * Each slot holds the running thread of one kind: mood evaluation, stats upload or hint
     * search. Starters claim a slot with compareAndSet(null, t) and start t only on success, so a
     * request made while such a thread runs is dropped. Each thread clears its own slot with
     * lazySet(null) when it finishes. The slots are static, so a recreated activity still sees a
     * thread left by the previous instance.
     */
    static final AtomicReference<Thread> moodThread = new AtomicReference<>();
    static final AtomicReference<Thread> statsThread = new AtomicReference<>();
    static final AtomicReference<Thread> computerThread = new AtomicReference<>();
    /**
     * Positions, as black and white bitboard pairs, that recordForbiddenMoves adds after the
     * computer loses with that colour. The avoid list receives both sets in onCreate, and they are
     * kept in forbidden.ser in the app's external files folder.
     */
    private static HashSet<Duplet> forbiddenWhite = new HashSet<>();
    private static HashSet<Duplet> forbiddenBlack = new HashSet<>();
    /**
     * Set when a forbidden set gains a position. saveGameFile writes forbidden.ser only while this
     * is true, and clears it after a successful write.
     */
    private static boolean forbiddenDirty = false;
    /**
     * Display name of the signed-in player, set by setPlayerName and sent as "pname" in uploads;
     * null after sign-out.
     */
    private String playerName;
    private GameBoard board;
    /**
     * Marks a game that must not count. It is set for imported boards and games, hints, undos that
     * do not reach the start, and preference changes mid-game. finishGame records results only
     * while it is false, and it is uploaded as "df".
     */
    private boolean dirtyFlag;
    /**
     * Side to move, or TKind.nil once the game is over; playerMove and the hint menu item check it
     * before acting.
     */
    private TKind turn;
    /**
     * startTime and endTime are wall-clock milliseconds, where 0 means unset and encodeGame leaves
     * the value out. maxCompTime is the longest search in nanoseconds. playerTime is whole
     * seconds, accumulated from turnStartTime by onPause and finishGame.
     */
    private long startTime, endTime, maxCompTime, playerTime, turnStartTime;
    /**
     * Lowest level the computer played at in this game. It is 7 at a new game, and computeMove
     * lowers it to the level preference before each search. recordResult uses it as an index into
     * 8-slot count arrays.
     */
    private int minLevel;
    /**
     * Undo and redo history of positions. Index 0 is the start position, and each move, or pass,
     * that the code records pushes one snapshot.
     */
    private GameHistory<GameSnapshot> game_stack;
    /**
     * True once this game's statistics upload has started, so finishGame uploads at most once per
     * game. It is kept in the instance state and in encodeGame.
     */
    private boolean gameStatSent;
    private TTSEngine tts;
    private SoundPool soundPool;
    private HashMap<String, Integer> soundIds;
    /**
     * Black's win chance, in percent, per position key "blackBoard.whiteBoard". showMood and
     * afterComputerMove fill it, so returning to a position by undo or redo shows the bar without
     * a new search.
     */
    private HashMap<String, Float> moodMap;
    /**
     * onTouchEvent starts a computer move on a screen tap only while this is true.
     */
    private boolean tapPending;
    /**
     * Opening book cache, filled on first use by loadOpeningBook; stays null while the
     * "opening_book" preference is off.
     */
    private HashMap<Duplet, String> openingBook;
    /**
     * Action to run once an interactive sign-in started by signIn succeeds; onActivityResult runs
     * it once and then clears it.
     */
    private SnapshotCallback signInCallback;
    private GPanel boardView;
    private ProgressBar progressBar;
    /**
     * True while a search reports nonzero progress. While it is set, moves, undo, redo, new game,
     * hints and file actions are refused, and onPause skips the autosave.
     */
    private boolean busy;
    public SharedPreferences prefs;
    /**
     * Positions loaded from avoid.ser plus the forbidden sets, passed to every search; null if
     * loading failed.
     */
    private PositionStore avoidList;
    private GoogleSignInClient signInClient;
    /**
     * True from the start of syncSnapshot until the snapshot chain completes or opening fails; the
     * logout menu item is hidden meanwhile.
     */
    transient boolean snapshotBusy = false;
    /**
     * Helper for export, import, local storage and unhandled activity results, built with this
     * activity and saveDir.
     */
    private final FileTransferHelper fileHelper = new FileTransferHelper(this,
        this, false, saveDir);
    /**
     * Time in milliseconds of the last full onAccountReady run, or -1 after sign-out. Repeat calls
     * within one second only refresh the title.
     */
    private long lastSignInTime = -1;
    /**
     * Side to move at the start position. sanityCheck and the "turn0" field of encodeGame depend
     * on it.
     */
    private TKind startTurn = TKind.black;
    /**
     * State of the hidden tap sequence over the two scores and the status line: 0 is idle, 1 and 2
     * follow black then white, and -1 and -2 follow white then black.
     */
    public int tapState = 0;
    /**
     * Used by finishGame for the one-in-twenty chance of offering the rating dialog.
     */
    final Random random = new Random();

    public TKind getTurn() {
        return turn;
    }

    public static String getVersionName() {
        return VERSION;
    }

    /**
     * Moves the sequence from 0 to 1 (black first) or from -1 to -2 (second tap after white); any
     * other state resets to 0. Returning false leaves the touch unconsumed.
     */
    private boolean onScoreBlackTouch(View v, MotionEvent event) {
        // enter sharing mode
        if (tapState == 0) {
            tapState = 1;
        } else if (tapState == -1) {
            tapState = -2;
        } else {
            tapState = 0;
        }
        return false;
    }

    /**
     * Moves the sequence from 1 to 2 (second tap after black) or from 0 to -1 (white first); other
     * states reset. For example, black, white, then status shares the debug text, while white,
     * black, then status opens the snapshot picker.
     */
    private boolean onScoreWhiteTouch(View v, MotionEvent event) {
        // enter sharing mode
        if (tapState == 1) {
            tapState = 2;
        } else if (tapState == 0) {
            tapState = -1;
        } else {
            tapState = 0;
        }
        return false;
    }

    /**
     * Ends a tap sequence. In state 2 it shares the game with debug details. In state -2 it opens
     * the snapshot picker for the signed-in account, with adding off and deleting on; nothing
     * happens when no one is signed in.
     */
    private boolean onStatusTouch(View v, MotionEvent event) {
        if (tapState == 2) {
            shareGame(true);
        } else if (tapState == -2) {
            // show only existing snapshots
            GoogleSignInAccount signedInAccount =
                GoogleSignIn.getLastSignedInAccount(this);
            if (signedInAccount != null) {
                showSnapshotPicker(signedInAccount,
                    "Select snapshot", false, true);
            }
        }
        // Any status tap ends the sequence, so a new one must start again from a score.
        tapState = 0;
        return false;
    }

    /**
     * Builds the screen, then restores the game from the saved instance state or, on a fresh
     * start, from the launch intent or the cache. After that it loads the forbidden positions, the
     * avoid list and the edge tables. The forbidden sets must be read before avoidList.setExtra,
     * because reading them assigns new set objects to the static fields.
     */
    @SuppressWarnings({"Convert2Lambda", "unchecked"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        this.progressBar = findViewById(R.id.progressbar);
        // Progress runs up to 64; computeMove reports 64 when a search ends, which fills the bar.
        this.progressBar.setMax(64);

        Analytics.install(this);

        final PackageManager pm = getPackageManager();
        final String packageName = getPackageName();
        // Starts as true when the hashCode of the package name differs from expectedHash; the
        // loops below can also set it.
        boolean badPackage = (expectedHash != getPackageName().hashCode());

        try {
            // Receivers, services and permissions are requested so the checks below can read them.
            // If the package info is not found, only the hash check counts.
            PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_RECEIVERS |
                PackageManager.GET_SERVICES | PackageManager.GET_PERMISSIONS);
            if (pi.requestedPermissions != null) {
                for (String p : pi.requestedPermissions) {
                    // A requested permission whose name hashes to this fixed value marks the
                    // package as bad.
                    if (p.hashCode() == -1055514278) {
                        badPackage = true;
                    }
                }
            }
            if (pi.receivers != null) {
                for (ActivityInfo r : pi.receivers) {
                    // Every receiver must belong to the wellefen.reversi package namespace.
                    if (!r.name.startsWith("wellefen.reversi")) {
                        badPackage = true;
                        break;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException ex) {
            // package info unavailable, checks are skipped
        }

        // A bad package closes this activity and opens Redirect in its place.
        if (badPackage) {
            finish();
            startActivity(new Intent(this, Redirect.class));
        }

        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Counters under the old keys "num_win", "num_lost" and "num_drawn" go to GameStatsCodec
        // when any of them exists. The rest of this class reads and writes the "num1_*" keys.
        String win = this.prefs.getString("num_win", null);
        String lost = this.prefs.getString("num_lost", null);
        String drawn = this.prefs.getString("num_drawn", null);

        // migrate counters stored under the old keys
        if (win != null || lost != null || drawn != null) {
            GameStatsCodec.migratePreferences(this.prefs, win, lost, drawn);
        }

        // The board and its view must exist before the saved state is restored into the board
        // below.
        this.board = new GameBoard();
        this.boardView = findViewById(R.id.board);
        this.boardView.attach(this.board, this);

        this.moodMap = new HashMap<>();

        initSounds();

        if (this.prefs.getBoolean("tts_play", false)) {
            // Speech starts here only when enabled; speak and onActivityResult create the engine
            // later when needed.
            this.tts = new TTSEngine(this, null);
        }

        // The history is created here so that restore can fill it from the bundle.
        this.game_stack = new GameHistory<>();
        this.busy = false;

        if (savedInstanceState != null) {
            GameSnapshot gs;
            // restore returns the snapshot at the saved cursor. It returns null when the bundle
            // holds no history or an empty one, and a new game starts in that case.
            if ((gs = this.game_stack.restore(savedInstanceState)) != null) {
                // The board is rebuilt from the current snapshot and from the start boards that
                // onSaveInstanceState stored under "save_board0".
                this.board.restore(gs, savedInstanceState.getLongArray("save_board0"));
                this.turn = gs.turn;

                // A failed sanity check only tints the action bar. The colour shows which path
                // found it: green here, teal in replayScript, orange in playerMove, and purple in
                // undo and redo.
                if (!this.board.sanityCheck(this.startTurn)) {
                    ActionBar ab = getSupportActionBar();
                    ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.green_accent)));
                }
                this.dirtyFlag = savedInstanceState.getBoolean("save_dirty_flag");
                this.gameStatSent = savedInstanceState.getBoolean("gamestatsent");
                this.startTime = savedInstanceState.getLong("save_start_time");
                this.endTime = savedInstanceState.getLong("save_end_time");
                this.maxCompTime = savedInstanceState.getLong("save_max_comp_time");
                this.playerTime = savedInstanceState.getLong("save_player_time");
                // Play time restarts counting now, so the time the activity was gone is not added.
                if (this.startTime != 0) {
                    this.turnStartTime = Calendar.getInstance().getTimeInMillis();
                }
                this.minLevel = savedInstanceState
                    .getInt("save_min_level", Integer.parseInt(DEF_GAME_LEVEL));
                // If the computer was to move when the activity was destroyed, its move is
                // requested again.
                TKind computerMode = computerMode();
                if (computerMode != TKind.nil) {
                    if (this.turn == computerMode) {
                        computerMove(false);
                    }
                }
            } else {
                newGame(true);
                Log.d(TAG, "unexpected empty game_stack!");
            }
        }

        final TextView blackScore = findViewById(R.id.score_black);
        blackScore.setOnTouchListener(this::onScoreBlackTouch);

        final TextView status = findViewById(R.id.status);
        status.setOnTouchListener(this::onStatusTouch);

        final TextView whiteScore = findViewById(R.id.score_white);
        whiteScore.setOnTouchListener(this::onScoreWhiteTouch);

        // A client is created here only when services are available; signIn creates one later if
        // they become available.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            this.signInClient = createSignInClient();
        }

        // The maps are refilled on every create; put replaces equal keys, so repeated creates keep
        // seven entries in each.
        beginnerAchievements.put(getString(R.string.achievement_beginner_level_1), 1);
        beginnerAchievements.put(getString(R.string.achievement_beginner_level_2), 2);
        beginnerAchievements.put(getString(R.string.achievement_beginner_level_3), 3);
        beginnerAchievements.put(getString(R.string.achievement_beginner_level_4), 4);
        beginnerAchievements.put(getString(R.string.achievement_beginner_level_5), 5);
        beginnerAchievements.put(getString(R.string.achievement_beginner_level_6), 6);
        beginnerAchievements.put(getString(R.string.achievement_beginner_level_7), 7);

        experiencedAchievements.put(getString(R.string.achievement_experienced_player_level_1), 1);
        experiencedAchievements.put(getString(R.string.achievement_experienced_player_level_2), 2);
        experiencedAchievements.put(getString(R.string.achievement_experienced_player_level_3), 3);
        experiencedAchievements.put(getString(R.string.achievement_experienced_player_level_4), 4);
        experiencedAchievements.put(getString(R.string.achievement_experienced_player_level_5), 5);
        experiencedAchievements.put(getString(R.string.achievement_experienced_player_level_6), 6);
        experiencedAchievements.put(getString(R.string.achievement_experienced_player_level_7), 7);

        // Only a fresh launch reads the launch intent; a recreated activity already has its game
        // from the bundle.
        if (savedInstanceState == null) {
            try {
                handleIntent(getIntent(), true);

                ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                // Single-core or low-RAM devices get the mood indicator turned off, unless the
                // preference has already been set.
                if (Runtime.getRuntime()
                    .availableProcessors() < 2
                    || ActivityManagerCompat.isLowRamDevice(am)) {
                    // disable mood by default on weak devices
                    if (!this.prefs.contains("mood_indicator")) {
                        SharedPreferences.Editor edit = this.prefs.edit();
                        edit.putBoolean("mood_indicator", false);
                        edit.apply();
                    }
                }
            } catch (Exception e) {
                // An exception while starting the game is logged, reported and kept in debugInfo
                // for the debug text; the activity keeps running.
                Log.d(TAG, "Exception in onCreate", e);

                reportError("Exception in onCreate: " + e.getMessage(),
                    ReversiBase.class.getName());
                debugInfo = e.toString();
            }
        }

        // read the forbidden moves
        File externalFilesDir = getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable; the forbidden sets
        // then stay as they are.
        if (externalFilesDir != null) {
            File file = new File(externalFilesDir, "forbidden.ser");
            if (file.exists()) {
                try (FileInputStream fis = new FileInputStream(file);
                    ObjectInputStream ois = openForbiddenStream(fis)) {
                    // The leading int is the format number that saveGameFile writes (1); it is
                    // read to move past it and is not checked.
                    @SuppressWarnings("unused")
                    int version = ois.readInt();
                    // The unchecked casts are backed by openForbiddenStream, which lets only
                    // HashSet and the Duplet class chain be deserialized. Any failure is only
                    // logged.
                    forbiddenWhite = (HashSet<Duplet>) ois.readObject();
                    forbiddenBlack = (HashSet<Duplet>) ois.readObject();
                } catch (Exception e) {
                    Log.d(TAG, "onCreate", e);
                }
            }
        } else {
            Log.d(TAG, "null path for getExternalFilesDir()");
        }

        // The avoid list comes from the app assets. When loading fails, avoidList stays null and
        // searches receive null.
        AssetManager am = getAssets();
        try (ObjectInputStream ois = new ObjectInputStream(am.open("avoid.ser"))) {
            this.avoidList = PositionStore.load(ois);
            // Hands the forbidden sets that were just read to the avoid list.
            this.avoidList.setExtra(forbiddenWhite, forbiddenBlack);
        } catch (IOException | ClassNotFoundException e) {
            Log.d(TAG, "Exception in onCreate", e);
        } catch (Exception e) {
            Log.d(TAG, "onCreate", e);
        }

        // Loads the evaluation tables into the shared edgeStrategy; an IOException is only logged.
        try (InputStream inputStream = am.open("edge2x.ser")) {
            ObjectInputStream ois = new ObjectInputStream(inputStream);
            edgeStrategy.loadTables(ois);
        } catch (IOException e) {
            Log.d(TAG, "IOException reading edge2x.ser", e);
        }
    }

    /**
     * Wraps the stream so that only HashSet, Duplet or one of Duplet's superclasses can be
     * resolved while reading forbidden.ser. Any other class name stops the read with
     * InvalidClassException, which onCreate logs.
     */
    private static ObjectInputStream openForbiddenStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc)
                throws IOException, ClassNotFoundException {
                String name = desc.getName();
                if (HashSet.class.getName().equals(name)) {
                    return HashSet.class;
                }
                // Walks from Duplet up through its superclasses, because serialized object data
                // names each serializable class in that chain.
                for (Class<?> c = Duplet.class; c != null; c = c.getSuperclass()) {
                    if (c.getName().equals(name)) {
                        return c;
                    }
                }
                throw new InvalidClassException(name, "unexpected class in forbidden.ser");
            }
        };
    }

    /**
     * Builds the text for the system share sheet. With debug false it holds the transcript, the
     * result or side to move, a web link, a text drawing of the board and an invitation. With
     * debug true the link and drawing are replaced by internal state: sanity check, dirty flag,
     * minLevel, maxCompTime and both bitboards.
     */
    private void shareGame(boolean debug) {
        StringBuilder content = new StringBuilder();
        String nextMover = "";
        TKind turnWas = this.turn;
        if (this.board.getTranscript().length() > 0) {
            content.append(getString(R.string.transcript));
            content.append(": ")
                .append(this.board.getTranscript())
                .append("\n\n");
        }

        // A finished game shows the winner and score, and a running one shows the side to move;
        // nextMover gets "b" or "w" for the link.
        switch (turnWas) {
            case nil:
                TKind winner = this.board.getWinner();
                content.append(
                    (winner != TKind.nil)
                        ? String.format(getString(R.string.msg_winner),
                        getString((winner == TKind.black) ? R.string.black : R.string.white))
                        : getString(R.string.drawn));
                // The winner's count comes first; for example, black winning 40 to 24 appends "
                // (40-24)".
                if (winner != TKind.nil) {
                    content.append(" (")
                        .append(this.board.count(winner))
                        .append("-")
                        .append(this.board.count(
                            (winner == TKind.black) ? TKind.white : TKind.black))
                        .append(")");
                }
                break;
            case black:
                content.append(getString(R.string.black));
                nextMover += "b"; // next move
                break;
            case white:
                content.append(getString(R.string.white));
                nextMover += "w";
                break;
            default:
                break;
        }
        long[] boardDup = this.board.getBoards();
        if (!debug) {
            // When the board can share a transcript, the link carries the compact transcript.
            // Otherwise it carries the encoded current board and, while the game runs, the side to
            // move. handleIntent reads these back as "tz", "board" and "fl".
            if (this.board.canShareTranscript()) {
                content.append("\n\n")
                    .append(getString(R.string.view_board_web))
                    .append(' ')
                    .append(URL)
                    .append("/reversi?tz=")
                    .append(this.board.getCompactTranscript());
            } else {
                content.append("\n\n")
                    .append(getString(R.string.view_board_web))
                    .append(' ')
                    .append(URL)
                    .append("/reversi?board=")
                    .append(encodeBoard(boardDup));
                if (nextMover.length() > 0) {
                    content.append("&fl=").append(nextMover);
                }
            }
            content.append("\n\n")
                .append(this.board.toText("\n", boardDup))
                .append("\n\n")
                .append(getString(R.string.sharing_text))
                .append(", https://play.google.com/store/apps/details?id=")
                .append(getPackageName());
        } else {
            // The debug block serves the black-white-status tap sequence from onStatusTouch.
            content.append("\n\n")
                .append("sanitycheck: ")
                .append(this.board.sanityCheck(this.startTurn))
                .append(", dirtyflag: ")
                .append(this.dirtyFlag)
                .append("\n")
                .append("min_level: ")
                .append(this.minLevel)
                .append(", max computer time: ")
                .append(this.maxCompTime)
                .append("\n")
                .append("boardb=")
                .append(String.format("0x%08X", boardDup[0]))
                .append(", boardw=")
                .append(String.format("0x%08X", boardDup[1]))
                .append("\n\n");
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // create new task for receiving app
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        sendIntent.putExtra(Intent.EXTRA_TEXT, content.toString());
        // The chooser asks for the receiving app each time.
        startActivity(Intent.createChooser(sendIntent, getString(R.string.action_share)));
    }

    /**
     * Learns from a loss by the computer, which plays turn. It replays the transcript from a start
     * board with black first and records the position after the computer's last replayed move in
     * the forbidden set for its colour, or the position before that if the last one is already
     * recorded. For example, with the computer as white and transcript "F5D6C3D3E3", length is 8,
     * so F5, D6, C3 and D3 are replayed. lastBoard ends as the position after D3 and previousBoard
     * as the one after D6.
     */
    private void recordForbiddenMoves(TKind turn) {
        String trans = this.board.getTranscript();
        long[] lastBoard = null;
        long[] previousBoard = null;
        TKind movesBy;
        int column, row;

        movesBy = TKind.black;

        // Each half-move takes two characters; length covers all but the final one.
        int length = trans.length() - 2;
        // limit to 60 half-moves
        if (length >= 120) {
            return;
        }
        // A separate board, given no boards and black to move, is used for the replay, so the game
        // on screen is not touched.
        GameBoard tempBoard = new GameBoard();
        tempBoard.setup(null, movesBy);
        for (int i = 0; i < length; i += 2) {
            column = Character.toUpperCase(trans.charAt(i));
            row = trans.charAt(i + 1);
            if (column >= 'A' && column <= 'H' && row >= '1' && row <= '8') {
                // A move the replay board rejects means the transcript does not match; nothing is
                // recorded.
                if (!tempBoard.hasValidMove(movesBy) ||
                    tempBoard.play(column - 'A', row - '1', movesBy, null) == null) {
                    Log.d(TAG, "Error in transcript, user " + movesBy + " cannot do move: " +
                        trans.substring(i, i + 2));
                    return;
                }
                // lastBoard is the board after the computer's most recent move in the replayed
                // part. previousBoard is the board after the computer's move before that.
                if (movesBy == turn) {
                    // keep the position before the last one
                    if (lastBoard != null) {
                        // previousBoard is allocated on first use and then refilled by copying, so
                        // it keeps its own values when lastBoard is reassigned.
                        if (previousBoard == null) {
                            previousBoard = new long[lastBoard.length];
                        }
                        System.arraycopy(lastBoard, 0, previousBoard, 0, lastBoard.length);
                    }
                    lastBoard = tempBoard.getBoards();
                }
            } else if (column != '-' || row != '-') {
                Log.d(TAG, "Wrong characters in transcript: " + trans);
                return;
            }
            // The mover alternates after every pair; a "--" pass only switches the mover here, and
            // any other unexpected pair has already returned.
            movesBy = (movesBy == TKind.black) ? TKind.white : TKind.black;
        }
        if (lastBoard != null) {
            // if the last position is already forbidden, use the previous one
            if (previousBoard != null) {
                // Checks the set for the computer's colour. If the latest position is already in
                // it, the earlier one is recorded instead, so a repeated loss along the same line
                // adds the earlier position.
                if ((turn == TKind.black &&
                    forbiddenBlack.contains(
                        new Duplet(lastBoard[0], lastBoard[1]))) ||
                    (turn == TKind.white &&
                        forbiddenWhite.contains(
                            new Duplet(lastBoard[0], lastBoard[1])))) {
                    System.arraycopy(previousBoard, 0, lastBoard, 0, lastBoard.length);
                }
            }
            if (turn == TKind.white) {
                forbiddenWhite.add(new Duplet(lastBoard[0], lastBoard[1]));
            } else {
                forbiddenBlack.add(new Duplet(lastBoard[0], lastBoard[1]));
            }
            // saveGameFile writes the changed sets on the next pause.
            forbiddenDirty = true;
        }
    }

    /**
     * Completion listener of syncSnapshot; it clears snapshotBusy whether the chain succeeded or
     * failed.
     */
    private void onSnapshotWritten(Task task) {
        this.snapshotBusy = false;
    }

    /**
     * Creates a pool for at most two simultaneous sounds and loads six clips keyed by event name.
     * Loading is asynchronous, so an early play can return 0, which callers log as "stream not
     * ready".
     */
    private void initSounds() {
        this.soundPool = new SoundPool.Builder()
            .setMaxStreams(2)
            .build();
        this.soundIds = new HashMap<>(6);
        this.soundIds.put("move", this.soundPool.load(this, R.raw.move, 1));
        this.soundIds.put("move_corner", this.soundPool.load(this, R.raw.movec, 1));
        this.soundIds.put("pass", this.soundPool.load(this, R.raw.pass, 1));
        this.soundIds.put("win", this.soundPool.load(this, R.raw.clap, 1));
        this.soundIds.put("draw", this.soundPool.load(this, R.raw.drawn, 1));
        this.soundIds.put("loss", this.soundPool.load(this, R.raw.horn, 1));
    }

    /**
     * Replays a transcript on the current board, starting from this.turn. Each step is two
     * characters: "--" is a pass, otherwise a column letter and a row digit. They are mapped to 0-7
     * by subtracting 'A' and '1'.
     */
    private void replayScript(String trans) {
        int i = 0;
        char column, row;

        // Upper-casing lets lowercase column letters work.
        trans = trans.toUpperCase();
        // Each step needs two characters; a trailing single character is ignored.
        while (i < trans.length() - 1) {
            column = trans.charAt(i);
            ++i;
            row = trans.charAt(i);
            ++i;
            // An explicit pass switches the side but pushes no snapshot.
            if (column == '-' && row == '-') {

                // pass
                this.board.pass();
                this.turn = (this.turn == TKind.black) ? TKind.white : TKind.black;

            } else {

                // The char subtraction wraps below zero. For example, '0' minus 'A' becomes 65519,
                // so characters before 'A' or '1' fail the >= 8 test rather than the < 0 one.
                column -= 'A';
                row -= '1';

                if (column < 0 || column >= 8 || row < 0 || row >= 8) {
                    Log.d(TAG, "script error, cannot proceed");
                    break;
                }
                // An occupied square, or one that is illegal for the side to move, is taken as an
                // implied pass when the other side could play it.
                if (this.board.cellAt(column, row) != TKind.nil ||
                    !this.board.isValidMove(column, row, this.turn)) {

                    // not a valid move: treat it as a pass and retry it for the other player; the
                    // replay stops when the other player cannot play it either
                    if (i >= trans.length() - 1 || !this.board.isValidMove(column, row,
                        (this.turn == TKind.black) ? TKind.white : TKind.black)) {
                        break;
                    }
                    // Rewinds so the same two characters are read again, now for the other side.
                    i -= 2;

                    this.board.pass();
                    this.turn = (this.turn == TKind.black) ? TKind.white : TKind.black;
                } else {
                    // No listener is passed, unlike playerMove, which passes this activity for
                    // sounds and speech.
                    TKind next = this.board.play(column, row,
                        this.turn, null);
                    if (!this.board.sanityCheck(this.startTurn)) {
                        ActionBar ab = getSupportActionBar();
                        ab.setBackgroundDrawable(new ColorDrawable(
                            getResources().getColor(R.color.teal_accent)));
                    }
                    // If play returns the same side, the opponent has no move, so the pass is
                    // applied at once.
                    if (next == this.turn) {
                        this.board.pass();

                        // if a pass follows, skip it
                        if (i < trans.length() - 1 &&
                            trans.substring(i, i + 2).equals("--")) {
                            i += 2;
                        }
                    } else {
                        this.turn = next;
                    }
                    // Each real move pushes one snapshot, holding the side to move after it.
                    this.game_stack.push(this.board.snapshot(this.turn));
                    // A nil side means the game ended; any remaining characters are ignored.
                    if (this.turn == TKind.nil) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Starts a game with no boards given and black to move; skipRefresh is passed on to startGame.
     */
    private void newGame(boolean skipRefresh) {
        startGame(skipRefresh, null, TKind.black);
    }

    /**
     * Sets both indicator pegs and caches black's percentage under boardKey. An evaluation slower
     * than 4,000,000,000 ns (4 s) is reported only while the "diag_ts" preference is unset; the
     * first report sets it. computeMove checks the same key, so whichever report comes first also
     * silences the other.
     */
    private void showMood(float blackPercent, float whitePercent,
        String boardKey, long nanoseconds, GameBoard currentBoard, long[] boardDup) {
        ((PlayerView) findViewById(R.id.black_peg)).setProgress(blackPercent);
        ((PlayerView) findViewById(R.id.white_peg)).setProgress(whitePercent);
        this.moodMap.put(boardKey, blackPercent);
        if (nanoseconds > 4000000000L && this.prefs.getLong("diag_ts", -1) ==
            -1) {
            SharedPreferences.Editor edit =
                this.prefs.edit();
            edit.putLong("diag_ts", System.currentTimeMillis());
            edit.apply();
            String msg =
                "ShowsMood is too slow: " + (nanoseconds / 1000000) + " ms, " +
                    "number of remaining moves: " + currentBoard.count(TKind.nil)
                    + ", turn=" + this.turn +
                    ", boardb=" + String.format("0x%08X", boardDup[0]) +
                    ", boardw=" + String.format("0x%08X", boardDup[1]);
            Log.d(TAG, msg);
            reportError(msg, "wellefen." + appName + ".showsMood");
        }
    }

    /**
     * Body of a mood thread. It turns a short evaluation for the side to move into win percentages
     * for both sides, counting a draw as half a win. A finished game (kind nil) gets 100/0, 0/100
     * or 50/50 from the disc counts.
     */
    private void evaluateMood(TKind kind, GameBoard currentBoard, ReversiSearch evaluator,
        Random rnd, String boardKey, long[] boardDup) {
        long nanoseconds = System.nanoTime();
        float whitePercent = 50.0f;
        float blackPercent;
        if (kind == TKind.nil) {
            if (currentBoard.count(TKind.black) > currentBoard.count(TKind.white)) {
                blackPercent = 100.0f;
                whitePercent = 0.0f;
            } else if (currentBoard.count(TKind.black) < currentBoard.count(TKind.white)) {
                blackPercent = 0.0f;
                whitePercent = 100.0f;
            } else {
                blackPercent = 50.0f;
                whitePercent = 50.0f;
            }
        } else if (kind == TKind.black) {
            // results: draws, black wins, white wins
            int[] results = new int[3];
            // Going by the formulas of the two branches, results[0] counts draws and results[1]
            // the wins of kind. For example, {2, 5, 3} for black gives (5 + 1) × 100 / 10 = 60 for
            // black and (3 + 1) × 100 / 10 = 40 for white.
            evaluator.evaluatePosition(3, results, kind, currentBoard.getBoards(), rnd);
            if (results[1] + results[2] > 0) {
                float total = results[0] + results[1] + results[2];
                blackPercent = (results[1] + results[0] / 2.0f) * 100.0f / total;
                whitePercent = (results[2] + results[0] / 2.0f) * 100.0f / total;
            } else {
                // With no decisive result, both sides show 50; whitePercent already holds 50 from
                // its initial value.
                blackPercent = 50.0f;
            }
        } else if (kind == TKind.white) {
            int[] results = new int[3];
            evaluator.evaluatePosition(3, results, kind, currentBoard.getBoards(), rnd);
            if (results[1] + results[2] > 0) {
                float total = results[0] + results[1] + results[2];
                blackPercent = (results[2] + results[0] / 2.0f) * 100.0f / total;
                whitePercent = (results[1] + results[0] / 2.0f) * 100.0f / total;
            } else {
                blackPercent = 50.0f;
                whitePercent = 50.0f;
            }
        } else {
            blackPercent = 50.0f;
            whitePercent = 50.0f;
        }
        long elapsed = System.nanoTime() - nanoseconds;
        // An interrupted thread does not touch the UI. Otherwise the results are copied to
        // effectively final locals for the lambda.
        if (!Thread.currentThread().isInterrupted()) {
            float black = blackPercent;
            float white = whitePercent;
            runOnUiThread(() -> showMood(black, white, boardKey, elapsed, currentBoard, boardDup));
        }
        // Frees the slot so the next position can start an evaluation.
        moodThread.lazySet(null);
    }

    /**
     * Starts an evaluation on a new thread with its own search object and random source. If
     * another mood thread is still running, this request is dropped, and a later updateScores call
     * on an uncached position starts a new one.
     */
    void startMoodEvaluation(GameBoard currentBoard, TKind kind, String boardKey, long[] boardDup) {
        Random rnd = new Random();
        ReversiSearch evaluator = new ReversiSearch();
        Thread t = new Thread(
            () -> evaluateMood(kind, currentBoard, evaluator, rnd, boardKey, boardDup));
        if (moodThread.compareAndSet(null, t)) {
            t.start();
        }
    }

    /**
     * Starts a hint search on a background thread that claims the shared computer-thread slot.
     * Setting progress to 1 first also sets busy.
     */
    void findHintAsync(GameBoard board, StatsStore strategy, TKind turn,
        int computerLevel, HashMap<Duplet, String> openingBook,
        PositionStore avoidList) {
        setBusyProgress(1);
        Thread t = new Thread(
            () -> findHint(board, turn,
                computerLevel, strategy, openingBook, avoidList));

        if (computerThread.compareAndSet(null, t)) {
            t.start();
        }
    }

    private void setBusyProgress(int progress) {
        this.busy = progress != 0;
        this.progressBar.setProgress(progress);
    }

    /**
     * Runs off the UI thread. It searches a move for turn, reports progress through
     * setProgressAsync, hands the result to applyHint on the UI thread and frees the slot.
     */
    private void findHint(GameBoard board, TKind turn,
        int computerLevel, StatsStore strategy, HashMap<Duplet, String> openingBook,
        PositionStore avoidList) {
        MoveEntry hint = new MoveEntry();
        boolean anyMove = board.findMove(turn,
            computerLevel, hint,
            strategy, this::setProgressAsync,
            openingBook, avoidList);

        runOnUiThread(() -> applyHint(anyMove, hint));

        computerThread.lazySet(null);
    }

    /**
     * Clears busy and the bar. When a move was found, the board view draws it as a hint until
     * updateScores or the next move clears it.
     */
    private void applyHint(boolean anyMove, MoveEntry hint) {
        setBusyProgress(0);
        if (anyMove) {
            this.boardView.setHint(hint);
            this.boardView.invalidate();
        }
    }

    /**
     * Called from search threads. busy is set at once, so UI guards see it, while the bar update
     * is posted to the UI thread.
     */
    private void setProgressAsync(int progress) {
        this.busy = progress != 0;
        runOnUiThread(() -> showProgress(progress));
    }

    private void showProgress(int progress) {
        this.progressBar.setProgress(progress);
    }

    /**
     * Requests the computer's move. A full board ends the game at once and reports the unexpected
     * state. Otherwise a RetryingStatsTask drives progress through setBusyProgress, computes the
     * move with computeMove and applies it with afterComputerMove.
     */
    private void computerMove(boolean userTriggered) {
        if (this.board.count(TKind.nil) == 0) {
            reportError("checkpoint-01, turn:" + this.turn, TAG);
            this.turn = TKind.nil;
            finishGame();
            return;
        }
        new RetryingStatsTask(strategy, this::setBusyProgress, this::computeMove,
            this::afterComputerMove).execute();
    }

    /**
     * Sends a report tagged with debugTag; source names where it came from.
     */
    private void reportError(String msg, String source) {
        Analytics.reportError(this, debugTag, msg, false, source);
    }

    /**
     * Posts recreate with a 1 ms delay on the current thread's looper, so onActivityResult returns
     * before the activity is rebuilt.
     */
    private void restartActivity() {
        new Handler().postDelayed(this::recreate, 1L);
    }

    /**
     * Colour the computer plays, read from the "computer_mode" preference with white as default.
     * Any value other than "black" or "white" means two players and returns nil.
     */
    private TKind computerMode() {
        String mode = this.prefs.getString("computer_mode", "white");
        if (mode.equals("black")) {
            return TKind.black;
        }
        if (mode.equals("white")) {
            return TKind.white;
        }
        return TKind.nil;
    }

    /**
     * Returns the cached opening book while the "opening_book" preference is on (the default),
     * loading it on first use. When the preference is off it returns null, which searches receive
     * as no book. A failed load gives null and is retried on the next call.
     */
    private HashMap<Duplet, String> loadOpeningBook() {
        if (this.prefs.getBoolean("opening_book", true)) {
            if (this.openingBook == null) {
                this.openingBook = loadOpenings(this);
            }
            return this.openingBook;
        }
        return null;
    }

    /**
     * Reads the opening map from the openings.ser asset; read errors are logged and give null.
     */
    @SuppressWarnings("unchecked")
    public static HashMap<Duplet, String> loadOpenings(Context context) {
        AssetManager assets = context.getAssets();
        try (ObjectInputStream stream = new ObjectInputStream(assets.open("openings.ser"))) {
            return (HashMap<Duplet, String>) stream.readObject();
        } catch (IOException e) {
            Log.e(TAG, "IOException reading openings.ser");
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "ClassNotFoundException reading openings.ser");
        }
        return null;
    }

    /**
     * Ends the game. It announces the result, learns forbidden positions after a human win, plays
     * a sound and adds the last stretch of play time. For untainted games against the computer it
     * also stores the result, syncs it to the signed-in account and may offer the rating dialog.
     */
    private void finishGame() {
        TKind winner = this.board.getWinner();
        TKind cm = computerMode();
        boolean wonSignedIn = false;
        String msg;
        if (winner != TKind.nil) {
            if (cm == TKind.nil) {
                msg = String.format(getString(R.string.msg_winner),
                    getString(winner == TKind.black ? R.string.black : R.string.white));
            } else {
                // Against the computer, the message speaks from its side. A human win sends the
                // computer's colour to recordForbiddenMoves.
                msg = getString(winner == cm ? R.string.i_win : R.string.you_win);
                if (winner != cm) {
                    recordForbiddenMoves(cm);
                }
            }
        } else {
            msg = getString(R.string.drawn);
        }
        if (this.prefs.getBoolean("sounds", false)) {
            String sound;
            if (winner != TKind.nil) {
                // The loss sound plays only when the computer wins; a win in two-player mode plays
                // the win sound.
                sound = (cm != TKind.nil && winner == cm) ? "loss" : "win";
            } else {
                sound = "draw";
            }
            if (this.soundPool.play(this.soundIds.get(sound), 1f, 1f, 1, 0, 1.0f) == 0) {
                Log.d(TAG, "stream not ready");
            }
        }
        showSnackbar(msg);
        setStatus(msg);
        this.endTime = Calendar.getInstance().getTimeInMillis();
        // Adds the time since the last turn start, in seconds, as onPause does.
        this.playerTime += (this.endTime - this.turnStartTime) / 1000L;
        // Only untainted games against the computer count. The timestamp is stored first, so the
        // snapshot merge below reads the new value.
        if (!this.dirtyFlag && cm != TKind.nil) {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
            SharedPreferences.Editor edit = this.prefs.edit();
            edit.putLong("last_game_ts", System.currentTimeMillis());
            edit.apply();
            if (winner == cm) {
                recordResult("num1_lost", null);
            } else if (winner == TKind.nil) {
                recordResult("num1_drawn", null);
            } else {
                // Only a human win reaches achievements and leaderboards, which is why only this
                // call passes the account.
                recordResult("num1_win", account);
                if (account != null) {
                    wonSignedIn = true;
                }
            }
            // Every counted result, win or not, is merged into the cloud snapshot, with playerTime
            // added to its played time.
            if (account != null) {
                syncSnapshot(account, appName + ".data", this.playerTime);
            }
        }
        // The upload runs at most once per game, and only while the "game_report" preference is on
        // (the default).
        if (cm != TKind.nil && !this.gameStatSent && this.prefs.getBoolean("game_report", true)) {
            this.gameStatSent = true;
            startStatsUpload(deviceId(this));
        }
        // The screen may sleep again once the game is over; startGame sets the flag again.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Offers the rating dialog with a 1 in 20 chance, after a signed-in win at level 2 or
        // above, and only while "vote_app" holds no answer.
        if (wonSignedIn && this.random.nextInt(20) == 0
            && Integer.parseInt(this.prefs.getString("game_level", DEF_GAME_LEVEL)) >= 2
            && this.prefs.getString("vote_app", null) == null) {
            new VoteAppDialog().show(getSupportFragmentManager(), "voteapp");
        }
    }

    /**
     * Adds one to the count for minLevel in the string stored under key. For example, stored
     * counts [0,0,0,4,0,0,0,0] with minLevel 3 become [0,0,0,5,0,0,0,0]. A caller that passes an
     * account then reports 5 wins at level 3.
     */
    private void recordResult(String key, GoogleSignInAccount account) {
        String stored = this.prefs.getString(key, null);
        int[] counts = new int[8];
        if (stored != null) {
            GameStatsCodec.decodeCounts(stored, counts);
        }
        counts[this.minLevel]++;
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putString(key, GameStatsCodec.encodeCounts(counts));
        edit.apply();
        if (account != null) {
            int level = this.minLevel;
            reportLevelResult(account, level, counts[level], 1);
        }
    }

    /**
     * A first win at a level (wins == 1) unlocks its beginner achievement. Every call adds
     * increment steps to that level's experienced achievement and submits the win count to the
     * level's leaderboard; levels outside 1 to 7 skip both parts. The overall score from
     * getPlayerScore is submitted in every case.
     */
    private void reportLevelResult(GoogleSignInAccount account, int level, int wins, int increment) {
        AchievementsClient achievementsClient =
            Games.getAchievementsClient(this, account);
        LeaderboardsClient leaderboardsClient = Games.getLeaderboardsClient(this, account);
        if (wins == 1) {
            if (level == 1) {
                achievementsClient.unlock(getString(R.string.achievement_beginner_level_1));
            } else if (level == 2) {
                achievementsClient.unlock(getString(R.string.achievement_beginner_level_2));
            } else if (level == 3) {
                achievementsClient.unlock(getString(R.string.achievement_beginner_level_3));
            } else if (level == 4) {
                achievementsClient.unlock(getString(R.string.achievement_beginner_level_4));
            } else if (level == 5) {
                achievementsClient.unlock(getString(R.string.achievement_beginner_level_5));
            } else if (level == 6) {
                achievementsClient.unlock(getString(R.string.achievement_beginner_level_6));
            } else if (level == 7) {
                achievementsClient.unlock(getString(R.string.achievement_beginner_level_7));
            }
        }
        if (level == 1) {
            achievementsClient.increment(getString(R.string.achievement_experienced_player_level_1), increment);
            leaderboardsClient.submitScore(getString(R.string.leaderboard_top_winners_at_level_1), wins);
        } else if (level == 2) {
            achievementsClient.increment(getString(R.string.achievement_experienced_player_level_2), increment);
            leaderboardsClient.submitScore(getString(R.string.leaderboard_top_winners_at_level_2), wins);
        } else if (level == 3) {
            achievementsClient.increment(getString(R.string.achievement_experienced_player_level_3), increment);
            leaderboardsClient.submitScore(getString(R.string.leaderboard_top_winners_at_level_3), wins);
        } else if (level == 4) {
            achievementsClient.increment(getString(R.string.achievement_experienced_player_level_4), increment);
            leaderboardsClient.submitScore(getString(R.string.leaderboard_top_winners_at_level_4), wins);
        } else if (level == 5) {
            achievementsClient.increment(getString(R.string.achievement_experienced_player_level_5), increment);
            leaderboardsClient.submitScore(getString(R.string.leaderboard_top_winners_at_level_5), wins);
        } else if (level == 6) {
            achievementsClient.increment(getString(R.string.achievement_experienced_player_level_6), increment);
            leaderboardsClient.submitScore(getString(R.string.leaderboard_top_winners_at_level_6), wins);
        } else if (level == 7) {
            achievementsClient.increment(getString(R.string.achievement_experienced_player_level_7), increment);
            leaderboardsClient.submitScore(getString(R.string.leaderboard_top_winners_at_level_7), wins);
        }
        int[] result = getPlayerScore();
        leaderboardsClient.submitScore(getString(R.string.leaderboard_top_performers_score), result[1]);
    }

    /**
     * Adds the pending counts from the last merge to the stored counts for wins, losses and draws
     * per level, then lets Statistics compute the result. reportLevelResult submits element 1 as
     * the score, and uploadStats reads elements 0 and 1 as player level and score.
     */
    private int[] getPlayerScore() {
        int[] num1_win = new int[8];
        String win = this.prefs.getString("num1_win", null);
        if (win != null && win.length() > 0) {
            GameStatsCodec.decodeCounts(win, num1_win);
        }
        String pendingWin = pendingStats[0];
        if (pendingWin != null && pendingWin.length() > 0) {
            GameStatsCodec.addCounts(pendingWin, num1_win);
        }
        int[] num1_lost = new int[8];
        String lost = this.prefs.getString("num1_lost", null);
        if (lost != null && lost.length() > 0) {
            GameStatsCodec.decodeCounts(lost, num1_lost);
        }
        String pendingLost = pendingStats[1];
        if (pendingLost != null && pendingLost.length() > 0) {
            GameStatsCodec.addCounts(pendingLost, num1_lost);
        }
        int[] num1_drawn = new int[8];
        String drawn = this.prefs.getString("num1_drawn", null);
        if (drawn != null && drawn.length() > 0) {
            GameStatsCodec.decodeCounts(drawn, num1_drawn);
        }
        String pendingDrawn = pendingStats[2];
        if (pendingDrawn != null && pendingDrawn.length() > 0) {
            GameStatsCodec.addCounts(pendingDrawn, num1_drawn);
        }
        return Statistics.computeScore(num1_win, num1_drawn, num1_lost);
    }

    /**
     * Adds the seconds since turnStartTime to playerTime, dropping any remainder (90,500 ms adds
     * 90). It then caches the game on a new thread unless a search is running.
     */
    @Override
    public void onPause() {
        super.onPause();
        // update play time
        if (this.startTime != 0) {
            Calendar cal = Calendar.getInstance();
            this.playerTime += (cal.getTimeInMillis() - this.turnStartTime) / 1000;
        }

        if (!this.busy) {
            // write to cache
            Thread saveT = new Thread(this::saveGameFile);
            saveT.start();
        }
    }

    /**
     * Writes the encoded game as a serialized String to snapshot.game in the cache folder;
     * handleIntent reads it back when "start_up" is "lastgame". If the forbidden sets changed, it
     * then writes them as an int (1) followed by the white set and then the black set, the order
     * onCreate reads.
     */
    private void saveGameFile() {
        File autoFile = new File(getCacheDir(), "snapshot.game");
        try (FileOutputStream fos = new FileOutputStream(autoFile);
            ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            String rec = encodeGame();
            oos.writeObject(rec);
            oos.close();
        } catch (IOException e) {
            Log.d(TAG, "IOException in onPause", e);
        } catch (JSONException e) {
            Log.d(TAG, "JSONException in onPause", e);
        }

        if (forbiddenDirty) {
            File dir = getExternalFilesDir(null);
            if (dir != null) {
                File file = new File(dir, "forbidden.ser");
                try (FileOutputStream fos = new FileOutputStream(file);
                    ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                    oos.writeInt(1);
                    oos.writeObject(forbiddenWhite);
                    oos.writeObject(forbiddenBlack);
                    oos.close();
                    forbiddenDirty = false;
                } catch (IOException e) {
                    Log.d(TAG, "IOException in onPause", e);
                }
            } else {
                Log.d(TAG, "null path in onPause");
            }
        }
    }

    /**
     * Tries to sign in without UI. A task that has already succeeded is handled here; otherwise
     * onSignInResult runs on completion, tied to this activity's lifecycle.
     */
    private void checkSignIn() {
        if (this.signInClient != null) {
            Task<GoogleSignInAccount> task = this.signInClient.silentSignIn();
            if (task.isSuccessful()) {
                // already signed in
                onAccountReady(task.getResult());
                errorMessage = null;
            } else {
                task.addOnCompleteListener(this, this::onSignInResult);
            }
        }
    }

    /**
     * A SIGN_IN_REQUIRED status means a silent sign-in is not possible, so the client is signed
     * out and the local account state reset. Other failures only set the message.
     */
    private void onSignInResult(Task<GoogleSignInAccount> task) {
        try {
            onAccountReady(task.getResult(ApiException.class));
            errorMessage = null;
        } catch (ApiException apiException) {
            int statusCode = apiException.getStatusCode();
            errorMessage = getString(R.string.login_error, statusCode);
            if (statusCode == CommonStatusCodes.SIGN_IN_REQUIRED) {
                signOut();
            }
        }
    }

    /**
     * Continuation of syncSnapshot. On a conflict it picks one of the two snapshots, then reads
     * the text and, if the begin marker is there, merges the local counts with it. With no local
     * counts, or when appendDeviceRecord returns -1, counts are read from the snapshot into the
     * preferences. Otherwise a changed sequence number writes the merged text back and stores that
     * number. It always returns null, because the continuation needs a value.
     */
    private Object mergeStatsSnapshot(Task task,
        String deviceID, SnapshotsClient snapshotsClient, long seconds)
        throws JSONException {
        SnapshotsClient.DataOrConflict<Snapshot> res =
            (SnapshotsClient.DataOrConflict<Snapshot>) task.getResult();

        // on a conflict, pick one of the two snapshots by comparing their metadata
        Snapshot snapshot;
        if (res.isConflict()) {
            errorMessage = "syncSavedGameStat: resolving conflict " +
                "automatically";
            Analytics.reportError(this, debugTag,
                errorMessage, false, ReversiBase.class.getName());
            Log.d(TAG, errorMessage);

            ActionBar ab = getSupportActionBar();
            ab.setBackgroundDrawable(new ColorDrawable(
                getResources().getColor(R.color.orange_primary)));

            SnapshotsClient.SnapshotConflict dataConflict =
                res.getConflict();
            snapshot = dataConflict.getSnapshot();
            Snapshot conflictSnapshot = dataConflict.getConflictingSnapshot();

            long local = snapshot.getMetadata().getProgressValue();
            long remote = conflictSnapshot.getMetadata().getProgressValue();

            // Takes the conflicting snapshot only when its progress value is higher; on a tie the
            // first one stays.
            if (local < remote) {
                snapshot = conflictSnapshot;
            }
        } else {
            snapshot = res.getData();
        }

        byte[] data;
        try {
            data = snapshot.getSnapshotContents().readFully();
        } catch (IOException e) {
            errorMessage = "syncSavedGameStat, unable to read " +
                "contents";
            Log.d(TAG, errorMessage, e);
            return null;
        }

        // store to local prefs and update the modification
        // date if necessary
        String str = new String(data, StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder(str);
        // Played time grows by this sync's seconds. lastDate 60,000 ms and seconds 30 give 90,000;
        // an unset time (-1) starts from zero and gives 30,000.
        long lastDate = snapshot.getMetadata().getPlayedTime();
        long newDate = (lastDate != -1)
            ? lastDate + (1000L * seconds)
            : seconds * 1000L;
        // check it starts with the expected mark
        if (GameStatsCodec.hasBeginMarker(sb)) {
            boolean shouldWriteBack = false;
            StringBuilder sb2 = new StringBuilder(sb.length());
            String str_win = this.prefs.getString("num1_win", "");
            String str_lost = this.prefs.getString("num1_lost", "");
            String str_drawn = this.prefs.getString("num1_drawn", "");
            boolean hasData = str_win.length() > 0 || str_lost.length() > 0 ||
                str_drawn.length() > 0;
            // With no local counts, the snapshot is used as the source.
            if (!hasData) {
                shouldWriteBack = true;
            } else {
                int seq = this.prefs.getInt("seq_nr", -1);
                int last_seq = GameStatsCodec.appendDeviceRecord(str, sb2, pendingStats,
                    pendingLastGameTs, deviceID, GameStatsCodec.toJson(str_win, str_lost, str_drawn,
                        this.prefs.getLong("last_game_ts", -1)), seq);
                // The codec returns the newest sequence number. If it equals the stored one,
                // nothing changed and nothing is written.
                if (last_seq != -1) {
                    if (last_seq != seq) {
                        // write back merged info to current snapshot object
                        writeStatsSnapshot(snapshotsClient, sb2.toString(), newDate,
                            true);

                        // remember the last seen sequence number
                        SharedPreferences.Editor edit = this.prefs.edit();
                        edit.putInt("seq_nr", last_seq);
                        edit.apply();
                    }
                } else {
                    shouldWriteBack = true;
                }
            }
            // This branch copies counts from the snapshot text into the preferences.
            if (shouldWriteBack) {
                String[] values = new String[3];
                long[] dates = new long[1];
                int last_seq =
                    GameStatsCodec.readRecords(str, deviceID, values, dates, pendingStats,
                        pendingLastGameTs);
                // The preferences change only when readRecords returns a sequence number. values
                // holds the win, lost and drawn strings, and dates[0] the last game time.
                if (last_seq != -1) {
                    SharedPreferences.Editor edit = this.prefs.edit();
                    edit.putString("num1_win", values[0]);
                    edit.putString("num1_lost", values[1]);
                    edit.putString("num1_drawn", values[2]);
                    edit.putLong("last_game_ts", dates[0]);
                    edit.putInt("seq_nr", last_seq);
                    edit.apply();
                }
            }
        } else {
            // Text without the begin marker is neither merged nor overwritten; the user sees a
            // toast.
            errorMessage = "syncSavedGameStat, unexpected file " +
                "content";
            Log.d(TAG, errorMessage);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
        return null;
    }

    /**
     * Opens the stats snapshot, creating it if create is true, and writes str through
     * writeSnapshot; failures to open are only logged. The value named seconds becomes the played
     * time in milliseconds, so callers pass milliseconds.
     */
    void writeStatsSnapshot(SnapshotsClient snapshotsClient, String str,
        long seconds, boolean create) {
        snapshotsClient.open(appName + ".data",
            create, 3)
            .addOnFailureListener(ReversiBase::logSaveError)
            .continueWith(task ->
                writeSnapshot(str, seconds,
                    snapshotsClient, task));
    }

    /**
     * Builds snapshot content from this device's counts alone, replacing whatever the snapshot
     * held, with the stored sequence number (0 if none). The same number is then stored back.
     */
    private void saveStatsSnapshot(SnapshotsClient snapshotsClient, String deviceID,
        String str_win, String str_lost, String str_drawn, long seconds)
        throws JSONException {
        // save replacing all the content
        int seq = this.prefs.getInt("seq_nr", 0);
        String data = GameStatsCodec.buildRecord(deviceID, GameStatsCodec.toJson(str_win,
            str_lost, str_drawn, this.prefs.getLong("last_game_ts", -1)), seq);
        writeStatsSnapshot(snapshotsClient, data, seconds, true);

        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putInt("seq_nr", seq);
        edit.apply();
    }

    private static void logSaveError(Exception e) {
        Log.e(TAG, "There was a problem in saveSnapshot", e);
    }

    /**
     * Completion listener that only reads the success state; the commit result is not used.
     */
    private static void ignoreResult(Task task) {
        task.isSuccessful();
    }

    /**
     * Writes data into an opened snapshot and commits it with a rendered cover image, a
     * description of the modification time and the played time. A conflict at this point is
     * reported and tints the action bar orange, and the data is left unwritten.
     */
    private byte[] writeSnapshot(String data, long seconds,
        SnapshotsClient snapshotsClient,
        Task task) {
        SnapshotsClient.DataOrConflict<Snapshot> dataOrConflict =
            (SnapshotsClient.DataOrConflict<Snapshot>) task.getResult();
        Snapshot snapshot;
        if (!dataOrConflict.isConflict()) {
            snapshot = dataOrConflict.getData();
            snapshot.getSnapshotContents().writeBytes(data.getBytes(StandardCharsets.UTF_8));

            snapshotsClient.commitAndClose(snapshot,
                    new SnapshotMetadataChange.Builder()
                        .setCoverImage(createTextBitmap(appName + ".data", 24, Color.RED, 4))
                        .setDescription("Modified data at: " + Calendar.getInstance()
                            .getTime())
                        .setPlayedTimeMillis(seconds)
                        .build())
                .addOnCompleteListener(ReversiBase::ignoreResult);
        } else {
            errorMessage = "writeSnapshot: conflict was not resolved " +
                "automatically, waiting for user to resolve.";
            Analytics.reportError(this, debugTag,
                errorMessage, false, ReversiBase.class.getName());
            Log.d(TAG, errorMessage);

            ActionBar ab = getSupportActionBar();
            ab.setBackgroundDrawable(new ColorDrawable(
                getResources().getColor(R.color.orange_primary)));
        }

        return null;
    }

    /**
     * Restarts play time counting, clears the "safemode" flag that handleIntent sets before
     * reading the cached game, refreshes the scores and tries a silent sign-in. A launch that
     * crashed before reaching here leaves the flag set, so the next launch starts a new game
     * instead of restoring the cache again.
     */
    @Override
    public void onResume() {
        super.onResume();
        // resume play time
        if (this.startTime != 0) {
            this.turnStartTime = Calendar.getInstance().getTimeInMillis();
        }
        SharedPreferences.Editor edit =
            this.prefs.edit();
        edit.putBoolean("safemode", false);
        edit.apply();

        updateScores(false);
        checkSignIn();
    }

    /**
     * Renders text on a transparent bitmap sized to the text plus padding on every side, with the
     * baseline at -ascent below the top. For example, ascent -22 and descent 6 give a text height
     * of 28 pixels, plus twice the padding.
     */
    public Bitmap createTextBitmap(String text, float textSize, int textColor, int padding) {
        int width, height;
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.LEFT);
        float baseline = -textPaint.ascent(); // ascent() is negative
        width = (int) (textPaint.measureText(text) + 0.5f); // round
        height = (int) (baseline + textPaint.descent() + 0.5f);
        Bitmap image = Bitmap.createBitmap(width + 2 * padding, height + 2 * padding,
            Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawText(text, padding, baseline + padding, textPaint);
        return image;
    }

    /**
     * Expands a compact transcript in which each character is one half-move: its index pos in the
     * 64-character alphabet gives column pos / 8 and row pos % 8 + 1. For example, 'C' (index 2)
     * becomes "A3", while 'b' (index 27, which would be D4) stands for a pass "--". Decoding stops
     * at the first character outside the alphabet.
     */
    private String decodeTranscript(String trans) {
        StringBuilder buf = new StringBuilder();
        int pos;
        for (int i = 0; i < trans.length(); ++i) {
            pos = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".indexOf(trans.charAt(i));
            if (pos == -1) {
                // unknown character, stop here
                break;
            } else if (pos == 27) {
                buf.append("--");
            } else {
                buf.append((char) ('A' + (pos / 8)))
                    .append(pos % 8 + 1);
            }
        }
        return buf.toString();
    }

    /**
     * Starts a game from a web link when the intent carries one: "board" with an optional "fl"
     * side-to-move flag loads a position, and "tz" replays a compact transcript from a new game.
     * Other intents, and links with a malformed board, fall through. When onCreate is false the
     * current game stays. On creation the cached game is restored when "start_up" is "lastgame",
     * and a new game starts otherwise.
     */
    private void handleIntent(Intent intent, boolean onCreate) {
        String s;

        // if called by a browser intent, start a new game
        // handles normally "https" links to the server site
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri data = intent.getData();
            if (data != null && ("https".equals(data.getScheme()) ||
                "http".equals(data.getScheme()))) {
                long[] boardDup;
                Set<String> names = data.getQueryParameterNames();
                if (names.contains("board")) {
                    s = data.getQueryParameter("board");
                    String fl = data.getQueryParameter("fl");
                    // fl containing "b" or "w" sets the side to move; otherwise kind stays null
                    // and startGame passes null to board.setup.
                    TKind kind = null;
                    if (fl != null) {
                        if (fl.contains("b")) {
                            kind = TKind.black;
                        } else if (fl.contains("w")) {
                            kind = TKind.white;
                        }
                    }
                    try {
                        // A game from a board link starts dirty, because startGame marks every
                        // given board that way.
                        boardDup = decodeBoard(s);
                        startGame(true, boardDup, kind);
                        return;
                    } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
                        // a malformed board: the link is ignored, as when opened without one
                        Log.d(TAG, "handleIntent", e);
                    }
                } else if (names.contains("tz")) {
                    s = data.getQueryParameter("tz");

                    // start from the beginning of an history and
                    // scan & execute the provided transcript
                    newGame(true);
                    // The decoded transcript is replayed from the new game's start; an illegal
                    // step ends the replay early.
                    replayScript(decodeTranscript(s));
                    return;
                }
            }
        }

        // try restoring last played game
        if (!onCreate) {
            return;
        }
        boolean application_restored = false;
        if (this.prefs
                .getString("start_up", "newgame")
                .equals("lastgame")) {
            // safemode is true when an earlier launch set it and never reached onResume. The cache
            // is then skipped and a new game starts.
            if (!this.prefs.getBoolean("safemode", false)) {

                SharedPreferences.Editor edit =
                    this.prefs.edit();
                edit.putBoolean("safemode", true);
                edit.apply();

                // The file holds the String written by saveGameFile; restoreGame with reportError
                // true accepts only version 1.
                File file = new File(getCacheDir(), "snapshot.game");
                if (file.exists()) {
                    try (FileInputStream fis = new FileInputStream(file);
                        ObjectInputStream ois = new ObjectInputStream(fis)) {
                        String rec = (String) ois.readObject();
                        application_restored = restoreGame(rec, true);
                    } catch (IOException | ClassNotFoundException | JSONException e) {
                        Log.d(TAG, "onCreate", e);
                    } catch (Exception ex) {
                        // Other exceptions also put their message in the status line.
                        Log.d(TAG, "onCreate", ex);
                        ((TextView) findViewById(R.id.status)).setText(ex.getMessage());
                    }
                }
                if (!application_restored) {
                    newGame(true);
                }
                return;
            }
        }
        newGame(true);
    }

    /**
     * Reverses encodeBoard. Bytes 0-7 are the black bitboard and bytes 8-15 the white one, both
     * big-endian. Input that decodes to fewer than 16 bytes throws ArrayIndexOutOfBoundsException,
     * and it is caught by handleIntent.
     */
    private long[] decodeBoard(String data) {
        // Each loop shifts in one byte, most significant first. Masking with 0xFF keeps a negative
        // byte from sign-extending over the bits already set.
        int i;
        byte buf[];
        long[] ret = new long[2];

        buf = Base64.decode(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        ret[0] = 0L;
        for (i = 0; i < 8; ++i) {
            ret[0] <<= 8;
            ret[0] |= (buf[i] & 0xFF);
        }
        ret[1] = 0L;
        for (i = 8; i < 16; ++i) {
            ret[1] <<= 8;
            ret[1] |= (buf[i] & 0xFF);
        }
        return ret;
    }

    /**
     * Writes the two bitboards as 16 big-endian bytes, black first, filling each half from its
     * last byte while shifting right without sign. It then Base64-encodes them URL-safe, without
     * padding or line breaks, which gives 22 characters for 16 bytes; decodeBoard reverses it.
     */
    private String encodeBoard(long[] boardDup) {
        byte[] buf = new byte[16];
        long value = boardDup[1];
        for (int i = 15; i > 7; --i) {
            buf[i] = (byte) value;
            value >>>= 8;
        }
        value = boardDup[0];
        for (int i = 7; i >= 0; --i) {
            buf[i] = (byte) value;
            value >>>= 8;
        }
        return Base64.encodeToString(buf, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Loads a game from encodeGame's JSON. reportError is true for the cached game, which must be
     * version 1 and keeps its dirty flag, and false for imports, which may be any version and are
     * always dirty. The board comes from a "board" string, or from the start boards with the
     * transcript replayed to reach the current position. Returns false when neither is present,
     * before any game state changes.
     */
    private boolean restoreGame(String data, boolean reportError)
        throws JSONException {
        TKind turnWas;
        String transcript;
        JSONObject obj = new JSONObject(data);

        long version = obj.optLong("version");
        if (reportError && version != 1) {
            return false;
        }
        // The name and timestamp are read and ignored.
        obj.optString("name");
        obj.optLong("timestamp");

        transcript = obj.optString("transcript");
        data = obj.optString("board");
        if (data.length() > 0) {
            this.board.loadBoard(data, transcript);
            transcript = "";
        } else if (obj.has("boardb") && obj.has("boardw")) {
            long boardb = obj.optLong("board0b");
            long boardw = obj.optLong("board0w");
            this.board.setBoards(boardb, boardw, boardb, boardw, "");
        } else {
            return false;
        }

        this.busy = false;
        this.startTime = obj.optLong("startime");
        this.endTime = obj.optLong("endtime");
        this.maxCompTime = obj.optLong("maxcomptime");
        this.playerTime = obj.optLong("playertime");
        // A game with a start time resumes counting play time now.
        if (this.startTime != 0) {
            this.turnStartTime = Calendar.getInstance().getTimeInMillis();
        }
        this.minLevel = obj.optInt("min_level", Integer.parseInt(DEF_GAME_LEVEL));
        // an imported game is tainted
        this.dirtyFlag = obj.optBoolean("dirty_flag") || !reportError;
        this.gameStatSent = obj.optBoolean("gamestatsent");

        // previous versions do not have 'turn0'
        this.startTurn = TKind.valueOf(obj.optString("turn0", TKind.black.toString()));
        // The history is rebuilt from the start position; replayScript pushes one snapshot per
        // replayed move.
        this.game_stack.clear();
        this.game_stack.push(this.board.snapshot(this.startTurn));
        // until here, our board reflects the state at time 0

        if (transcript.length() > 0) {
            this.turn = this.startTurn;
            replayScript(transcript);
        }
        // The stored side to move replaces whatever the replay left. An absent "turn", which
        // encodeGame writes for a finished game, gives nil.
        this.turn = TKind.valueOf(obj.optString("turn", TKind.nil.toString()));
        if (this.turn != TKind.nil) {
            turnWas = this.turn;
            TKind computerMode = computerMode();
            if (computerMode != TKind.nil) {
                if (turnWas == computerMode) {
                    // schedule a move if necessary (not when swapping sides)
                    computerMove(false);
                }
            }
        }
        updateScores(false);
        clearStatus();
        this.boardView.invalidate();
        return true;
    }

    /**
     * skipRefresh skips the screen refresh, for callers that refresh later. An imported board marks
     * the game dirty so it is excluded from stats.
     */
    @SuppressWarnings("SameParameterValue")
    private void startGame(boolean skipRefresh, long[] boardDup, TKind turnWas) {
        // setup returns the side to move, which becomes both the current and the start turn.
        this.turn = this.startTurn = this.board.setup(boardDup, turnWas);

        this.game_stack.clear();
        this.game_stack.push(this.board.snapshot(this.turn));

        this.startTime = Calendar.getInstance().getTimeInMillis();
        this.endTime = 0;
        this.maxCompTime = 0;
        this.playerTime = 0;
        this.turnStartTime = this.startTime;
        // 7 is the upper bound; computeMove lowers it to the level the computer actually plays.
        this.minLevel = 7;
        this.gameStatSent = false;

        // The level preference indexes levelEffort, which has 9 entries, so it must stay within 0
        // to 8.
        int computerLevel = Integer.parseInt(this.prefs.getString("game_level",
            DEF_GAME_LEVEL));

        // valid for all levels
        edgeStrategy.minStage = levelEffort[computerLevel];
        strategy = edgeStrategy;

        // so far, a new game is marked dirty if it comes from an imported game
        this.dirtyFlag = (boardDup != null);

        turnWas = computerMode();
        if (turnWas != TKind.nil) {
            if (this.turn == turnWas) {
                // schedule a move if necessary (not when swapping sides)
                computerMove(false);
            }
        }
        // discard the cached game
        File autoFile = new File(getCacheDir(), "snapshot.game");
        //noinspection ResultOfMethodCallIgnored
        autoFile.delete();

        if (this.prefs.getBoolean("keep_screen_on", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (!skipRefresh) {
            updateScores(false);
            clearStatus();

            this.boardView.invalidate();
        }
    }

    /**
     * A link opened while the activity runs starts its game. Other intents change nothing, because
     * handleIntent returns before the cache and new-game steps when onCreate is false.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent, false);
    }

    /**
     * Saves what onCreate reads back: the start bitboards, flags, times, minLevel and the whole
     * history with its cursor. The current board is rebuilt from the snapshot at the cursor.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLongArray("save_board0", this.board.getStartBoards());
        outState.putBoolean("save_dirty_flag", this.dirtyFlag);
        outState.putBoolean("gamestatsent", this.gameStatSent);
        outState.putLong("save_start_time", this.startTime);
        outState.putLong("save_end_time", this.endTime);
        outState.putLong("save_max_comp_time", this.maxCompTime);
        outState.putLong("save_player_time", this.playerTime);
        outState.putInt("save_min_level", this.minLevel);
        this.game_stack.save(outState);
    }

    /**
     * A tap that no view consumed starts a computer move when it is the computer's turn, no search
     * is running and a tap is pending. The event is always consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && this.turn == computerMode()
            && !this.busy && this.tapPending) {
            this.tapPending = false;
            clearStatus();
            if (computerMode() != TKind.nil) {
                computerMove(true);
            }
        }
        return true;
    }

    /**
     * Serializes the game to JSON (version 1): start boards, transcript, current boards, side to
     * move and start side, times, level and flags. turn is left out once the game is over, and
     * zero times are left out. restoreGame reads it back; the saved game_level and computer_mode
     * are not read there.
     */
    @Override
    public String encodeGame() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("version", 1);
        obj.put("name", getPackageName());
        obj.put("timestamp", Calendar.getInstance().getTimeInMillis());
        if (this.turn != TKind.nil) {
            obj.put("turn", this.turn.toString());
        }
        // A null start side is reported and "turn0" is left out, so restoreGame falls back to
        // black.
        if (this.startTurn != null) {
            obj.put("turn0", this.startTurn.toString());
        } else {
            Analytics.reportError(this, debugTag,
                "encodeFile() trap", true, ReversiBase.class.getName());
        }
        long[] boardDup = this.board.getStartBoards();
        obj.put("board0b", boardDup[0]);
        obj.put("board0w", boardDup[1]);

        obj.put("transcript", this.board.getTranscript());

        boardDup = this.board.getBoards();
        obj.put("boardb", boardDup[0]);
        obj.put("boardw", boardDup[1]);

        if (this.startTime != 0) {
            obj.put("startime", this.startTime);
        }
        if (this.endTime != 0) {
            obj.put("endtime", this.endTime);
        }
        if (this.maxCompTime != 0) {
            obj.put("maxcomptime", this.maxCompTime);
        }
        if (this.playerTime != 0) {
            obj.put("playertime", this.playerTime);
        }
        obj.put("min_level", this.minLevel);
        obj.put("dirty_flag", this.dirtyFlag);
        obj.put("gamestatsent", this.gameStatSent);

        // save last used settings
        obj.put("game_level", Integer.parseInt(this.prefs.getString("game_level",
            DEF_GAME_LEVEL)));
        obj.put("computer_mode", this.prefs.getString("computer_mode", "white"));

        return obj.toString();
    }

    @Override
    public String getMimeType() {
        return getString(R.string.game_mimetype);
    }

    /**
     * Move listener. When the preferences are on, it speaks the move (column 2, row 3 becomes
     * "C4") and plays the corner sound on the four corner squares, or the normal sound elsewhere.
     */
    @Override
    public void onMove(int column, int row, TKind kind) {
        if (this.prefs.getBoolean("tts_play", false)) {
            String color = getString(kind == TKind.black ? R.string.black : R.string.white);
            String cell = "" + (char) (column + 'A') + (char) (row + '1');
            speak(String.format(getString(R.string.player_moves), color, cell));
        }
        if (this.prefs.getBoolean("sounds", false)) {
            boolean corner = column == 0 && row == 0 || column == 0 && row == 7
                || column == 7 && row == 0 || column == 7 && row == 7;
            int soundId = corner ? this.soundIds.get("move_corner") : this.soundIds.get("move");
            if (this.soundPool.play(soundId, 1f, 1f, 0, 0, 1.0f) == 0) {
                Log.d(TAG, "stream not ready");
            }
        }
    }

    /**
     * Plays a human move at the tapped square. It returns false only when the computer is to move,
     * and true otherwise, even when the move is rejected or the game is over or busy. After a
     * legal move it ends the game, or pushes the new position and asks the computer to move, or
     * reports that the opponent must pass.
     */
    public boolean playerMove(int column, int row) {
        TKind current = this.turn;
        if (current != TKind.nil && !this.busy && this.board != null) {
            if (current == computerMode()) {
                return false;
            }
            if (this.board.cellAt(column, row) == TKind.nil
                && this.board.isValidMove(column, row, this.turn)) {
                if (!this.board.sanityCheck(this.startTurn)) {
                    ActionBar ab = getSupportActionBar();
                    ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.orange_accent)));
                }
                this.boardView.setHint(null);
                long[] boardDup = this.board.getBoards();
                TKind mover = this.turn;
                // The opponent's bitboard before the move is given to the animation as its source.
                long sources = boardDup[(mover == TKind.black) ? 1 : 0];
                TKind next = this.board.play(column, row, mover, this);
                if (this.prefs.getBoolean("enable_animation", true)) {
                    this.boardView.startAnimation(this.turn, sources);
                } else {
                    this.boardView.invalidate();
                }
                // A nil result from play means neither side can move.
                if (next == TKind.nil) {
                    this.turn = TKind.nil;
                    this.game_stack.push(this.board.snapshot(TKind.nil));
                    finishGame();
                } else if (next != this.turn) {
                    // The other side is to move. In two-player mode computerMode is nil, so no
                    // computer move is scheduled.
                    this.turn = next;
                    this.game_stack.push(this.board.snapshot(next));
                    if (computerMode() != TKind.nil) {
                        computerMove(false);
                    }
                } else {
                    // the opponent has to pass
                    this.board.pass();
                    // The snackbar names the side that passes, which is the opponent of turn.
                    showSnackbar(String.format(getString(R.string.msg_pass),
                        getString(this.turn == TKind.white ? R.string.black : R.string.white)));
                    this.game_stack.push(this.board.snapshot(this.turn));
                }
                updateScores(false);
            } else {
                Snackbar.make(this.boardView, R.string.invalid_move, Snackbar.LENGTH_SHORT).show();
            }
        }
        return true;
    }

    /**
     * Refreshes both scores with an underline for the side to move, clears the hint, shows the
     * back and forward buttons when the history allows, and updates the win-chance pegs unless
     * moodShown says afterComputerMove already did. Against the computer, the back button hides at
     * cursor 1 while the human is to move, because the only earlier position is the computer's
     * start.
     */
    private void updateScores(boolean moodShown) {
        TextView blackScore = findViewById(R.id.score_black);
        blackScore.setText(String.valueOf(this.board.count(TKind.black)));
        if (this.turn == TKind.black) {
            blackScore.setBackgroundResource(R.drawable.bottom_border);
        } else {
            blackScore.setBackgroundResource(0);
        }
        TextView whiteScore = findViewById(R.id.score_white);
        whiteScore.setText(String.valueOf(this.board.count(TKind.white)));
        if (this.turn == TKind.white) {
            whiteScore.setBackgroundResource(R.drawable.bottom_border);
        } else {
            whiteScore.setBackgroundResource(0);
        }
        this.boardView.setHint(null);
        ImageButton backButton = findViewById(R.id.backbutton);
        if (backButton != null) {
            TKind cm = computerMode();
            if (this.game_stack.getCursor() > 0
                && (this.game_stack.getCursor() != 1 || cm == TKind.nil || this.turn == cm)) {
                backButton.setVisibility(View.VISIBLE);
            } else {
                backButton.setVisibility(View.GONE);
            }
        }
        ImageButton fwdButton = findViewById(R.id.fwdbutton);
        if (fwdButton != null) {
            if (!this.game_stack.isAtEnd()) {
                fwdButton.setVisibility(View.VISIBLE);
            } else {
                fwdButton.setVisibility(View.GONE);
            }
        }
        if (!moodShown) {
            // The indicator shows only while its preference is on and fewer than 32 squares are
            // empty; cached positions skip the search.
            if (this.prefs.getBoolean("mood_indicator", true) && this.board.count(TKind.nil) < 32) {
                long[] boardDup = this.board.getBoards();
                String boardKey = boardDup[0] + "." + boardDup[1];
                Float mood = this.moodMap.get(boardKey);
                if (mood == null) {
                    startMoodEvaluation(this.board, this.turn, boardKey, boardDup);
                } else {
                    ((PlayerView) findViewById(R.id.black_peg)).setProgress(mood);
                    ((PlayerView) findViewById(R.id.white_peg)).setProgress(100.0f - mood);
                }
            } else {
                ((PlayerView) findViewById(R.id.black_peg)).hide();
                ((PlayerView) findViewById(R.id.white_peg)).hide();
            }
        }
    }

    /**
     * Opens the snapshot selection screen listing at most 5 snapshots; onShowSnapshots starts it
     * with RC_SELECT_SNAPSHOT.
     */
    private void showSnapshotPicker(GoogleSignInAccount signedInAccount,
        String title, boolean allowAdd, boolean allowDelete) {
        Games.getSnapshotsClient(this, signedInAccount)
            .getSelectSnapshotIntent(title, allowAdd, allowDelete, 5)
            .addOnCompleteListener(this::onShowSnapshots);
    }

    private void onShowSnapshots(Task task) {
        if (task.isSuccessful()) {
            startActivityForResult((Intent) task.getResult(), RC_SELECT_SNAPSHOT);
        } else {
            Log.d(TAG, "showSnapshots error", task.getException());
        }
    }

    /**
     * Loads the achievements with a forced reload and brings them in line with the local counts in
     * applyAchievements.
     */
    private void unlockAchievements(GoogleSignInAccount signedInAccount) {
        AchievementsClient achievementsClient =
            Games.getAchievementsClient(this, signedInAccount);
        achievementsClient.load(true).addOnSuccessListener(result -> applyAchievements(achievementsClient, result));
    }

    private void onSignOutResult(Task<Void> task) {
        if (!task.isSuccessful()) {
            Log.e(TAG, "signOut(): failed", task.getException());
        }
        resetSignIn();
    }

    /**
     * Opens the statistics screen, adding the player's display name when it loaded and any last
     * error message.
     */
    private void onStatisticsLoaded(Task task) {
        Intent intent = new Intent(this, Statistics.class);
        if (task.isSuccessful()) {
            intent.putExtra("player",
                ((Player) task.getResult()).getDisplayName());
        } else {
            Log.e(TAG, "exception in show_statistics()", task.getException());
        }
        if (errorMessage != null) {
            intent.putExtra("error_message", errorMessage);
        }
        startActivity(intent);
    }

    /**
     * Runs after any sign-in. Unless a full run happened less than a second ago, it sets the view
     * for popups, syncs the snapshot without adding play time and updates achievements. The title
     * is refreshed every time.
     */
    private void onAccountReady(GoogleSignInAccount account) {
        long now = System.currentTimeMillis();
        if (this.lastSignInTime == -1 || now > this.lastSignInTime + 1000) {
            View root = getWindow().getDecorView().findViewById(android.R.id.content);
            Games.getGamesClient(this, account)
                .setViewForPopups(root);
            this.lastSignInTime = now;
            syncSnapshot(account, appName + ".data", 0);
            unlockAchievements(account);
        }
        updateAccountTitle(account);
    }

    /**
     * Brings the loaded achievements in line with the local and pending win counts, skipping stale
     * data. A locked beginner achievement is unlocked when its level has any win. An experienced
     * one is raised to the win count capped at its total: 12 wins with total 10 and current 4 set
     * 10 steps, while current 10 stays. The buffer is released after use.
     */
    private void applyAchievements(AchievementsClient achievementsClient,
        AnnotatedData<AchievementBuffer> achievements) {
        if (!achievements.isStale()) {
            AchievementBuffer data = achievements.get();
            if (data != null) {
                int[] num1_win = new int[8];
                String win = this.prefs.getString("num1_win", null);
                if (win != null && win.length() > 0) {
                    GameStatsCodec.decodeCounts(win, num1_win);
                }
                String pendingWin = pendingStats[0];
                if (pendingWin != null && pendingWin.length() > 0) {
                    GameStatsCodec.addCounts(pendingWin, num1_win);
                }

                int count = data.getCount();
                for (int j = 0; j < count; j++) {
                    Achievement entry = data.get(j);
                    String achievementId = entry.getAchievementId();

                    // State 0 is treated as unlocked.
                    boolean unlocked = entry.getState() == 0;
                    if (entry.getType() == 0) {
                        Integer level = beginnerAchievements.get(achievementId);
                        if (level != null && !unlocked && num1_win[level] > 0) {
                            // unlock locally
                            achievementsClient.unlock(achievementId);
                        }
                    } else if (entry.getType() == 1) {
                        Integer level = experiencedAchievements.get(achievementId);
                        if (level != null) {
                            int old = entry.getCurrentSteps();
                            int next = num1_win[level];
                            if (next > entry.getTotalSteps()) {
                                next = entry.getTotalSteps();
                            }
                            if (old < next) {
                                // increment locally
                                achievementsClient.setSteps(achievementId, next);
                            }
                        }
                    }
                }
                data.release();
            }
        }
    }

    /**
     * Merges the local counts with the named snapshot. It clears the pending counts, makes sure a
     * device id is stored under "device_uid", marks the snapshot busy and opens it without
     * creating it. Failure goes to onSnapshotOpenFailed, success to mergeStatsSnapshot, and
     * completion clears the busy mark.
     */
    private void syncSnapshot(GoogleSignInAccount signedInAccount,
        String fileName, long seconds) {
        pendingStats = new String[3];
        // open the snapshot, create the stats if it is not there
        String deviceID = this.prefs.getString("device_uid", null);
        if (deviceID == null) {
            deviceID = deviceId(this);

            SharedPreferences.Editor edit = this.prefs.edit();
            edit.putString("device_uid", deviceID);
            edit.apply();
        }

        SnapshotsClient snapshotsClient =
            Games.getSnapshotsClient(this, signedInAccount);

        this.snapshotBusy = true;

        String finalDeviceID = deviceID;
        snapshotsClient.open(fileName,
            false, 3)
            .addOnFailureListener(ex -> onSnapshotOpenFailed(snapshotsClient, finalDeviceID, seconds, ex))
            .continueWith(task -> mergeStatsSnapshot(task,
                finalDeviceID, snapshotsClient, seconds))
            .addOnCompleteListener(this::onSnapshotWritten);
    }

    /**
     * Only for status code 26570: when local counts exist, they are written as new snapshot
     * content, with seconds converted to milliseconds. Other errors are only logged.
     */
    private void onSnapshotOpenFailed(SnapshotsClient snapshotsClient, String deviceID,
        long seconds, Exception ex) {
        this.snapshotBusy = false;
        ApiException exception = (ApiException) ex;
        int error_code = exception.getStatusCode();
        if (error_code == 26570) {
            String win = this.prefs.getString("num1_win", "");
            String lost = this.prefs.getString("num1_lost", "");
            String drawn = this.prefs.getString("num1_drawn", "");
            boolean hasStats = win.length() > 0 || lost.length() > 0 ||
                drawn.length() > 0;
            if (hasStats) {
                long millis = seconds * 1000L;
                try {
                    this.saveStatsSnapshot(snapshotsClient, deviceID, win,
                        lost, drawn, millis);
                } catch (JSONException e) {
                    errorMessage = "JSONException generated by " +
                        "createNewSnapshot() in syncSavedGameStat";
                    Log.e(TAG, errorMessage, e);
                }
            }
        } else {
            Log.e(TAG, "Error while opening Snapshot.", ex);
        }
    }

    /**
     * Finds the computer's move at the current level, lowering minLevel to it, and keeps the
     * longest search in maxCompTime. A search over 20 s is reported while "diag_ts" is unset, a
     * key shared with showMood. Before returning whether a move exists, it waits out a running
     * animation longer than 100 ms.
     */
    private boolean computeMove(MoveEntry move, ProgressCallback callback) {
        int lvl = Integer.parseInt(this.prefs.getString("game_level",
            DEF_GAME_LEVEL));
        if (this.minLevel > lvl) {
            this.minLevel = lvl;
        }

        long nanoseconds = System.nanoTime();
        boolean found = this.board.findMove(computerMode(), lvl,
            move, strategy, callback, loadOpeningBook(), this.avoidList);

        // Reporting 64 fills the progress bar, whose maximum onCreate set to 64.
        if (callback != null) {
            callback.onProgress(64);
        }

        nanoseconds = System.nanoTime() - nanoseconds;
        if (this.maxCompTime < nanoseconds) {
            this.maxCompTime = nanoseconds;
        }

        if (nanoseconds > 20000000000L) {
            if (this.prefs.getLong("diag_ts", -1) == -1) {
                SharedPreferences.Editor edit = this.prefs.edit();
                edit.putLong("diag_ts", System.currentTimeMillis());
                edit.apply();

                String msg = "doComputerMove is too slow: " + (nanoseconds / 1000000) +
                    " ms, number of remaining moves: " +
                    this.board.count(TKind.nil) + ", " +
                    "turn=" + this.turn + ", transcript=" + this.board.getTranscript() + ", level=" + lvl;
                Log.d(TAG, msg);
                reportError(msg, "wellefen.reversi.engine.doComputerMove");
            }
        }
        // stall if animation is happening currently
        int millis = this.boardView.getRemainingAnimationTime();
        // Waits out an animation only above 100 ms: 350 ms remaining sleeps 350 ms, while 80 ms
        // does not wait. An interrupt restores the thread's flag.
        if (millis > 100) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return found;
    }

    /**
     * Applies the computer's move. It plays the move with this activity as listener, animates it
     * and shows any win chance carried by the move. It then ends the game, or pushes the new
     * position, or, when the human must pass, pushes the position, passes and shows PassDialog,
     * whose confirmation asks the computer to move again. With no move, the computer passes if the
     * human can move; otherwise the game ends. It always returns false.
     */
    private boolean afterComputerMove(boolean canMove, MoveEntry move) {
        TKind newturn;
        TKind cm = computerMode();
        boolean mustShowMood = false;

        TKind otherColor =
            (cm == TKind.black) ? TKind.white : TKind.black;
        if (canMove) {
            long[] boardDup = this.board.getBoards();

            // animate the current move
            long sources = boardDup[(this.turn == TKind.black) ? 1 : 0];
            newturn = this.board.play(move.x, move.y, computerMode(), this);

            if (this.prefs.getBoolean("enable_animation", true)) {
                this.boardView.startAnimation(this.turn, sources);
            } else {
                this.boardView.invalidate();
            }

            // The search may attach black's win chance to the move. It is cached and shown, and
            // updateScores is then told not to start its own evaluation.
            Float mood = (Float) move.getValue();
            if (mood != null && this.prefs.getBoolean("mood_indicator", true)) {
                mustShowMood = true;
                boardDup = this.board.getBoards();
                String boardKey = boardDup[0] + "." + boardDup[1];
                this.moodMap.put(boardKey, mood);
                ((PlayerView) findViewById(R.id.black_peg)).setProgress(mood);
                ((PlayerView) findViewById(R.id.white_peg)).setProgress(100 - mood);
            }

            if (newturn == TKind.nil) {
                this.turn = newturn;
                this.game_stack.push(this.board.snapshot(newturn));
                finishGame();
            } else if (this.turn == newturn) {
                // The same side again means the human has no move.
                this.game_stack.push(this.board.snapshot(this.turn));
                this.board.pass();
                if (this.prefs.getBoolean("sounds", false)) {
                    if (this.soundPool.play(this.soundIds.get("pass"), 1f, 1f, 0, 0, 1.0f) == 0) {
                        Log.d(TAG, "stream not ready");
                    }
                }
                new PassDialog().show(getSupportFragmentManager(), "passgame");
                updateScores(mustShowMood);
                return false;
            } else {
                this.turn = newturn;
                this.game_stack.push(this.board.snapshot(this.turn));
            }
        } else if (this.board.hasValidMove(otherColor)) {
            // The computer has no move but the human does, so the turn passes and the human is
            // told; no snapshot is pushed for this pass.
            this.turn = otherColor;
            this.boardView.invalidate();
            showSnackbarRes(R.string.i_pass);
            this.board.pass();
            if (this.prefs.getBoolean("sounds", false)) {
                if (this.soundPool.play(this.soundIds.get("pass"), 1f, 1f, 0, 0, 1.0f) == 0) {
                    Log.d(TAG, "stream not ready");
                }
            }
        } else {
            // game over, no valid moves left
            reportError("checkpoint-02, turn:" + this.turn, TAG);
            this.turn = TKind.nil;
            finishGame();
        }
        updateScores(mustShowMood);
        return false;
    }

    /**
     * Returns the ANDROID_ID setting, or "emulator" when the setting is null.
     */
    private static String deviceId(Context ctx) {
        String androidId = Settings.Secure.getString(ctx.getContentResolver(),
            Settings.Secure.ANDROID_ID);

        if (androidId == null) {
            androidId = "emulator";
        }
        return androidId;
    }

    /**
     * Starts the statistics upload on a new thread unless one is still running, in which case this
     * upload is dropped.
     */
    void startStatsUpload(String deviceID) {
        Thread statsUpload = new Thread(() -> uploadStats(deviceID));
        if (statsThread.compareAndSet(null, statsUpload)) {
            statsUpload.start();
        }
    }

    /**
     * Body of the upload thread. It decodes the stored counts per level, computes player level and
     * score, and posts a form with device, game and count fields, then frees the thread slot.
     * minLevel, board, flags and times are read from the activity when the thread runs.
     */
    private void uploadStats(String deviceID) {
        long[] boardDup;
        int minLevel = this.minLevel;
        boardDup = this.board.getBoards();

        String str_win = this.prefs.getString("num1_win", "");
        String str_drawn = this.prefs.getString("num1_drawn", "");
        String str_lost = this.prefs.getString("num1_lost", "");
        int[] num1_win = new int[8];
        GameStatsCodec.decodeCounts(str_win, num1_win);
        int[] num1_drawn = new int[8];
        GameStatsCodec.decodeCounts(str_drawn, num1_drawn);
        int[] num1_lost = new int[8];
        GameStatsCodec.decodeCounts(str_lost, num1_lost);

        int[] result = Statistics.computeScore(num1_win,
            num1_drawn,
            num1_lost);
        int pLevel = result[0], score = result[1];

        HashMap<String, String> map = new HashMap<>();
        map.put("v", String.valueOf(1));
        map.put("s", debugTag);
        map.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
        map.put("l", Locale.getDefault().getLanguage());
        map.put("uid", deviceID);
        if (this.playerName != null) {
            map.put("pname", this.playerName);
        }
        map.put("cc", String.valueOf(computerMode()));
        // Values are sent as strings. maxCompTime is divided by 1,000,000 to turn nanoseconds into
        // milliseconds, so 2,500,000,000 ns is sent as "2500".
        map.put("df", String.valueOf(this.dirtyFlag));
        map.put("win", String.valueOf(this.board.getWinner()));
        map.put("bs", String.valueOf(this.board.count(TKind.black)));
        map.put("ws", String.valueOf(this.board.count(TKind.white)));
        // max computer time in milliseconds
        map.put("mctms", String.valueOf((int) (this.maxCompTime / 1000000)));
        map.put("lvl", String.valueOf(minLevel));

        if (strategy != null) {
            map.put("strat", strategy.getIdentity());
        }

        map.put("nwin", GameStatsCodec.countsToString(num1_win));
        map.put("nlost", GameStatsCodec.countsToString(num1_lost));
        map.put("ndrawn", GameStatsCodec.countsToString(num1_drawn));
        map.put("plevel", String.valueOf(pLevel));
        map.put("score", String.valueOf(score));

        map.put("boardb", String.format("0x%08X", boardDup[0]));
        map.put("boardw", String.format("0x%08X", boardDup[1]));

        // include a sample transcript in games against computer
        if (computerMode() != TKind.nil) {
            map.put("transcript", this.board.getTranscript());
        }
        if (this.playerTime != 0) {
            map.put("ptime", String.valueOf(this.playerTime));
        }
        new StatsUploader().postForm("https://reversi.example/reversis.php", map);
        statsThread.lazySet(null);
    }

    /**
     * Imports go through restoreGame with reportError false, so any version is accepted and the
     * game is marked dirty.
     */
    @Override
    public boolean loadGameJson(String data) throws JSONException {
        return restoreGame(data, false);
    }

    /**
     * Above SDK 29 the import submenu is emptied, and the import item opens a document picker from
     * onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is
        // present.
        getMenuInflater().inflate(R.menu.menu, menu);

        if (Build.VERSION.SDK_INT > 29) {
            menu.findItem(R.id.menu_import).getSubMenu().clear();
        }
        return true;
    }

    /**
     * Shows login when no account is signed in, and logout when one is signed in and no snapshot
     * sync is running.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        boolean signedIn = (account != null);

        MenuItem item = menu.findItem(R.id.menu_login);
        if (item != null) {
            item.setVisible(!signedIn);
        }
        item = menu.findItem(R.id.menu_logout);
        if (item != null) {
            item.setVisible(signedIn && !this.snapshotBusy);
        }
        return true;
    }

    /**
     * Clears all signed-in state, including the pending counts from the last merge and any waiting
     * sign-in action, and empties the subtitle.
     */
    private void resetSignIn() {
        this.lastSignInTime = -1;
        this.snapshotBusy = false;
        pendingStats = new String[3];
        pendingLastGameTs = new long[1];
        this.signInCallback = null;

        updateAccountTitle(null);
    }

    /**
     * Preference results may taint the game, create speech or sounds, set the keep-screen-on flag
     * and recreate the activity. Sign-in results finish the account setup and run a waiting
     * action. Snapshot selection is only logged. Other codes go to the file helper and then to the
     * superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        switch (requestCode) {
            case RC_PREFERENCES:

                // Fewer than 60 empty squares means at least one move was made; only then does a
                // "dirtyflag" extra from the preferences taint the game.
                if (this.board.count(TKind.nil) < 60) {
                    String dirtyFlag = null;
                    if (intent != null) {
                        dirtyFlag = intent.getStringExtra("dirtyflag");
                    }
                    if (dirtyFlag != null) {
                        this.dirtyFlag = true;
                    }
                }
                if (this.prefs.getBoolean("tts_play", false)) {
                    if (this.tts == null) {
                        this.tts = new TTSEngine(this, null);
                    }
                }
                if (this.prefs.getBoolean("sounds", false)) {
                    if (this.soundPool == null) {
                        initSounds();
                    }
                }
                if (responseCode == Activity.RESULT_OK) {
                    if (this.prefs
                        .getBoolean("keep_screen_on", true)) {
                        getWindow().addFlags(
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                    // Any OK result rebuilds the activity so changed settings take effect; the
                    // game survives through the saved instance state.
                    restartActivity();
                }
                break;

            case RC_SIGN_IN:
                Task<GoogleSignInAccount> task =
                    GoogleSignIn.getSignedInAccountFromIntent(intent);
                try {
                    GoogleSignInAccount signedInAccount =
                        task.getResult(ApiException.class);
                    onAccountReady(signedInAccount);
                    // The waiting action runs once, with the new account, and is then cleared.
                    if (this.signInCallback != null) {
                        this.signInCallback.onSignedIn(signedInAccount);
                        this.signInCallback = null;
                    }
                    errorMessage = null;
                    showSnackbarRes(R.string.msg_successful_signedin);
                } catch (ApiException apiException) {
                    int statusCode = apiException.getStatusCode();
                    errorMessage = getString(R.string.login_error,
                        statusCode);
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    resetSignIn();
                }
                break;
            case RC_SELECT_SNAPSHOT:
                if (intent != null) {
                    if (intent.hasExtra("com.google.android.gms.games.SNAPSHOT_METADATA")) {
                        Log.d(TAG, "EXTRA_SNAPSHOT_METADATA is not supported");
                    } else if (intent.hasExtra("com.google.android.gms.games.SNAPSHOT_NEW")) {
                        Log.d(TAG, "EXTRA_SNAPSHOT_NEW is not supported");
                    }
                }
                break;
            default:
                if (!this.fileHelper.handleActivityResult(requestCode, responseCode, intent)) {
                    super.onActivityResult(requestCode, responseCode, intent);
                }
                break;
        }
    }

    /**
     * Back does nothing while a search runs. Against the computer, at cursor 1 with the human to
     * move, it leaves the activity, the same case in which the back button is hidden. Elsewhere it
     * undoes, and leaves the activity only when nothing can be undone.
     */
    @Override
    public void onBackPressed() {
        if (this.busy) {
            showSnackbarRes(R.string.busy);
            return;
        }
        TKind cm = computerMode();
        if (this.game_stack.getCursor() == 1 && cm != TKind.nil && this.turn != cm) {
            super.onBackPressed();
        } else if (!undoMove()) {
            super.onBackPressed();
        }
    }

    /**
     * Only the first grant result is checked; on a grant the file helper continues the request
     * that asked for it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.fileHelper.onPermissionGranted(requestCode);
        } else {
            Snackbar.make(findViewById(android.R.id.content),
                getString(R.string.msg_permission_denied),
                Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the preferences screen, whose result comes back to onActivityResult as RC_PREFERENCES.
     */
    private void openPreferences() {
        Intent intent = new Intent(this, PreferencesFragXML.class);
        startActivityForResult(intent, RC_PREFERENCES);
    }

    /**
     * Starts the interactive sign-in, keeping callback to run on success. Without a client it
     * first checks for services: a resolvable problem shows the platform's error dialog, an
     * unresolvable one is logged, and available services get a new client before sign-in.
     */
    private void signIn(SnapshotCallback callback) {
        if (this.signInClient != null) {
            this.signInCallback = callback;
            startActivityForResult(this.signInClient.getSignInIntent(),
                RC_SIGN_IN);
        } else {
            GoogleApiAvailability apiAvailability =
                GoogleApiAvailability.getInstance();
            int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
            if (resultCode != ConnectionResult.SUCCESS) {
                errorMessage = "isGooglePlayServicesAvailable failure";
                if (apiAvailability.isUserResolvableError(resultCode)) {
                    apiAvailability.getErrorDialog(this, resultCode, RC_ISETUP).show();
                } else {
                    Log.e(TAG, "unsupported device");
                }
            } else {
                this.signInClient =
                    createSignInClient();
                this.signInCallback = callback;
                startActivityForResult(this.signInClient.getSignInIntent(), RC_SIGN_IN);
            }
        }
    }

    /**
     * Requests the default games sign-in plus the app-data scope.
     */
    private GoogleSignInClient createSignInClient() {
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(
            GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
            .requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"))
            .build();
        return GoogleSignIn.getClient(this, signInOptions);
    }

    /**
     * Builds a multi-line report of version, device, display, locale, memory, strategy, asset
     * sizes, installer, network state and stored debug texts, with NL between lines. It reloads
     * the openings and the avoid list from assets only to count them.
     */
    static StringBuilder buildDebugInfo(Context ctx, Resources res,
                                        PackageManager pkgMgr, String NL) {
        Runtime rt = Runtime.getRuntime();
        SharedPreferences prefs = PreferenceManager
            .getDefaultSharedPreferences(ctx);
        DisplayMetrics dm = res.getDisplayMetrics();
        StringBuilder debugInfo = new StringBuilder(32);
        debugInfo.append("wellefen.reversi")
            .append("-")
            .append(VERSION)
            .append(debugConfig)
            .append(NL)
            .append("Device: ")
            .append(Build.MANUFACTURER)
            .append(" ")
            .append(Build.MODEL)
            .append(NL)
            .append("Hardware: ")
            .append(Build.HARDWARE)
            .append(NL)
            .append("Android sdk: ")
            .append(Build.VERSION.SDK_INT);

        String p = prefs.getString("device_uid", null);
        if (p != null) {
            debugInfo.append(NL)
                .append("UID: ")
                .append(p);
        }
        debugInfo.append(NL)
            .append("width: ")
            .append(dm.widthPixels)
            .append(", height: ")
            .append(dm.heightPixels)
            .append(NL)
            .append("Dpi: ")
            .append(dm.densityDpi)
            .append(NL)
            .append("tablet: ")
            .append(res.getBoolean(R.bool.is_tablet))
            .append(NL)
            .append("Locale: ")
            .append(Locale.getDefault().toString())
            .append(NL)
            .append("Current heap size: ")
            .append(rt.totalMemory() / 1024)
            .append(" KB")
            .append(NL)
            .append("Used memory: ")
            .append((rt.totalMemory() - rt.freeMemory()) / 1024)
            .append(" KB")
            .append(NL)
            .append("Strategy: ")
            .append(strategy.getIdentity());
        if (edgeStrategy != null) {
            debugInfo.append(NL)
                .append("EdgeStrategy.counter: ")
                .append(edgeStrategy.countLoaded());
        }
        HashMap<Duplet, String> openings =
            loadOpenings(ctx);
        debugInfo.append(NL)
            .append("Openings: ")
            .append(openings.size());

        AssetManager am = ctx.getAssets();
        PositionStore avoidList = null;
        try (ObjectInputStream ois = new ObjectInputStream(am.open("avoid.ser"))) {
            avoidList = PositionStore.load(ois);
        } catch (IOException | ClassNotFoundException e) {
            Log.d(TAG, "Exception in onCreate", e);
        }
        if (avoidList != null) {
            debugInfo.append(NL)
                .append("Avoids: ")
                .append(avoidList.size());
        }
        debugInfo.append(NL)
            .append("Installer: ")
            .append(pkgMgr.getInstallerPackageName(
                "wellefen.reversi"));
        ConnectivityManager connectivityManager =
            (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
            debugInfo.append(NL)
                .append("Network connection: ")
                .append(activeNetworkInfo.isConnectedOrConnecting())
                .append(NL)
                .append("Type of connection: ")
                .append(activeNetworkInfo.getType());
        } else {
            debugInfo.append(NL)
                .append("Network connection is unavailable");
        }
        if (ReversiBase.debugInfo != null) {
            debugInfo.append(NL)
                .append("Debug info: ")
                .append(ReversiBase.debugInfo);
        }
        String fileDebug = FileTransferHelper.getDebugInfo();
        if (fileDebug != null) {
            debugInfo.append(NL)
                .append("Debug info: ")
                .append(fileDebug);
        }
        return debugInfo;
    }

    /**
     * When signed in, it fetches the current player first so the statistics screen can show the
     * name; otherwise it opens the screen at once.
     */
    private void showStatistics() {
        GoogleSignInAccount signedInAccount =
            GoogleSignIn.getLastSignedInAccount(this);
        if (signedInAccount != null) {
            Games.getPlayersClient(this, signedInAccount)
                .getCurrentPlayer()
                .addOnCompleteListener(this::onStatisticsLoaded);
        } else {
            Intent intent = new Intent(this, Statistics.class);
            if (errorMessage != null) {
                intent.putExtra("error_message", errorMessage);
            }
            startActivity(intent);
        }
    }

    /**
     * Dispatches menu items. Actions that touch the game or files are refused with a busy message
     * while a search runs, and a hint always marks the game dirty.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == android.R.id.home) {
            return true;
        } else if (id == R.id.menu_new) {
            if (!this.busy) {
                NewGameDialog ngFragment = new NewGameDialog();
                ngFragment.show(getSupportFragmentManager(), "newgame");
            } else {
                showSnackbarRes(R.string.busy);
            }
            return true;
        } else if (id == R.id.menu_login) {
            signIn(null);
            return true;
        } else if (id == R.id.menu_logout) {
            signOut();
            return true;
        } else if (id == R.id.menu_hint) {
            if (this.turn != TKind.nil) {
                if (!this.busy) {
                    // hint always taints
                    this.dirtyFlag = true;

                    findHintAsync(this.board, // engine's copy of current board status
                        strategy, this.turn,
                        Integer.parseInt(this.prefs.getString("game_level",
                            DEF_GAME_LEVEL)), loadOpeningBook(), this.avoidList);
                } else {
                    showSnackbarRes(R.string.busy);
                }
            }
            return true;
        } else if (id == R.id.menu_share) {
            shareGame(false);
            return true;
        } else if (id == R.id.menu_preferences) {
            openPreferences();
            return true;
        } else if (id == R.id.menu_export) {
            if (!this.busy) {
                // Above SDK 29 the game is exported to the downloads folder; otherwise it is
                // shared through the app's file provider.
                if (Build.VERSION.SDK_INT > 29) {
                    this.fileHelper.exportToDownloads(appName + ".game");
                } else {
                    this.fileHelper.shareFile(Color.GRAY, appName + ".game",
                        appName + ".game",
                        "wellefen.reversi.FileProvider", R.mipmap.ic_launcher);
                }
            } else {
                showSnackbarRes(R.string.busy);
            }
            return true;
        } else if (id == R.id.menu_local_storage) {
            if (!this.busy) {
                this.fileHelper.saveToLocalStorage(appName + ".game", appName + ".game");
            } else {
                showSnackbarRes(R.string.busy);
            }
            return true;
        } else if (id == R.id.menu_import) {
            if (Build.VERSION.SDK_INT > 29) {
                this.fileHelper.openDocument("application/*", false);
            }
            return true;
        } else if (id == R.id.menu_ext_storage) {
            if (!this.busy) {
                this.fileHelper.openExternalStorage(Color.GRAY);
            } else {
                showSnackbarRes(R.string.busy);
            }
            return true;
        } else if (id == R.id.menu_statistics) {
            showStatistics();
            return true;
        } else if (id == R.id.menu_achievements) {
            GoogleSignInAccount signedInAccount =
                GoogleSignIn.getLastSignedInAccount(this);
            if (signedInAccount != null) {
                showAchievements(signedInAccount);
            } else {
                signIn(this::showAchievements);
            }
            return true;
        } else if (id == R.id.menu_leaderboards) {
            GoogleSignInAccount signedInAccount =
                GoogleSignIn.getLastSignedInAccount(this);
            if (signedInAccount != null) {
                showLeaderboards(signedInAccount);
            } else {
                signIn(this::showLeaderboards);
            }
            return true;
        } else if (id == R.id.menu_test) {
            return true;
        } else if (id == R.id.menu_transcript) {
            return true;
        } else if (id == R.id.menu_test_drive_api) {
            return true;
        } else if (id == R.id.menu_select_snapshot) {
            return true;
        } else if (id == R.id.menu_help) {
            Intent help = new Intent(this, ShowHelp.class);
            help.putExtra("help", appName);
            startActivity(help);
            return true;
        } else if (id == R.id.menu_exit) {
            finishAffinity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Releases speech and sound resources.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (this.tts != null) {
            try {
                this.tts.stop();
                this.tts.shutdown();
            } catch (IllegalStateException ex) {
                // may have been shut down
            }
        }
        if (this.soundPool != null) {
            this.soundPool.release();
        }
    }

    /**
     * When signed in, the subtitle is set once the player loads; when signed out, the name and
     * subtitle are cleared.
     */
    private void updateAccountTitle(GoogleSignInAccount signInAccount) {
        if (signInAccount != null) {
            Games.getPlayersClient(this, signInAccount)
                .getCurrentPlayer().addOnSuccessListener(this::setPlayerName);
        } else {
            this.playerName = null;
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setSubtitle("");
            }
        }
    }

    private void setPlayerName(Player player) {
        this.playerName = player.getDisplayName();
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setSubtitle(this.playerName);
        }
    }

    /**
     * The achievements screen and the leaderboards screen below both open through
     * startActivityForResult, and their results reach the default case of onActivityResult.
     */
    private void showAchievements(GoogleSignInAccount signedInAccount) {
        Games
            .getAchievementsClient(this, signedInAccount)
            .getAchievementsIntent()
            .addOnSuccessListener(this::startAchievementsIntent);
    }

    private void startAchievementsIntent(Intent intent) {
        startActivityForResult(intent, RC_SHOW_ACHIEVEMENTS);
    }

    private void showLeaderboards(GoogleSignInAccount signedInAccount) {
        Games
            .getLeaderboardsClient(this, signedInAccount)
            .getAllLeaderboardsIntent()
            .addOnSuccessListener(this::startLeaderboardIntent);
    }

    private void startLeaderboardIntent(Intent intent) {
        startActivityForResult(intent, RC_SHOW_LEADERBOARDS);
    }

    /**
     * Undoes only when the back button would be visible, by the same rule as in updateScores.
     */
    public void goBack(View v) {
        if (busy) {
            showSnackbarRes(R.string.busy);
            return;
        }

        TKind cm = computerMode();
        if (this.game_stack.getCursor() > 0) {
            if (this.game_stack.getCursor() != 1 || cm == TKind.nil ||
                this.turn == cm) {
                undoMove();
            }
        }
    }

    /**
     * Steps back one position. Against the computer, it keeps stepping back over positions where
     * the computer is to move, stopping at a human position or at the start. For example, with the
     * computer as white and history [black to move, white to move, black to move] at cursor 2, it
     * stops at cursor 0. A full undo clears the dirty flag and any other sets it, and stopping on
     * a computer position requests a computer move. Returns false when the cursor is not above 0.
     */
    private boolean undoMove() {
        if (this.game_stack.getCursor() > 0) {
            TKind cm = computerMode();
            this.game_stack.moveBack();

            // skip positions where the computer is to move
            GameSnapshot gs;
            if (cm != TKind.nil) {
                // moveBack returns false at cursor 0, which also ends the loop.
                do {
                    gs = this.game_stack.current();
                } while (gs != null && gs.turn == cm && this.game_stack.moveBack());
            } else {
                gs = this.game_stack.current();
            }
            if (gs != null) {
                this.board.restore(gs, null);
                this.turn = gs.turn;
                // dirty flag is cleared only if you undo
                // the game completely
                if (this.game_stack.getCursor() == 0) {
                    this.dirtyFlag = false;
                } else {
                    this.dirtyFlag = true;
                }
                if (!this.board.sanityCheck(this.startTurn)) {
                    ActionBar ab = getSupportActionBar();
                    ab.setBackgroundDrawable(new ColorDrawable(
                        getResources().getColor(R.color.purple_accent)));
                }
                if (cm != TKind.nil) {
                    if (this.turn == cm) {
                        // schedule a move if necessary
                        computerMove(false);
                    }
                }
                updateScores(false);
                clearStatus();
                this.boardView.invalidate();
                return true;
            }
        }
        return false;
    }

    /**
     * Steps forward. Against the computer, it skips forward over computer-to-move positions while
     * later ones exist, and if it ends on one, the computer is asked to move.
     */
    public void goForward(View v) {
        if (busy) {
            showSnackbarRes(R.string.busy);
            return;
        }
        if (this.game_stack.moveForward()) {
            // skip positions where the computer is to move
            TKind cm = computerMode();
            GameSnapshot gs;
            if (cm != TKind.nil) {
                while (true) {
                    gs = this.game_stack.current();
                    if (gs == null || gs.turn != cm) {
                        break;
                    }
                    if (!this.game_stack.moveForward()) {
                        break;
                    }
                }
            } else {
                gs = this.game_stack.current();
            }
            if (gs != null) {
                this.board.restore(gs, null);
                this.turn = gs.turn;
                if (!this.board.sanityCheck(this.startTurn)) {
                    ActionBar ab = getSupportActionBar();
                    ab.setBackgroundDrawable(new ColorDrawable(
                        getResources().getColor(R.color.purple_accent)));
                }
                if (cm != TKind.nil) {
                    if (this.turn == cm) {
                        // schedule a move if necessary
                        computerMove(false);
                    }
                }
                updateScores(false);
                clearStatus();
                this.boardView.invalidate();
            }
        }
    }

    /**
     * Signs out; onSignOutResult then clears the local account state, even when sign-out failed.
     */
    private void signOut() {
        if (this.signInClient != null) {
            this.signInClient.signOut()
                .addOnCompleteListener(this, this::onSignOutResult);
        }
    }

    /**
     * Shows a long snackbar and, when speech is on, reads the text aloud.
     */
    private void showSnackbarRes(int textId) {
        Snackbar.make(findViewById(android.R.id.content), textId, Snackbar.LENGTH_LONG).show();
        if (this.prefs.getBoolean("tts_play", false)) {
            speak(getString(textId));
        }
    }

    private void clearStatus() {
        final TextView status = findViewById(R.id.status);
        status.setText("");
    }

    private void setStatus(String msg) {
        final TextView status = findViewById(R.id.status);
        status.setText(msg);
    }

    /**
     * When no speech engine exists, this call only creates one and the text is not spoken. Later
     * calls speak in the app's language code, queued after any current speech; a failed language
     * setup skips speaking.
     */
    private void speak(String txt) {
        if (this.tts == null) {
            this.tts = new TTSEngine(this, null);
        } else {
            if (this.tts.setLanguage(getString(R.string.langcode))) {
                int status = this.tts.speak(txt, TextToSpeech.QUEUE_ADD, "oneshot");
                if (status == TextToSpeech.ERROR) {
                    Log.i(TAG, "TextToSpeech.ERROR");
                }
            }
        }
    }

    private void showSnackbar(String msg) {
        Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG).show();
        if (this.prefs.getBoolean("tts_play", false)) {
            speak(msg);
        }
    }

    /**
     * Asks the player to rate the app.
     */
    public static class VoteAppDialog extends AppCompatDialogFragment {
        /**
         * Three buttons: yes stores "yes" and opens the store page, cancel stores nothing so
         * finishGame may offer the dialog again, and no stores "no".
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
            builder.setMessage(getString(R.string.vote_question))
                .setPositiveButton(getString(android.R.string.yes), this::onVoteYes)
                .setNeutralButton(getString(android.R.string.cancel), VoteAppDialog::onVoteCancel)
                .setNegativeButton(getString(R.string.dialog_no), this::onVoteNo);
            return builder.create();
        }

        private void onVoteYes(DialogInterface dialog, int which) {
            // update persistent preferences
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            edit.putString("vote_app", "yes");
            edit.apply();

            // Opens the app's store listing; when no app handles the link, the exception is only
            // logged.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=wellefen.reversi"));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException anf) {
                Log.d(TAG, "ActivityNotFoundException: " + anf.getMessage());
            }
        }

        private static void onVoteCancel(DialogInterface dialog, int which) {
        }

        private void onVoteNo(DialogInterface dialog, int which) {
            // update persistent preferences
            SharedPreferences.Editor edit =
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            edit.putString("vote_app", "no");

            edit.apply();
        }
    }

    /**
     * Tells the player that they have to pass; the back key undoes the last move.
     */
    public static class PassDialog extends AppCompatDialogFragment {
        /**
         * Touching outside and cancelling cannot dismiss it. The yes button lets the computer move
         * again, since the human passes.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
            builder.setMessage(getString(R.string.you_have2pass))
                .setCancelable(false);
            builder.setPositiveButton(getString(android.R.string.yes), this::onPassConfirmed)
                .setOnKeyListener(this::onPassKey);
            Dialog dialog = builder.create();

            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            return dialog;
        }

        /**
         * A fragment with no activity only logs.
         */
        private void onPassConfirmed(DialogInterface dialog, int which) {
            ReversiBase activity = (ReversiBase) getActivity();
            if (activity != null) {
                TKind computerMode = activity.computerMode();
                if (computerMode != TKind.nil) {
                    activity.computerMove(false);
                }
            } else {
                Log.i(TAG, "PassGame_DF.onClick: null getActivity()");
            }
        }

        /**
         * In the pass dialog, back undoes the move and closes the dialog, which the back key
         * alone does not, as it cannot be cancelled. false lets the default handling continue.
         */
        private boolean onPassKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // override back button to handle undo move
            if (keyCode == KeyEvent.KEYCODE_BACK &&
                event.getAction() == KeyEvent.ACTION_UP) {
                ReversiBase activity = (ReversiBase) getActivity();
                if (activity != null) {
                    activity.undoMove();
                }
                dialog.dismiss();
            }
            return false;
        }
    }

    /**
     * Asks for confirmation before starting a new game.
     */
    public static class NewGameDialog extends AppCompatDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
            builder.setMessage(getString(R.string.are_you_sure_question))
                .setCancelable(false)
                .setPositiveButton(getString(android.R.string.yes), this::onNewGameConfirmed)
                .setNegativeButton(getString(android.R.string.no), NewGameDialog::onNewGameCancel);
            return builder.create();
        }

        /**
         * Starts a new game and refreshes the screen.
         */
        private void onNewGameConfirmed(DialogInterface dialog, int which) {
            ReversiBase activity = (ReversiBase) getActivity();
            if (activity != null) {
                activity.newGame(false);
            } else {
                Log.i(TAG, "NewGame_DF.onClick: null getActivity()");
            }
        }

        private static void onNewGameCancel(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    }

    /**
     * Linear history with a cursor. Pushing drops every position after the cursor, so redo only
     * works until a new move is pushed. The cursor starts at -1 with the list empty, and push and
     * the move methods keep it within the list.
     */
    class GameHistory<E extends Parcelable> {
        private final transient ArrayList<E> items = new ArrayList<>();
        // index of the current item, -1 when empty
        private int cursor = -1;

        void clear() {
            this.items.clear();
            this.cursor = -1;
        }

        int getCursor() {
            return this.cursor;
        }

        /**
         * Stops at index 0, so the start position is never left.
         */
        boolean moveBack() {
            if (this.cursor > 0) {
                this.cursor--;
                return true;
            }
            return false;
        }

        /**
         * Returns false at the last item. With an empty list the cursor is -1 and size - 1 is -1,
         * so it returns false there too.
         */
        boolean moveForward() {
            if (this.cursor == this.items.size() - 1) {
                return false;
            }
            this.cursor++;
            return true;
        }

        /**
         * An empty list is reported as an error and still answers true, since -1 equals size - 1.
         */
        boolean isAtEnd() {
            if (this.cursor == -1) {
                ReversiBase.this.reportError("isUpper error: cursor == -1, i.e. list size is 0!",
                    "GameList<E>");
            }
            return this.cursor == this.items.size() - 1;
        }

        /**
         * Appends the saved items and takes the saved cursor. Returns the item at the cursor, or
         * null for a missing or empty array.
         */
        @SuppressWarnings("unchecked")
        E restore(Bundle bundle) {
            Parcelable[] game_array = bundle.getParcelableArray("save_game_stack");
            if (game_array != null) {
                this.items.addAll(Arrays.asList((E[]) game_array));
                this.cursor = bundle.getInt("cursor");
                return (this.items.size() == 0) ? null : this.items.get(this.cursor);
            }
            return null;
        }

        /**
         * Stores the items and cursor under the keys that restore reads.
         */
        void save(Bundle outState) {
            outState.putParcelableArray("save_game_stack", this.items.toArray(new Parcelable[0]));
            outState.putInt("cursor", this.cursor);
        }

        E current() {
            return (this.items.size() == 0) ? null : this.items.get(this.cursor);
        }

        /**
         * Example: items [a, b, c] at cursor 1; pushing d drops c and gives [a, b, d] at cursor 2.
         */
        void push(E snapshot) {
            // drop the items after the cursor
            while (this.cursor < this.items.size() - 1) {
                this.items.remove(this.items.size() - 1);
            }
            this.items.add(snapshot);
            this.cursor++;
        }
    }

    /**
     * Action waiting for an interactive sign-in; onActivityResult calls it with the new account.
     */
    interface SnapshotCallback {
        void onSignedIn(GoogleSignInAccount signedInAccount);
    }
}
