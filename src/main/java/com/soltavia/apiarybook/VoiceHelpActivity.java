/*
 * Shows a help screen of voice command examples and reads any tapped entry aloud. onCreate creates
 * a text-to-speech engine and registers this activity as the click listener of each listed text
 * view. onClick passes the tapped view's text to speak, and onDestroy stops and releases the
 * engine.
 */
package com.soltavia.apiarybook;

import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Locale;

public class VoiceHelpActivity extends AppCompatActivity implements View.OnClickListener {
    private TextToSpeech textToSpeech;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_help);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_navigation_close);
        textToSpeech = new TextToSpeech(getApplicationContext(),
                new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        // The default locale is set only when the engine supports both its
                        // language and its country, and only then is the voice_text_to_speech
                        // toast shown; otherwise the engine keeps its own language.
                        if (status != TextToSpeech.ERROR) {
                            if (textToSpeech.isLanguageAvailable(Locale.getDefault()) == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                                textToSpeech.setLanguage(Locale.getDefault());
                                Toast.makeText(VoiceHelpActivity.this,
                                        getString(R.string.voice_text_to_speech),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
        );
        // Every help entry registers this activity as its click listener, so onClick can treat the
        // clicked view as a TextView.
        TextView weatherTextView = (Button) findViewById(R.id.voice_help_weather_TextView);
        weatherTextView.setOnClickListener(this);
        TextView mostarTextView = (TextView) findViewById(R.id.voice_help_note_TextView);
        mostarTextView.setOnClickListener(this);
        TextView uredTextView = (TextView) findViewById(R.id.voice_help_hive_TextView);
        uredTextView.setOnClickListener(this);
        TextView barcodeTextView = (TextView) findViewById(R.id.voice_help_barcode_TextView);
        barcodeTextView.setOnClickListener(this);
        TextView leckenjeTextView = (TextView) findViewById(R.id.voice_help_treatment_TextView);
        leckenjeTextView.setOnClickListener(this);
        TextView todoTextView = (TextView) findViewById(R.id.voice_help_todo_TextView);
        todoTextView.setOnClickListener(this);
        TextView veterinaryCheckTextView = (TextView) findViewById(R.id.voice_help_veterinary_TextView);
        veterinaryCheckTextView.setOnClickListener(this);
        TextView reminderTextView = (TextView) findViewById(R.id.voice_help_reminder_TextView);
        reminderTextView.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.voice_help, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        if( textToSpeech != null ){
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        super.onDestroy();
    }

    /**
     * On API 21 and above the four-argument speak is called with no parameters and no utterance
     * id. Older versions use the deprecated three-argument form, which is why the warning is
     * suppressed. QUEUE_FLUSH cuts off an entry still being read when another is tapped.
     */
    @SuppressWarnings("deprecation")
    private void speak(String text) {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ){
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
        } else{
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        TextView textView = (TextView)v;
        speak(textView.getText().toString());
    }
}
