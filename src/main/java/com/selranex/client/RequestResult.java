/*
 * Activity that shows a fixed message. The layout's text is replaced only when the launching
 * intent's "type" extra equals "candidate". Both the accept button and the up arrow finish it.
 */
package com.selranex.client;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Tells the user why a request was not placed, chosen by the "type" extra. Closing it returns to
 * Request with its form as it was.
 */
public class RequestResult extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_result);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if(getSupportActionBar() != null){
            getSupportActionBar().setTitle("Solicitud");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        TextView message = (TextView) findViewById(R.id.message);
        // Calling equals on the literal tolerates a missing extra. getStringExtra then returns
        // null, equals gives false, and the layout's default message stays.
        if("candidate".equals(getIntent().getStringExtra("type"))){
            message.setText("No hay helpers disponibles para tu solicitud en este momento. Probá con otra fecha u horario.");
        }
        findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accept only finishes, the same as the up arrow, so the previous screen comes
                // back unchanged.
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
