/*
 * Installs game data into a folder in shared storage, then starts a launcher activity in the same
 * package and closes. onCreate compares the stored version code with the current one to detect an
 * update, then storage access is obtained, a native method supplies the manifest URL, and the JSON
 * manifest is downloaded and parsed. Depending on flags in SharedPreferences, existing data and a
 * marker file, the app either launches at once or asks the user to download. Each manifest entry
 * is fetched with HTTP Range resume into a cache work folder, then either unzipped into the game
 * folder or written at a byte offset into a split target file. Finished entries are recorded by
 * name, so an interrupted run resumes where it stopped; network and file work run on background
 * threads and post UI changes with runOnUiThread.
 */
package com.an1.unpackdata;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance holds the whole install run: the manifest, the byte counters used for progress and
 * the views. Worker threads update the counters, and UI lambdas read them.
 */
public class MainActivity extends Activity {

    // ---------- Nomes e caminhos ----------
    private static final String LAUNCHER_ACTIVITY = "org.mireren.port.launcher.LauncherActivity";
    private static final String GAME_DIR_NAME   = "game";      // subpasta de dados do jogo
    private static final String STORAGE_DIR_NAME = "MireRen"; // pasta raiz pública mostrada ao usuário
    /**
     * The marker lives in the parent of the game folder (see markerFile), so emptying the game
     * folder during an update does not remove it; startDownloadProcess deletes it explicitly
     * instead.
     */
    private static final String DATA_MARKER     = ".an1_data_complete";

    // Arquivos/pastas que provam que os dados estão completos
    private static final String[] GAME_CHECK_FILES = { "Builds/Release/Mireren.exe" };
    /**
     * isGameDataPresent needs every path in GAME_CHECK_FILES to be a regular file and every path
     * here to be a directory under the game folder; if any one is missing, proceed discards the
     * done state and downloads again.
     */
    private static final String[] GAME_CHECK_DIRS  = { "Builds", "Content" };

    // No update, estes ficam intactos
    private static final String[] KEEP_ON_UPDATE = { "userdata", "Content/port-textures.tvt" };

    // Preferências
    private static final String PREFS_NAME       = "installer_an1_prefs";
    /**
     * Becomes true only after a complete install or an update skip. It is reset on a version
     * change, and proceed also resets it when the check paths are gone.
     */
    private static final String KEY_DOWNLOAD_DONE = "download_donev3";
    /**
     * A string set of manifest entry names whose download and extraction or write finished.
     * Because entries are keyed by name, a renamed entry is downloaded again. The set is removed
     * on a version change, and removed entries reappear for a split target that fails its length
     * check.
     */
    private static final String KEY_PROCESSED_FILES = "processed_files_set";
    /**
     * Read with a default of -1, which onCreate treats as a first run.
     */
    private static final String KEY_LAST_VERSION = "last_version_code";
    /**
     * Stays true across restarts until startDownloadProcess finishes its cleanup or
     * continuePreparation takes the skip path.
     */
    private static final String KEY_UPDATE_PENDING = "update_pending";
    private static final String KEY_HAS_OLD_DATA = "has_old_data"; // há dados antigos a remover em update

    // ---------- Timeouts (ms) ----------
    private static final int CONNECT_TIMEOUT_MS = 15000;
    /**
     * Applies to each blocking read on a download stream; a stall longer than this fails the
     * current attempt, and the next attempt resumes from the part file.
     */
    private static final int READ_TIMEOUT_MS = 30000;
    /**
     * Used for both connect and read of the manifest, so an unreachable server leads to the retry
     * dialog after a few seconds.
     */
    private static final int MANIFEST_TIMEOUT_MS = 7000;

    /**
     * onRequestPermissionsResult ignores results carrying any other code.
     */
    private static final int REQUEST_STORAGE = 1001;

    // ---------- Cores (tema preto/verde) ----------
    private static final int COLOR_BG_TOP        = 0xFF0D1710;
    private static final int COLOR_BG_BOTTOM     = 0xFF17261B;
    private static final int COLOR_ACCENT        = 0xFF68CB5B;
    private static final int COLOR_TEXT_PRIMARY   = 0xFFEEEEEE;
    private static final int COLOR_TEXT_SECONDARY = 0xFFA6B5A7;
    private static final int COLOR_PROGRESS_BG   = 0xFF293B2B;
    private static final int COLOR_SUCCESS       = 0xFF68CB5B;
    /**
     * showFatalErrorDialog paints both the status text and the progress fill in this color.
     */
    private static final int COLOR_ERROR         = 0xFFEF4444;

    // ---------- Estado ----------
    private SharedPreferences prefs;
    /**
     * Written on the UI thread in startPreparation and read afterwards on a worker thread by
     * downloadManifest.
     */
    private String manifestUrl;
    /**
     * Null until downloadManifest succeeds. processAllFiles, hasEnoughSpace,
     * recalcGlobalDownloaded and manifestSignature all need it set, and they run only after that
     * point.
     */
    private List<FileEntry> manifestFiles;
    /**
     * Comes from the manifest's totalSize field, not from adding up entry sizes, so the percentage
     * only reaches 100 when the two agree.
     */
    private long globalTotal = 0;
    /**
     * Sum of the manifest sizes of processed entries. During a download the bar shows this value
     * plus the bytes of the current part.
     */
    private long globalDownloaded = 0;
    /**
     * Set just before a settings screen opens; onResume acts once on it and then clears it.
     */
    private boolean waitingForSettings;
    /**
     * Both the permission callback and onResume can call proceed, and Retry paths never reset
     * this, so the preparation starts at most once per activity instance.
     */
    private boolean proceeded;
    /**
     * Loaded from KEY_UPDATE_PENDING in onCreate and cleared in memory together with that
     * preference.
     */
    private boolean isUpdateMode = false;
    /**
     * Stays true until a manifest arrives and says otherwise, so canSkipDownload refuses by
     * default.
     */
    private boolean manifestMandatory = true;

    // ---------- Views ----------
    private TextView titleText, statusText, percentText, detailText;
    /**
     * Its width is set in pixels from the track's measured width in updateProgressUI.
     */
    private View progressFill;
    /**
     * proceed treats a non-null value as the sign that the UI already exists, so it is never built
     * twice.
     */
    private LinearLayout contentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the window is created fullscreen without
        // an action bar.
        setTheme(android.R.style.Theme_Material_NoActionBar_Fullscreen);
        super.onCreate(savedInstanceState);
        // Keeps the screen on so a long download is not interrupted by the display sleeping.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Runs before any HTTPS connection opens, because only connections made after it use the
        // new default socket factory.
        enableTls12OnOldAndroid();

        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        long currentVersion = getAppVersionCode();
        long lastVersion = prefs.getLong(KEY_LAST_VERSION, -1);

