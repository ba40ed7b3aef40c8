/*
 * Lets the user load an image, preview it, choose a region and set it as the lock-screen
 * wallpaper. Images arrive from share and attach intents, the document picker, an app-shortcut
 * action or drag and drop, and each of these routes goes through setWallpaperFromUri. That method
 * checks read access, asking for the storage permission when needed, and then loads a
 * preview-sized bitmap with ImageLoadTask once the preview is laid out. SetWallpaperTask then
 * decodes the full image, maps the selection from preview to bitmap coordinates, crops it with
 * RenderScript and sets it through WallpaperManager. When WallpaperBitmaps reports that the
 * wallpaper cannot be set directly, the Uri is handed to a service instead. The fields dialog,
 * progressDialog and dialogType are shared by showDialog, dismissDialog and the instance-state
 * callbacks, which rebuild some dialogs after a rotation.
 */
package com.obrinor.lockscreenwallpaper;

import static com.obrinor.lockscreenwallpaper.AnalyticsApplication.logException;
import static com.obrinor.lockscreenwallpaper.AnalyticsApplication.logMessage;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ClipDescription;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.renderscript.Allocation;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.obrinor.lockscreenwallpaper.free.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.EnumSet;

/**
 * Abstract base screen: subclasses must supply getInviteUrl and can override canSetWallpaper,
 * onWallpaperLimitReached and the button hooks. It receives drops on the preview and the end of a
 * selection on the crop view.
 */
@SuppressLint("Registered")
public abstract class LockScreenWallpaperActivity extends AppCompatActivity implements View.OnDragListener, CropImageView.OnSelectionListener {
	
	/**
	 * Bundle key for the flag that says whether a dialog should be shown again after recreation.
	 */
	private static final String DIALOG_KEY = "DialogPreferenceKey";
	/**
	 * Bundle key for the DialogType that was showing; it is read only when the flag above is true.
	 */
	private static final String DIALOG_TYPE_KEY = "DialogTypeKey";
	
	/**
	 * Request codes that tell apart the results arriving in onActivityResult (42, 2, 3) and
	 * onRequestPermissionsResult (5).
	 */
	private final static int REQUEST_CODE_IMAGE_PICK = 42;
	private final static int REQUEST_CODE_INVITATION = 2;
	private final static int REQUEST_CODE_PERMISSION_READ_STORAGE = 5;
	private final static int REQUEST_PLAY_SERVICES_RESOLUTION = 3;
	
	private Button dismissButton;
	/**
	 * Uri waiting on the storage permission: requestStoragePermission sets it just before the
	 * system prompt, and onRequestPermissionsResult retries it once access is granted.
	 */
	private Uri pendingUri;
	private Button setButton;
	/**
	 * Uri of the image that ImageLoadTask last loaded into the preview. It stays null while the
	 * preview shows the previously saved wallpaper, and SetWallpaperTask treats null as a request
	 * to reload that wallpaper.
	 */
	private Uri imageUri;
	protected AnalyticsApplication wallpaperApp;
	/**
	 * At most one set task is kept: a new press cancels the running one, and the task clears this
	 * field when it finishes.
	 */
	private SetWallpaperTask setWallpaperTask;
	/**
	 * At most one load task is kept; startImageLoad cancels an older one before starting a new
	 * one.
	 */
	private ImageLoadTask imageLoadTask;
	/**
	 * Its tag holds Boolean.TRUE while no image is shown and Boolean.FALSE once an image or the
	 * previous wallpaper has been placed in it.
	 */
	private ImageView previewView;
	/**
	 * Holds the last alert dialog built by showDialog; progress dialogs are kept in the next field
	 * instead.
	 */
	private AlertDialog dialog;
	private ProgressDialog progressDialog;
	/**
	 * Type passed to the last showDialog call; dismissDialog resets it to null.
	 */
	private DialogType dialogType;
	/**
	 * Created at the end of onCreate and destroyed in onDestroy; cropBitmap uses it from the set
	 * task's background thread.
	 */
	private RenderScript renderScript;
	
