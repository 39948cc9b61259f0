/*
 * Covers the apiary's income and expense records: adding through the form, editing and deleting an
 * entry, and the list's totals, type filters, search, print, export and graph. financials()
 * creates the apiary Hill, keeps its id in the shared static field and opens the section. entry()
 * inserts fixture rows into that apiary straight through the database, and stored() reads them
 * back in ascending order for the checks.
 */
package com.soltavia.apiarybook;

import static com.soltavia.apiarybook.ApiariesFragmentTest.section;
import static com.soltavia.apiarybook.Records.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.TextView;

import com.soltavia.apiarybook.model2.FinancialEntry;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FinancialsTest {

    /**
     * Set by financials(), so entry() and stored() must run after it within a test.
     */
    private static String apiary;

    private static void entry(String date, String type, String amount, String description) {
        FinancialEntry f = new FinancialEntry();
        f.setFinancialDate(date);
        f.setType(type);
        f.setAmount(amount);
        f.setDescription(description);
        f.setApiaryId(apiary);
        db(d -> d.insertFinancial(f));
    }

    private static List<FinancialEntry> stored() {
        return db(d -> d.listFinancials(apiary, null, null, null, null, null, "ASC"));
    }

    private static AppHost financials() {
        apiary = MainActivityTest.addApiary("Hill").getId();
        return section("nav_financial");
    }

    @Test
    public void addsAnIncomeOrExpenseWithADate() {
        AppHost host = financials().click("financials_button_add");
        host.type("financial_amount", "120.5").click("financial_button_save");
        // Saving without a date is refused with a toast, even when an amount is typed.
        assertEquals("Please choose a date", AppHost.toast());
        // Month 6 here is stored as 07, so the picker's month counts from zero; type position 1 is
        // Expense.
        Records.pickDate(host, "financial_date", 2024, 6, 1);
        Records.choose(host, "financial_types_spinner", 1);
        host.click("financial_button_save");
        assertEquals("Saved", AppHost.toast());
        host.type("financial_description", "Syrup").click("financial_button_save");
        assertEquals("Updated", AppHost.toast());

        assertTrue(host.back().screenText().contains("1 entries\nIncome: 0.0, Expense: 120.5"));
        FinancialEntry f = stored().get(0);
        // String.join puts two spaces between the amount and Syrup, so the expected text holds
        // only if the currency comes back as an empty string; a null would be joined as the word
        // null.
        assertEquals("01/07/2024 Expense 120.5  Syrup", String.join(" ", f.getFinancialDate(), f.getType(), f.getAmount(),
                f.getCurrency(), f.getDescription()));
    }

    @Test
    public void opensAnEntryToEditAndDeletesIt() {
        AppHost host = financials();
        entry("03/04/2024", "Income", "80", "Wax");
        Records.tapRow(host.menu("action_financial_all"), "financials_listView", 0);
        assertEquals("03/04/2024 80", host.<TextView>view("financial_date").getText() + " " + host.<TextView>view("financial_amount").getText());
        // Type position 0 is Income, the fixture's type.
        assertEquals(0, host.<Spinner>view("financial_types_spinner").getSelectedItemPosition());
        host.type("financial_amount", "95").click("financial_button_save");
        assertEquals("Updated", AppHost.toast());
        assertEquals("95", stored().get(0).getAmount());
        Records.confirm(host.click("financial_button_delete"));
        assertTrue(host.screenText().contains("No income or expenses"));
        assertEquals(0, stored().size());
    }

    @Test
    public void totalsIncomeAndExpenseFiltersSearchesPrintsAndExports() throws Exception {
        AppHost host = financials();
        entry("03/04/2024", "Income", "80", "Wax");
        entry("05/04/2024", "Income", "120.5", "Honey sale");
        entry("06/04/2024", "Expense", "30", "Syrup");
        // Totals add up per type: 80 + 120.5 = 200.5 income and 30 expense.
        assertTrue(host.menu("action_financial_all").screenText().contains("3 entries\nIncome: 200.5, Expense: 30.0"));
        assertTrue(host.menu("action_financial_expense").screenText().contains("Expense - 1 entries\nExpense: 30.0"));
        assertTrue(host.menu("action_financial_income").screenText().contains("Income - 2 entries\nIncome: 200.5"));
        // The search runs inside the income filter, so only Honey sale is left; the export and
        // print that follow contain just that entry.
        assertTrue(Records.search(host, "sale").screenText().contains("Income - 1 entries\nIncome: 120.5"));
        assertEquals("05/04/2024,Income,120.5,Honey sale", Records.exported(host, "Financial").get(1));
        assertEquals("<b>Financial</b><br/>- Date: 05/04/2024; Type: Income; Amount: 120.5; Description: Honey sale<br/>",
                Records.printed(host));
        assertEquals(FinancialsGraphActivity.class, host.back().menu("action_financial_graph").top().getClass());
    }

    @Test
    public void totalsKeepTheCents() {
        AppHost host = financials();
        entry("03/04/2024", "Expense", "1.1", "Jars");
        entry("04/04/2024", "Expense", "2.2", "Labels");
        // Summed as doubles, 1.1 + 2.2 gives 3.3000000000000003; the expected 3.3 means the total
        // is shown to the cents, not as the raw sum.
        assertEquals("2 entries\nIncome: 0.0, Expense: 3.3", host.menu("action_financial_all").<TextView>view("financials_zero").getText().toString());
    }
}
