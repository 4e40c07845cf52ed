/*
 * Shows a full-screen form that asks for a user name and password, finding its layout, strings and
 * views by name through ResourceIdResolver. Tapping the get button runs
 * AfariaCertificateProvider.downloadAfariaCertificate on an AsyncTask worker thread while a
 * spinner is shown. An error reported through the nested listener is stored in errorMessage. When
 * the task ends, that message is shown and the activity stays open; with no error, the activity
 * finishes.
 */
package com.sap.smp.client.android.afariaprovider;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sap.smp.client.android.afariaprovider.ResourceIdResolver.ResourceGroupEnum;

public class ProviderActivity extends Activity {
	
	private EditText unField;
	private EditText pwdField;
	private TextView errorTextView;
	private ProgressDialog progress;
	private String errorMessage = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // The window feature has to be requested before setContentView below, because Android
        // rejects feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);  
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
                WindowManager.LayoutParams.FLAG_FULLSCREEN);  		

		// getResourceId returns -1 when the name cannot be resolved by reflection.
		int layoutId = 
				ResourceIdResolver.getResourceId(this, ResourceGroupEnum.layout, "cert_provider");
		setContentView(layoutId);
		
		// Progress dialog
		int progressMsgId = 
				ResourceIdResolver.getResourceId(this, ResourceGroupEnum.string, "progress_message");
		String progressMsg = getString(progressMsgId);
		progress = new ProgressDialog(this, ProgressDialog.STYLE_SPINNER);
		progress.setMessage(progressMsg);
		progress.setIndeterminate(true);
		
		// Other Views
		int unFieldId = 
				ResourceIdResolver.getResourceId(this, ResourceGroupEnum.id, "afariauser_input");
		int pwdFieldId = 
				ResourceIdResolver.getResourceId(this, ResourceGroupEnum.id, "afariapassword_input");
		int errorTextViewId = 
				ResourceIdResolver.getResourceId(this, ResourceGroupEnum.id, "cert_provider_error");
		unField = (EditText) findViewById(unFieldId);
		pwdField = (EditText) findViewById(pwdFieldId);
		errorTextView = (TextView) findViewById(errorTextViewId);
		
		int getButtonId = 
				ResourceIdResolver.getResourceId(this, ResourceGroupEnum.id, "cert_provider_get");
	    Button getButton = (Button) findViewById(getButtonId);
	    getButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The text is read on the UI thread before the task starts, and kept in final
				// locals so the background step can use it.
				final String aUser = unField.getText().toString();
				final String aPwd = pwdField.getText().toString();
				
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						progress.show();
					}
					
					@Override
					protected Void doInBackground(Void... param) {
						// This runs on the worker thread, and onError may set errorMessage during
						// the call, before onPostExecute reads it on the UI thread.
						AfariaCertificateProvider.downloadAfariaCertificate(aUser, aPwd, new CertProviderCompletionListener());
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						progress.dismiss();
						if (errorMessage != null) {
							errorTextView.setVisibility(View.VISIBLE);
							errorTextView.setText(errorMessage);
							// The message is cleared after it is shown, so a later retry that
							// succeeds reaches finish().
							errorMessage = null;
						}
						else {
							ProviderActivity.this.finish();
						}
					}
				}.execute();
			}
	    	
	    });
	}
	
	@Override
	public void onBackPressed() {
		// Back button disabled
	}
	
	/**
	 * The provider calls this from the download's background thread. It only records the localized
	 * text, so every view update stays in onPostExecute.
	 */
	public class CertProviderCompletionListener extends AfariaCertificateProvider.OnErrorListener {

		@Override
		public void onError(Throwable t) {
			int errStrId = 
					ResourceIdResolver.getResourceId(getApplicationContext(), ResourceGroupEnum.string, "error_message");
			errorMessage = getResources().getString(errStrId);
		}
		
	}

}
