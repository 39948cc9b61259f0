/*
 * Drives the voice screen through a simulated speech engine and recognizer. voice() opens the
 * screen and reports the engine ready, and the screen then speaks a prompt and sends a recognition
 * request. say() answers the last such request with one recognized phrase, so chained say() calls
 * walk through the screen's dialogue one step at a time. spoken() reads the last text the engine
 * was asked to speak. Commands need installRecognizer() first.
 */
package com.soltavia.apiarybook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import com.soltavia.apiarybook.model2.Note;
import com.soltavia.apiarybook.model2.Task;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** The voice assistant: dictating notes and to-dos, hearing the open to-dos, opening screens by voice. */
@RunWith(RobolectricTestRunner.class)
public class VoiceActivityTest {

    /**
     * Registers an activity for ACTION_RECOGNIZE_SPEECH in the test package manager. The default
     * category is needed for an implicit startActivity request to resolve to it.
     */
    private static void installRecognizer() {
        ComponentName recognizer = new ComponentName("com.example.speech", "com.example.speech.Listen");
        IntentFilter filter = new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(AppHost.app().getPackageManager()).addActivityIfNotPresent(recognizer);
        shadowOf(AppHost.app().getPackageManager()).addIntentFilterForActivity(recognizer, filter);
    }

    /** Opens the screen as the hive screen does; the speech engine reports that it is ready and speaks. */
    private static AppHost voice(String... extras) {
        AppHost host = AppHost.open(VoiceActivity.class, extras);
        // The listener belongs to the TextToSpeech the screen just created, so this call must
        // follow open(). Reporting SUCCESS lets the screen start speaking.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return host.settle();
    }

    /** Once a prompt is spoken the screen listens; the recognizer hears the words. */
    private static AppHost say(AppHost host, String words) {
        // The newest sent intent must be the recognition request; any other intent means the
        // screen did not start listening.
        Intent listen = host.sent().get(host.sent().size() - 1);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, listen.getAction());
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Collections.singletonList(words)));
        shadowOf(host.top()).receiveResult(listen, Activity.RESULT_OK, heard);
        return host.settle();
    }

    private static String spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    @Test
    public void aDictatedNoteIsStoredForTheHive() {
        String apiary = MainActivityTest.addApiary("Hill field").getId();
        String hive = Records.hive("3");
        installRecognizer();
        AppHost host = voice("hiveid", hive, "hiveno", "3");
        assertEquals("3", host.<TextView>view("voice_hive").getText().toString());
        assertEquals(AppHost.app().getString(R.string.voice_help), spoken());
        // "add a note" picks the command, and the next two phrases become the note's title and
        // description.
        say(say(say(host, "add a note"), "brood check"), "queen seen");
        assertEquals("Saved", spoken());
        // After saving, the screen closes itself.
        assertNull(host.top());

        List<Note> notes = Records.db(db -> db.listNotes(apiary, null, null, null, null, null, "DESC"));
        assertEquals(1, notes.size());
        Note note = notes.get(0);
        assertEquals("brood check", note.getTitle());
        assertEquals("queen seen", note.getDescription());
        assertEquals(hive, note.getHiveId());
        assertEquals(TimelineFragmentTest.day(Calendar.DATE, 0), note.getNoteDate());
    }

    @Test
    public void aDictatedTodoIsStoredAndReadBackWithTheOpenOnes() {
        String apiary = MainActivityTest.addApiary("Hill field").getId();
        installRecognizer();
        // "doing" starts a to-do, which is stored open with High priority and due seven days from
        // today.
        AppHost host = say(say(say(voice(), "doing"), "buy frames"), "twenty deep frames");
        assertNull(host.top());
        Task todo = Records.db(db -> db.listTodos(apiary, null, null, "false", null, null, null, null)).get(0);
        assertEquals("buy frames", todo.getSubject());
        assertEquals("twenty deep frames", todo.getDescription());
        assertEquals("High", todo.getPriority());
        assertEquals(TimelineFragmentTest.day(Calendar.DATE, 7), todo.getDueDate());
        // the calendar places it on its day
        AppHost.open(CalendarActivity.class);

        say(voice(), "reminder");
        // "reminder" reads back the open to-dos, each followed by a line break.
        assertEquals("buy frames\n", spoken());
    }

    @Test
    public void commandsOpenScreensOrCancelAndNeedARecognizer() throws Exception {
        MainActivityTest.addApiary("Hill field");
        AppHost host = voice();
        // With no recognizer installed, the first prompt ends in the error toast.
        assertEquals(AppHost.app().getString(R.string.voice_recognition_error), AppHost.toast());
        // a speech engine ends its prompts on its own thread
        ShadowToast.reset();
        // The engine reports the end of the utterance with the id "UniqueID". join() makes sure
        // the callback has run before settle().
        Thread engine = new Thread(() -> shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getUtteranceProgressListener().onDone("UniqueID"));
        engine.start();
        engine.join();
        host.settle();
        // After the toast is reset, the prompt's end shows the error again.
        assertEquals(AppHost.app().getString(R.string.voice_recognition_error), AppHost.toast());
        installRecognizer();
        assertEquals(TreatmentActivity.class, say(voice(), "new treatment").top().getClass());
        // "cancel" closes the screen without opening another.
        assertNull(say(voice(), "cancel").top());
    }

    @Test
    public void helpReadsAnExampleAloud() {
        AppHost host = voice().menu("action_tip").click("voice_help_note_TextView");
        assertEquals(host.<TextView>view("voice_help_note_TextView").getText().toString(), spoken());
    }
}
