package com.soltavia.apiarybook;

import static com.soltavia.apiarybook.ApiariesFragmentTest.section;
import static com.soltavia.apiarybook.Records.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.TextView;

import com.soltavia.apiarybook.model2.Task;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToDosTest {

    private static String apiary;

    private static String hive() {
        apiary = MainActivityTest.addApiary("Hill").getId();
        return Records.hive("7");
    }

    private static void todo(String hiveId, String date, String subject, String completed, String priority) {
        Task t = new Task();
        t.setStartDate(date);
        t.setSubject(subject);
        t.setCompleted(completed);
        t.setPriority(priority);
        t.setHiveId(hiveId);
        t.setApiaryId(apiary);
        db(d -> d.insertTodo(t));
    }

    private static List<Task> stored(String hiveId) {
        // Filters by hive id alone, with every other criterion null, so all of the hive's tasks
        // come back whatever their state.
        return db(d -> d.listTodos(null, hiveId, null, null, null, null, null, null));
    }

    private static AppHost hiveTodos(String hiveId) {
        // The hive number extra is what the header and the edit screen's hive field show.
        return AppHost.open(ToDosActivity.class, "hiveid", hiveId, "hiveno", "7");
    }

    @Test
    public void addsAToDoToTheHiveAndLaterMarksItCompleted() {
        String hive = hive();
        AppHost host = hiveTodos(hive);
        assertTrue(host.screenText().contains("7 - No to-dos"));
        host.click("todos_button_add");
        assertEquals("7", host.<TextView>view("todo_hive").getText().toString());
        // The month argument is zero-based: 4 here is stored as month 05, as the assertion below
        // shows.
        Records.pickDate(host, "todo_startdate", 2024, 4, 1);
        Records.pickDate(host, "todo_duedate", 2024, 4, 8);
        // Position 2 of the priority spinner stores High.
        Records.choose(host, "todo_priorities_spinner", 2);
        host.type("todo_subject", "Add a super").click("todo_button_save");
        assertTrue(host.screenText().contains("Saved"));
        // The first save inserts and shows Saved; saving again on the same screen updates that
        // task and shows Updated, and the database still holds one task.
        host.click("todo_completed").click("todo_button_save");
        assertTrue(host.screenText().contains("Updated"));

        assertTrue(host.back().screenText().contains("7 - 1 to-dos"));
        List<Task> todos = stored(hive);
        assertEquals(1, todos.size());
        Task t = todos.get(0);
        assertEquals("01/05/2024 08/05/2024 Add a super true High " + apiary, t.getStartDate() + " " + t.getDueDate() + " "
                + t.getSubject() + " " + t.getCompleted() + " " + t.getPriority() + " " + t.getApiaryId());
    }

    @Test
    public void opensAToDoOfTheHiveToEditAndDeletesIt() {
        String hive = hive();
        // Stored as completed, so the edit screen opens with the box checked; clicking it unchecks
        // the box and the save writes false.
        todo(hive, "03/07/2024", "Check stores", "true", "Low");
        AppHost host = Records.tapRow(hiveTodos(hive), "todos_listView", 0);
        assertTrue(host.<CheckBox>view("todo_completed").isChecked());
        host.click("todo_completed").type("todo_subject", "Check stores again").click("todo_button_save");
        assertEquals("Check stores again false", stored(hive).get(0).getSubject() + " " + stored(hive).get(0).getCompleted());

        // Deleting asks for confirmation; once it is confirmed the edit screen closes and the list
        // is empty again.
        Records.confirm(host.click("todo_button_delete"));
        assertEquals(ToDosActivity.class, host.top().getClass());
        assertTrue(host.screenText().contains("7 - No to-dos"));
        assertEquals(0, stored(hive).size());
    }

    @Test
    public void filtersSearchesPrintsAndExportsTheHiveToDos() throws Exception {
        String hive = hive();
        todo(hive, "01/07/2024", "Harvest", "true", "High");
        todo(hive, "02/07/2024", "Treat", "false", "High");
        todo(hive, "03/07/2024", "Paint boxes", "false", "Low");
        // Of the three tasks, two are active and one completed, two High and one Low, so each
        // filter below yields its own count.
        AppHost host = hiveTodos(hive).menu("action_todos_active");
        assertTrue(host.screenText().contains("7 - Active - 2 to-dos"));
        assertTrue(host.menu("action_todos_completed").screenText().contains("7 - Completed - 1 to-dos"));
        assertTrue(Records.pick(host.menu("action_todos_priority"), 2).screenText().contains("7 - High - 2 to-dos"));
        // The search narrows the High filter to the one task whose subject contains Tre; choosing
        // all then drops the filter but keeps the search, leaving one.
        assertTrue(Records.search(host, "Tre").screenText().contains("7 - High - 1 to-dos"));
        assertTrue(host.menu("action_todos_all").screenText().contains("7 - 1 to-dos"));

        // The unset due date and description export as empty fields, while the print below writes
        // null for the same fields.
        assertEquals("02/07/2024,,Treat,High,", Records.exported(host, "To-do list").get(1));
        assertEquals("<b>To-do list</b><br/>- Start date: 02/07/2024; Due date: null; Subject: Treat; Priority: High; "
                + "Completed: false; Description: null<br/>", Records.printed(host));
    }

    @Test
    public void toDoSectionListsTheApiaryToDosWithTheirHivesAndAddsOne() throws Exception {
        todo(hive(), "01/07/2024", "Harvest", "false", "Normal");
        todo(Records.hive("9"), "02/07/2024", "Treat", "true", "High");
        AppHost host = section("nav_todolist");
        assertEquals("To-do list", host.title());
        assertTrue(host.screenText().contains("2 to-dos"));
        assertTrue(host.menu("action_todos_active").screenText().contains("Active - 1 to-dos"));
        // The section export adds the hive number as a last column, here 7 for the first task.
        assertEquals("01/07/2024,,Harvest,Normal,,7", Records.exported(host, "To-do list").get(1));
        assertTrue(Records.printed(host).contains("- Start date: 01/07/2024; Due date: null; Subject: Harvest; Priority: Normal; "));

        Records.tapRow(host.back(), "todos_listView", 0);
        assertEquals("7", host.<TextView>view("todo_hive").getText().toString());
        host.back().click("todos_button_add");
        // A to-do added from the section has no hive preset, unlike a row opened from the list.
        assertEquals("", host.<TextView>view("todo_hive").getText().toString());
        Records.pickDate(host, "todo_startdate", 2024, 7, 1).type("todo_subject", "Order jars").click("todo_button_save").back();
        // The active filter chosen earlier still applies, counting the original active task and
        // the new one.
        assertTrue(host.screenText().contains("Active - 2 to-dos"));
        assertEquals(NotificationsActivity.class, host.menu("action_notifications").top().getClass());
    }
}
