package com.jalvotec.apprating;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.jalvotec.proximitytalk.IdResources;
import com.jalvotec.proximitytalk.LayoutResources;
import com.jalvotec.proximitytalk.StringResources;

/**
 * Stand-in for the maker's rating screen, which can't be had here: a small activity on the
 * app_rating layout. Rate now and send email stop the asking (AppRatingNextTimestamp 0), ask
 * later moves it 4 days on, ask never stores 0; each closes the screen.
 */
public class AppRating extends Activity implements View.OnClickListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutResources.app_rating);
		findViewById(IdResources.app_rating_rate_now).setOnClickListener(this);
		findViewById(IdResources.app_rating_email_suggestions).setOnClickListener(this);
		findViewById(IdResources.app_rating_ask_later).setOnClickListener(this);
		findViewById(IdResources.app_rating_ask_never).setOnClickListener(this);
	}

	public void onClick(View view) {
		long nextTimestamp = 0;

		if (view.getId() == IdResources.app_rating_rate_now) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
		} else if (view.getId() == IdResources.app_rating_email_suggestions) {
			Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(StringResources.app_rating_send_email_recipient)));
			email.putExtra(Intent.EXTRA_SUBJECT, getString(StringResources.app_rating_send_email_subject));
			startActivity(email);
		} else if (view.getId() == IdResources.app_rating_ask_later) {
			nextTimestamp = System.currentTimeMillis() + (1000 * 60 * 60 * 24 * 4);
		}

		PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("AppRatingNextTimestamp", nextTimestamp).commit();
		finish();
	}
}
