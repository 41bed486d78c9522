package com.torbevio.blog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.torbevio.blog.services.BootReceiver;
import com.torbevio.blog.utils.AppUtils;

/**
 * The settings that the update service and CreatePost read. They are saved when the screen is
 * left, and BootReceiver then sets the update alarm to follow them.
 */
public class Settings extends Activity {
	private AppUtils appUtils;
	private CheckBox chkAutoUpdate, cbNotifications, chkSignature;
	private Spinner spinnerFreq;
	private EditText editSignature;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		appUtils = new AppUtils(this);

		chkAutoUpdate = (CheckBox) findViewById(R.id.chkAutoUpdate);
		spinnerFreq = (Spinner) findViewById(R.id.spinnerFreq);
		cbNotifications = (CheckBox) findViewById(R.id.cbNotifications);
		chkSignature = (CheckBox) findViewById(R.id.chkSignature);
		editSignature = (EditText) findViewById(R.id.editSignature);

		chkAutoUpdate.setChecked(appUtils.isAutoUpdate());
		spinnerFreq.setSelection(appUtils.getUpdateFrequency());
		cbNotifications.setChecked(appUtils.isNotificationEnabled());
		chkSignature.setChecked(appUtils.isSignatureEnabled());
		editSignature.setText(appUtils.getSignature());
	}

	@Override
	protected void onPause() {
		super.onPause();
		appUtils.setAutoUpdate(chkAutoUpdate.isChecked());
		appUtils.setUpdateFrequency(spinnerFreq.getSelectedItemPosition());
		appUtils.setNotificationEnabled(cbNotifications.isChecked());
		appUtils.setSignatureEnabled(chkSignature.isChecked());
		appUtils.setSignature(editSignature.getText().toString());
		new BootReceiver().onReceive(this, new Intent(this, BootReceiver.class));
	}
}