	/**
	 * Dialog kinds that showDialog can build. Only four of them are rebuilt after a configuration
	 * change.
	 */
	private enum DialogType {
		GOOGLE_SIGN_IN_WARNING_DIALOG,
		GOOGLE_CONTACTS_DIALOG,
		NOTIFICATIONS_BLOCKED_DIALOG,
		SET_WALLPAPER_PENDING_DIALOG,
		READ_EXTERNAL_STORAGE_NEEDED_DIALOG,
		PERMISSION_SETTINGS_REDIRECT_DIALOG,
		PROCESSING_IMAGE_DIALOG
	}
	
	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		boolean showDialog = false;
		// Dialog state is written only while the activity is recreated for a configuration change,
		// such as a rotation. In every other case nothing is stored, and onRestoreInstanceState
		// reads its default of false. Both dialogs are dismissed and dropped here so no window
		// stays attached to this activity.
		if (isChangingConfigurations()) {
			if (dialog != null && dialog.isShowing()) {
				showDialog = true;
			} else if (progressDialog != null && progressDialog.isShowing()) {
				showDialog = true;
			}
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			// Only a dialog that its type alone rebuilds is shown again: a progress dialog would
			// stay up, since only this instance's task dismisses it, and the storage dialog needs
			// its Uri.
			bundle.putBoolean(DIALOG_KEY, showDialog && EnumSet.of(DialogType.GOOGLE_SIGN_IN_WARNING_DIALOG,
					DialogType.GOOGLE_CONTACTS_DIALOG, DialogType.NOTIFICATIONS_BLOCKED_DIALOG,
					DialogType.PERMISSION_SETTINGS_REDIRECT_DIALOG).contains(dialogType));
			// The type is written even when the flag is false; onRestoreInstanceState reads it
			// only when the flag is true.
			bundle.putSerializable(DIALOG_TYPE_KEY, dialogType);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
		
		// Re-enable dialog display, if dismissed earlier
		boolean showDialog = bundle.getBoolean(DIALOG_KEY, false);
		if (showDialog) {
			// Non-null whenever the flag is true, because EnumSet.contains(null) returns false, so
			// a null type always saves the flag as false.
			DialogType dialogType = (DialogType) bundle.getSerializable(DIALOG_TYPE_KEY);
			assert dialogType != null;
			// Rebuilds a fresh dialog for this new instance, which also stores the type in
			// dialogType again.
			showDialog(dialogType);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.N)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView, so the inflated views use it.
		setTheme(R.style.AppTheme);
		logMessage("Activity created [" + this + "]");
		super.onCreate(savedInstanceState);
		
		wallpaperApp = (AnalyticsApplication) getApplication();
		
		setContentView(R.layout.activity_launcher);
		
		previewView = findViewById(R.id.wallpaper_preview);
		// TRUE marks the preview as empty, which makes onSetLockScreenWallpaper ask the user to
		// pick an image.
		previewView.setTag(Boolean.TRUE);
		previewView.setSelectionListener(this);
		// Drops are accepted only where this flag holds, because onDrag calls
		// requestDragAndDropPermissions, which was added in Android 7.0 (API 24).
		if (WallpaperBitmaps.isNougatOrLater) {
			previewView.setOnDragListener(this);
		}
		
		setButton = findViewById(R.id.set_wallpaper_button);
		dismissButton = findViewById(R.id.dismiss_button);
		
		// Decides the starting state of the two buttons: Dismiss is enabled when a wallpaper is
		// active and Set when none is.
		boolean serviceRunning = LockWallpaperService.isRunning;
		// The saved wallpaper is shown only when the intent did not already supply an image. The
		// shortcut action returns false here, so the picker opens over the old preview.
		if (!handleLaunchIntent(getIntent())){
			// Show previous wallpaper as preview if present
			FileInputStream wallpaperStream = WallpaperBitmaps.openWallpaperStream(this, false);
			
			if(wallpaperStream != null){
				// When a saved wallpaper exists, the button state follows whether this device sets
				// the lock wallpaper directly, instead of following the service flag.
				serviceRunning = WallpaperBitmaps.isWallpaperSettable(this);
				showPreviewWhenReady(wallpaperStream);
			}
			logMessage("Previous Wallpaper Found [" + (wallpaperStream != null) + "]");
		}
		// The two buttons always start in opposite states.
		setDismissButtonEnabled(serviceRunning);
		setSetButtonEnabled(!serviceRunning);
		renderScript = RenderScript.create(this);
	}
	
	
	/**
	 * Handles a share or shortcut intent sent to an instance that is already running. setIntent
	 * makes getIntent return this latest intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleLaunchIntent(intent);
		setIntent(intent);
	}
	
	private boolean handleLaunchIntent(Intent intent){
		logMessage("handleLaunchIntent Intent [" + intent + "]");
		boolean intentHandled = false;
		String action = intent.getAction();
		if (action != null) {
			switch (action) {
				case Intent.ACTION_SEND:
					String type = intent.getType();
					if (type != null && type.startsWith("image/")) {
						Uri wallpaperUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
						setWallpaperFromUri(wallpaperUri);
						wallpaperApp.trackAction("Share Wallpaper - Send");
						
						// A missing read-grant flag is only logged and tracked;
						// setWallpaperFromUri still runs its own permission check on the Uri.
						if ((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != Intent.FLAG_GRANT_READ_URI_PERMISSION) {
							logMessage("FLAG_GRANT_READ_URI_PERMISSION not available for [" + wallpaperUri + "]");
							wallpaperApp.trackAction("Send - Read Permission Error");
						}
						intentHandled = true;
					}
					break;
				case Intent.ACTION_ATTACH_DATA:
					type = intent.getType();
					if (type != null && type.startsWith("image/")) {
						setWallpaperFromUri(intent.getData());
						wallpaperApp.trackAction("Share Wallpaper - Attach");
						
						if ((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != Intent.FLAG_GRANT_READ_URI_PERMISSION) {
							wallpaperApp.trackAction("Attach Data - Read Permission Error");
						}
						intentHandled = true;
					}
					break;
				// Custom shortcut action that opens the picker once the preview is laid out. It
				// returns false so onCreate still loads the previous wallpaper.
				case "com.example.lockscreenwallpaper.PICK_IMAGE":
					wallpaperApp.trackAction("App Shortcut - Pick Image");
					pickImageWhenReady();
					intentHandled = false;
					break;
				default:
					intentHandled = false;
			}
		}
		return intentHandled;
	}
	
	@Override
	protected void onPause() {
		logMessage("Activity paused [" + this + "]");
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		logMessage("Activity resumed [" + this + "]");
		super.onResume();
		wallpaperApp.trackScreen("Lock Screen Wallpaper Activity");
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Drops the bitmap that WallpaperBitmaps keeps in a shared static field, after super has
		// handled the back press.
		WallpaperBitmaps.cachedBitmap = new SoftReference<>(null);
		
		wallpaperApp.trackAction("Back press to finish Activity");
		logMessage("onBackPressed [" + this + "]");
	}
	
	@Override
	protected void onDestroy() {
		logMessage("Activity destroyed [" + this + "]");
		super.onDestroy();
		// Detaches this activity from the preview's selection callbacks before the RenderScript
		// context is released.
		previewView.clearSelectionListener();
		renderScript.destroy();
	}
	
	/**
	 * Hook that lets a subclass limit setting; the base always allows it. When it returns false,
	 * the set press goes to onWallpaperLimitReached.
	 */
	protected boolean canSetWallpaper(){
		return true;
	}
	
