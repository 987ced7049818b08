/*
 * Displays the advanced print options layout; all its content comes from that layout, with no
 * logic here.
 */
package com.renrolio.printerservice.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.renrolio.printerservice.R;

public class AdvancedPrintOptionsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_print_options);
    }
}
