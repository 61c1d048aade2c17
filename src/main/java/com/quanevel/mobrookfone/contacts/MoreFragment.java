/*
 * Shows a menu with two rows: invite, which opens a share chooser with a fixed subject and
 * message, and about, which starts AboutActivity. The fragment is the click listener for both
 * rows. It also holds a partial wake lock from onStart until onStop and creates a new lock on each
 * start.
 */
package com.quanevel.mobrookfone.contacts;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quanevel.merragold.R;
import com.quanevel.mobrookfone.AboutActivity;

public class MoreFragment extends Fragment implements View.OnClickListener {

	private LinearLayout inviteLayout;

	private LinearLayout aboutLayout;

	private SharedPreferences preferences = null;

	private ImageView aboutImage;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With attachToRoot true, the returned view is the new LinearLayout wrapper, and container
		// is not used as the parent.
		View view = inflater.inflate(R.layout.activity_more, new LinearLayout(getActivity()), true);

		preferences = getActivity().getSharedPreferences(
				"app_logout_settings", Context.MODE_PRIVATE);

		inviteLayout = (LinearLayout) view.findViewById(R.id.invite_layout1);

		aboutLayout = (LinearLayout) view.findViewById(R.id.about_layout1);

		aboutImage = (ImageView) view.findViewById(R.id.about_imageview);

		// Both rows share onClick, which dispatches on the clicked view's id.
		inviteLayout.setOnClickListener(this);
		aboutLayout.setOnClickListener(this);

		// Releases a lock still held from an earlier onStart() when the view is built again.
		if(wakeLock != null && wakeLock.isHeld()){
			wakeLock.release();
		}

		return view;

	}

	/**
	 * Replaced by a new lock each time onStart() runs, after onStop() released the one before.
	 */
	PowerManager.WakeLock wakeLock;

	@Override
	public void onStart() {
		super.onStart();
		PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running while the screen may turn off; the tag names
		// it in power diagnostics.
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ContactsWakeLock");
		// Acquired without a timeout, so it stays held until onStop or the next onCreateView
		// releases it.
		wakeLock.acquire();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Released while the screen is stopped; onStart() takes a new one.
		if(wakeLock != null && wakeLock.isHeld()){
			wakeLock.release();
		}
	}

	@Override
	public void onClick(View view) {

		Intent intent = null;
		// Any other id reaches the default branch and nothing is started.
		switch (view.getId()) {

			case R.id.invite_layout1:

				intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("text/html");
				intent.putExtra(Intent.EXTRA_SUBJECT, "Nova Talk Invitation");
				intent.putExtra(Intent.EXTRA_TEXT, "Hey,I just downloaded Nova Talk on my Android.It is smart phone VOIP calling App for crystal clear Voice to place low cost international calls.Please contact Nova Talk for UserName and Password.");
				// createChooser shows the app picker every time, even if the user has set a
				// default share target.
				startActivity(Intent.createChooser(intent, "Share"));
				break;
			case R.id.about_layout1:

				startActivity(new Intent(getActivity(), AboutActivity.class));
				break;

			default:
				break;
		}

	}


	

}