	/**
	 * Called by the crop view when the user finishes a selection, so a new region can be applied
	 * even after a set.
	 */
	@Override
	public void onSelectionFinished() {
		enableSetButton();
	}
	
	@TargetApi(Build.VERSION_CODES.N)
	public void onSetLockScreenWallpaper(View view){
		logMessage("onSetLockScreenWallpaper");
		if(canSetWallpaper()){
			logMessage("onSetLockScreenWallpaper URI [" + imageUri + "] Image TAG [" + previewView.getTag() + "]");
			
			// An empty preview with no Uri is rejected. With the tag FALSE and a null Uri, the
			// previous wallpaper is set again instead.
			if (imageUri == null && (Boolean) previewView.getTag()){
				Toast.makeText(this, R.string.pick_an_image, Toast.LENGTH_SHORT).show();
			} else if (WallpaperBitmaps.isWallpaperSettable(this)) {
				Rect selectedRect = previewView.getSelectedRect();
				// A null rect means no selection and the whole image is used; an empty rect, for
				// example 0 px wide, is rejected.
				if (selectedRect != null && selectedRect.isEmpty()) {
					Toast.makeText(this, R.string.pick_a_valid_selection, Toast.LENGTH_SHORT).show();
				} else {
					if (setWallpaperTask != null) {
						setWallpaperTask.cancel(true);
					}
					setWallpaperTask = new SetWallpaperTask(imageUri, selectedRect, previewView.getEntireRect());
					setWallpaperTask.execute();
					// The buttons change right away, before the background task reports success or
					// failure.
					updateButtonsAfterSet();
				}
			} else if(NotificationManagerCompat.from(this).areNotificationsEnabled()) {
				// A running service gets the new Uri by local broadcast; otherwise LockService is
				// started with it. The Uri may be null when the preview shows the saved wallpaper.
				if(LockWallpaperService.isRunning) {
					Intent updateIntent = new Intent(getPackageName() + ".update_wallpaper");
					updateIntent.putExtra("URI", imageUri);
					LocalBroadcastManager.getInstance(this).sendBroadcast(updateIntent);
					wallpaperApp.trackAction("Wallpaper Update");
				} else {
					Intent backupIntent = new Intent(this, LockService.class);
					backupIntent.putExtra("URI", imageUri);
					startService(backupIntent);
					wallpaperApp.trackAction("Wallpaper Set");
				}
				updateButtonsAfterSet();
			} else {
				showDialog(DialogType.NOTIFICATIONS_BLOCKED_DIALOG);
			}
		} else {
			onWallpaperLimitReached();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.N)
	public void onDismissLockScreenWallpaper(View view){
		logMessage("onDismissLockScreenWallpaper [" + this + "]");
		if(WallpaperBitmaps.isWallpaperSettable(this)){
			try {
				WallpaperManager.getInstance(this).clear(WallpaperManager.FLAG_LOCK);
				// Hide selection
				previewView.hideSelection();
				onWallpaperCleared();
			} catch (IOException e) {
				Toast.makeText(this, R.string.unable_to_clear_wallpaper, Toast.LENGTH_SHORT).show();
			}
		} else if(LockWallpaperService.isRunning) {
			Intent clearIntent = new Intent(getPackageName() + ".ClearWallpaperIntentAction");
			LocalBroadcastManager.getInstance(this).sendBroadcast(clearIntent);
			onWallpaperCleared();
		}
	}
	
	public void onPickImage(View view) {
		logMessage("onPickImage");
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		try {
			startActivityForResult(intent, REQUEST_CODE_IMAGE_PICK);
			// The pick is tracked only after an activity has accepted the intent.
			wallpaperApp.trackAction("Pick Wallpaper Image");
		} catch (ActivityNotFoundException anfe) {
			Toast.makeText(this, R.string.image_pick_not_supported, Toast.LENGTH_SHORT).show();
			logException(anfe);
		}
	}
	
	/**
	 * Tries the market: scheme first and falls back to the web store page when no app handles it.
	 */
	public void onRateAppRequest(View view) {
		wallpaperApp.trackAction("Rate App Clicked");
		try {
			Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
			Intent rateApp = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(rateApp);
			
		} catch (ActivityNotFoundException anfe) {
			Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + this.getPackageName());
			Intent rateApp = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(rateApp);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		switch (requestCode) {
			case REQUEST_CODE_IMAGE_PICK:
				switch (resultCode){
					case RESULT_OK:
						if (imageReturnedIntent != null) {
							logMessage("Intent for wallpaper selection [" + imageReturnedIntent + "]");
							setWallpaperFromUri(imageReturnedIntent.getData());
							// A missing read grant is only tracked; setWallpaperFromUri decides
							// whether access is present.
							if((imageReturnedIntent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != Intent.FLAG_GRANT_READ_URI_PERMISSION) {
								wallpaperApp.trackAction("Pick - Read Permission Error");
							}
						}
						break;
					case RESULT_CANCELED:
						wallpaperApp.trackAction("Image Pick Canceled");
						break;
					default:
						wallpaperApp.trackActionWithValue("Image Pick Failed", resultCode);
				}
				break;
			case REQUEST_CODE_INVITATION:
				switch (resultCode){
					case RESULT_OK:
						String[] ids = AppInviteInvitation.getInvitationIds(resultCode, imageReturnedIntent);
						// Counts the invitations sent, using 0 when no ids come back.
						wallpaperApp.trackActionWithValue("App Invite Sent", ids != null ? ids.length : 0);
						break;
					case RESULT_CANCELED:
						wallpaperApp.trackAction("App Invite Canceled");
						break;
					// This result code shows the sign-in warning, whose Retry button starts the
					// invite again.
					case 202:
						wallpaperApp.trackAction("App Invite, Google Account Needed");
						showDialog(DialogType.GOOGLE_SIGN_IN_WARNING_DIALOG);
						break;
					default:
						wallpaperApp.trackActionWithValue("App Invite Failed", resultCode);
						Toast.makeText(this, R.string.invite_failed, Toast.LENGTH_SHORT).show();
						logException(new Exception("Non-Fatal: App Invite Failed resultCode [" + resultCode + "]"));
				}
				break;
			case REQUEST_PLAY_SERVICES_RESOLUTION:
				switch (resultCode) {
					case RESULT_OK:
						wallpaperApp.trackAction("Google Play Services Error Fixed");
						break;
					case RESULT_CANCELED:
						wallpaperApp.trackAction("Google Play Services Error Canceled");
						break;
					default:
						wallpaperApp.trackActionWithValue("Google Play Services Error Failed", resultCode);
				}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode == REQUEST_CODE_PERMISSION_READ_STORAGE) {
			// Permission has been granted.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				logMessage("URI for permission grant [" + pendingUri + "]");
				wallpaperApp.trackAction("Stroage access - granted");
				setWallpaperFromUri(pendingUri);
			} else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)){
				wallpaperApp.trackAction("Stroage access - denied");
				Toast.makeText(this, R.string.permission_failure, Toast.LENGTH_SHORT).show();
			} else {
				wallpaperApp.trackAction("Stroage access - denied forever");
				showDialog(DialogType.PERMISSION_SETTINGS_REDIRECT_DIALOG);
			}
		}
	}
	
	/**
	 * Builds a new dialog on every call and stores it in dialog or progressDialog, replacing the
	 * old reference without dismissing it. params[0] must be a Uri for
	 * READ_EXTERNAL_STORAGE_NEEDED_DIALOG and is ignored for the other kinds.
	 */
	protected void showDialog(DialogType type, Object... params) {
		logMessage("showDialog for type [" + type + "]");
		switch (type) {
			case GOOGLE_CONTACTS_DIALOG:
				dialog = buildContactsWarningDialog();
				dialog.show();
				break;
			case GOOGLE_SIGN_IN_WARNING_DIALOG:
				dialog = buildSignInWarningDialog();
				dialog.show();
				break;
			case NOTIFICATIONS_BLOCKED_DIALOG:
				dialog = buildNotificationsBlockedDialog();
				dialog.show();
				break;
			case SET_WALLPAPER_PENDING_DIALOG:
				progressDialog = buildWallpaperPendingDialog();
				progressDialog.show();
				break;
			case PROCESSING_IMAGE_DIALOG:
				progressDialog = buildProcessingDialog();
				progressDialog.show();
				break;
			case READ_EXTERNAL_STORAGE_NEEDED_DIALOG:
				dialog = buildReadStorageDialog((Uri) params[0]);
				dialog.show();
				break;
			case PERMISSION_SETTINGS_REDIRECT_DIALOG:
				dialog = buildPermissionSettingsDialog();
				dialog.show();
				break;
		}
		dialogType = type;
	}
	
	/**
	 * Closes the dialog of the given kind only if it is showing, and then drops the reference.
	 * dialogType is cleared in every case.
	 */
	private void dismissDialog(DialogType type) {
		logMessage("dismissDialog for type [" + type + "]");
		switch (type) {
			case GOOGLE_CONTACTS_DIALOG:
			case GOOGLE_SIGN_IN_WARNING_DIALOG:
			case NOTIFICATIONS_BLOCKED_DIALOG:
			case READ_EXTERNAL_STORAGE_NEEDED_DIALOG:
			case PERMISSION_SETTINGS_REDIRECT_DIALOG:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
					dialog = null;
				}
				break;
			case SET_WALLPAPER_PENDING_DIALOG:
			case PROCESSING_IMAGE_DIALOG:
				if (progressDialog != null && progressDialog.isShowing()) {
					// Dismissing can throw IllegalArgumentException when the dialog's window is no
					// longer attached; the error is logged and the reference is still cleared.
					try{
						progressDialog.dismiss();
					} catch (IllegalArgumentException iae){
						logException(iae);
					}
					progressDialog = null;
				}
				break;
		}
		dialogType = null;
	}
	
	/**
	 * Non-cancelable: the user must choose Settings or Cancel.
	 */
	private AlertDialog buildNotificationsBlockedDialog() {
		logMessage("buildNotificationsBlockedDialog");
		return new AlertDialog.Builder(this)
				.setTitle(R.string.notification_blocked)
				.setMessage(R.string.notification_blocked_detailed_message)
				.setPositiveButton(R.string.settings, this::onNotificationBlockedSettings)
				.setNegativeButton(R.string.cancel, this::onNotificationBlockedCancel)
				.setCancelable(false)
				.create();
	}
	
	/**
	 * Opens the general system settings, shows a toast if none exist, and then closes the dialog.
	 */
	private void onNotificationBlockedSettings(DialogInterface dialog, int which) {
		try {
			Intent intent = new Intent(Settings.ACTION_SETTINGS);
			startActivity(intent);
		} catch (ActivityNotFoundException anfe) {
			Toast.makeText(this, R.string.unable_to_find_settings_app, Toast.LENGTH_SHORT).show();
		}
		dialog.dismiss();
		wallpaperApp.trackAction("Notification Unblock Ok");
	}
	
	private void onNotificationBlockedCancel(DialogInterface dialog, int which) {
		wallpaperApp.trackAction("Notification Unblock Cancel");
	}
	
	/**
	 * The lambda keeps the Uri, so Retry asks for permission again for the same image.
	 */
	private AlertDialog buildReadStorageDialog(Uri uri) {
		logMessage("buildReadExternalStorageNeededDialog");
		return new AlertDialog.Builder(this)
				.setTitle(R.string.permission_needed)
				.setMessage(R.string.permission_rationale)
				.setCancelable(true)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.retry, (dialog, which) -> retryReadStorage(uri, dialog, which))
				.create();
	}
	
	/**
	 * Passes showRationale false, so this dialog is not shown again and the system prompt follows.
	 */
	private void retryReadStorage(Uri uri, DialogInterface dialog, int which) {
		requestStoragePermission(false, uri);
	}
	
	/**
	 * Shown after a permanent denial; its positive button opens the app's settings page.
	 */
	private AlertDialog buildPermissionSettingsDialog() {
		logMessage("buildPermissionSettingsRedirectDialog");
		return new AlertDialog.Builder(this)
				.setTitle(R.string.permission_needed)
				.setMessage(R.string.permission_settings_redirect)
				.setCancelable(true)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.settings, this::onPermissionSettingsOk)
				.create();
	}
	
	private void onPermissionSettingsOk(DialogInterface dialog, int which) {
		openAppSettings();
	}
	
	/**
	 * Non-cancelable spinner that only dismissDialog closes, when the set task finishes.
	 */
	private ProgressDialog buildWallpaperPendingDialog() {
		logMessage("buildWallpaperSetPendingDialog");
		ProgressDialog progressDialog = new ProgressDialog(this, ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.please_wait));
		progressDialog.setCancelable(false);
		return progressDialog;
	}
	
	/**
	 * Same spinner used while ImageLoadTask decodes the preview.
	 */
	private ProgressDialog buildProcessingDialog() {
		logMessage("buildImageProcessingDialog");
		ProgressDialog progressDialog = new ProgressDialog(this, ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.please_wait));
		progressDialog.setCancelable(false);
		return progressDialog;
	}
	
	/**
	 * Pairs the enabled state with the accent colour and the disabled state with grey text.
	 */
	private void setDismissButtonEnabled(boolean enabled) {
		int color = enabled ? ContextCompat.getColor(this, R.color.colorAccent) : ContextCompat.getColor(this, android.R.color.darker_gray);
		dismissButton.setEnabled(enabled);
		dismissButton.setTextColor(color);
	}
	
	private void setSetButtonEnabled(boolean enabled) {
		int color = enabled ? ContextCompat.getColor(this, R.color.colorAccent) : ContextCompat.getColor(this, android.R.color.darker_gray);
		setButton.setEnabled(enabled);
		setButton.setTextColor(color);
	}
	
	/**
	 * Protected hook: after a set starts, only Dismiss is enabled.
	 */
	protected void updateButtonsAfterSet() {
		setDismissButtonEnabled(true);
		setSetButtonEnabled(false);
	}

	protected void onWallpaperLimitReached(){
		wallpaperApp.trackAction("Wallpaper Limit Reached");
	}

	protected void enableSetButton() {
		setSetButtonEnabled(true);
	}
	
	/**
	 * Reverse of updateButtonsAfterSet: only Set is enabled again.
	 */
	protected void onWallpaperCleared() {
		Toast.makeText(this, R.string.lock_screen_wallpaper_cleared, Toast.LENGTH_SHORT).show();
		setDismissButtonEnabled(false);
		setSetButtonEnabled(true);
		logMessage("onWallpaperCleared");
	}
	
	/**
	 * A null Uri is ignored. With read access the preview loads. Without it, API 23 and later asks
	 * for the permission; below that, nothing further happens.
	 */
	private void setWallpaperFromUri(Uri uri) {
		if (uri != null) {
			if (WallpaperBitmaps.hasUriReadPermission(this, uri)) {
				showPreviewFromUriWhenReady(uri);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				requestStoragePermission(true, uri);
			}
		}
	}
	
	/**
	 * Runs showPreview now if the preview is laid out; otherwise it waits for the first global
	 * layout and removes the listener, so it runs only once.
	 */
	private void showPreviewWhenReady(final FileInputStream stream) {
		if(ViewCompat.isLaidOut(previewView)){
			showPreview(stream);
		} else {
			previewView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					showPreview(stream);
					previewView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});
		}
	}
	
	/**
	 * Waits for layout because ImageLoadTask reads the preview's width and height to size the
	 * decode.
	 */
	private void showPreviewFromUriWhenReady(final Uri uri) {
		if(ViewCompat.isLaidOut(previewView)){
			startImageLoad(uri);
		} else {
			previewView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					startImageLoad(uri);
					previewView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});
		}
	}
	
	/**
	 * Defers the picker until layout, on the same one-shot listener pattern, for the shortcut
	 * launch path.
	 */
	private void pickImageWhenReady() {
		if(ViewCompat.isLaidOut(previewView)){
			onPickImage(null);
		} else {
			previewView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					onPickImage(null);
					previewView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});
		}
	}
	
	/**
	 * Fills the preview from the saved file and marks it non-empty while imageUri stays null.
	 * Errors on close are ignored.
	 */
	private void showPreview(FileInputStream stream) {
		previewView.setImageBitmap(stream);
		previewView.setTag(Boolean.FALSE);
		try {
			stream.close();
		} catch (IOException ignore) {
		}
	}
	
	/**
	 * The old task's spinner is dismissed here because a cancelled AsyncTask calls onCancelled
	 * instead of onPostExecute, so onImageLoaded would never close it.
	 */
	private void startImageLoad(Uri uri) {
		if (imageLoadTask != null) {
			imageLoadTask.cancel(true);
			dismissDialog(DialogType.PROCESSING_IMAGE_DIALOG);
		}
		imageLoadTask = new ImageLoadTask(uri);
		imageLoadTask.execute();
	}
	
	/**
	 * Opens the details page for a fixed package Uri, and the general app list when no activity
	 * handles that.
	 */
	private void openAppSettings() {
		try {
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.parse("package:com.example.lockscreenwallpaper.free"));
			startActivity(intent);
		} catch (ActivityNotFoundException anfe) {
			Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
			startActivity(intent);
		}
	}
	
	/**
	 * showRationale is true on the first attempt and false from the Retry button. When the
	 * permission is already granted, nothing happens.
	 */
	private void requestStoragePermission(boolean showRationale, Uri uri) {
		// Only act when the permission is not granted yet
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			wallpaperApp.trackAction("Stroage access - needed");
			if (showRationale && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				wallpaperApp.trackAction("Stroage access - rationale shown");
				showDialog(DialogType.READ_EXTERNAL_STORAGE_NEEDED_DIALOG, uri);
			} else {
				// Pass URI on to permission grant callback
				pendingUri = uri;
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
						REQUEST_CODE_PERMISSION_READ_STORAGE);
			}
		}
	}
	
	@Override
	public boolean onDrag(View v, DragEvent event) {
		final int action = event.getAction();
		boolean eventConsumed = true;
		switch (action) {
			case DragEvent.ACTION_DROP:
				ClipDescription clipDescription = event.getClipDescription();
				boolean supportedMimeType = clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_URILIST);
				if (!supportedMimeType) {
					for (int i = 0; i < clipDescription.getMimeTypeCount(); i++) {
						String mimeType = clipDescription.getMimeType(i);
						if (mimeType.startsWith("image/")) {
							supportedMimeType = true;
							break;
						}
					}
				}
				if (supportedMimeType) {
					// Grants this activity access to the dropped content URIs for this event
					// before the resolver is queried.
					requestDragAndDropPermissions(event);
					// Only the first clip item is used. If the resolver does not report an image
					// type, the drop is consumed but ignored.
					Uri uri = event.getClipData().getItemAt(0).getUri();
					String mimeType = getContentResolver().getType(uri);
					if (mimeType != null && mimeType.startsWith("image/")) {
						logMessage("URI for image drag & drop [" + uri + "]");
						setWallpaperFromUri(uri);
						wallpaperApp.trackAction("Share Wallpaper - Drag & Drop");
					}
				} else {
					eventConsumed = false;
					Toast.makeText(this, R.string.clip_data_not_supported, Toast.LENGTH_SHORT).show();
				}
		}
		return eventConsumed;
	}
	
	/**
	 * Deep-link URL that each subclass attaches to invitations.
	 */
	protected abstract String getInviteUrl();
	
	/**
	 * Needs Play Services; otherwise it shows a toast, and for a resolvable problem
	 * isPlayServicesAvailable has already shown the system dialog.
	 */
	public void onInviteRequest(View view) {
		if (isPlayServicesAvailable()) {
			StringBuilder message = new StringBuilder();
			message.append(getString(R.string.invite_detailed_message));
			// Keeps at most 99 characters: a 150-character message keeps its first 99, and a
			// 40-character one is unchanged.
			message = new StringBuilder(message.substring(0, Math.min(message.length(), 99)));
			
			startActivityForResult(new AppInviteInvitation.IntentBuilder(getString(R.string.invite_title))
					.setMessage(message)
					.setDeepLink(Uri.parse(getInviteUrl()))
					.setGoogleAnalyticsTrackingId(getString(R.string.ga_trackingId))
					.setEmailSubject(getString(R.string.app_name))
					.setEmailHtmlContent("<html><body>" +
							"<p> Click <a href=\"%%APPINVITE_LINK_PLACEHOLDER%%\">here</a> to install </p>" +
							"<img src=\"https://lh3.googleusercontent.com/pjYvnjg5-G9EQTMCzpm_3qM3w6OZBfCOIx6c84-opSyTHfMSznlG7rNhH9OM3LJkLqg=w1249-h942-rw\" width=390 height=420>" +
							"</body></html>")
					.build(), REQUEST_CODE_INVITATION);
		} else {
			Toast.makeText(this, R.string.google_play_services_needed, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Any result other than SUCCESS returns false. Only resolvable errors show the Play Services
	 * dialog, whose result comes back under REQUEST_PLAY_SERVICES_RESOLUTION.
	 */
	private boolean isPlayServicesAvailable() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (apiAvailability.isUserResolvableError(resultCode)) {
				apiAvailability.getErrorDialog(this, resultCode, REQUEST_PLAY_SERVICES_RESOLUTION).show();
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Non-cancelable warning whose Retry starts the invite flow again.
	 */
	private AlertDialog buildContactsWarningDialog() {
		logMessage("buildContactsWarningDialog");
		return new AlertDialog.Builder(this)
				.setTitle(R.string.are_you_sure)
				.setMessage(R.string.google_contacts_detailed_message)
				.setPositiveButton(R.string.retry, this::onContactsWarningRetry)
				.setNegativeButton(R.string.cancel, this::onContactsWarningCancel)
				.setCancelable(false)
				.create();
	}
	
	/**
	 * Starts the invite again before closing the dialog.
	 */
	private void onContactsWarningRetry(DialogInterface dialog, int which) {
		onInviteRequest(null);
		dialog.dismiss();
		wallpaperApp.trackAction("App Invite Warning Contacts Retry");
	}
	
	private void onContactsWarningCancel(DialogInterface dialog, int which) {
		wallpaperApp.trackAction("App Invite Warning Contacts Cancel");
	}
	
	/**
	 * Shown for the invite result handled in onActivityResult; Retry starts the invite flow again.
	 */
	private AlertDialog buildSignInWarningDialog() {
		logMessage("buildGoogleSigninInviteWarningDialog");
		return new AlertDialog.Builder(this)
				.setTitle(R.string.are_you_sure)
				.setMessage(R.string.google_sign_in_detailed_message)
				.setPositiveButton(R.string.retry, this::onSignInWarningRetry)
				.setNegativeButton(R.string.cancel, this::onSignInWarningCancel)
				.setCancelable(false)
				.create();
	}
	
	/**
	 * Starts the invite again before closing the dialog.
	 */
	private void onSignInWarningRetry(DialogInterface dialog, int which) {
		onInviteRequest(null);
		dialog.dismiss();
		wallpaperApp.trackAction("App Invite Warning Sign in Retry");
	}
	
	private void onSignInWarningCancel(DialogInterface dialog, int which) {
		wallpaperApp.trackAction("App Invite Warning Sign in Cancel");
	}
	
	
	@SuppressLint("StaticFieldLeak")
	private final class SetWallpaperTask extends AsyncTask<Void, Void, Bitmap> {
		private final Uri uri;
		private final Rect selectedRect;
		private final Rect entireRect;
		private final Intent serviceIntent;
		
		SetWallpaperTask(Uri uri, Rect selectedRect, Rect entireRectangle) {
			this.uri = uri;
			this.selectedRect = selectedRect;
			this.entireRect = entireRectangle;
			serviceIntent = new Intent(LockScreenWallpaperActivity.this, LockNService.class);
			logMessage("SetWallpaperTaskN for URI [" + uri + "] and Selected Rect [" + selectedRect + "] Entire Rect [" + entireRect + "]");
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ContextCompat.startForegroundService(LockScreenWallpaperActivity.this, serviceIntent);
			showDialog(DialogType.SET_WALLPAPER_PENDING_DIALOG);
		}
		
		/**
		 * Returns the decoded, uncropped bitmap on success and null when decoding or setting
		 * fails. A null Uri reloads the previously saved wallpaper.
		 */
		protected Bitmap decodeAndSetWallpaper(Void... params) {
			Bitmap decodedBitmap = null;
			WallpaperManager manager = WallpaperManager.getInstance(wallpaperApp);
			try {
				if (uri != null) {
					decodedBitmap = WallpaperBitmaps.loadBitmapFromUri(LockScreenWallpaperActivity.this, uri, true);
				} else {
					decodedBitmap = WallpaperBitmaps.loadPreviousWallpaper(LockScreenWallpaperActivity.this);
				}
				logMessage(" Bitmap for URI [" + uri + "] and Selected Rect [" + selectedRect + "] is [" + decodedBitmap + "]");
				if (decodedBitmap != null) {
					Rect scaledRect = null;
					Bitmap croppedBitmap = decodedBitmap;
					if (selectedRect != null) {
						int height = decodedBitmap.getHeight();
						int width = decodedBitmap.getWidth();
						int entireHeight = entireRect.height();
						int entireWidth = entireRect.width();
						
						// Scales each edge from preview to bitmap pixels, multiplying before
						// dividing. For a 4000x3000 bitmap shown in an 800x600 rect, a selection
						// of (100,50)-(500,350) becomes (500,250)-(2500,1750).
						int left = selectedRect.left * width / entireWidth;
						int top = selectedRect.top * height / entireHeight;
						int bottom = selectedRect.bottom * height / entireHeight;
						int right = selectedRect.right * width / entireWidth;
						
						scaledRect = new Rect(left, top, right, bottom);
						logMessage("Selected Left [" + selectedRect.left + "], Right [" + selectedRect.right + "], Top [" + selectedRect.top + "], Bottom [" + selectedRect.bottom + "]");
						logMessage("Converted Left [" + scaledRect.left + "], Right [" + scaledRect.right + "], Top [" + scaledRect.top + "], Bottom [" + scaledRect.bottom + "]");
						logMessage("Bitmap Height [" + height + "], Width [" + width + "]");
						logMessage("Image Height [" + entireHeight + "], Width [" + entireWidth + "]");
						// Can return null; the rect is then passed to WallpaperManager, which
						// crops it itself.
						croppedBitmap = cropBitmap(decodedBitmap, left, right, top, bottom);
					}
					
					int wallpaperId;
					// scaledRect is non-null here: without a selection, croppedBitmap is the
					// decoded bitmap and never null.
					if (croppedBitmap == null) {
						// Cropping failed, let WallpaperManager crop by the scaled rect
						wallpaperId = manager.setBitmap(decodedBitmap, scaledRect, false, WallpaperManager.FLAG_LOCK);
					} else {
						// Already cropped
						wallpaperId = manager.setBitmap(croppedBitmap, null, false, WallpaperManager.FLAG_LOCK);
					}
					// non-zero (positive wallpaper ID) if the set succeeded, zero if it failed.
					if (wallpaperId == 0) {
						// Returning null makes onWallpaperSetResult show the failure toast.
						return null;
					}
				}
				
			} catch (IOException e) {
				logMessage("SetWallpaperTaskN - Unable to decode down sampled bitmap");
				logException(e);
				// The wallpaper was not set, so no success is reported and nothing is saved.
				decodedBitmap = null;
			}
			return decodedBitmap;
		}
		
		/**
		 * Runs on the UI thread. Only a new Uri is saved as the previous wallpaper, so resetting
		 * the saved one does not write it again. The service is stopped and the field cleared on
		 * both success and failure.
		 */
		protected void onWallpaperSetResult(Bitmap decodedBitmap) {
			dismissDialog(DialogType.SET_WALLPAPER_PENDING_DIALOG);
			if (decodedBitmap == null) {
				Toast.makeText(LockScreenWallpaperActivity.this, R.string.unable_to_set_wallpaper, Toast.LENGTH_SHORT).show();
			} else {
				if (uri != null) {
					new WallpaperBitmaps.SaveWallpaperTask(LockScreenWallpaperActivity.this, decodedBitmap, false).execute();
				}
				previewView.hideSelection();
				Toast.makeText(LockScreenWallpaperActivity.this, R.string.lock_screen_wallpaper_set, Toast.LENGTH_SHORT).show();
			}
			stopService(serviceIntent);
			setWallpaperTask = null;
		}
		
		@Override
		protected Bitmap doInBackground(Void... params) {
			return decodeAndSetWallpaper(params);
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			onWallpaperSetResult(bitmap);
		}
		
		/**
		 * Copies the region starting at (left, top) into a new bitmap of (right-left) x
		 * (bottom-top) pixels, so (500,250)-(2500,1750) gives 2000x1500. A null config, an
		 * out-of-memory error or a RenderScript error returns null, and the caller then falls back
		 * to the WallpaperManager crop.
		 */
		private Bitmap cropBitmap(Bitmap bitmap, int left, int right, int top, int bottom) {
			Bitmap.Config bitmapConfig = bitmap.getConfig();
			Bitmap croppedBitmap = null;
			if (bitmapConfig != null) {
				try {
					Allocation bitmapInAllocation = Allocation.createFromBitmap(renderScript, bitmap);
					Bitmap outputBitmap = Bitmap.createBitmap(right - left, bottom - top, bitmapConfig);
					Allocation bitmapOutAllocation = Allocation.createFromBitmap(renderScript, outputBitmap);
					final CropScript cropScript = new CropScript(renderScript);
					cropScript.setInputAllocation(bitmapInAllocation);
					cropScript.setOffsetX(left);
					cropScript.setOffsetY(top);
					cropScript.run(bitmapOutAllocation);
					bitmapOutAllocation.copyTo(outputBitmap);
					croppedBitmap = outputBitmap;
				} catch (OutOfMemoryError error) {
					System.gc();
					logException(error);
				} catch (RSRuntimeException rsre) {
					logException(rsre);
				}
			}
			return croppedBitmap;
		}
	}
	
	@SuppressLint("StaticFieldLeak")
	private final class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
		private final Uri uri;
		private int previewHeight;
		private int previewWidth;
		
		ImageLoadTask(Uri uri) {
			this.uri = uri;
		}
		
		@Override
		protected void onPreExecute() {
			previewHeight = previewView.getHeight();
			previewWidth = previewView.getWidth();
			showDialog(DialogType.PROCESSING_IMAGE_DIALOG);
		}
		
		protected Bitmap loadScaledBitmap(Void... params) {
			Bitmap bitmap;
			// A zero width or height, for a preview not measured yet, falls back to a full decode.
			if (previewHeight > 0 && previewWidth > 0) {
				bitmap = WallpaperBitmaps.decodeSampledBitmapFromUri(LockScreenWallpaperActivity.this, uri, previewWidth, previewHeight, false);
			} else {
				bitmap = WallpaperBitmaps.loadBitmapFromUri(LockScreenWallpaperActivity.this, uri, false);
			}
			return bitmap;
		}
		
		/**
		 * Runs on the UI thread. imageUri changes only on success, so a failed load keeps the
		 * earlier image ready to set.
		 */
		protected void onImageLoaded(Bitmap bitmap) {
			dismissDialog(DialogType.PROCESSING_IMAGE_DIALOG);
			imageLoadTask = null;
			if (bitmap == null) {
				Toast.makeText(LockScreenWallpaperActivity.this, R.string.unable_to_load_wallpaper, Toast.LENGTH_SHORT).show();
			} else {
				imageUri = uri;
				
				previewView.setImageBitmap((Bitmap) null);
				previewView.setImageBitmap(bitmap);
				previewView.setTag(Boolean.FALSE);
				
				// A new image can always be set, even after an earlier set disabled the button.
				enableSetButton();
			}
		}
		
		@Override
		protected Bitmap doInBackground(Void... params) {
			return loadScaledBitmap(params);
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			onImageLoaded(bitmap);
		}
	}
}
