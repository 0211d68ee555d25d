/*
 * Static factories for common AlertDialog shapes: single OK alerts, yes/no and yes/no/cancel
 * prompts, and text or password input boxes. Methods returning Dialog only build it and leave
 * showing to the caller, while the showTextBoxAlert and showPasswordBoxAlert methods show the
 * dialog immediately. The input variants all route through the ViewGroup overload of
 * showTextBoxAlert, which reads the view with id edit_box when OK is pressed and hands its text to
 * an OnTextBoxClickListener.
 */
package com.obnoria.erp.helpers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnoria.erp.liteerp.R;

public class AlertHelper {
  /**
   * Receives the dialog and the edit_box text at the moment OK is pressed.
   */
  public interface OnTextBoxClickListener {
    void onClick(DialogInterface dialog, String text);
  }

  /**
   * Uses the literal message and a hard-coded "OK" label; the dialog is returned unshown.
   */
  public static Dialog simpleAlertText(
      Context context, String msg, DialogInterface.OnClickListener onClickListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setMessage(msg)
        .setPositiveButton("OK", onClickListener);
    return builder.create();
  }
  public static Dialog simpleAlert(
      Context context, int msgId, DialogInterface.OnClickListener onClickListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setMessage(context.getResources().getText(msgId))
            .setPositiveButton("OK", onClickListener);
    return builder.create();
  }

  /**
   * args are substituted into the string resource as format arguments, for example a resource
   * "Saved %1$d items" with args 3 gives "Saved 3 items".
   */
  public static Dialog simpleAlert(
      Context context, int msgId, DialogInterface.OnClickListener onClickListener, Object... args) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setMessage(context.getString(msgId, args))
            .setPositiveButton("OK", onClickListener);
    return builder.create();
  }

  /**
   * parent must contain a TextView with id edit_box, because the OK handler looks it up there; the
   * text is read at click time, so edits the user typed are included.
   */
  public static void showTextBoxAlert(
      final Context context,
      final ViewGroup parent,
      int titleId,
      String message,
      final OnTextBoxClickListener listener) {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
    alertDialogBuilder.setTitle(titleId);
    // A null message leaves the dialog with only the title and the input view.
    if (message != null) alertDialogBuilder.setMessage(message);

    alertDialogBuilder.setView(parent);
    alertDialogBuilder.setPositiveButton(context.getResources().getText(android.R.string.ok),
            (dialog, id) -> {
              TextView edit = parent.findViewById(R.id.edit_box);
              String text = edit.getText().toString();

              // A null listener is allowed; OK then just closes the dialog.
              if (listener != null) {
                listener.onClick(dialog, text);
              }
            });

    // Cancel has an empty handler, so it only closes the dialog and never calls the listener.
    alertDialogBuilder.setNegativeButton(
            context.getResources().getText(android.R.string.cancel), (dialog, id) -> {});

    AlertDialog alertDialog = alertDialogBuilder.create();
    alertDialog.show();
  }

  public static void showTextBoxAlert(
      final Context context,
      int titleId,
      final int viewLayoutId,
      String text,
      final OnTextBoxClickListener listener) {

    LayoutInflater inflater =
        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflated without a root because the builder attaches the view; the layout must include
    // edit_box, which is prefilled with text.
    ViewGroup parent = (ViewGroup) inflater.inflate(viewLayoutId, null);
    ((TextView) parent.findViewById(R.id.edit_box)).setText(text);
    showTextBoxAlert(context, parent, titleId, null, listener);
  }

  public static void showPasswordBoxAlert(
      final Context context, int titleId, final OnTextBoxClickListener listener) {
    LayoutInflater inflater =
        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    ViewGroup parent = (ViewGroup) inflater.inflate(R.layout.dialog_password, null);
    // dialog_password must contain edit_box as well; unlike the text variant, nothing is
    // prefilled.
    showTextBoxAlert(context, parent, titleId, null, listener);
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument, BUTTON_POSITIVE
   * or BUTTON_NEGATIVE.
   */
  public static Dialog yesNoAlert(
      Context context, int promptResId, DialogInterface.OnClickListener onClickListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder
        .setMessage(context.getString(promptResId))
        .setPositiveButton(context.getString(R.string.yes), onClickListener)
        .setNegativeButton(context.getString(R.string.no), onClickListener);
    return builder.create();
  }

  /**
   * Cancel is the neutral button, so the shared listener sees BUTTON_NEUTRAL for it.
   */
  public static Dialog yesNoCancelAlert(
          Context context, int promptResId, DialogInterface.OnClickListener onClickListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder
            .setMessage(context.getString(promptResId))
            .setPositiveButton(context.getString(R.string.yes), onClickListener)
            .setNegativeButton(context.getString(R.string.no), onClickListener)
            .setNeutralButton(context.getString(android.R.string.cancel), onClickListener);
    return builder.create();
  }
}
