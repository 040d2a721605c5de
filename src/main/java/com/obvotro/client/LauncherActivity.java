/*
 * Runs the launcher screen. It builds a fullscreen UI in code, scaled to the display. If the last
 * session left crash files, it shows a report dialog. It then starts a LauncherUpdater on its own
 * thread, fed with manifest URLs and an APK URL taken from files and the launcher.json asset.
 * Methods such as postStatus, updateProgress, showUpdateMessage and showMessage post their work to
 * the UI thread, so a worker thread can call them. Install results arrive in onNewIntent and are
 * matched by installSessionId. maybeLaunchGame starts the game only when the update is ready, the
 * activity is resumed and no dialog is open.
 */
package com.obvotro.client;

import app.voice.StatusTextUpdater;
import app.voice.ProgressUpdater;
import app.voice.MobileDataPrompt;
import app.voice.UpdateNotifier;
import app.voice.UpdateStateRunnable;
import app.voice.LauncherTask;
import app.voice.ReportChoiceListener;
import app.voice.MenuClickListener;
import app.voice.LauncherDismissListener;
import app.voice.ProgressBarView;
import app.voice.DisplayCutoutHelper;
import app.voice.UpdateHost;
import app.voice.LauncherUpdater;
import app.voice.WindowCompat;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

public class LauncherActivity extends Activity implements UpdateHost{
	public static final int DEFAULT_STATE = 0;
	/** Immersive sticky fullscreen, set again on focus and after each dialog. */
	public static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
	/**
	 * Parsed launcher.json; onCreate replaces it with an empty object if the asset is missing or
	 * is not valid JSON, so lookups use opt* with defaults.
	 */
	public JSONObject config;
	public final Handler mainHandler;
	/**
	 * One percent of the display's shorter side in pixels; every size and text size in the layout
	 * is a multiple of it.
	 */
	public float scale;
	public LauncherUpdater updateTask;
	public Thread updateThread;
	public TextView leftLabel;
	public TextView centerLabel;
	public TextView rightLabel;
	public ProgressBarView progressBar;
	public TextView messageText;
	public TextView retryButton;
	public TextView playAnywayButton;
	public LinearLayout progressPanel;
	public LinearLayout errorPanel;
	/**
	 * Required by maybeLaunchGame; checkForUpdates clears it at the start of each check.
	 */
	public boolean readyToProceed;
	/**
	 * Set once by maybeLaunchGame so the launch is scheduled a single time; checkForUpdates
	 * refuses to run while it is set.
	 */
	public boolean launchScheduled;
	public boolean destroyed;
	public boolean started;
	public boolean resumed;
	public TextView loadingText;
	/**
	 * Dialogs shown through presentDialog and not yet dismissed; maybeLaunchGame waits while it is
	 * above zero.
	 */
	public int openDialogCount;
	public boolean installing;
	public boolean awaitingConfirm;
	public boolean installFailed;
	/**
	 * Session id of the install in progress, or -1 when there is none; onNewIntent ignores results
	 * whose id does not match it.
	 */
	public volatile int installSessionId;
	public boolean skipApkUpdate;

	public LauncherActivity(){
		this.config = new JSONObject();
		this.mainHandler = new Handler(Looper.getMainLooper());
		this.installSessionId = -1;
	}

	/**
	 * Returns at most the last n bytes of the file as UTF-8. A file shorter than n is read whole.
	 * A missing or unreadable file gives "". Example: length 100000 with n 49152 gives start 50848
	 * and a 49152-byte array.
	 */
	public static String readTail(final File file, final int n){
		try(RandomAccessFile f = new RandomAccessFile(file, "r")){
			long length = f.length();
			long start = Math.max(0L, length - n);
			byte[] bytes = new byte[(int)(length - start)];
			f.seek(start);
			f.readFully(bytes);
			return new String(bytes, StandardCharsets.UTF_8);
		}catch(Exception ignored){
			return "";
		}
	}

