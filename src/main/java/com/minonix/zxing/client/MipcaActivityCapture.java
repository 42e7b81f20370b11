/*
 * Shows a QR-scan screen without a camera. onCreate sets the action-bar title and replaces the
 * whole content with one TextView that shows white hint text centred on black. The activity sets
 * no result.
 */
package com.minonix.zxing.client;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.minonix.iportal.BaseActivity;

/**
 * Stand-in for the QR code scanner: the camera is a device this build does not drive, so the
 * screen only opens, with a dark area where the camera preview would be.
 */
public class MipcaActivityCapture extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle("扫一扫");
		TextView view = new TextView(this);
		view.setBackgroundColor(Color.BLACK);
		view.setTextColor(Color.WHITE);
		view.setGravity(Gravity.CENTER);
		view.setText("将二维码放入框内，即可自动扫描");
		setContentView(view);
	}
}
