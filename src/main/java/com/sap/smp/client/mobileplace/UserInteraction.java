/*
 * Shows a dialog asking for an email address and hands the entry, or null on cancel, back to the
 * calling thread. Each dialog callback stores the result in the email field and calls
 * UIBlocker.unblock. Until then, askForEmailAddress waits inside UIBlocker.block's nested message
 * loop. The OK button is enabled only while the text matches the platform email pattern.
 */
package com.sap.smp.client.mobileplace;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;

public class UserInteraction {

	/**
	 * Set by a dialog callback before unblock is called, then returned once block ends.
	 */
	private String email;
	
	public String askForEmailAddress(Context context) {
		
		final UIBlocker uiblocker = UIBlocker.getInstance();
		final EditText emailVal = new EditText(context);
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		// getResourceId returns -1 when the string resource is not found, so the checks below keep
		// the built-in English text; an id of 0 is also treated as missing.
		int mobilePlaceTillteId = ResourceIdResolver.getResourceId(context, "MobilePlace");
		int eMailMsgId = ResourceIdResolver.getResourceId(context, "EMail");
		
		String mobilePlaceTitle ="MobilePlace"; 
		String eMailMsg="E-mail address";
		
		if(mobilePlaceTillteId > 0){
			mobilePlaceTitle = context.getResources().getString(mobilePlaceTillteId);
		}
		if(eMailMsgId > 0){
			eMailMsg = context.getResources().getString(eMailMsgId);
		}

		
		builder.setTitle(mobilePlaceTitle);
		builder.setMessage(eMailMsg).setView(emailVal);
		
		builder.setPositiveButton("OK", new AlertDialog.OnClickListener() {

			
			public void onClick(DialogInterface dialog, int whichButton) {
				Editable editable = emailVal.getText();
				if (editable != null) {
					email = editable.toString();
					uiblocker.unblock();
				}
			}
		});
		builder.setNegativeButton("Cancel", new AlertDialog.OnClickListener() {

			
			public void onClick(DialogInterface dialog, int whichButton) {
				email = null;
				uiblocker.unblock();
			}
		});
		
		final AlertDialog dialog = builder.create();
		// Back-key or outside-touch cancellation takes the same path as Cancel, so the caller gets
		// null either way.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				email = null;
				uiblocker.unblock();
			}
		});
		
		dialog.show();
		// getButton returns the button only once the dialog is shown, so this must follow show; OK
		// starts disabled because the field starts empty.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		
		emailVal.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			public void afterTextChanged(Editable s) {
				Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				if(TextUtils.isEmpty(s)) {
					b.setEnabled(false);
				} else {
					if(isValidEmail(s)) {
						b.setEnabled(true);
					} else {
						b.setEnabled(false);
					}
				}				
			}
		});
		
		// Returns only after one of the buttons or a cancel calls unblock.
		uiblocker.block();
		return email;
	}
	/**
	 * Null or empty input is rejected before matching, and the pattern must cover the whole text.
	 */
	public final static boolean isValidEmail(CharSequence target) {
	    if (TextUtils.isEmpty(target)) {
	        return false;
	    } else {
	        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	    }
	}
}
