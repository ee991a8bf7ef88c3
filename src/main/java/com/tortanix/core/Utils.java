/*
 * Static bridge between the game runtime and Android: it reports device facts (memory, locale, ID,
 * model), opens mail, store and browser intents, batches local notifications, and shows share,
 * gallery, Messenger and consent UI. Most calls go through the activity stored by setActivity, so
 * setActivity must run before anything that touches the activity. Notifications follow a
 * three-step order: beginScheduleNotification clears the batch, the add calls queue records, and
 * endScheduleNotification cancels the old alarms and schedules the queue. Asynchronous outcomes
 * come back through a UtilsListener, and Messenger results only arrive if the host activity
 * forwards onActivityResult here.
 */
package com.tortanix.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareMessengerGenericTemplateContent;
import com.facebook.share.model.ShareMessengerGenericTemplateElement;
import com.facebook.share.model.ShareMessengerURLActionButton;
import com.facebook.share.widget.MessageDialog;
import com.zentertain.unity.tortanix.R;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class Utils 
{
	public static final String NATIVE_CALL_HANDLER = "GameRuntime";
	static final String TAG = "Utils";
	
	/**
	 * Shared by all the static methods and null until setActivity runs; methods that use it then
	 * throw NullPointerException unless they catch it, as sendEmail and the notification methods
	 * do.
	 */
	private static Activity currentActivity;

	public static void setActivity(Activity activity) 
	{
		currentActivity = activity;
	}

	public static Activity getActivity() 
	{
		return currentActivity;
	}

    /**
     * Returns total RAM in whole megabytes, or 0 if it can't be read; on API 16 and up it asks
     * ActivityManager, below that it parses the first line of /proc/meminfo.
     */
    static long getTotalMemory(){ 
	    String memInfoPath = "/proc/meminfo";// system memory info file
	    String firstLine; 
	    String[] fields; 
	    long totalMemory = 0; 
	    int APIVersion = 0;
	    try{
	        APIVersion = Build.VERSION.SDK_INT;
	    }catch(NumberFormatException exception){

	    }
	    // Above 15 means API 16 or later, where MemoryInfo.totalMem is available.
	    if (APIVersion > 15){
	    	 ActivityManager actManager = (ActivityManager)currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
	    	    ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
	    	    actManager.getMemoryInfo(memInfo);
	    	    totalMemory = memInfo.totalMem;
	    }
	    else{
          FileReader fileReader = null;
          BufferedReader bufferedReader = null;
          try {  
              fileReader = new FileReader(memInfoPath);  
              bufferedReader = new BufferedReader(fileReader);  
              firstLine = bufferedReader.readLine();// first line of meminfo holds the total memory size
      
              // Example: "MemTotal:  2048000 kB" splits into ["MemTotal:", "2048000", "kB"], so
              // fields[1] is the kB count; 2048000 * 1024 = 2097152000 bytes, which the return
              // turns into 2000 MB.
              fields = firstLine.split("\\s+");  
              
              // Multiplying by 1024L makes the product a long, so byte counts beyond int range
              // don't wrap.
              totalMemory =  Integer.valueOf(fields[1]).intValue() * 1024L;// value is in KB, convert to bytes
      
          } catch (FileNotFoundException e) {
        	  e.printStackTrace();
        	  
          } catch (IOException e) {  
              e.printStackTrace();
              
          } finally {
              try {
                  if (fileReader != null) {
                      fileReader.close();
                  }
                  if (bufferedReader != null) {
                      bufferedReader.close();
                  }
              } catch (IOException e) {
                  e.printStackTrace();
              }
          }
	    }
        // Integer division truncates, e.g. 1073741823 bytes gives 1023 MB, not 1024.
        return totalMemory/(1024 * 1024);
    } 

	public static String getLanguage() 
	{
		Locale locale = Locale.getDefault();
		String lang = locale.getLanguage();
		// Chinese is split by region: CN gives "zhs", TW, HK or MO give "zh", and any other region
		// (e.g. SG) gives "zhs"; other languages are returned as Locale gives them, e.g. "en".
		if (lang.equals("zh")) {
			String region = locale.getCountry();
			if (region.equals("CN")) {
				lang = "zhs";
			} else if (region.equals("TW") || region.equals("HK") || region.equals("MO")) {
				lang = "zh";
			} else {
				lang = "zhs";
			}
		}
		return lang;
	}
	
	/**
	 * ret is the fallback: it comes back unchanged if no activity is set, else it is replaced by
	 * the Settings.Secure ANDROID_ID.
	 */
	public static String getUDID(String ret)
	{
		if (currentActivity != null) {
			ret = Settings.Secure.getString(
					currentActivity.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}
		
		return ret;
	}
	
	public static String getCountryCode()
	{
		return Locale.getDefault().getCountry();
	}
	
	public static String getDeviceName()
	{
		return Build.MODEL;
	}
	
	public static String getOSVersion()
	{
		return Build.VERSION.RELEASE;
	}
	
    public static long getSystemUpTime() {
        // Milliseconds since boot, including deep sleep, so wall-clock changes don't affect it.
        return SystemClock.elapsedRealtime();
    }

	/**
	 * Opens a mailto: view intent with subject and body extras; any exception, including no app to
	 * handle it or no activity set, is only printed.
	 */
	public static void sendEmail(String subject, String body, String emailAddr)
	{
		try {
			Uri uri = Uri.parse("mailto:" + emailAddr);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			it.putExtra(Intent.EXTRA_SUBJECT, subject);
			it.putExtra(Intent.EXTRA_TEXT, body);
			currentActivity.startActivity(it);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}	

	/**
	 * Tries the Play Store app URI first; if no activity handles market:, the same id is opened on
	 * the web store page, and an exception from that second call reaches the caller.
	 */
	public static void rateApp(String appId) 
	{
		String url = "market://details?id=";
		String weburl = "https://play.google.com/store/apps/details?id=";
		try {
			Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url + appId));
			currentActivity.startActivity(marketIntent);
		} catch (ActivityNotFoundException e) {
			Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(weburl+appId));
			currentActivity.startActivity(marketIntent);
		}
	}

	public static void runOnUiThread(Runnable runnable)
	{
		currentActivity.runOnUiThread(runnable);
	}

	// SCHEDULE NOTIFICATION
	static class NotifyRec {
		public int id;
		public int seconds;
		public int intervalSeconds;
		public String title;
		public String text;
	};
	/**
	 * Static batch shared by the begin, add and end calls; it is a plain ArrayList with no
	 * locking.
	 */
	static List<NotifyRec> notifyList = new ArrayList<NotifyRec>();

	/**
	 * Starts a batch by dropping any records queued since the last endScheduleNotification.
	 */
	public static final void beginScheduleNotification() {		
		notifyList.clear();
	}
	
	/**
	 * One-shot form: it passes an interval of 0 to addRepeatNotification.
	 */
	public static final void addNotification(final int id, final int seconds, final String title, final String text) {
		addRepeatNotification(id, seconds, title, text, 0);
	}
	
	/**
	 * Only queues the record; nothing is scheduled until endScheduleNotification.
	 */
	public static final void addRepeatNotification(final int id, final int seconds, final String title, final String text, final int intervalSeconds) {
		Log.e(TAG, "addRepeatNotification");
		NotifyRec rec = new NotifyRec();
		rec.id = id;
		rec.seconds = seconds;
		rec.title = title;
		rec.text = text;
		rec.intervalSeconds = intervalSeconds;
		notifyList.add(rec);
	}	
	
	/**
	 * Replaces the alarms for className with the queued batch: unScheduleNotification runs first
	 * so earlier alarms don't linger, then each record gets a Calendar of now plus its delay.
	 */
	public static final void endScheduleNotification(final String className) {
		try {
			AlarmHelper alarm = new AlarmHelper(currentActivity, className);
			alarm.unScheduleNotification();
			for (NotifyRec rec : notifyList) {
				Calendar cal = Calendar.getInstance();
				// Example: seconds 3600 fires one hour after this call, and intervalSeconds 86400
				// becomes 86400000 ms.
				cal.add(Calendar.SECOND, rec.seconds);
				Log.e(TAG, "alarm.scheduleNotification" + rec.id + "," + rec.title + "," + rec.intervalSeconds);
				alarm.scheduleNotification(rec.id, rec.title, rec.text, cal, rec.intervalSeconds * 1000);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The batch is cleared even if scheduling threw partway, so a failed batch is never
		// carried into the next one.
		notifyList.clear();
	}
	
	/**
	 * Cancels through AlarmHelper without scheduling anything new; errors are only printed.
	 */
	public static final void unScheduleNotification(final String className) {
		try {
			AlarmHelper alarm = new AlarmHelper(currentActivity, className);
			alarm.unScheduleNotification();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Forwards to NativeShare with an empty string as its second argument; the result comes back
	 * through the listener.
	 */
	public static final void nativeShare(final String title, final String url, final String imageUrl,
			final String dialogTitle, final UtilsListener listener) {
		NativeShare.share(title, "", url, imageUrl, listener);
	}
	
	public static final void saveImageToGallery(final String folderName, final String fileAbsolutePath,
			final UtilsListener listener) {
		// true marks the file as an image; saveVideoToGallery passes false for a video.
		NativeGallery.saveMedia(folderName, fileAbsolutePath, true, listener);
	}
	
	public static final void saveVideoToGallery(final String folderName, final String fileAbsolutePath,
			final UtilsListener listener) {
		NativeGallery.saveMedia(folderName, fileAbsolutePath, false, listener);
	}
	
	/**
	 * Checks for the com.facebook.orca package; NameNotFoundException means it isn't installed and
	 * yields false.
	 */
	public static final boolean isFbMessengerInstalled() {
		boolean installed = false;
		try {
			currentActivity.getPackageManager().getApplicationInfo("com.facebook.orca", 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return installed;
	}
	
	public static final void shareToFbMessenger(final String title, final String subtitle, final String imageUrl,
			final String url, final UtilsListener listener) {

		// The dialog is built and shown on the UI thread; the listener is called from there or
		// later through the callback manager.
		currentActivity.runOnUiThread(new Runnable() {		
			@Override
			public void run() {
				try {
		            FacebookCallback<Sharer.Result> callback = new FacebookCallback<Sharer.Result>() {
		                @Override
		                public void onSuccess(Sharer.Result result) {
		                    listener.onSucceedInSharingFbm();
		                }

		                @Override
		                public void onCancel() {
		                    listener.onCancelShareFbm();
		                }

		                @Override
		                public void onError(FacebookException error) {
		                    // A null error and a null message both become "unknown error", so the
		                    // listener never receives null.
		                    String errorMsg = error == null ? "unknown error"
		                    		: (error.getMessage() == null ? "unknown error" : error.getMessage());
		                    listener.onFailedToShareFbm(errorMsg);
		                }
		            };
					// Kept for onActivityResult, which feeds it the Messenger dialog's result.
					m_fbCallbackManager = CallbackManager.Factory.create();
					MessageDialog messageDialog = new MessageDialog(currentActivity);
					// Each call makes a new callback manager, so only the most recent share
					// receives results forwarded by onActivityResult.
					messageDialog.registerCallback(m_fbCallbackManager, callback);
		            String pageId = "0";
		            ShareMessengerURLActionButton button = new ShareMessengerURLActionButton.Builder()
		                    .setUrl(Uri.parse(url))
		                    .build();
		            ShareMessengerGenericTemplateElement element = new ShareMessengerGenericTemplateElement.Builder()
		                    .setTitle(title)
		                    .setSubtitle(subtitle)
		                    .setImageUrl(Uri.parse(imageUrl))
		                    .setDefaultAction(button)
		                    .build();
		            ShareMessengerGenericTemplateContent content = new ShareMessengerGenericTemplateContent.Builder()
		                    .setGenericTemplateElement(element)
		                    .setPageId(pageId)
		                    .build();
		            // If the dialog can't present this content, failure is reported at once
		            // instead of showing anything.
		            if (messageDialog.canShow(content)) {
		            	messageDialog.show(content);
		            } else {
		            	listener.onFailedToShareFbm("failed to show fb message dialog");
		            }
				} catch(Exception ex) {
					ex.printStackTrace();
					// Any exception while building or showing the share is reported to the
					// listener as a failure.
					listener.onFailedToShareFbm("failed to show fb message dialog 'cause an exception was thrown");
				}
			}
		});
	}

	/**
	 * Null until the first Messenger share, so onActivityResult ignores results that arrive before
	 * then.
	 */
	private static CallbackManager m_fbCallbackManager = null;

	/**
	 * Must be forwarded from the host activity's onActivityResult, so that a Messenger share
	 * reports success or cancel to its listener.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (m_fbCallbackManager != null) m_fbCallbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Looks up a class by fully qualified name; returns null for a null or empty name, or when the
	 * lookup throws, logging the error.
	 */
	public static final Class<?> GetClass(String cls_name) {
		Log.d(TAG, "GetCls: "+cls_name);
		Class<?> cls = null;
		try {
			if (cls_name != null && ! cls_name.isEmpty()) {
				cls = Class.forName(cls_name);
				Log.d(TAG, "GetCls: "+cls.getName());
			}
		}
		catch (Exception e) {
			Log.e(TAG, "GetCls: "+cls_name, e);
			cls = null;
		}
		return cls;
	}
	
	/**
	 * Non-null from building the consent dialog until agree or cancel; it stops a second dialog
	 * from opening over the first.
	 */
	private static MaterialDialog m_gdprDialog = null;

	/**
	 * show native cross platform gdpr dialog.
	 * @param title dialog title
	 * @param message gdpr message to show
	 * @param linkTitle link title
	 * @param linkUrl link url
	 * @param agreeTitle agree title
	 * @param cancelTitle cancel title
	 * @param listener gdpr listener
	 */
	public static void showSystemGdpr(final String title, final String message, final String linkTitle,
		final String linkUrl, final String agreeTitle, final String cancelTitle,
		final UtilsListener listener) {
		// Title, message, link texts and agree text are required; if any is null nothing is shown
		// and the listener is never called, while cancelTitle is optional.
		if (title == null || message == null || linkTitle == null || linkUrl == null || agreeTitle == null) return;
		// A call made while the dialog is open is ignored, and its listener is not kept.
		if (m_gdprDialog != null && m_gdprDialog.isShowing()) return;

		// The dialog is kept only while it is open: agree and cancel drop it, so each later call
		// builds it anew on the current activity with its own texts, listener and cancel button.
		if (m_gdprDialog == null) {
			// autoDismiss(false) keeps the dialog open after button taps, so the agree and cancel
			// handlers dismiss it themselves and the link button leaves it up; cancelable(false)
			// stops back or outside taps from closing it, so the user must answer with a button.
			MaterialDialog.Builder builder = new MaterialDialog.Builder(currentActivity)
					.backgroundColorRes(R.color.white)
					.autoDismiss(false)
					.titleGravity(GravityEnum.CENTER)
					.title(title)
					.titleColorRes(R.color.common_gray_83)
					.content(message)
					.contentColorRes(R.color.common_gray_83)
					.neutralText(agreeTitle)
					.neutralColorRes(R.color.common_green)
					.onNeutral(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
							// The listener runs before dismissal, and the field is reset so the
							// next call builds a fresh dialog.
							if (listener != null) listener.onGdprAgree();
							m_gdprDialog.dismiss();
							m_gdprDialog = null;
						}
					})
					.positiveColorRes(R.color.common_gray_83)
					.positiveText(linkTitle)
					.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
							if (listener != null) listener.onOpenGdprUrl();
							// The link opens over the still-open dialog, which remains waiting for
							// agree or cancel.
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
							currentActivity.startActivity(browserIntent);
						}
					})
					.cancelable(false);

			// A cancel button is added only for a non-blank cancelTitle; "  " counts as blank,
			// leaving just the agree and link buttons.
			if (cancelTitle != null && !cancelTitle.trim().isEmpty()) {
				builder.negativeText(cancelTitle)
						.negativeColorRes(R.color.common_gray_83)
						.onNegative(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								if (listener != null) listener.onGdprCancel();
								m_gdprDialog.dismiss();
								m_gdprDialog = null;
							}
						});
			}
			m_gdprDialog = builder.build();
		}
		// Also reached when an earlier dialog was built but is not showing; that instance is
		// reused with its original texts and listener.
		m_gdprDialog.show();
	}
}
