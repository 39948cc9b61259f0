/*
 * Runs a spoken question-and-answer dialogue. Text-to-speech reads a prompt, the end of each
 * prompt launches the system speech recognizer, and onActivityResult takes the first recognized
 * phrase to advance the dialogue. The shared fields topic and step hold the dialogue state, and
 * answers collects spoken values under "title", "subject" and "description". A first phrase can
 * open another screen, read out to-dos, or begin a note or to-do; finishCapture then stores the
 * note or task for the current hive and apiary, logs it with SyncManager and closes. The speech
 * engine must finish starting before anything is spoken, so the first prompt is issued from its
 * onInit.
 */
package com.soltavia.apiarybook;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.Note;
import com.soltavia.apiarybook.model2.Task;
import com.soltavia.apiarybook.sync.SyncManager;
import com.soltavia.apiarybook.util.AppPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class VoiceActivity extends AppCompatActivity {
    private TextView hiveLabel;
    private TextView transcriptView;
    private Button audioButton;
	/**
	 * Cleared when the audio button restarts the dialogue. finishCapture reads its keys and gets
	 * null for any key that was never answered.
	 */
	HashMap<String, String> answers = new HashMap<String, String>();
	private String userId;
	private String hiveNo;
	/**
	 * Taken from the intent extras "hiveid" and "hiveno" or from the saved state, and stored with
	 * every note or task.
	 */
	private String hiveId;
    /**
     * topic names the kind of record being built and step names the next expected answer. Both are
     * compared with string resources, and an empty step keeps the recognizer from restarting.
     */
    private String topic;
    private TextToSpeech textToSpeech;
    private String step;
    private AppPreferences prefs = null;

    /**
     * Each store helper opens its own database connection, inserts, closes it and returns the
     * stored copy, whose id is then used for the sync log.
     */
    private Note saveNoteRecord(Note item) {
        ApiaryDatabase database = new ApiaryDatabase(this);
        database.openDatabase();
        Note savedRecord = database.insertNote(item);
        database.close();
        return savedRecord;
    }
    private Task saveTodoRecord(Task item) {
        ApiaryDatabase database = new ApiaryDatabase(this);
        database.openDatabase();
        Task savedRecord = database.insertTodo(item);
        database.close();
        return savedRecord;
    }

    private void syncSave(String collection, String recordId, Object record) {
        new SyncManager(this).logCreate(collection, recordId, record);
    }


    /**
     * The engine starts asynchronously, so the first prompt is spoken only from onInit, and only
     * when it does not report ERROR. On ERROR no prompt is spoken, and step and topic stay unset
     * until the audio button is pressed.
     */
    private void initTextToSpeech() {
        textToSpeech = new TextToSpeech(getApplicationContext(),
                new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if (status != TextToSpeech.ERROR) {
                            textToSpeech.setLanguage(Locale.getDefault());
                            textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                                @Override
                                public void onStart(String utteranceId) {}

                                @Override
                                public void onDone(String utteranceId) {
                                    // Runs when a prompt finishes, on the speech engine's thread,
                                    // so the next step is taken on the screen's thread. The
                                    // lowercased note_save step ends the dialogue and stores the
                                    // record. An empty step stops listening, and any other step
                                    // starts the next recognition.
                                    runOnUiThread(() -> {
                                        if (step.equals(getString(R.string.note_save).toLowerCase())) {
                                            finishCapture();
                                        } else if (!step.equals("")) {
                                            startVoiceRecognition();
                                        }
                                    });
                                }

                                @Override
                                public void onError(String utteranceId) {}
                            });
                            topic = "";
                            // Starting at the voice_recognition step makes the next recognized
                            // phrase count as a command choice.
                            step = getString(R.string.voice_recognition);
                            speakText(getString(R.string.voice_help));
                        }
                    }
                }
        );
    }

    /**
     * Resets the dialogue to its first step, drops earlier answers and speaks the help prompt;
     * when that prompt ends, onDone starts listening.
     */
    private void onAudioClick(View view) {
        answers.clear();
        topic = "";
        step = getString(R.string.voice_recognition);
        speakText(getString(R.string.voice_help));
    }

    /**
     * Passes the current apiary id and "false" as filters, with the rest null, and returns the
     * list for speakTodos to read out.
     */
    private List<Task> loadTodos() {
        ApiaryDatabase database = new ApiaryDatabase(this);
        database.openDatabase();
        List<Task> todos = database.listTodos(userId, null, null, "false", null,null, null, null);
        database.close();
        return todos;
    }

    /**
     * The date is a two-digit day and month and a four-digit year, separated by slashes. If topic
     * is neither a note nor a to-do, nothing is stored but the screen still closes.
     */
    private void finishCapture() {
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        if (topic.equals(getString(R.string.note_title))) {
            String date = formatter.format(calendar.getTime());
            Note note = new Note();
            note.setNoteDate(date);
            note.setTitle(answers.get("title"));
            note.setDescription(answers.get("description"));
            note.setHiveId(hiveId);
            note.setApiaryId(userId);
            Note savedNote = saveNoteRecord(note);
            syncSave("notes", savedNote.getId(), savedNote );
        }
        if (topic.equals(getString(R.string.todo_title))) {
            // Tasks fall due seven days from today. Calendar rolls over month and year, so the
            // 28th of a 30-day month gives the 5th of the next month. The calendar and the daily
            // reminders place a to-do by its start date, so it starts on that day too.
            calendar.add(Calendar.DAY_OF_YEAR, 7);
            String date = formatter.format(calendar.getTime());
            Task todo = new Task();
            todo.setDueDate(date);
            todo.setStartDate(date);
            todo.setSubject(answers.get("subject"));
            todo.setDescription(answers.get("description"));
            todo.setCompleted("false");
            todo.setPriority("High");
            todo.setHiveId(hiveId);
            todo.setApiaryId(userId);
            Task savedTodo = saveTodoRecord(todo);
            syncSave("todos", savedTodo.getId(), savedTodo );
        }
        finish();
    }

    /**
     * Appends each prompt to the on-screen transcript before speaking it. QUEUE_FLUSH drops any
     * prompt still being spoken. The utterance id in the parameters lets the progress listener's
     * onDone fire and drive the next step.
     */
    private void speakText(String text) {
        String info = transcriptView.getText().toString();
        info += "\n" + text;
        transcriptView.setText(info);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "UniqueID");
        int speech = textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, params);
        if (speech == TextToSpeech.ERROR)
            Log.e("VoiceActivity", "Error in converting Text to Speech!");
    }

    private void speakTodos(List<Task> todos) {
        StringBuilder buffer = new StringBuilder();
        if (todos.size() == 0) {
            buffer.append(getString(R.string.todos_zero));
        } else {
            for (Task todo : todos) {
                buffer.append(todo.getSubject());
                buffer.append("\n");
            }
        }
        speakText(buffer.toString());
    }

	private void openActivity(Class nextActivity) {
		Intent intent = new Intent(this, nextActivity);
		startActivity(intent);
	}

	/**
	 * Asks the package manager whether any activity handles ACTION_RECOGNIZE_SPEECH. With none,
	 * only a toast is shown and the dialogue stops there, since nothing else starts recognition.
	 */
	private void startVoiceRecognition() {
		PackageManager packageManager = getPackageManager();
		List<ResolveInfo> info = packageManager.queryIntentActivities(new Intent(
				RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (info.size() == 0) {
			Toast.makeText(VoiceActivity.this,
					getString(R.string.voice_recognition_error),
					Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass()
					.getPackage().getName());
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
					getString(R.string.voice_recognition_info));
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
					RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			// Up to five candidates are requested, but onActivityResult uses only the first.
			intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
			// Request code 1423 is the value onActivityResult checks for.
			startActivityForResult(intent, 1423);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK leaves topic and step unchanged and speaks nothing, so
		// listening does not resume until the audio button is pressed.
		if (requestCode == 1423 && resultCode == RESULT_OK) {
            ArrayList<String> results = data
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // The first candidate is compared with lowercased resource text by exact equals or
            // contains, so the match is case-sensitive against lowercase text.
            String ukejApp = results.get(0);
            // Saying the cancel word clears the dialogue state, shows the cancel text and closes
            // the screen.
            if (ukejApp.equals(getString(R.string.dialog_cancel).toLowerCase())) {
                topic = "";
                step = "";
                transcriptView.setText(R.string.dialog_cancel);
                finish();
            }
            // Saying the record-save word stores whatever answers exist so far.
            if (ukejApp.equals(getString(R.string.dialog_record_save).toLowerCase())) {
                finishCapture();
            }

            // Within each topic the later step is tested first. After the title is stored the step
            // becomes note_description, and because that check sits above, the same phrase is not
            // also taken as the description. The to-do block keeps the same order.
            if (topic.equals(getString(R.string.note_title))) {
                if (step.equals(getString(R.string.note_description))) {
                    answers.put("description", ukejApp);
                    String info = transcriptView.getText().toString();
                    info += "\n" + getString(R.string.note_description) + ":" + ukejApp;
                    transcriptView.setText(info);
                    // Setting step to the lowercased note_save text makes onDone call
                    // finishCapture once the saved prompt ends, instead of listening again.
                    step = getString(R.string.note_save).toLowerCase();
                    speakText(getString(R.string.dialog_saved));
			    }
                if (step.equals(getString(R.string.note_title_))) {
                    answers.put("title", ukejApp);
                    String info = transcriptView.getText().toString();
                    info += "\n" + getString(R.string.note_title_) + ": " + ukejApp;
                    transcriptView.setText(info);
                    step = getString(R.string.note_description);
                    speakText(getString(R.string.note_description_hint));
			     }
            }
            if (topic.equals(getString(R.string.todo_title))) {
                if (step.equals(getString(R.string.todo_description))) {
                    answers.put("description", ukejApp);
                    String info = transcriptView.getText().toString();
                    info += "\n" + ukejApp;
                    transcriptView.setText(info);
                    step = getString(R.string.todo_save).toLowerCase();
                    speakText(getString(R.string.dialog_saved));
			     }
                if (step.equals(getString(R.string.todo_subject))) {
                    answers.put("subject", ukejApp);
                    String info = transcriptView.getText().toString();
                    info += "\n" + ukejApp;
                    transcriptView.setText(info);
                    step = getString(R.string.todo_description);
                    speakText(getString(R.string.todo_description));
                }
            }
			// Command stage, reached only while step is voice_recognition. It sits after the topic
			// blocks, so the step set here is not handled again for the same phrase.
			if (step.equals(getString(R.string.voice_recognition))) {
				String info = transcriptView.getText().toString();
				info += "\n" + ukejApp;
				transcriptView.setText(info);

                // Each keyword is checked on its own, so a phrase with several keywords ends with
                // the topic of the last match and can open more than one screen.
                if (ukejApp.contains(getString(R.string.weather_title).toLowerCase())) {
                    topic = getString(R.string.weather_title);
                    openActivity(WeatherActivity.class);
                }
                if (ukejApp.contains(getString(R.string.note_title).toLowerCase())) {
                    topic = getString(R.string.note_title);
                }
                if (ukejApp.contains(getString(R.string.hive_title).toLowerCase())) {
				    topic = getString(R.string.hive_title);
				    openActivity(HiveActivity.class);
			    }
                if (ukejApp.contains(getString(R.string.action_barcode).toLowerCase())) {
                    topic = getString(R.string.action_barcode);
                    openActivity(BarcodeActivity.class);
                }
                if (ukejApp.contains(getString(R.string.treatment_title).toLowerCase())) {
                    topic = getString(R.string.treatment_title);
                    openActivity(TreatmentActivity.class);
                }
                if (ukejApp.contains(getString(R.string.doing).toLowerCase())) {
                    topic = getString(R.string.todo_title);
                }
                if (ukejApp.contains(getString(R.string.veterinary_check_title).toLowerCase())) {
                    topic = getString(R.string.veterinary_check_title);
                    openActivity(VeterinaryCheckActivity.class);
                }
                // Reading to-dos sets step to empty, so when the list finishes speaking onDone
                // neither saves nor listens again.
                if (ukejApp.contains(getString(R.string.reminder_title).toLowerCase())) {
                    topic = getString(R.string.reminder_title);
                    step = "";
                    speakTodos(loadTodos());
                }
                // Only note and to-do topics continue by voice: each sets its first question step
                // and speaks it, then onDone starts the recognizer for the answer.
                if (topic.equals(getString(R.string.note_title))) {
                    step = getString(R.string.note_title_);
                    speakText(getString(R.string.note_title));
                }
                if (topic.equals(getString(R.string.todo_title))) {
                    step = getString(R.string.todo_subject);
                    speakText(getString(R.string.todo_subject));
                }
            }
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        prefs = new AppPreferences(this);
        // userId holds the current apiary id and is stored as the apiary of new notes and tasks.
        userId = prefs.getCurrentApiaryId();
        Intent intent = getIntent();
        hiveId = intent.getStringExtra("hiveid");
        hiveNo = intent.getStringExtra("hiveno");
        // Saved state overrides the intent extras for the hive.
        if (savedInstanceState != null) {
            hiveId = savedInstanceState.getString("voice_hive_id_saved");
            hiveNo = savedInstanceState.getString("voice_hive_no_saved");
        }
        hiveLabel = (TextView) findViewById(R.id.voice_hive);
        hiveLabel.setText(hiveNo);
        transcriptView = findViewById(R.id.voice_description);
        audioButton = findViewById(R.id.voice_audio);
        audioButton.setOnClickListener(view -> onAudioClick(view));
        // Called after transcriptView is found because onInit speaks the help prompt, and
        // speakText writes to the transcript.
        initTextToSpeech();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.voice, menu);
        return true;
    }

    /**
     * Stops any speech and releases the engine when the screen goes away.
     */
    @Override
    protected void onDestroy() {
        if( textToSpeech != null ){
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        super.onDestroy();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_tip) {
			openActivity(VoiceHelpActivity.class);
			return true;
		}
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
	}

	/**
	 * Only the hive id and number survive recreation; topic, step and answers are not saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString("voice_hive_id_saved", hiveId);
		savedInstanceState.putString("voice_hive_no_saved", hiveNo);
		super.onSaveInstanceState(savedInstanceState);
	}
}
