/*
 * Inflates the about layout when created, then looks up its footer text view once and keeps it in
 * a field.
 */
package com.quanevel.mobrookfone;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.quanevel.merragold.R;

public class AboutActivity extends AppCompatActivity {

    private TextView footerText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        footerText = (TextView) findViewById(R.id.footer_text);
    }
}
