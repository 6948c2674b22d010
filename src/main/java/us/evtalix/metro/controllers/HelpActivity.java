package us.evtalix.metro.controllers;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import us.evtalix.metro.R;

/**
 * Shows a page of help text about the app's controls.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
