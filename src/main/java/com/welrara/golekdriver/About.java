/*
 * Shows the about_layout screen, titles its shared header from AboutTVJudul, removes the header's
 * refresh button and makes back simply finish the activity.
 */
package com.welrara.golekdriver;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Shows the terms of service text.
 */
public class About extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the process-wide default handler, so CrashHandler reports against whichever
		// screen was created last.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		setContentView(R.layout.about_layout);

		RelativeLayout header = (RelativeLayout) findViewById(R.id.inc_header);
		((TextView) header.findViewById(R.id.TVJudul)).setText(getResources().getString(R.string.AboutTVJudul));
		// GONE rather than INVISIBLE, so the button takes no room in the header.
		header.findViewById(R.id.BTRefresh).setVisibility(View.GONE);
		ImageButton backButton = (ImageButton) header.findViewById(R.id.BTBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