        // First run: only the version is stored, so no update is flagged.
        if (lastVersion == -1) {
            prefs.edit().putLong(KEY_LAST_VERSION, currentVersion).commit();
        } else if (currentVersion != -1 && lastVersion != currentVersion) {
            // Versão mudou: marca update pendente e lembra se já havia dados instalados
            boolean hadData = prefs.getBoolean(KEY_DOWNLOAD_DONE, false)
                    || prefs.getBoolean(KEY_HAS_OLD_DATA, false);
            // Example: the stored version is 5 and the app is now 6. The done flag goes false, the
            // processed set is dropped, the update is flagged pending, and old data is remembered
            // if the previous install had completed or an unfinished update already recorded it. A
            // current version of -1 from a failed lookup never enters this branch.
            prefs.edit()
                 .putBoolean(KEY_DOWNLOAD_DONE, false)
                 .putLong(KEY_LAST_VERSION, currentVersion)
                 .remove(KEY_PROCESSED_FILES)
                 .putBoolean(KEY_UPDATE_PENDING, true)
                 .putBoolean(KEY_HAS_OLD_DATA, hadData)
                 .commit();
        }

        // This stays true across restarts until the update cleanup or the download skip clears it.
        isUpdateMode = prefs.getBoolean(KEY_UPDATE_PENDING, false);

