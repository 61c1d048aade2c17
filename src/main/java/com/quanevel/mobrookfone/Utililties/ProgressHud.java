/*
 * Shows a centered, lightly dimmed progress dialog built from the progress_hud layout, and stops
 * the dots view's animation on dismiss. The dots view is looked up only when window focus changes,
 * so dismissing before any focus change skips clearing it.
 */
package com.quanevel.mobrookfone.Utililties;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.quanevel.merragold.R;

public class ProgressHud extends Dialog {
  private HorizontalDottedProgress dotsView;

  public ProgressHud(Context context, int theme) {
    super(context, theme);
  }

  public static ProgressHud showProgress(Context context, CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
    ProgressHud dialog = new ProgressHud(context, R.style.ProgressHUD);
    dialog.setTitle("");
    dialog.setContentView(R.layout.progress_hud);
    // A null or empty message hides the message view.
    if ((message == null) || (message.length() == 0)) {
      dialog.findViewById(R.id.message).setVisibility(View.GONE);
    }
    else {
      ((TextView)dialog.findViewById(R.id.message)).setText(message);
    }
    dialog.setCancelable(cancelable);
    dialog.setOnCancelListener(cancelListener);
    dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
    WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
    // Dims the content behind the dialog to 20 percent.
    lp.dimAmount = 0.2F;
    dialog.getWindow().setAttributes(lp);
    dialog.setCanceledOnTouchOutside(false);
    // This call replaces the cancelable argument set above, so neither the back key nor outside
    // touches cancel the dialog.
    dialog.setCancelable(false);
    dialog.show();

    return dialog;
  }

  public void dismiss() {
    super.dismiss();

    if (dotsView != null)
      dotsView.clearAnimation();
  }

  public void onWindowFocusChanged(boolean hasFocus) {
    dotsView = ((HorizontalDottedProgress)findViewById(R.id.dotsView));
  }
}