	/**
	 * Ends the install state: clears installing and awaitingConfirm, marks the failure, removes
	 * the "apk_reabrir" preference, then shows the error panel with the play-anyway button. It
	 * does nothing after onDestroy, because the views may be gone.
	 */
	public final void showInstallFailure(String detail){
		if(this.destroyed){
			return;
		}
		this.installing = false;
		this.awaitingConfirm = false;
		this.installFailed = true;
		this.getPrefs().edit().remove("apk_reabrir").apply();
		this.messageText.setText("A nova versão do aplicativo não foi instalada: " + detail + ".");
		this.playAnywayButton.setVisibility(View.VISIBLE);
		this.showOnly(this.errorPanel);
	}

	/**
	 * Builds a label-based button with a dark vertical gradient and a gold outline. The stroke is
	 * kept at least 1 px so it stays visible when scale is small.
	 */
	public final TextView createActionButton(String text, View.OnClickListener onClickListener){
		TextView button = this.createLabel(text, 2.4f, 0xFFE9DFC4);
		button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		button.setGravity(Gravity.CENTER);
		int padding = (int)(3.4f * this.scale);
		button.setPadding(padding, 0, padding, 0);
		GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF2A261C, 0xFF191711});
		background.setCornerRadius(0.5f * this.scale);
		background.setStroke(Math.max(1, (int)(0.2f * this.scale)), 0xFF9A7A3A);
		button.setBackground(background);
		button.setOnClickListener(onClickListener);
		return button;
	}

	public final AlertDialog.Builder createDialogBuilder(){
		return new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
	}

	/**
	 * Describes the most relevant exit record for the main process, or returns "" below API 30,
	 * with no ActivityManager, with no usable record, or on any exception. It returns on the first
	 * list entry whose process name has no colon, so later entries are never read.
	 */
	public final String describeLastExit(){
		if(Build.VERSION.SDK_INT < 30){
			return "";
		}
		try{
			ActivityManager am = (ActivityManager)this.getSystemService(ACTIVITY_SERVICE);
			if(am == null){
				return "";
			}
			List<ApplicationExitInfo> exits = WindowCompat.getHistoricalExitReasons(am, this.getPackageName());
			for(ApplicationExitInfo info : exits){
				String process = info.getProcessName();
				// Processos secundários (nome com ":") são ignorados
				if(process != null && process.contains(":")){
					continue;
				}
				String reason;
				switch(info.getReason()){
					case ApplicationExitInfo.REASON_SIGNALED: {
						reason = "sinal " + info.getStatus() + (info.getStatus() == 9 ? " (kill; geralmente o gerenciador de memória do aparelho)" : "");
						break;
					}
					case ApplicationExitInfo.REASON_LOW_MEMORY: {
						reason = "FALTA DE MEMÓRIA (o sistema fechou o jogo para liberar RAM)";
						break;
					}
					case ApplicationExitInfo.REASON_CRASH: {
						reason = "erro Java (crash)";
						break;
					}
					case ApplicationExitInfo.REASON_CRASH_NATIVE: {
						reason = "falha nativa (crash do jogo)";
						break;
					}
					case ApplicationExitInfo.REASON_ANR: {
						reason = "app não respondeu (ANR)";
						break;
					}
					case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: {
						reason = "uso excessivo de recursos";
						break;
					}
					case ApplicationExitInfo.REASON_USER_REQUESTED: {
						reason = "fechado pelo usuário";
						break;
					}
					case ApplicationExitInfo.REASON_USER_STOPPED: {
						reason = "parado nas configurações";
						break;
					}
					case ApplicationExitInfo.REASON_EXIT_SELF: {
						reason = "o próprio jogo saiu";
						break;
					}
					default: {
						reason = "motivo " + info.getReason();
						break;
					}
				}
				String description = info.getDescription();
				// PSS and RSS are reported in kilobytes, so shifting right by 10 gives megabytes.
				// Example: 524288 kB becomes 512 MB.
				return reason + (description != null && !description.isEmpty() ? " - " + description : "") + " | memória na hora: PSS " + (info.getPss() >> 10) + " MB, RSS " + (info.getRss() >> 10) + " MB";
			}
		}catch(Exception ignored){}
		return "";
	}

	/**
	 * resumed is cleared before the start so maybeLaunchGame cannot fire while another activity is
	 * coming up. It is restored if startActivity throws, because no pause will follow.
	 */
	public final void startIntentSafely(Intent intent){
		this.resumed = false;
		try{
			this.startActivity(intent);
		}catch(Exception e){
			this.resumed = true;
		}
	}

	/**
	 * Every gate must pass: the update is ready, no launch is pending yet, the activity is alive
	 * and resumed, and no dialog is open. onResume and other callers can then simply retry this
	 * method.
	 */
	public final void maybeLaunchGame(){
		if(!this.readyToProceed || this.launchScheduled || this.destroyed || !this.resumed || this.openDialogCount > 0){
			return;
		}
		this.launchScheduled = true;
		this.showOnly(this.loadingText);
		// The 350 ms delay lets the loading text show before LauncherTask runs. onDestroy removes
		// the task if the activity dies first.
		this.mainHandler.postDelayed(new LauncherTask(this, 3), 350L);
	}

	/**
	 * Returns true at once, without asking, when there is no ConnectivityManager, the network is
	 * not metered, the size is under 20971520 bytes (20 MiB), or the "dados_moveis" preference is
	 * set. Otherwise the prompt runs on the UI thread while the calling thread blocks on the
	 * latch. This is meant for a worker thread, not the UI thread.
	 */
	public final boolean confirmMobileDataDownload(long sizeBytes){
		ConnectivityManager cm = (ConnectivityManager)this.getSystemService(CONNECTIVITY_SERVICE);
		if(cm == null || !cm.isActiveNetworkMetered() || sizeBytes < 20971520L || this.getPrefs().getBoolean("dados_moveis", false)){
			return true;
		}
		// Aguarda a resposta do usuário na thread de UI
		CountDownLatch latch = new CountDownLatch(1);
		// A one-element array, so the prompt running on the UI thread can pass the answer back to
		// this thread.
		boolean[] choice = new boolean[1];
		this.runOnUiThread(new MobileDataPrompt(this, latch, sizeBytes, choice));
		try{
			latch.await();
		}catch(InterruptedException e){
			// An interrupted wait counts as a refusal.
			return false;
		}
		return choice[0];
	}

	@Override
	public final void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		if(intent != null && "com.obvotro.client.APK_INSTALL_RESULT".equals(intent.getAction())){
			// Results are dropped unless an install is running and the intent carries the same
			// session id. This keeps a late result from an older session from changing the current
			// state.
			if(!this.installing || this.installSessionId < 0 || intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1) != this.installSessionId){
				return;
			}
			// A missing status extra reads as STATUS_FAILURE (1), which falls to the default branch
			// and shows the status message or "erro 1".
			int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
			// STATUS_PENDING_USER_ACTION is the only status that carries a confirmation Intent. Only
			// the two confirm actions are started; anything else ends the install as failed.
			if(status == PackageInstaller.STATUS_PENDING_USER_ACTION){
				Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
				String action = (confirm != null) ? confirm.getAction() : null;
				if("android.content.pm.action.CONFIRM_INSTALL".equals(action) || "android.content.pm.action.CONFIRM_PERMISSIONS".equals(action)){
					this.rightLabel.setText("Confirme a atualização na tela do Android");
					this.awaitingConfirm = true;
					this.startIntentSafely(confirm);
					return;
				}
				this.showInstallFailure("o Android não abriu a confirmação");
				return;
			}
			// STATUS_SUCCESS leaves installing set and shows nothing.
			if(status == PackageInstaller.STATUS_SUCCESS){
				return;
			}
			String reason;
			switch(status){
				case PackageInstaller.STATUS_FAILURE_BLOCKED: {
					reason = "bloqueada pelo aparelho";
					break;
				}
				case PackageInstaller.STATUS_FAILURE_CONFLICT:
				case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE: {
					reason = "a versão nova não é compatível com a instalada (assinatura ou versão)";
					break;
				}
				case PackageInstaller.STATUS_FAILURE_STORAGE: {
					reason = "falta espaço no aparelho";
					break;
				}
				case PackageInstaller.STATUS_FAILURE_ABORTED: {
					reason = "cancelada";
					break;
				}
				case PackageInstaller.STATUS_FAILURE_INVALID: {
					reason = "o arquivo baixado não é válido";
					break;
				}
				default: {
					String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
					reason = (msg != null && !msg.isEmpty()) ? msg : ("erro " + status);
					break;
				}
			}
			this.showInstallFailure(reason);
			return;
		}
		// Intents that are not install results replace the activity's intent as usual.
		this.setIntent(intent);
	}

	@Override
	public final void onStart(){
		super.onStart();
		// onCreate already runs the first check, so the started flag skips the first onStart.
		// Later restarts check again only if nothing is ready, scheduled or installing.
		if(this.started && !this.readyToProceed && !this.launchScheduled && !this.installing){
			this.checkForUpdates(false);
		}
		this.started = true;
	}

	@Override
	public final void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus){
			// Immersive mode is applied again each time focus returns, because dialogs and other
			// activities can bring the system bars back.
			this.getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
		}
	}

	public final void postStatus(final String left, final String right){
		this.runOnUiThread(new StatusTextUpdater(this, left, right));
	}

	public final void showUpdateMessage(final boolean active, final boolean success, final String message){
		this.runOnUiThread(new UpdateStateRunnable(this, success, message, active));
	}

	public final void updateProgress(final long done, final long total){
		this.runOnUiThread(new ProgressUpdater(this, total, done));
	}

	public final void showMessage(final String message){
		this.runOnUiThread(new UpdateNotifier(this, message, 2));
	}

	/**
	 * One private preferences file, "launcher", holds the crash-report key, the mobile-data choice
	 * and the install flag.
	 */
	public final SharedPreferences getPrefs(){
		return this.getSharedPreferences("launcher", MODE_PRIVATE);
	}

	/**
	 * The count goes up before show() and LauncherDismissListener is attached to the dialog, so
	 * the launch gate stays closed while the dialog is up. Nothing is shown after onDestroy.
	 */
	public final void presentDialog(AlertDialog.Builder builder){
		if(this.destroyed){
			return;
		}
		Dialog dialog = builder.create();
		dialog.setOnDismissListener(new LauncherDismissListener(this));
		++this.openDialogCount;
		dialog.show();
	}

	@Override
	public final void onPause(){
		// resumed is cleared before super.onPause so the launch gate closes as soon as the
		// activity starts leaving the foreground.
		this.resumed = false;
		super.onPause();
	}

	@Override
	public final void onResume(){
		super.onResume();
		this.resumed = true;
		// Returning to the foreground can meet every launch condition, so the gate is tried on
		// each resume.
		this.maybeLaunchGame();
		if(this.installing && this.awaitingConfirm){
			// When the user comes back from the Android confirmation screen with the install still
			// running, LauncherTask 1 is posted after 2500 ms.
			this.mainHandler.postDelayed(new LauncherTask(this, 1), 2500L);
		}
	}

	@Override
	public final void onDestroy(){
		this.destroyed = true;
		// Clears every pending runnable, including a scheduled launch, and flags the updater as
		// cancelled so its thread can stop reporting into a dead activity.
		this.mainHandler.removeCallbacksAndMessages(null);
		if(this.updateTask != null){
			this.updateTask.cancelled = true;
		}
		super.onDestroy();
	}

	/**
	 * Makes exactly one of the three panel views visible. Passing any other view hides all three.
	 */
	public final void showOnly(View v){
		this.progressPanel.setVisibility((v == this.progressPanel) ? View.VISIBLE : View.GONE);
		this.errorPanel.setVisibility((v == this.errorPanel) ? View.VISIBLE : View.GONE);
		this.loadingText.setVisibility((v == this.loadingText) ? View.VISIBLE : View.GONE);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if(Build.VERSION.SDK_INT >= 28){
			WindowManager.LayoutParams window = this.getWindow().getAttributes();
			DisplayCutoutHelper.setCutoutNever(window);
			this.getWindow().setAttributes(window);
		}
		// The asset is copied in 8 KB chunks into memory before parsing.
		try(InputStream in = this.getAssets().open("launcher.json")){
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while((n = in.read(buf)) > 0){
				out.write(buf, 0, n);
			}
			this.config = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
		}catch(Exception ignored){
			this.config = new JSONObject();
		}
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		// Example: a 1080x2400 display gives scale 10.8, a panel height of 216 px, a content width
		// of 1680 px and a logo of 712 px.
		this.scale = Math.min(metrics.widthPixels, metrics.heightPixels) / 100.0f;
		int displayHeight = Math.max(metrics.widthPixels, metrics.heightPixels);
		int panelHeight = (int)(20.0f * this.scale);
		int contentWidth = (int)(displayHeight * 0.7f);
		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);
		ImageView logo = new ImageView(this);
		logo.setImageResource(R.drawable.launcher_logo);
		logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
		FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams((int)(66.0f * this.scale), (int)(66.0f * this.scale), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		logoParams.topMargin = (int)(7.0f * this.scale);
		root.addView(logo, logoParams);
		ImageView settings = new ImageView(this);
		settings.setImageResource(R.drawable.ic_settings);
		settings.setAlpha(0.28f);
		int touchPadding = (int)(1.6f * this.scale);
		settings.setPadding(touchPadding, touchPadding, touchPadding, touchPadding);
		settings.setOnClickListener(new MenuClickListener(this, 0));
		FrameLayout.LayoutParams settingsParams = new FrameLayout.LayoutParams((int)(8.0f * this.scale), (int)(8.0f * this.scale), Gravity.TOP | Gravity.END);
		int inset = (int)(1.4f * this.scale);
		settingsParams.setMargins(0, inset, inset, 0);
		root.addView(settings, settingsParams);
		FrameLayout panel = new FrameLayout(this);
		panel.setBackgroundColor(0xFF0C0E0C);
		View separator = new View(this);
		separator.setBackgroundColor(0xFF2B2415);
		panel.addView(separator, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, (int)(0.22f * this.scale)), Gravity.TOP));
		LinearLayout progressLayout = new LinearLayout(this);
		progressLayout.setOrientation(LinearLayout.VERTICAL);
		FrameLayout labels = new FrameLayout(this);
		this.leftLabel = this.createLabel("", 2.35f, 0xFF74786F);
		this.centerLabel = this.createLabel("", 2.35f, 0xFFD9D9D2);
		this.rightLabel = this.createLabel("", 2.35f, 0xFF74786F);
		labels.addView(this.leftLabel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL));
		labels.addView(this.centerLabel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		labels.addView(this.rightLabel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));
		progressLayout.addView(labels, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(3.4f * this.scale)));
		this.progressBar = new ProgressBarView(this, this);
		LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(4.4f * this.scale));
		barParams.topMargin = (int)(1.6f * this.scale);
		progressLayout.addView(this.progressBar, barParams);
		this.progressPanel = progressLayout;
		panel.addView(progressLayout, new FrameLayout.LayoutParams(contentWidth, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		LinearLayout errorLayout = new LinearLayout(this);
		errorLayout.setOrientation(LinearLayout.VERTICAL);
		errorLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		this.messageText = this.createLabel("", 2.35f, 0xFFD9D9D2);
		this.messageText.setSingleLine(false);
		this.messageText.setMaxLines(2);
		this.messageText.setGravity(Gravity.CENTER);
		errorLayout.addView(this.messageText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		LinearLayout actions = new LinearLayout(this);
		actions.setGravity(Gravity.CENTER);
		this.retryButton = this.createActionButton("Tentar novamente", new MenuClickListener(this, 1));
		this.playAnywayButton = this.createActionButton("Jogar assim mesmo", new MenuClickListener(this, 2));
		actions.addView(this.retryButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int)(6.2f * this.scale)));
		LinearLayout.LayoutParams playParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int)(6.2f * this.scale));
		playParams.leftMargin = (int)(2.4f * this.scale);
		actions.addView(this.playAnywayButton, playParams);
		LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		actionsParams.topMargin = (int)(1.6f * this.scale);
		errorLayout.addView(actions, actionsParams);
		this.errorPanel = errorLayout;
		panel.addView(errorLayout, new FrameLayout.LayoutParams(contentWidth, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		this.loadingText = this.createLabel("Aguarde, carregando...", 2.35f, 0xFFD9D9D2);
		panel.addView(this.loadingText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, panelHeight, Gravity.BOTTOM));
		this.setContentView(root);
		this.showOnly(this.progressPanel);
		try{
			File fdir = this.getFilesDir();
			File diag = new File(fdir, "mu_diag.txt");
			File sess = new File(fdir, "sessao.txt");
			File jc = new File(fdir, "java_crash.txt");
			// Falls back to the external files dir, then to the folders of MainActivity.diagnosticDirs,
			// only while no crash file has been found.
			if(!jc.isFile()){
				File ext = this.getExternalFilesDir(null);
				if(ext != null){
					jc = new File(ext, "java_crash.txt");
				}
			}
			// The diagnostic folders are tried in order until a file exists; if none does, jc ends
			// at the last one tried and readTail returns "".
			for(int d = 0; !jc.isFile() && d < MainActivity.diagnosticDirs.length; ++d){
				jc = new File(MainActivity.diagnosticDirs[d], "java_crash.txt");
			}
			String log = readTail(diag, 49152);
			String sessao = readTail(sess, 2048).trim();
			String jcTail = readTail(jc, 4096).trim();
			// The session and Java crash files are deleted once read, so each one triggers a
			// report only once. The game log is kept and is deduplicated by key instead.
			sess.delete();
			jc.delete();
			int crashAt = log.lastIndexOf("==================== CRASH");
			// A session file still starting with "aberto" means the last session ended without
			// closing it, which is read as a silent shutdown.
			boolean closedSilently = sessao.startsWith("aberto");
			if((crashAt >= 0 || closedSilently || !jcTail.isEmpty())){
				// Evita mostrar de novo o mesmo relatório de crash já visto
				String key = diag.length() + ":" + diag.lastModified();
				if(closedSilently || !jcTail.isEmpty() || !key.equals(this.getPrefs().getString("relatorio_visto", ""))){
					this.getPrefs().edit().putString("relatorio_visto", key).apply();
					StringBuilder head = new StringBuilder();
					String vName = "";
					int vCode = 0;
					try{
						PackageInfo pi = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
						vName = pi.versionName;
						vCode = pi.versionCode;
					} catch (Exception ignored){}
					ActivityManager am = (ActivityManager)this.getSystemService(ACTIVITY_SERVICE);
					ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
					if(am != null){
						am.getMemoryInfo(mi);
					}
					head.append(this.config.optString("nome", "MU")).append(" ")
							.append(vName).append(" (código ").append(vCode).append(") - relatório de fechamento\n");
					head.append("Aparelho: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL)
							.append(" · Android ").append(Build.VERSION.RELEASE)
							.append(" (API ").append(Build.VERSION.SDK_INT).append(")")
							.append(" · ").append(Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "?")
							.append(" · RAM ").append(mi.totalMem >> 20).append(" MB\n");
					head.append("Motivo: ").append(crashAt >= 0 ? "falha no jogo (crash)" : (!jcTail.isEmpty() ? "erro na parte Java" : "o Android encerrou o jogo sem aviso (em geral falta de memória)")).append("\n");
					String exitInfo = this.describeLastExit();
					if(!exitInfo.isEmpty()){
						head.append("Android registrou: ").append(exitInfo).append("\n");
					}
					if(!sessao.isEmpty()){
						head.append("Última sessão: ").append(sessao.replace("\n", " | ")).append("\n");
					}
					if(!jcTail.isEmpty()){
						head.append("--- erro Java ---\n").append(jcTail).append("\n");
					}
					// The lines before the crash marker are filtered; the crash section itself is
					// appended whole at the end.
					String tail = (crashAt >= 0) ? log.substring(0, crashAt) : log;
					String[] lines = tail.split("\n");
					String fp = null;
					ArrayList<String> keep = new ArrayList<String>();
					for(String ln : lines){
						if(ln.contains("[FrameProfile]")){
							// Only the last FrameProfile line is kept, and it goes after the other
							// lines. Blank lines and noisy tags are dropped.
							fp = ln;
						}else if(!ln.trim().isEmpty() && !ln.contains("[GLES]") && !ln.contains("[SECDRAW]") && !ln.contains("[MALHAS]") && !ln.contains("texturas enviadas")){
							keep.add(ln);
						}
					}
					head.append("--- fim do registro do jogo ---\n");
					// Keeps the last 45 filtered lines. Example: with 60 lines kept, k runs from
					// 15 to 59.
					for(int k = Math.max(0, keep.size() - 45); k < keep.size(); ++k){
						head.append(keep.get(k)).append("\n");
					}
					if(fp != null){
						head.append(fp).append("\n");
					}
					if(crashAt >= 0){
						head.append(log.substring(crashAt));
					}
					// The report is cut to its first 9000 characters, so a long crash section can
					// lose its end.
					final String report = (head.length() > 9000) ? head.substring(0, 9000) : head.toString();
					this.presentDialog(this.createDialogBuilder().setTitle("O jogo fechou sozinho").setMessage(((crashAt >= 0 || !jcTail.isEmpty()) ? "Na última vez o jogo fechou por um erro." : "Na última vez o jogo foi encerrado sem aviso (pode ser falta de memória no aparelho).") + " Envie o relatório para o suporte: ele mostra onde o problema aconteceu.").setPositiveButton("Enviar relatório", new ReportChoiceListener(this, report, 1)).setNeutralButton("Copiar", new ReportChoiceListener(this, report, 0)).setNegativeButton("Fechar", null));
				}
			}
		} catch (Exception ignored){}
		this.checkForUpdates(false);
	}

	/**
	 * Does nothing while a launch is pending, an install is running, or the previous updater
	 * thread is still alive, so only one check runs at a time. The manualCheck argument is passed
	 * to the updater.
	 */
	public final void checkForUpdates(boolean manualCheck){
		if(this.launchScheduled || this.installing){
			return;
		}
		if(this.updateThread != null && this.updateThread.isAlive()){
			return;
		}
		this.readyToProceed = false;
		this.installFailed = false;
		this.showOnly(this.progressPanel);
		this.progressBar.setProgress(0.0f);
		this.leftLabel.setText("Verificando atualizações");
		this.centerLabel.setText("");
		this.rightLabel.setText("");
		int currentVersionCode = 0;
		try{
			currentVersionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
		} catch (Exception ignored){}
		// A URL in update_dev.txt goes first, then each "manifestos" entry from launcher.json that
		// starts with http. Entries without that prefix are skipped.
		List<String> roots = new ArrayList<String>();
		try{
			File devFile = new File(this.getFilesDir(), "update_dev.txt");
			try(InputStream in = new FileInputStream(devFile)){
				byte[] buf = new byte[512];
				// A single read of at most 512 bytes, so only that much of the dev file is used.
				int n = in.read(buf);
				String dev = (n > 0) ? new String(buf, 0, n, StandardCharsets.UTF_8).trim() : "";
				if(dev.startsWith("http")){
					roots.add(dev);
				}
			}
		} catch (Exception ignored){}
		JSONArray rootsArr = this.config.optJSONArray("manifestos");
		if(rootsArr != null){
			for(int i = 0; i < rootsArr.length(); ++i){
				String url = rootsArr.optString(i, "").trim();
				if(url.startsWith("http")){
					roots.add(url);
				}
			}
		}
		this.updateTask = new LauncherUpdater(this, roots, manualCheck, currentVersionCode, this);
		// Copied before the thread starts so the updater sees it from the beginning.
		this.updateTask.skipApkUpdate = this.skipApkUpdate;
		String apkUrlFromDev = "";
		try{
			// An http URL in apk_dev.txt wins. Otherwise the "apk" config value is used if it
			// starts with http. A missing file ends in the same fallback through the catch, and
			// anything else gives "".
			try(InputStream in = new FileInputStream(new File(this.getFilesDir(), "apk_dev.txt"))){
				byte[] buf = new byte[512];
				int n = in.read(buf);
				apkUrlFromDev = (n > 0) ? new String(buf, 0, n, StandardCharsets.UTF_8).trim() : "";
				if(!apkUrlFromDev.startsWith("http")){
					apkUrlFromDev = this.config.optString("apk", "").trim();
					if(!apkUrlFromDev.startsWith("http")){
						apkUrlFromDev = "";
					}
				}
			}
		} catch (Exception ignored){
			apkUrlFromDev = this.config.optString("apk", "").trim();
			if(!apkUrlFromDev.startsWith("http")){
				apkUrlFromDev = "";
			}
		}
		this.updateTask.apkUrl = apkUrlFromDev.trim();
		this.updateThread = new Thread(this.updateTask, "mu-updater");
		this.updateThread.start();
	}

	public final TextView createLabel(String text, float size, int color){
		TextView label = new TextView(this);
		label.setText(text);
		// The size is in pixels, scaled by the display. Example: 2.35 with scale 10.8 gives 25.38
		// px.
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * this.scale);
		label.setTextColor(color);
		label.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
		label.setIncludeFontPadding(false);
		label.setSingleLine(true);
		label.setEllipsize(TextUtils.TruncateAt.END);
		return label;
	}
}
