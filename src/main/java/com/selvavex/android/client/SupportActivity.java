/*
 * Support page with four buttons and a version line. The annotation processor binds the buttons
 * and text view by field name and sends each button's click to the method with the same name. The
 * call button opens the dialer only on devices with telephony, and the email button opens a
 * chooser for a prefilled message. The two web buttons open pages in a browser, and the version
 * text is filled in once the views are bound.
 */
package com.selvavex.android.client;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * The SupportActivity class displays an informational page with the necessary contact
 * information to contact support.
 */

@EActivity(R.layout.support)
public class SupportActivity extends SelvavexBaseActivity {


  /**
   * No ids are given, so each field name must match a view id in the support layout.
   */
  @ViewById
  Button callSupport, emailSupport,websiteSupport,privacyPolicy;

  @ViewById
  TextView versionTxt;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState,"Support",true);
  }


  @Click
  void callSupport() {
    PackageManager pm = getPackageManager();
    // On devices without telephony the tap does nothing; ACTION_DIAL only fills in the dialer and
    // does not place the call.
    boolean hasTelephony = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    if (hasTelephony) {
	    Intent callIntent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:8005550100"));
	    startActivity(callIntent);      	
    }
  }


  @Click
  void emailSupport() {
    Intent emailIntent = new Intent(Intent.ACTION_SEND);
    // The message/rfc822 type limits the chooser to apps that handle email.
    emailIntent.setType("message/rfc822");
    emailIntent.putExtra(Intent.EXTRA_EMAIL,new String[]{"support@vendor.example"});
    emailIntent.putExtra(Intent.EXTRA_SUBJECT,"Android Support");

    // The chooser asks the user every time instead of using a default app.
    startActivity(Intent.createChooser(emailIntent,"Send support email..."));
  }

  @Click
  void websiteSupport() {
    Intent websiteIntent = new Intent(Intent.ACTION_VIEW);
    websiteIntent.setData(Uri.parse("https://www.vendor.example/health-management/"));	
    startActivity(websiteIntent);
  }

  @Click
  void privacyPolicy() {
    Intent privacyIntent = new Intent(Intent.ACTION_VIEW);
    privacyIntent.setData(Uri.parse("https://www.vendor.example/health-management/privacy-policy/"));	
    startActivity(privacyIntent);
  }

  /**
   * Runs after the views are injected, so versionTxt is set when this runs.
   */
  @AfterViews
  void setVersionText() {
    // Add the current version of the app
    String versionName;
    int versionCode;

    try {
      // Builds "Installed version <name>-<code>"; for example, name 2.1 and code 45 give
      // "Installed version 2.1-45". If the package lookup fails, the text is left unchanged.
      versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
      versionCode= getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
      StringBuffer versionBuff = new StringBuffer();
      versionBuff.append("Installed version ");
      versionBuff.append(versionName);
      versionBuff.append("-");
      versionBuff.append(String.valueOf(versionCode));
      versionTxt.setTextColor(Color.DKGRAY);
      versionTxt.setText(versionBuff.toString());

    } catch (PackageManager.NameNotFoundException e) {
      // nothing to do here
    }

  }



}
