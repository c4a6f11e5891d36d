/*
 * Provides a shared base activity that adds preference and about menu items, the legacy numbered
 * alert dialogs, a network check, a version lookup and a toast helper. Dialogs are created through
 * the Activity showDialog/onCreateDialog path, keyed by integer ids. dialogHandler lets code
 * running elsewhere ask for one of these dialogs by placing its id in a Message bundle and running
 * the handler on the main thread. Subclasses extend the menu by calling super, so these items sit
 * beside their own.
 */
package com.solrinix.vocabletrainerpro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.solrinix.app.vocabletrainer.R;
import com.solrinix.vocabletrainerpro.db.VocableStore;
import com.solrinix.vocabletrainerpro.preference.Preference;

public abstract class VocableOptionsActivity extends AppCompatActivity{
	
	private VocableStore database;
	/**
	 * dialogIdKey names the int in the Message bundle that dialogHandler reads; toastIdKey is
	 * declared next to it.
	 */
	protected static String dialogIdKey = "dialogid", toastIdKey = "toastid";
	/**
	 * A message without the key yields id 0, which no case in onCreateDialog handles, so it
	 * returns null.
	 */
	protected Handler dialogHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			int id = bundle.getInt(dialogIdKey);
			showDialog(id);
		}

	};
	
	public void setDatabase(VocableStore database) {
		this.database = database;
	}

	public VocableStore getDatabase() {
		return database;
	}
	
	/**
	 * The text is "feedback: element", and nothing is shown if either part is null. A toastId of 0
	 * means LENGTH_SHORT; any other value is passed on as the duration.
	 */
	public static void showToast(String feedback, String element, int toastId, Context context) {
		String text = null;
		if (feedback != null && element != null) {
			text = feedback + ": " + element;
		}

		
		if (text != null) {
			
			Toast toast = Toast.makeText(context, text, toastId == 0 ? Toast.LENGTH_SHORT : toastId);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			
		}

	}
	
	protected void showAboutDialog() {
		AboutDialogFragment aboutDialogFragment = new AboutDialogFragment();
		// launch the dialog
		aboutDialogFragment.show(getSupportFragmentManager(), "dialog");
	}
	
	/**
	 * Returns an empty string when the package lookup fails.
	 */
	public String getVersionName() {
	    String version = "";
	    try {
	        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	        version = pInfo.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	    }
	    return version;
	}
	
	/**
	 * This only checks that some active network is reported; it does not ask whether that network
	 * is connected.
	 */
	public boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null;
	}
	
	/**
	 * Ids: 1 progress, 2 no translation, 3 error, 4 no connection, 5 character limit. Activity
	 * builds each managed dialog once per id and reuses it on later showDialog calls.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		ProgressDialog progressDialog;
		AlertDialog alertDialog;
		switch (id) {

		// progress
		case 1:

			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.dialog_message_progress_message));
			dialog = progressDialog;
			break;

		// character limit
		case 5:

			alertDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_title_notice))
					.setMessage(getString(R.string.dialog_message_charlimit))
					.setPositiveButton(getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).create();
			dialog = alertDialog;
			break;

		// no translation available
		case 2:

			alertDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_title_notice))
					.setMessage(getString(R.string.dialog_message_notranslation))
					.setPositiveButton(getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).create();
			dialog = alertDialog;
			break;

		// no internet connection
		case 4:

			alertDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_title_notice))
					.setMessage(getString(R.string.dialog_message_noinetcon))
					.setPositiveButton(getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog, int which) {
									dialog.dismiss();
								}

							}).create();
			dialog = alertDialog;
			break;

		// error
		case 3:

			alertDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_title_error))
					.setMessage(getString(R.string.dialog_message_error))
					.setPositiveButton(getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog, int which) {
									dialog.dismiss();
								}

							}).create();
			dialog = alertDialog;
			break;
		}

		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Preference and about return true; every other id, including home and the subclass ids, goes
	 * to the framework.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue;
		switch (item.getItemId()) {
		case R.id.preference:
			final Intent intent = new Intent(this.getBaseContext(),
					Preference.class);
			startActivity(intent);
			returnValue = true;
			break;
		case R.id.optmain_about:
			showAboutDialog();
			returnValue = true;
			break;
		
		default:
			returnValue = super.onOptionsItemSelected(item);
			
		}
		
		return returnValue;
	}
	
/**
 * The about text is formatted with the host's version name, and the positive button opens the
 * homepage URL from resources in a browser.
 */
public static class AboutDialogFragment extends DialogFragment {
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog dialog = new AlertDialog.Builder(getActivity())
					.setIcon(R.drawable.abmenu_action_about)
					.setTitle(getString(R.string.aboutTitle))
					.setMessage(getString(R.string.aboutText, ((VocableOptionsActivity) getActivity()).getVersionName()))
					.setPositiveButton(getString(R.string.aboutHomepage),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Uri webAddress = Uri.parse(getString(R.string.aboutHomepageUrl));
									// fire up the browser
									startActivity(new Intent(
											Intent.ACTION_VIEW, webAddress));
								}

							})
					.setNegativeButton(getString(R.string.alert_dialog_close),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									return;
								}

							}).create();
			
			return dialog;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Touches outside the dialog do not close it.
			getDialog().setCanceledOnTouchOutside(false);
			return super.onCreateView(inflater, container, savedInstanceState);
		}
	}
}
