/*
 * Shows the welcome screen, loads typefaces from assets into shared Global fields, and routes
 * taps. Next opens SettingsActivity, keeping its intent in Global.prefIntent, while the site label
 * opens the site in a browser.
 */
package com.j03.mobileinput;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

/**
 * Welcome screen of the Application
 */

public class WelcomeActivity extends Activity implements View.OnClickListener {

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_welcome);

    // Typefaces go into static Global fields rather than locals.
    Global.sspl = Typeface.createFromAsset(getAssets(), "fonts/sspr.otf");
    Global.sspr = Typeface.createFromAsset(getAssets(), "fonts/sspr.otf");

    TextView lblNext = (TextView) findViewById(R.id.wtxtNext);
    lblNext.setTypeface(Global.sspr);

    TextView txtWelc1 = (TextView) findViewById(R.id.txtWelc1);
    txtWelc1.setTypeface(Global.sspl);

    TextView lblPort = (TextView) findViewById(R.id.nlblPort);
    lblPort.setTypeface(Global.sspr);
    String link = "<font color='#5B87BC'>www.remote-app.example</font>";
    // Html.fromHtml applies the font tag to color the site name, and the br tag splits the text
    // onto two lines.
    lblPort.setText(Html.fromHtml("Go to " + link + " and follow the<br/>instructions to prepare your computer"));

    // Both labels share this activity as listener; onClick tells them apart by view id.
    lblNext.setOnClickListener(this);
    lblPort.setOnClickListener(this);
  }


  /**
   * Click Listener Handler - Checks if user pressed Next or Port link.
   **/
  public void onClick(View view) {
    switch (view.getId()) {
        case R.id.wtxtNext:
            Global.prefIntent = new Intent(this, SettingsActivity.class);
            startActivity(Global.prefIntent);
            break;
        case R.id.nlblPort:
            // Sent as an ACTION_VIEW intent, so whatever app handles http URIs opens the page.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.remote-app.example/"));
            startActivity(intent);
            break;
        default:
            break;
    }
  }
}
