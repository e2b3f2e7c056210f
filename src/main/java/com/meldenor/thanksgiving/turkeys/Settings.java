/*
 * Shows a preference screen stored in the "settings" SharedPreferences file and unlocks most
 * options once the in-app item "com.meldenor.thanksgiving.turkeys.pro" is owned. onCreate
 * registers a billing observer whose callbacks forward to this activity, then checks billing
 * support, which leads either to restoring transactions or to a warning dialog. Once the item is
 * purchased, updateOwnedItems stores the "kemopetrol" flag and, the first time, restarts the
 * activity so that onCreate rebuilds the screen in its unlocked form. Tapping a preference opens a
 * color picker for the countdown color or starts the purchase.
 */
package com.meldenor.thanksgiving.turkeys;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.BillingRequest.ResponseCode;
import net.robotmedia.billing.helper.AbstractBillingObserver;
import net.robotmedia.billing.model.Transaction.PurchaseState;

public class Settings extends PreferenceActivity implements OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener{
	/**
	 * Created in onCreate and unregistered in onDestroy; restoreTransactions reads its
	 * isTransactionsRestored state.
	 */
	private AbstractBillingObserver mBillingObserver;
	SharedPreferences prefs;
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	/**
	 * Builds a warning alert that cannot be cancelled; its OK button has no listener, so pressing
	 * it only dismisses the dialog.
	 */
	private Dialog createDialog(int titleId, int messageId){
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		builder.setTitle(titleId)
			.setIcon(android.R.drawable.stat_sys_warning)
			.setMessage(messageId)
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, null);
		return builder.create();
	}
	/**
	 * Reached through the observer after checkBillingSupported in onCreate.
	 */
	public void onBillingChecked(boolean supported) {
		if (supported) {
			restoreTransactions();
		} else {
			showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
		}
	}
	private Preference mProPref;
	private Preference mCountPref, mCountSizePref, mCountPosPref, mCountColorPref, mIndianPref, mPilgrimPref, mTapPref, mDropPref, mSpeedPref;
	private Preference mDialogPreference;
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		mBillingObserver = new AbstractBillingObserver(this) {
		    public void onBillingChecked(boolean supported) {
		        Settings.this.onBillingChecked(supported);
		    }
		    public void onPurchaseStateChanged(String itemId, PurchaseState state) {
		        Settings.this.onPurchaseStateChanged(itemId, state);
		    }
		    public void onRequestPurchaseResponse(String itemId, ResponseCode response) {
		        Settings.this.onRequestPurchaseResponse(itemId, response);
		    }
		};
		// This field is read at the unlock check below; updateOwnedItems opens the same file on
		// its own.
		prefs = getSharedPreferences("settings", MODE_PRIVATE);
		BillingController.registerObserver(mBillingObserver);
		BillingController.checkBillingSupported(this);
		// This runs before the preferences are inflated, so a first-time purchase can restart the
		// activity before the screen is built.
		updateOwnedItems();
		// This must come before addPreferencesFromResource so that the inflated preferences read
		// and write the "settings" file.
		getPreferenceManager().setSharedPreferencesName("settings");
		addPreferencesFromResource(R.xml.prefs);
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		mDialogPreference = findPreference("countColor");
        mDialogPreference.setOnPreferenceClickListener(this);
        // When the key is missing, the default "" fails the comparison, so the locked branch runs.
        if(prefs.getString("kemopetrol", "").equals("sauna")) {
        	mProPref = findPreference("goPro");
        	mProPref.setTitle("Full version purchased!");
        	mProPref.setSummary("Thank you!");
        	mProPref.setEnabled(false);
        }
        else {
			// In the locked branch only goPro gets the click listener, and each listed preference
			// is disabled, countColor included, although it got a listener above.
			mProPref = findPreference("goPro");
			mProPref.setOnPreferenceClickListener(this);
			mIndianPref = findPreference("mIndian");
			mIndianPref.setEnabled(false);
			mPilgrimPref = findPreference("mPilgrim");
			mPilgrimPref.setEnabled(false);
			mSpeedPref = findPreference("iterationSpeed");
			mSpeedPref.setEnabled(false);
			mTapPref = findPreference("mTap");
			mTapPref.setEnabled(false);
			mDropPref = findPreference("mDrop");
			mDropPref.setEnabled(false);
			mCountPref = findPreference("showCountdown");
			mCountPref.setEnabled(false);
			mCountSizePref = findPreference("countdownFontSize");
			mCountSizePref.setEnabled(false);
			mCountPosPref = findPreference("countdownY");
			mCountPosPref.setEnabled(false);
			mCountColorPref = findPreference("countColor");
			mCountColorPref.setEnabled(false);
        }
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_BILLING_NOT_SUPPORTED_ID:
			dialog = createDialog(R.string.billing_not_supported_title, R.string.billing_not_supported_message);
			break;
		}
		return dialog;
	}
	protected void onResume() {
        super.onResume();
        
    }
	protected void onDestroy() {
		BillingController.unregisterObserver(mBillingObserver);
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
	/**
	 * Any change in state, for any item, triggers a new ownership check.
	 */
	public void onPurchaseStateChanged(String itemId, PurchaseState state) {
        updateOwnedItems();
    }
    public void onRequestPurchaseResponse(String itemId, ResponseCode response) {
    }
    private void restoreTransactions() {
        // This skips the restore when the observer reports that it has already been done.
        if (!mBillingObserver.isTransactionsRestored()) {
            BillingController.restoreTransactions(this);
            
        }
    }
    private void updateOwnedItems() {
        if (BillingController.isPurchased(this, "com.meldenor.thanksgiving.turkeys.pro")) {
        	SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        	// A restart happens only on the first detection, before the flag exists. commit writes
        	// synchronously, and the new activity is created only after this method returns, so
        	// its onCreate sees the flag.
        	if(!prefs.getString("kemopetrol", "").equals("sauna")) {
	        	 Intent intent = getIntent();
	        	 intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	        	 finish();
	        	 startActivity(intent);
        	}
        	SharedPreferences.Editor editor = prefs.edit();
			editor.putString("kemopetrol", "sauna");
			editor.commit();
        	
        }
    }
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
	}
	@Override
	public boolean onPreferenceClick(Preference preference) {
		if(preference.getKey().equals("countColor")) {
			final SharedPreferences prefs = getSharedPreferences("settings",Context.MODE_PRIVATE);
			// The dialog starts from the stored color, or white if none is stored.
			final ColorPickerDialog d = new ColorPickerDialog(this, prefs.getInt("countColor", Color.WHITE));
			d.setAlphaSliderVisible(true);
			d.setButton("Ok", new Dialog.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor editor = prefs.edit();
				// The alpha slider is visible, so the stored int includes the chosen alpha.
				editor.putInt("countColor", d.getColor());
				editor.commit();
			}

			});
			d.setButton2("Cancel", new Dialog.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
			});
			d.show();
		} else if (preference.getKey().equals("goPro")) {
			// The result comes back through the observer's onPurchaseStateChanged, which calls
			// updateOwnedItems.
			BillingController.requestPurchase(this, "com.meldenor.thanksgiving.turkeys.pro", true);
		}
		// Returns true for every key, so each click counts as handled.
		return true;
	}
	
}
