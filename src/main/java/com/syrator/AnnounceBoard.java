/*
 * Shows the announcement page from the update server in a popup over the activity's window, with a
 * dismiss button that closes the popup.
 */
package com.syrator;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.syrator.jianxianlu.R;

/**
 * 公告板：在游戏界面上弹出公告网页
 * 
 */
public class AnnounceBoard {

	public static void showAnnounceBoard(Activity activity) {
		View view = activity.getLayoutInflater().inflate(
				R.layout.announce_popup, null);
		// The final true makes the popup focusable, so it takes touch and key input while it is
		// shown, and MATCH_PARENT in both directions covers the whole window.
		final PopupWindow popup = new PopupWindow(view,
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		WebView webView = view.findViewById(R.id.webViewMain);
		// The page name is appended with no separator, so the result is exactly the UpdateServer
		// string followed by announce.html.
		webView.loadUrl(activity.getString(R.string.UpdateServer)
				+ "announce.html");
		view.findViewById(R.id.dismiss).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popup.dismiss();
					}
				});
		popup.showAtLocation(activity.getWindow().getDecorView(),
				Gravity.CENTER, 0, 0);
	}
}
