/*
 * Screen that reads the installed version name from the package manager and shows it, and closes
 * when the toolbar's up arrow is tapped.
 */
package com.selranex.client;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Shows the app's name and version.
 */
public class About extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // setSupportActionBar must run first so that getSupportActionBar returns this toolbar. The
        // null check covers the case where it still returns null.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Acerca de");
        }

        TextView version = findViewById(R.id.version);
        try
        {
            // The version comes from this app's own package info, read with no flags. If the
            // package is not found, the error is only logged and the text view keeps its layout
            // text.
            version.setText("Versión " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        }
        catch (PackageManager.NameNotFoundException e) {Log.e("Logs", e.toString());}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow enabled above arrives as android.R.id.home. Finishing returns to the screen
        // below, and any other item gets the default handling.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
