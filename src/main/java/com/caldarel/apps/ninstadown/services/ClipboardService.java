/*
 * Watches the clipboard for copied text that contains "instagram" and starts with "http". When
 * such text appears, it clears the clipboard, shows a toast and starts CopiedUIService with the
 * text as its "url" extra. The service returns START_STICKY and starts itself again from
 * onDestroy. readFromClipboard supplies the text that each listener call checks.
 */
package com.caldarel.apps.ninstadown.services;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import com.caldarel.apps.ninstadown.R;

public class ClipboardService extends Service {

	private Intent startIntent;

	private ClipboardManager.OnPrimaryClipChangedListener listener;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A non-null start intent makes the next clipboard change be skipped and startIntent
		// cleared; a sticky restart brings a null intent, so every change is handled.
		startIntent = intent;

		final ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

		// A later start replaces the listener, so one watches per service; onDestroy removes it.
		clipboard.removePrimaryClipChangedListener(listener);
		clipboard.addPrimaryClipChangedListener(listener = new ClipboardManager.OnPrimaryClipChangedListener() {
			@Override
			public void onPrimaryClipChanged() {
				if (startIntent == null) {
					String copy = readFromClipboard();
					if (copy != null) {
						if (copy.toLowerCase().contains("instagram")) {
							if (copy.toLowerCase().startsWith("http") || copy.toLowerCase().startsWith("https")) {
								// Replacing the clip fires this listener again, but the new empty
								// text has no "instagram" in it, so the same link is not handled
								// twice.
								ClipData clipData = ClipData.newPlainText("", "");
								clipboard.setPrimaryClip(clipData);
								Toast.makeText(ClipboardService.this, R.string.copy_message, Toast.LENGTH_SHORT).show();
								startService(new Intent(ClipboardService.this, CopiedUIService.class).putExtra("url", copy));
							}
						}
					}
				} else startIntent = null;
			}
		});

		return Service.START_STICKY;

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(listener);

		// Starting a fresh instance here means clipboard watching resumes after this one is
		// destroyed.
		startService(new Intent(this, ClipboardService.class));

	}

	/**
	 * Returns the first item's text, or null when there is no clip, no item or no text, because
	 * the exception any of these raises is swallowed.
	 */
	public String readFromClipboard() {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		String ret = null;
		try {
			ClipData clipData = clipboard.getPrimaryClip();
			ClipData.Item item = clipData.getItemAt(0);
			ret = item.getText().toString();
		} catch (Exception ignored) {
		}
		return ret;
	}

}
