/*
 * Stand-in support, not part of any real SDK: what the ad and attribution stand-ins in stubs/
 * share. Their callbacks arrive later on the main looper, a load needs a network connection, and a
 * shown ad is a dialog until it is closed.
 */
package standin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class StandIn {
	private StandIn() {
	}

	public static boolean isOnline(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void later(Runnable callback) {
		new Handler(Looper.getMainLooper()).post(callback);
	}

	/**
	 * Shows an ad: a tap on its text is a click, the Close button or a back press closes it.
	 */
	public static Dialog showAd(Activity activity, String text, final Runnable onClick, final Runnable onClose) {
		final Dialog dialog = new Dialog(activity);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView ad = new TextView(activity);
		ad.setText(text);
		ad.setTextColor(Color.WHITE);
		ad.setBackgroundColor(Color.rgb(0, 90, 160));
		ad.setPadding(48, 96, 48, 96);
		ad.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClick.run();
			}
		});
		Button close = new Button(activity);
		close.setText("Close");
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		layout.addView(ad);
		layout.addView(close);
		dialog.setContentView(layout);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				onClose.run();
			}
		});
		dialog.show();
		return dialog;
	}
}