        // With access already granted, proceed builds the UI itself when a download is needed.
        if (hasStorageAccess()) {
            proceed();
        } else {
            // The UI is built before the permission prompt so the status line is already visible
            // behind it.
            createUI(isUpdateMode);
            updateStatus("Waiting for storage access…");
            requestStorageAccess();
        }
    }

    // Nativo (Notnolib): devolve a URL do manifesto para este versionCode
    private native String yrjrgpenkjzp(long versionCode);

    // ---------- Animação de entrada ----------
    private void animateEntrance(View view) {
        // The true argument makes the set's DecelerateInterpolator apply to both the fade and the
        // slide over the same 600 ms.
        AnimationSet set = new AnimationSet(true);
        set.setInterpolator(new DecelerateInterpolator(1.5f));
        set.setDuration(600);
        AlphaAnimation fade = new AlphaAnimation(0f, 1f);
        // Starts 15% of the view's own height below its resting place and slides up to 0.
        TranslateAnimation slide = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0.15f,
                Animation.RELATIVE_TO_SELF, 0f);
        set.addAnimation(fade);
        set.addAnimation(slide);
        view.startAnimation(set);
    }
    // ---------- UI ----------
    private void createUI(boolean isUpdate) {
        // The whole screen is built in code: a gradient root frame holding a centered vertical
        // column with an icon, title, status, progress track, percentage and size detail.
        FrameLayout root = new FrameLayout(this);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        root.setBackground(new GradientBgDrawable(COLOR_BG_TOP, COLOR_BG_BOTTOM));

        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        contentLayout.setPadding(dp(32), 0, dp(32), 0);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.CENTER;
        contentLayout.setLayoutParams(flp);

        TextView iconText = new TextView(this);
        iconText.setText("\u2193"); // ↓
        iconText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        iconText.setTextColor(COLOR_ACCENT);
        iconText.setGravity(Gravity.CENTER);
        // An alpha of 26 out of 255 draws a faint accent circle behind the arrow.
        iconText.setBackground(createCircleDrawable(COLOR_ACCENT, 26));
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dp(72), dp(72));
        iconLp.gravity = Gravity.CENTER;
        iconLp.bottomMargin = dp(24);
        iconText.setLayoutParams(iconLp);

        titleText = new TextView(this);
        // The title is fixed when the UI is built and does not change when isUpdateMode is later
        // cleared.
        titleText.setText(isUpdate ? "Updating…" : "Downloading…");
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        titleText.setTextColor(COLOR_TEXT_PRIMARY);
        titleText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        titleLp.gravity = Gravity.CENTER;
        titleLp.bottomMargin = dp(8);
        titleText.setLayoutParams(titleLp);

        statusText = new TextView(this);
        statusText.setText("Preparing…");
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        statusText.setTextColor(COLOR_TEXT_SECONDARY);
        statusText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams statusLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        statusLp.gravity = Gravity.CENTER;
        statusLp.bottomMargin = dp(28);
        statusText.setLayoutParams(statusLp);

        // The 6 dp track is a FrameLayout so the fill view can sit at its left edge with a width
        // set in pixels.
        FrameLayout progressBg = new FrameLayout(this);
        LinearLayout.LayoutParams bgLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(6));
        bgLp.gravity = Gravity.CENTER;
        bgLp.bottomMargin = dp(12);
        progressBg.setLayoutParams(bgLp);
        progressBg.setBackground(createRoundRectDrawable(COLOR_PROGRESS_BG, dp(3)));

        progressFill = new View(this);
        // The fill starts with zero width; updateProgressUI gives it a width of at least 4 dp once
        // progress is known.
        FrameLayout.LayoutParams fillLp = new FrameLayout.LayoutParams(0,
                FrameLayout.LayoutParams.MATCH_PARENT);
        progressFill.setLayoutParams(fillLp);
        progressFill.setBackground(createRoundRectDrawable(COLOR_ACCENT, dp(3)));
        progressBg.addView(progressFill);

        percentText = new TextView(this);
        percentText.setText("0%");
        percentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        percentText.setTextColor(COLOR_TEXT_SECONDARY);
        percentText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams pctLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        pctLp.gravity = Gravity.CENTER;
        pctLp.bottomMargin = dp(6);
        percentText.setLayoutParams(pctLp);

        // Shows "done / total" in formatted sizes once updateProgressUI runs.
        detailText = new TextView(this);
        detailText.setText("");
        detailText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        detailText.setTextColor(COLOR_TEXT_SECONDARY);
        detailText.setGravity(Gravity.CENTER);

        contentLayout.addView(iconText);
        contentLayout.addView(titleText);
        contentLayout.addView(statusText);
        contentLayout.addView(progressBg);
        contentLayout.addView(percentText);
        contentLayout.addView(detailText);

        root.addView(contentLayout);
        setContentView(root);

        // Runs once per createUI call, on the column only, so the gradient background appears
        // without animation.
        animateEntrance(contentLayout);
    }

    /**
     * Converts density-independent pixels to pixels using the display density and truncates the
     * result; for example, 32 dp at density 2.0 gives 64 px.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    /**
     * Fills its bounds with a vertical gradient from the top color to the bottom color.
     */
    private static class GradientBgDrawable extends Drawable {
        private final int top, bottom;
        private final Paint p = new Paint();

        GradientBgDrawable(int top, int bottom) {
            this.top = top;
            this.bottom = bottom;
        }

        @Override
        public void draw(Canvas canvas) {
            // The shader is rebuilt on each draw so the gradient always spans the current bounds
            // height.
            p.setShader(new LinearGradient(0, 0, 0, getBounds().height(),
                    top, bottom, Shader.TileMode.CLAMP));
            canvas.drawRect(getBounds(), p);
        }

        /**
         * Alpha and color filters are ignored, and the drawable reports itself opaque because both
         * gradient colors are fully opaque.
         */
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter cf) {}
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }

    /**
     * Draws a filled circle centered in the bounds. The radius is the smaller of the center
     * coordinates, which for bounds starting at 0 is half the shorter side; the alpha argument
     * replaces the color's own alpha.
     */
    private Drawable createCircleDrawable(int color, int alpha) {
        return new Drawable() {
            private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override public void draw(Canvas canvas) {
                p.setColor(color);
                p.setAlpha(alpha);
                float cx = getBounds().centerX(), cy = getBounds().centerY();
                canvas.drawCircle(cx, cy, Math.min(cx, cy), p);
            }
            @Override public void setAlpha(int a) {}
            @Override public void setColorFilter(ColorFilter cf) {}
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }

    /**
     * Fills the bounds with a rectangle whose corner radius is given in pixels, which is why
     * callers pass dp(3).
     */
    private Drawable createRoundRectDrawable(int color, int radius) {
        return new Drawable() {
            private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override public void draw(Canvas canvas) {
                p.setColor(color);
                canvas.drawRoundRect(new RectF(getBounds()), radius, radius, p);
            }
            @Override public void setAlpha(int a) {}
            @Override public void setColorFilter(ColorFilter cf) {}
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }

    /**
     * Must run on the UI thread. It does nothing before the UI exists or while the total is
     * unknown, and caps done at total. Example: 250 MB of 1000 MB gives 25%, and a track 800 px
     * wide gets a 200 px fill.
     */
    private void updateProgressUI(long done, long total) {
        if (total <= 0 || percentText == null) return;
        if (done > total) done = total;
        // The multiply is done in long so byte counts in the gigabytes do not overflow, and
        // integer division rounds down, so 999 of 1000 shows 99%.
        int pct = (int) ((100L * done) / total);
        percentText.setText(pct + "%");
        detailText.setText(formatSize(done) + " / " + formatSize(total));
        // Posting defers the width change until layout has run, so the parent's width is measured
        // rather than 0.
        progressFill.post(() -> {
            View parent = (View) progressFill.getParent();
            int maxW = parent.getWidth();
            int w = (int) (maxW * (pct / 100f));
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) progressFill.getLayoutParams();
            lp.width = Math.max(w, dp(4));
            progressFill.setLayoutParams(lp);
        });
    }

    /**
     * Callable from any thread. The dialog cannot be dismissed, and its only button closes the
     * activity.
     */
    private void showFatalErrorDialog(String message) {
        runOnUiThread(() -> {
            if (statusText != null) {
                statusText.setText("Error");
                statusText.setTextColor(COLOR_ERROR);
            }
            if (progressFill != null) {
                progressFill.setBackground(createRoundRectDrawable(COLOR_ERROR, dp(3)));
            }
            showDialog(dialog().setTitle("Error")
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("Exit", (d, w) -> finish()));
        });
    }

    /**
     * Retry either repeats the whole preparation, including the native URL lookup, or restarts the
     * download, where processed entries are skipped.
     */
    private void showConnectionErrorDialog(boolean isManifestLoad) {
        runOnUiThread(() -> {
            showDialog(dialog().setTitle("Connection Error")
                    .setMessage("Could not connect to the server. Please check your internet connection and try again.")
                    .setCancelable(false)
                    .setPositiveButton("Retry", (d,w)->{
                        if (isManifestLoad) startPreparation();
                        else startDownloadProcess();
                    })
                    .setNegativeButton("Exit", (d,w)->finish()));
        });
    }

    /**
     * Callable from any thread; messages sent before the UI exists are dropped.
     */
    private void updateStatus(String message) {
        runOnUiThread(()->{ if(statusText!=null) statusText.setText(message); });
    }

    private AlertDialog.Builder dialog() {
        return new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
    }

    /**
     * Posting to the UI thread lets worker threads request dialogs. A dialog is dropped once the
     * activity is finishing or destroyed, because showing one on a dead window throws.
     */
    private void showDialog(AlertDialog.Builder b) {
        runOnUiThread(()->{
            if (isFinishing() || isDestroyed()) return;
            b.show();
        });
    }

    // ==================================================================
    //  PREPARAÇÃO (manifesto)
    // ==================================================================
    private void startPreparation() {
        // The library loads on a worker thread. The native call then runs on the UI thread, and
        // network work moves to another new thread, so the main thread never does network I/O.
        new Thread(()->{
            updateStatus("Initializing…");
            try {
                System.loadLibrary("Notnolib");
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
                showFatalErrorDialog("Failed to initialize. Please reinstall the app.");
                return;
            }
            // A biblioteca nativa fornece a URL do manifesto
            runOnUiThread(() -> {
                try {
                    long versionCode = getAppVersionCode();
                    // The value the native method returns for this version code becomes the
                    // manifest URL. Any Throwable, a null result or an empty result ends in the
                    // fatal dialog.
                    manifestUrl = yrjrgpenkjzp(versionCode);
                } catch (Throwable t) {
                    t.printStackTrace();
                    showFatalErrorDialog("Failed to initialize. Please reinstall the app.");
                    return;
                }
                if (manifestUrl == null || manifestUrl.isEmpty()) {
                    showFatalErrorDialog("Failed to initialize. Please reinstall the app.");
                    return;
                }
                new Thread(this::continuePreparation).start();
            });
        }).start();
    }

    /**
     * From API 28 the long version code is used, before it the int field. Any failure returns -1,
     * which onCreate never treats as a version change.
     */
    @SuppressWarnings("deprecation")
    private long getAppVersionCode() {
        try {
            if (Build.VERSION.SDK_INT >= 28) {
                return getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
            } else {
                return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Runs on a worker thread. It ends in one of four ways: the retry dialog, a direct launch, an
     * update skip, or the download confirmation.
     */
    private void continuePreparation() {
        updateStatus("Connecting…");
        try {
            downloadManifest();
        } catch (Exception e) {
            e.printStackTrace();
            // The true argument makes Retry call startPreparation, which also repeats the native
            // URL lookup.
            showConnectionErrorDialog(true);
            return;
        }

        // Counts entries finished in an earlier, interrupted run, so the confirmation dialog and
        // the progress bar start from the correct remaining size.
        recalcGlobalDownloaded();

        // Se já há dados completos e no manifesto atual, não precisa baixar nada
        if (!isUpdateMode && hasCompleteDataForManifest()) {
            // Outside update mode, when the check paths exist and the marker text equals this
            // manifest's signature, nothing is downloaded; the done flag is stored and the game
            // starts.
            prefs.edit().putBoolean(KEY_DOWNLOAD_DONE, true).commit();
            launchGame();
            return;
        }

        // Em update: se o manifesto não é obrigatório e os dados antigos estão presentes,
        // não faz download — vai direto ao jogo.
        if (isUpdateMode && canSkipDownload()) {
            // Both update flags are cleared, so the next start is treated as a normal run.
            prefs.edit()
                 .putBoolean(KEY_DOWNLOAD_DONE, true)
                 .putBoolean(KEY_UPDATE_PENDING, false)
                 .putBoolean(KEY_HAS_OLD_DATA, false)
                 .commit();
            isUpdateMode = false;
            launchGame();
            return;
        }

        // Precisa baixar (primeira instalação ou update)
        showConfirmDialog();
    }

    /**
     * One manifest entry. name is both the file name in the work folder and the key in the
     * processed set, and size feeds progress and the space check. The split fields are set only
     * when the entry has a split object: a path relative to the game folder, the byte offset to
     * write at, the final length of the whole target, and an optional SHA-256 in hex.
     */
    private static class FileEntry {
        final String name, url, splitFile, sha256;
        final long size, splitOffset, splitFileSize;
        FileEntry(String n, String u, long s, String sf, long so, long sfs, String h) {
            name = n; url = u; size = s;
            splitFile = sf; splitOffset = so; splitFileSize = sfs; sha256 = h;
        }
    }

    private void showConfirmDialog() {
        // Example: with a total of 2 GB and 512 MB already processed, the dialog offers 1.50 GB.
        // When nothing remains by this count, it shows the full total instead of 0.
        long remaining = globalTotal - globalDownloaded;
        String sizeStr = formatSize(remaining > 0 ? remaining : globalTotal);
        String title, message;
        if (isUpdateMode) {
            title = "Update Required";
            message = "A new version is available. Old data will be removed (your saves are kept) and " + sizeStr + " re-downloaded. Continue?";
        } else {
            title = "Data Download Required";
            message = "To start the game, " + sizeStr + " of data must be downloaded. Begin download?";
        }
        runOnUiThread(()->{
            showDialog(dialog().setTitle(title).setMessage(message).setCancelable(false)
                    .setPositiveButton("Start Download", (d,w)->startDownloadProcess())
                    .setNegativeButton("Exit", (d,w)->finish()));
        });
    }

    /**
     * Runs on a worker thread. The marker is deleted first so a run that stops midway can never
     * match the signature check in continuePreparation.
     */
    private void startDownloadProcess() {
        new Thread(() -> {
            try {
                markerFile().delete();

                if (isUpdateMode) {
                    updateStatus("Cleaning old data…");
                    // Removes everything in the game folder except the KEEP_ON_UPDATE paths; see
                    // deleteDirectoryContents.
                    deleteDirectoryContents(getTargetDir(), KEEP_ON_UPDATE);
                    // Empties the work folder completely, so leftover parts and zips from the old
                    // version cannot be resumed.
                    deleteDirectoryContents(getWorkDir(), null);
                    // The update flags are cleared before downloading, so an interrupted run
                    // restarts as a normal install that resumes from the processed set.
                    prefs.edit().putBoolean(KEY_UPDATE_PENDING, false)
                                .putBoolean(KEY_HAS_OLD_DATA, false)
                                .commit();
                    isUpdateMode = false;
                }

                // hasEnoughSpace has already shown its own dialog, so this thread simply ends and
                // Retry starts a new one.
                if (!hasEnoughSpace()) return;
                processAllFiles();
                // Written only after every entry is processed and finishSplitFiles has confirmed
                // the split target lengths.
                writeDataMarker();

                prefs.edit().putBoolean(KEY_DOWNLOAD_DONE, true).apply();
                runOnUiThread(()->{
                    statusText.setText("Ready!");
                    statusText.setTextColor(COLOR_SUCCESS);
                    percentText.setTextColor(COLOR_SUCCESS);
                    progressFill.setBackground(createRoundRectDrawable(COLOR_SUCCESS, dp(3)));
                });
                // The short pause keeps the green "Ready!" state visible before the launcher takes
                // over.
                Thread.sleep(800);
                launchGame();
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including a checksum mismatch or an archive path outside the game
                // folder, leads to the same dialog, and its Retry skips entries already processed.
                showConnectionErrorDialog(false);
            }
        }).start();
    }

    // ==================================================================
    //  PERMISSÃO — acesso total aos arquivos (Android 11+)
    //  ou leitura/escrita (Android 6 a 10).
    // ==================================================================
    private boolean hasStorageAccess() {
        // API 30 and later need all-files access; API 23 to 29 need both runtime permissions;
        // older versions grant them at install time.
        if (Build.VERSION.SDK_INT >= 30) {
            return Environment.isExternalStorageManager();
        }
        if (Build.VERSION.SDK_INT >= 23) {
            return checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                   && checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * On API 30 and later the user is sent to a settings screen and onResume checks the result; on
     * API 23 to 29 the system prompt reports through onRequestPermissionsResult.
     */
    private void requestStorageAccess() {
        if (Build.VERSION.SDK_INT >= 30) {
            showDialog(dialog().setTitle("Storage Access Required")
                    .setMessage("The game data is installed to the MireRen folder in your device "
                            + "storage, where the game reads it. On the next screen, allow \"All files "
                            + "access\" for this app.")
                    .setCancelable(false)
                    .setPositiveButton("Continue", (d,w)->openAllFilesSettings())
                    .setNegativeButton("Exit", (d,w)->finish()));
        } else if (Build.VERSION.SDK_INT >= 23) {
            requestPermissions(new String[]{
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, REQUEST_STORAGE);
        } else {
            proceed();
        }
    }

    /**
     * Tries the app-specific all-files screen, then the general list, then the app details page.
     * The flag is set first so onResume re-checks access on return.
     */
    private void openAllFilesSettings() {
        waitingForSettings = true;
        try {
            startActivity(new Intent(
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
            } catch (Exception e2) {
                openAppSettings();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denial shows the explanation dialog, which lets the user ask again or exit.
        if (requestCode != REQUEST_STORAGE) return;
        if (hasStorageAccess()) proceed();
        else showStorageDeniedDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs on the first start and after every dialog; it only acts after a trip
        // to settings.
        if (!waitingForSettings) return;
        waitingForSettings = false;
        if (hasStorageAccess()) proceed();
        else showStorageDeniedDialog();
    }

    /**
     * Grant chooses a route. API 30 and later reopen the all-files screen. Earlier versions ask
     * again while the system still allows a rationale; otherwise the permission was denied
     * permanently, so the app details page opens.
     */
    private void showStorageDeniedDialog() {
        showDialog(dialog().setTitle("Storage Access Required")
                .setMessage("Without storage access the game data cannot be installed and the game cannot start.")
                .setCancelable(false)
                .setPositiveButton("Grant", (d,w)->{
                    if (Build.VERSION.SDK_INT >= 30) {
                        openAllFilesSettings();
                    } else if (shouldShowRequestPermissionRationale(
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        requestStorageAccess();
                    } else {
                        openAppSettings();
                    }
                })
                .setNegativeButton("Exit", (d,w)->finish()));
    }

    /** Pasta onde os dados do jogo são gravados, dentro da pasta pública do jogo. */
    private File getTargetDir() {
        // The folder is created on each call when missing; every other path the installer writes
        // to is resolved inside it.
        File dir = new File(new File(Environment.getExternalStorageDirectory(), STORAGE_DIR_NAME),
                GAME_DIR_NAME);
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /** Pasta temporária de download: cache externo da app, ou o interno se não houver. */
    private File getWorkDir() {
        // getExternalCacheDir returns null when shared storage is not available, hence the
        // fallback to internal cache.
        File cache = getExternalCacheDir();
        if (cache == null) cache = getCacheDir();
        File dir = new File(cache, "download");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * If even the details page cannot open, the flag is cleared so onResume does nothing, and the
     * fatal dialog explains the manual step.
     */
    private void openAppSettings() {
        waitingForSettings = true;
        try {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            waitingForSettings = false;
            showFatalErrorDialog("Could not open the settings. Allow storage access for this app "
                    + "in the system settings and start it again.");
        }
    }

    // ==================================================================
    //  DOWNLOAD + EXTRAÇÃO
    // ==================================================================
    private void proceed() {
        // Guards against a second call from onResume or the permission callback.
        if (proceeded) return;
        proceeded = true;

        // A finished install launches at once without contacting the server. If the done flag is
        // set but the check paths are missing, the marker, the flag and the processed set are
        // cleared so everything downloads again.
        if (prefs.getBoolean(KEY_DOWNLOAD_DONE, false)) {
            if (isGameDataPresent()) {
                launchGame();
                return;
            }
            markerFile().delete();
            prefs.edit().putBoolean(KEY_DOWNLOAD_DONE, false)
                        .remove(KEY_PROCESSED_FILES).commit();
        }

        // The UI may already exist from onCreate's permission branch.
        if (contentLayout == null) createUI(isUpdateMode);
        startPreparation();
    }

    /**
     * Entries run one at a time in manifest order. An entry is marked processed only after its
     * download and its extraction or write succeed, so an exception leaves earlier entries marked
     * and the failed one to be redone.
     */
    private void processAllFiles() throws Exception {
        int total = manifestFiles.size();
        int i = 0;
        for (FileEntry file : manifestFiles) {
            i++;
            if (isFileProcessed(file.name)) {
                updateStatus("Skipping " + file.name + " (" + i + "/" + total + ")");
                continue;
            }
            updateStatus("Downloading " + file.name + " (" + i + "/" + total + ")");
            if (file.splitFile != null) processPart(file);
            else processZip(file);
            markFileProcessed(file.name);
            // Progress advances by the manifest size, not by the bytes actually received.
            globalDownloaded += file.size;
            final long dlSnapshot = globalDownloaded;
            runOnUiThread(() -> updateProgressUI(dlSnapshot, globalTotal));
        }
        // Runs only after every entry is processed, because split targets are complete only once
        // all their pieces are written.
        finishSplitFiles();
    }

    /**
     * An entry name can contain subfolders, so its parent folder in the work folder is created
     * before downloading.
     */
    private void processZip(FileEntry entry) throws Exception {
        File workDir = getWorkDir();
        File tmp = new File(workDir, entry.name);
        File part = new File(workDir, entry.name + ".part");
        File parent = tmp.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        downloadFileWithResume(entry, tmp, part);
        updateStatus("Extracting " + entry.name + "…");
        unzipFile(tmp, getTargetDir());
        // If extraction throws, the downloaded zip stays in place, and the next run goes straight
        // to extracting it (see downloadFileWithResume).
        tmp.delete();
        part.delete();
    }

    /**
     * Pieces of a split file can arrive in any order. Example: two 100 MB pieces at offsets 0 and
     * 104857600 with a file size of 209715200 together fill one 200 MB target.
     */
    private void processPart(FileEntry entry) throws Exception {
        File workDir = getWorkDir();
        File tmp = new File(workDir, entry.name);
        File part = new File(workDir, entry.name + ".part");
        downloadFileWithResume(entry, tmp, part);

        if (entry.sha256 != null) {
            updateStatus("Verifying " + entry.name + "…");
            String calculated = sha256Hex(tmp);
            if (!entry.sha256.equalsIgnoreCase(calculated)) {
                // Deleting both files makes the next attempt download the piece from scratch
                // instead of reusing bad bytes.
                tmp.delete(); part.delete();
                throw new Exception("Checksum mismatch: " + entry.name);
            }
        }

        updateStatus("Writing " + entry.splitFile + "…");
        File target = safeTarget(entry.splitFile);
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();

        // Mode "rw" creates the file if needed and keeps its existing bytes; writing beyond the
        // current end makes the file longer.
        RandomAccessFile raf = new RandomAccessFile(target, "rw");
        FileInputStream in = new FileInputStream(tmp);
        try {
            raf.seek(entry.splitOffset);
            byte[] buf = new byte[65536];
            int len;
            while ((len = in.read(buf)) != -1) raf.write(buf, 0, len);
        } finally {
            closeQuietly(in);
            closeQuietly(raf);
        }
        tmp.delete();
        part.delete();
    }

    // ---------- Download Resumível ----------
    private void downloadFileWithResume(FileEntry entry, File target, File partFile) throws Exception {
        // An existing target means an earlier run finished this download, so no request is made.
        if (target.exists()) return;
        // The resume point is the length of the part file already on disk.
        long downloaded = partFile.exists() ? partFile.length() : 0;
        final long dlStart = downloaded;
        runOnUiThread(()->updateProgressUI(globalDownloaded + dlStart, globalTotal));

        // Up to five attempts with a one-second pause between them; each retry resumes from the
        // part file.
        int maxAttempts = 5;
        Exception lastError = null;
        for (int attempt = 0; attempt < maxAttempts; attempt++) {
            HttpURLConnection conn = null;
            InputStream in = null;
            FileOutputStream out = null;
            try {
                conn = (HttpURLConnection) new URL(entry.url).openConnection();
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(READ_TIMEOUT_MS);
                conn.setRequestMethod("GET");
                conn.setInstanceFollowRedirects(true);
                // An open-ended range asks only for the bytes after those already saved.
                if (downloaded > 0) conn.setRequestProperty("Range", "bytes=" + downloaded + "-");

                int code = conn.getResponseCode();
                // Any other status, for example 404 or 416, fails this attempt and counts toward
                // the five.
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL)
                    throw new Exception("HTTP " + code);

                // 200 sem Range = servidor ignorou, recomeça do zero
                if (downloaded > 0 && code == HttpURLConnection.HTTP_OK) {
                    // Setting this to 0 also switches the stream below to overwrite mode, so the
                    // part file restarts from empty.
                    downloaded = 0;
                }

                long contentLen = getContentLengthCompat(conn);
                // Expected final length: for a 206 reply Content-Length covers only the remaining
                // bytes. For example, 40 MB already on disk plus a 60 MB body gives 100 MB. It is
                // -1 when the length is unknown, which turns off both size checks below.
                long totalSize = contentLen > 0 ? downloaded + contentLen : -1;

                in = conn.getInputStream();
                // Appends only when resuming a partial response.
                out = new FileOutputStream(partFile, downloaded > 0);

                byte[] buf = new byte[8192];
                int len;
                long lastUIUpdate = System.currentTimeMillis();
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                    downloaded += len;
                    long now = System.currentTimeMillis();
                    // Progress is posted at most about once every 150 ms to avoid flooding the UI
                    // thread.
                    if (now - lastUIUpdate > 150) {
                        final long cur = downloaded;
                        lastUIUpdate = now;
                        runOnUiThread(() -> updateProgressUI(globalDownloaded + cur, globalTotal));
                    }
                }
                out.flush();
                // The streams are closed before the size checks and the rename so the part file is
                // complete and no longer held open.
                closeQuietly(out); closeQuietly(in); conn.disconnect();
                out = null; in = null; conn = null;

                // Catches a connection that ended early without an error.
                if (totalSize > 0 && downloaded < totalSize)
                    throw new Exception("Incomplete download: got " + downloaded + " of " + totalSize + " bytes");

                if (totalSize > 0 && partFile.length() != totalSize)
                    throw new Exception("File size mismatch: expected " + totalSize + ", got " + partFile.length());

                // When rename fails, the part is copied to the target and then deleted, which has
                // the same result.
                if (!partFile.renameTo(target)) {
                    copyFile(partFile, target);
                    partFile.delete();
                }
                return;
            } catch (Exception e) {
                lastError = e;
                e.printStackTrace();
                try { Thread.sleep(1000L); } catch (InterruptedException ignored) {}
                // The next attempt resumes from what is actually on disk, not from the in-memory
                // counter.
                downloaded = partFile.exists() ? partFile.length() : 0;
            } finally {
                closeQuietly(out);
                closeQuietly(in);
                if (conn != null) conn.disconnect();
            }
        }
        // After five failures the last error is kept as the cause.
        if (lastError != null) throw new Exception("Failed download: " + entry.url, lastError);
        throw new Exception("Failed download: " + entry.url);
    }

    // ---------- Manifesto ----------
    private void downloadManifest() throws Exception {
        // The manifest is JSON with an optional mandatory flag, totalSize and a files array of
        // name, url, size and an optional split object holding file, offset, fileSize and an
        // optional sha256. A missing required key throws, which leads to the retry dialog.
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(manifestUrl).openConnection();
            conn.setConnectTimeout(MANIFEST_TIMEOUT_MS);
            conn.setReadTimeout(MANIFEST_TIMEOUT_MS);
            conn.setRequestMethod("GET");
            conn.setInstanceFollowRedirects(true);

            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) throw new Exception("HTTP " + code);

            // readLine drops line breaks, which JSON does not need.
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
            } finally {
                reader.close();
            }

            JSONObject json = new JSONObject(sb.toString());
            // A manifest without the key counts as mandatory, so updates download by default.
            manifestMandatory = json.optBoolean("mandatory", true);
            globalTotal = json.getLong("totalSize");
            JSONArray filesArray = json.getJSONArray("files");
            List<FileEntry> files = new ArrayList<>(filesArray.length());
            for (int i = 0; i < filesArray.length(); i++) {
                JSONObject f = filesArray.getJSONObject(i);
                JSONObject split = f.optJSONObject("split");
                files.add(new FileEntry(
                        f.getString("name"), f.getString("url"), f.getLong("size"),
                        split != null ? split.getString("file") : null,
                        split != null ? split.getLong("offset") : 0,
                        split != null ? split.getLong("fileSize") : 0,
                        split != null ? split.optString("sha256", null) : null));
            }
            // The list is assigned only after every entry parses, so a malformed manifest leaves
            // the field unchanged.
            manifestFiles = files;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Collects each distinct split target in manifest order; for duplicates the last entry's
     * fileSize wins. A longer file is truncated to its expected length. A shorter one un-marks all
     * pieces of that target and recalculates progress before throwing, so the retry downloads
     * those pieces again. Example: 150 MB on disk against 200 MB expected fails.
     */
    private void finishSplitFiles() throws Exception {
        Map<String, Long> targets = new LinkedHashMap<>();
        for (FileEntry entry : manifestFiles) {
            if (entry.splitFile != null) targets.put(entry.splitFile, entry.splitFileSize);
        }
        for (Map.Entry<String, Long> e : targets.entrySet()) {
            File target = safeTarget(e.getKey());
            long expected = e.getValue();
            if (target.length() > expected) {
                RandomAccessFile raf = new RandomAccessFile(target, "rw");
                try { raf.setLength(expected); } finally { closeQuietly(raf); }
            }
            if (target.length() != expected) {
                Set<String> processed = new HashSet<>(
                        prefs.getStringSet(KEY_PROCESSED_FILES, new HashSet<String>()));
                for (FileEntry f : manifestFiles) {
                    if (e.getKey().equals(f.splitFile)) processed.remove(f.name);
                }
                prefs.edit().putStringSet(KEY_PROCESSED_FILES, processed).commit();
                recalcGlobalDownloaded();
                throw new Exception("Incomplete file " + e.getKey() + ": " + target.length()
                        + " of " + expected + " bytes");
            }
        }
    }

    // ---------- Extração ZIP segura ----------
    private void unzipFile(File zipFile, File targetDir) throws Exception {
        // Each entry path is made canonical and must lie under the target folder or be the folder
        // itself; an entry such as "../x" throws before anything is written.
        byte[] buffer = new byte[8192];
        String targetPath = targetDir.getCanonicalPath() + File.separator;
        ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
        FileOutputStream out;
        ZipEntry entry;
        int read;
        try {
            while ((entry = zin.getNextEntry()) != null) {
                File dest = new File(targetDir, entry.getName());
                String destPath = dest.getCanonicalPath();
                if (!destPath.startsWith(targetPath)
                        && !(destPath + File.separator).equals(targetPath))
                    throw new SecurityException("Zip-slip found: " + entry.getName());
                if (entry.isDirectory()) {
                    dest.mkdirs();
                } else {
                    // Parent folders are created for files whose folder entries are missing or
                    // come later in the archive.
                    dest.getParentFile().mkdirs();
                    // Existing files with the same path are overwritten.
                    out = new FileOutputStream(dest);
                    try {
                        while ((read = zin.read(buffer)) != -1) out.write(buffer, 0, read);
                    } finally {
                        closeQuietly(out);
                    }
                }
                zin.closeEntry();
            }
        } finally {
            closeQuietly(zin);
        }
    }

    /**
     * Resolves a manifest path inside the game folder and throws for any path whose canonical form
     * leads outside it; unlike unzipFile, the folder itself is not accepted.
     */
    private File safeTarget(String relativePath) throws Exception {
        File targetDir = getTargetDir();
        File target = new File(targetDir, relativePath);
        String base = targetDir.getCanonicalPath() + File.separator;
        if (!target.getCanonicalPath().startsWith(base))
            throw new SecurityException("Path outside the game folder: " + relativePath);
        return target;
    }

    /**
     * Hashes the file in 64 KB chunks so large pieces are never loaded into memory whole.
     */
    private static String sha256Hex(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        FileInputStream in = new FileInputStream(file);
        try {
            byte[] buf = new byte[65536];
            int len;
            while ((len = in.read(buf)) != -1) digest.update(buf, 0, len);
        } finally {
            in.close();
        }
        StringBuilder hex = new StringBuilder();
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters. The
        // check in processPart ignores case.
        for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b));
        return hex.toString();
    }

    // ---------- Funções Auxiliares ----------
    private boolean hasEnoughSpace() {
        // Example: three unprocessed entries of 500, 300 and 200 MB need 1000 MB plus the 500 MB
        // largest temporary file, 1500 MB in total. Space is measured on the game folder's
        // filesystem only; after showing the dialog this returns false.
        long needed = 0, largest = 0;
        for (FileEntry entry : manifestFiles) {
            if (isFileProcessed(entry.name)) continue;
            needed += entry.size;
            largest = Math.max(largest, entry.size);
        }
        // Espaço para tudo o que falta, mais o maior arquivo temporário
        final long required = needed + largest;
        long available = getTargetDir().getUsableSpace();
        if (available >= required) return true;
        runOnUiThread(() -> showDialog(dialog().setTitle("Not Enough Storage")
                .setMessage("The download needs about " + formatSize(required) + " of free space, "
                        + "but only " + formatSize(available) + " is available. Free up some "
                        + "space and try again.")
                .setCancelable(false)
                .setPositiveButton("Retry", (d, w) -> startDownloadProcess())
                .setNegativeButton("Exit", (d, w) -> finish())));
        return false;
    }

    /**
     * From API 24 the long form is used. Older versions parse the header as a long so lengths
     * beyond the int range still work, and fall back to the int value, which is -1 when unknown.
     */
    private long getContentLengthCompat(HttpURLConnection cn) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) return cn.getContentLengthLong();
        String h = cn.getHeaderField("Content-Length");
        if (h != null) { try { return Long.parseLong(h); } catch (NumberFormatException ignored) {} }
        return cn.getContentLength();
    }

    /**
     * Close errors are ignored so cleanup in finally blocks cannot hide the original exception.
     */
    private void closeQuietly(Closeable c) { if (c != null) try { c.close(); } catch (Exception ignored) {} }

    /**
     * Below API 24 it replaces the process-wide default socket factory for every
     * HttpsURLConnection opened afterwards; failures are only logged and the default stays.
     */
    private void enableTls12OnOldAndroid() {
        if (Build.VERSION.SDK_INT < 24) {
            try {
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                sc.init(null, null, null);
                HttpsURLConnection.setDefaultSSLSocketFactory(
                        new Tls12SocketFactory(sc.getSocketFactory()));
            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    /**
     * Uses 1024-based units: KB with one decimal, MB with none, GB with two. For example, 5242880
     * gives "5 MB" and 1610612736 gives "1.50 GB".
     */
    private String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        double kb = bytes / 1024.0;
        if (kb < 1024) return String.format(Locale.US, "%.1f KB", kb);
        double mb = kb / 1024;
        if (mb < 1024) return String.format(Locale.US, "%.0f MB", mb);
        return String.format(Locale.US, "%.2f GB", mb / 1024);
    }

    private boolean isFileProcessed(String name) {
        // A new empty set is passed as the default, so a missing key simply means nothing is
        // processed.
        return prefs.getStringSet(KEY_PROCESSED_FILES, new HashSet<String>()).contains(name);
    }

    private void markFileProcessed(String name) {
        // The set returned by getStringSet must not be changed, so a copy is edited and stored.
        Set<String> processed = new HashSet<>(
                prefs.getStringSet(KEY_PROCESSED_FILES, new HashSet<String>()));
        processed.add(name);
        // apply writes asynchronously, and later reads in this process already see the new set.
        prefs.edit().putStringSet(KEY_PROCESSED_FILES, processed).apply();
    }

    /**
     * Rebuilds the counter from the processed set after the manifest loads or an entry is
     * un-marked.
     */
    private void recalcGlobalDownloaded() {
        globalDownloaded = 0;
        for (FileEntry entry : manifestFiles) {
            if (isFileProcessed(entry.name)) globalDownloaded += entry.size;
        }
    }

    /**
     * Targets the launcher by class name in this package. This activity closes only after the
     * start succeeds; otherwise the fatal dialog names the class.
     */
    private void launchGame() {
        runOnUiThread(() -> {
            try {
                startActivity(new Intent()
                        .setClassName(getPackageName(), LAUNCHER_ACTIVITY));
            } catch (Exception e) {
                e.printStackTrace();
                showFatalErrorDialog("Could not start the game (" + LAUNCHER_ACTIVITY + ").");
                return;
            }
            finish();
        });
    }

    // ---------- Arquivo marcador ----------------------------------------
    private String manifestSignature() {
        // The total, then one line of name and size per entry, in order. Any change to the total
        // or to entry names, sizes or order makes hasCompleteDataForManifest fail and forces the
        // download path.
        StringBuilder sb = new StringBuilder();
        sb.append(globalTotal).append('\n');
        for (FileEntry f : manifestFiles) {
            sb.append(f.name).append(':').append(f.size).append('\n');
        }
        return sb.toString();
    }

    private File markerFile() {
        // The marker sits next to the game folder, not inside it.
        return new File(getTargetDir().getParentFile(), DATA_MARKER);
    }

    /**
     * Reads the whole file and decodes it as UTF-8, matching how writeDataMarker encodes it.
     */
    private String readText(File f) throws Exception {
        FileInputStream in = new FileInputStream(f);
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) bos.write(buf, 0, len);
            return bos.toString("UTF-8");
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Errors are only logged. A missing marker matters only to the first-install shortcut in
     * continuePreparation, not to proceed's done check.
     */
    private void writeDataMarker() {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(markerFile());
            out.write(manifestSignature().getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * All three must hold: the check paths exist, the marker is a file, and its text equals the
     * current signature. A read error counts as incomplete.
     */
    private boolean hasCompleteDataForManifest() {
        if (!isGameDataPresent()) return false;
        File marker = markerFile();
        if (!marker.isFile()) return false;
        try {
            return manifestSignature().equals(readText(marker));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks only the fixed check paths, not every downloaded file.
     */
    private boolean isGameDataPresent() {
        File dir = getTargetDir();
        for (String rel : GAME_CHECK_FILES) {
            if (!new File(dir, rel).isFile()) return false;
        }
        for (String rel : GAME_CHECK_DIRS) {
            if (!new File(dir, rel).isDirectory()) return false;
        }
        return true;
    }

    /**
     * O download pode ser pulado quando o manifesto não é obrigatório,
     * havia dados antigos e eles ainda estão presentes.
     */
    private boolean canSkipDownload() {
        // mandatory defaults to true when the manifest omits it (see downloadManifest).
        if (manifestMandatory) return false;
        // Set by onCreate when a version change found earlier data.
        if (!prefs.getBoolean(KEY_HAS_OLD_DATA, false)) return false;
        // The old data must still be there, since the user may have removed it after the version
        // change.
        return isGameDataPresent();
    }

    // ---------- Limpeza de pasta ----------
    private static boolean isKept(String child, String[] keep) {
        // Matches whole names at one folder level, ignoring case.
        for (String k : keep) if (k.equalsIgnoreCase(child)) return true;
        return false;
    }

    /**
     * Returns the kept paths that lie below one child folder, with the folder prefix removed, or
     * null if there are none. Example: for "Content" the list yields "port-textures.tvt"; for
     * "userdata" it yields null, because that path names the folder itself.
     */
    private static String[] keptInside(String dirName, String[] keep) {
        List<String> out = new ArrayList<>();
        String prefix = dirName + "/";
        for (String k : keep) {
            if (k.length() > prefix.length()
                    && k.regionMatches(true, 0, prefix, 0, prefix.length())) {
                out.add(k.substring(prefix.length()));
            }
        }
        return out.isEmpty() ? null : out.toArray(new String[0]);
    }

    /**
     * Recursive. A kept name is skipped entirely; a folder that holds kept paths is emptied of
     * everything else but stays; with no keep list everything goes. Example with KEEP_ON_UPDATE:
     * userdata stays whole, Content keeps one file, Builds is deleted. The starting folder itself
     * is never removed.
     */
    private void deleteDirectoryContents(File dir, String[] keep) {
        if (!dir.exists() || !dir.isDirectory()) return;
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            String name = f.getName();
            if (keep != null && isKept(name, keep)) continue;
            String[] subKeep = keep != null ? keptInside(name, keep) : null;
            if (f.isDirectory()) deleteDirectoryContents(f, subKeep);
            // Subfolders were emptied by the recursion first, because File.delete cannot remove a
            // folder that still has children.
            if (subKeep == null) f.delete();
        }
    }

    /**
     * Overwrites any existing destination; used only when renaming the part file fails.
     */
    private void copyFile(File src, File dst) throws Exception {
        FileInputStream in = new FileInputStream(src);
        FileOutputStream out = new FileOutputStream(dst);
        try {
            byte[] buf = new byte[8192]; int len;
            while ((len = in.read(buf)) != -1) out.write(buf, 0, len);
            out.flush();
        } finally {
            closeQuietly(out); closeQuietly(in);
        }
    }
}
