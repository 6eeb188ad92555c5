/*
 * Extends the custom dialog builder so that each dialog it creates gets a close icon at the right
 * of its title area, with a separator line just to the left of it. The close button exists only
 * after create has run. The listener from setCloseButtonOnClickListener is read when the button is
 * clicked, so it can be set before or after create. A click dismisses the dialog first and then
 * notifies that listener.
 */
package com.jalvedex.avatar.ui.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalvedex.base.RR;
import com.jalvedex.view.CustomDialog;

public class CloseButtonCustomDialogBuilder extends CustomDialog.Builder {
  private Context mContext;
  private ImageView closeButton;

  public CloseButtonCustomDialogBuilder(Context parent) {
    super(parent);
    mContext = parent;
  }

  private CustomDialog mCustomDialog;

  @Override
  public CustomDialog create() {
    mCustomDialog = super.create();

    // Relies on the layout built by super.create containing a RelativeLayout with this id.
    RelativeLayout titleContent = (RelativeLayout) mCustomDialog.findViewById(RR.id("dialog_title_content"));

    closeButton = new ImageView(mContext);
    // The hash code serves as the view id so the separator can be placed LEFT_OF the button.
    closeButton.setId(closeButton.hashCode());
    closeButton.setBackgroundResource(RR.drawableID("dialog_title_close"));
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The dialog is dismissed before the listener runs; the listener receives the dialog and 0
        // as its which argument.
        mCustomDialog.dismiss();

        if (mCloseOnClickListener != null) {
          mCloseOnClickListener.onClick(mCustomDialog, 0);
        }
      }
    });

    RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    para.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    para.addRule(RelativeLayout.CENTER_VERTICAL);
    para.rightMargin = 5;

    titleContent.addView(closeButton, para);

    ImageView separator_line = new ImageView(mContext);
    separator_line.setBackgroundResource(RR.drawableID("dialog_title_separator_line"));

    RelativeLayout.LayoutParams para1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    para1.leftMargin = 5;
    para1.rightMargin = 5;
    para1.addRule(RelativeLayout.LEFT_OF, closeButton.getId());

    titleContent.addView(separator_line, para1);

    return mCustomDialog;
  }

  /**
   * Optional; while it is null, the close button only dismisses the dialog.
   */
  private DialogInterface.OnClickListener mCloseOnClickListener;

  public void setCloseButtonOnClickListener(DialogInterface.OnClickListener listener) {
    mCloseOnClickListener = listener;
  }

}
