package com.jalvotec.proximitytalk;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the bundled help page in a full-screen WebView, picked by the device language.
 */
public class Help extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Get the language used by the phone, Chinese help if the language is Chinese, otherwise default (english)
		String lang, language = getResources().getConfiguration().locale.getLanguage();
		
		// Chinese and English help are available
		if (language.equals("zh")) {
			lang = "zh";
		} else {
			// use default
			lang = "en";
		}
		
		// Show help for selected language
		super.onCreate(savedInstanceState);
		final WebView wv = new WebView(this);
        // Resolves to help_zh.html or help_en.html in the app assets.
        wv.loadUrl("file:///android_asset/help_" + lang + ".html");
        setContentView(wv);
	}
}
