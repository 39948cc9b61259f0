/*
 * Stores and reads back the apiary records of one SQLite database, one table per kind of record,
 * converting rows to model objects and model objects to ContentValues. A caller builds the object
 * with a Context, calls openDatabase to fill the shared db handle, then uses the insert, find,
 * list, update, count and delete methods, and finally calls close. Each insert writes a row, then
 * re-reads it by the row id that db.insert returns, through the cursorTo mapper paired with that
 * table's column array. List methods join only the filters that are non-null into a selection and
 * sort on a date that dateExpression rebuilds from day-first text. Deleting an apiary, hive,
 * queen, note or rearing also deletes rows carrying its id in a fixed set of other tables.
 */
package com.soltavia.apiarybook.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.soltavia.apiarybook.model2.ActionRecord;
import com.soltavia.apiarybook.model2.Activity2;
import com.soltavia.apiarybook.model2.Apiary;
import com.soltavia.apiarybook.model2.ApiaryFile;
import com.soltavia.apiarybook.model2.ApiaryFileRef;
import com.soltavia.apiarybook.model2.ColorTag;
import com.soltavia.apiarybook.model2.Contact;
import com.soltavia.apiarybook.model2.ExtendedNote;
import com.soltavia.apiarybook.model2.ExtendedWeightRecord;
import com.soltavia.apiarybook.model2.Feeding;
import com.soltavia.apiarybook.model2.FeedingDetail;
import com.soltavia.apiarybook.model2.FinancialEntry;
import com.soltavia.apiarybook.model2.ForageSite;
import com.soltavia.apiarybook.model2.ForageSiteExtra;
import com.soltavia.apiarybook.model2.HarvestRecord;
import com.soltavia.apiarybook.model2.HarvestRecordExtra;
import com.soltavia.apiarybook.model2.Hive;
import com.soltavia.apiarybook.model2.HiveCensus;
import com.soltavia.apiarybook.model2.HiveInspection;
import com.soltavia.apiarybook.model2.HiveRecord;
import com.soltavia.apiarybook.model2.HiveRecordExtra;
import com.soltavia.apiarybook.model2.HiveStatus;
import com.soltavia.apiarybook.model2.HiveTransport;
import com.soltavia.apiarybook.model2.Inspection;
import com.soltavia.apiarybook.model2.InspectionRecord;
import com.soltavia.apiarybook.model2.InventoryItem;
import com.soltavia.apiarybook.model2.Note;
import com.soltavia.apiarybook.model2.Queen;
import com.soltavia.apiarybook.model2.QueenDetail;
import com.soltavia.apiarybook.model2.QueenRecord;
import com.soltavia.apiarybook.model2.RearingTask;
import com.soltavia.apiarybook.model2.StringPair;
import com.soltavia.apiarybook.model2.Task;
import com.soltavia.apiarybook.model2.TreatmentRecord;
import com.soltavia.apiarybook.model2.TreatmentRecordExtra;
import com.soltavia.apiarybook.model2.Trip;
import com.soltavia.apiarybook.model2.VarroaTest;
import com.soltavia.apiarybook.model2.VarroaTestExtra;
import com.soltavia.apiarybook.model2.WeightRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data-access layer over one SQLite database. Every value is stored and read back as text. openDatabase()
 * must be called before any other method, because db stays null until then.
 */
public class ApiaryDatabase {

    // Database fields
    private SQLiteDatabase db;
    /**
     * Source of db: openDatabase asks it for the writable database and close shuts it down through
     * it, so the db field is meant to be used only between those two calls on the same helper
     * instance.
     */
    private ApiaryBookDatabaseHelper helper;
    /**
     * Projection for the apiaries table. The position of each name is the index cursorToApiary
     * reads, so adding or moving a name here shifts every later field unless the mapper changes
     * with it.
     */
    private final String[] apiaryColumns = {
            "_id", "apiary", "address", "owner", "owneraddress",
            "ownerphone", "ownerid", "latitude", "longitude",
            "description"};
    /**
     * Projection for treatments, read by cursorToTreatment at positions 0 to 10 with enddate last;
     * cursorToTreatmentWithHive reads the same positions and then one more column that its join
     * adds.
     */
    private final String[] treatmentColumns = {
            "_id", "treatmentdate", "disease", "product", "familyno",
            "familydoses", "quantity", "person", "apiaryid", "hiveid",
            "enddate"};
    /**
     * Projection for veterinarychecks; cursorToVeterinaryCheck reads positions 0 to 7 in this
     * order, ending with apiaryid.
     */
    private final String[] veterinaryCheckColumns = {
            "_id", "checkdate", "examined", "condition", "samples",
            "conclusion", "person", "apiaryid"};
    /**
     * Projection for pastoraltrips. The four coordinates sit at positions 10 to 13, after scope,
     * and cursorToPastoralTrip follows this order, not the order in which insertPastoralTrip puts
     * the values.
     */
    private final String[] pastoralTripColumns = {
            "_id", "departuredate", "departurecounty", "destinationdate", "destinationcounty",
            "harvesttype", "notes", "apiaryid", "hiveno", "scope", "departurelatitude", "departurelongitude", "destinationlatitude", "destinationlongitude"};
    private final String[] todoColumns = {
            "_id", "startdate", "duedate", "subject",
            "description", "completed", "priority", "apiaryid", "hiveid"};
    /**
     * Projection for harvests, read by cursorToHarvest at positions 0 to 7; apiaryid comes before
     * hiveid here, the reverse of some other tables.
     */
    private final String[] harvestColumns = {
            "_id", "harvestdate", "product", "quantity",
            "unit", "description", "apiaryid", "hiveid"};
    /**
     * Projection for beehives, the census table; apiaryid is at position 13 and description at 14,
     * and cursorToBeehive reads them in that order.
     */
    private final String[] beehiveColumns = {
            "_id", "beehivedate", "initialno", "inpurchases",
            "intransfer", "inswarming", "intotal", "outsales",
            "outtransfer", "outunification", "outloss", "outtotal",
            "finalno", "apiaryid", "description"};
    /**
     * Projection for hives, read by cursorToHive at positions 0 to 16. cursorToHiveWithQueen reads
     * hives.* from a raw query at the same positions, so it relies on the table's own column order
     * matching this array.
     */
    private final String[] hiveColumns = {
            "_id", "hiveno", "hivedate", "framesno", "source",
            "hivetype", "hivestate", "beesource",
            "beestrength", "beestrengthtype", "description", "bottom",
            "flagged", "starred", "code", "apiaryid", "label"};
    /**
     * Projection for hiveshistory, the dated snapshots of a hive's state; cursorToHiveHistory
     * reads positions 0 to 8.
     */
    private final String[] hiveHistoryColumns = {
            "_id", "hivedate", "hivestate", "beesource",
            "beestrength", "beestrengthtype", "description",
            "hiveid", "apiaryid"};
    /**
     * Projection for queens, read by cursorToQueen at positions 0 to 12; listQueens and
     * listQueensWithHive select queens.* and map it with the same positions.
     */
    private final String[] queenColumns = {
            "_id", "queendate", "name", "breed", "year", "color",
            "status", "origin", "state", "flagged", "starred", "description",
            "apiaryid"};
    /**
     * Projection for queenshistory, read by cursorToQueenHistory into Hive objects; hivequeenid at
     * position 6 ties an entry to one assignment row.
     */
    private final String[] queenHistoryColumns = {
            "_id", "queendate", "color", "status", "state",
            "description", "hivequeenid", "queenid", "hiveid",
            "apiaryid"};
    /**
     * Projection for hivequeens, which links a queen to a hive. Several queries treat the row with
     * the highest _id for a hive or a queen as the current assignment.
     */
    private final String[] hiveQueenColumns = {
            "_id", "queendate", "queenid", "hiveid", "apiaryid"};
    /**
     * Projection for hivecomponents, 22 names read by cursorToHiveComponent at positions 0 to 21;
     * the five frame groups each come as a value followed by its count.
     */
    private final String[] hiveComponentColumns = {
            "_id", "actiondate", "componentno", "unit", "type", "action",
            "frames", "framesno", "frames1", "frames1no", "frames2",
            "frames2no", "frames3", "frames3no", "frames4", "frames4no",
            "frames5", "frames5no", "framescontent", "description",
            "hiveid", "apiaryid"};
    /**
     * Projection for notes, read by cursorToNote at positions 0 to 5.
     */
    private final String[] noteColumns = {
            "_id", "notedate", "title", "description",
            "hiveid", "apiaryid"};
    /**
     * Projection for hiveinspections, 43 names that cursorToHiveInspection reads at positions 0 to
     * 42; hiveid and apiaryid sit at 39 and 40, before notes and weather.
     */
    private final String[] hiveInspectionColumns = {
            "_id", "inspectiondate", "framesno", "framesbees", "framesbeesno",
            "frameshoneybody", "frameshoneybodyno", "frameshoneysupers", "frameshoneysupersno",
            "framesbeebread", "framesbeebreadno", "framesbroodeggs", "framesbroodeggsno",
            "framesbroodlarva", "framesbroodlarvano", "framesbroodcapped", "framesbroodcappedno",
            "queencells", "queencellsinfo", "queen", "queeninfo", "queenless", "propolis", "propolisno",
            "temper", "hivecondition", "disease", "diseaseother", "pest",
            "description", "beestrength", "beestrengthtype",
            "drones", "dronesno", "dronecells", "dronecellsinfo",
            "layingpattern", "pollengathering", "pollengatheringinfo",
            "hiveid", "apiaryid", "notes", "weather"};
    /**
     * Projection for feedings, read by cursorToFeeding at positions 0 to 11 with hiveid before
     * apiaryid.
     */
    private final String[] feedingColumns = {
            "_id", "feedingdate", "feedingtype", "foodtype",
            "foodtypeother", "product", "producer", "quantity",
            "unit", "description", "hiveid", "apiaryid"};
    /**
     * Projection for inventory, read by cursorToInventory at positions 0 to 6.
     */
    private final String[] inventoryColumns = {
            "_id", "inventorydate", "category", "item",
            "quantity", "description", "apiaryid"};
    /**
     * Projection for files; the noteid column is what deleteNote matches to remove a note's
     * attached file rows.
     */
    private final String[] fileColumns = {
            "_id", "filedate", "filename", "filetype",
            "noteid", "apiaryid", "hiveid"};
    /**
     * Projection for labels, read by cursorToLabel at positions 0 to 3.
     */
    private final String[] labelColumns = {
            "_id", "name", "description", "color"};
    /**
     * Projection for hiveweights, read by cursorToHiveWeight at positions 0 to 6.
     */
    private final String[] hiveWeightColumns = {
            "_id", "weightdate", "quantity", "unit",
            "description", "apiaryid", "hiveid"};
    /**
     * Projection for events. listEvents also returns rows whose apiaryid is NULL, so an event can
     * belong to no apiary.
     */
    private final String[] eventColumns = {
            "_id", "startdate", "enddate", "name",
            "location", "country", "description", "apiaryid"};
    /**
     * Projection for financials, read by cursorToFinancial at positions 0 to 7.
     */
    private final String[] financialColumns = {
            "_id", "financialdate", "type", "category",
            "amount", "currency", "description", "apiaryid"};
    /**
     * Projection for forages; position 6, the column named scientific, is stored through
     * setScientificName.
     */
    private final String[] forageColumns = {
            "_id", "startmonth", "startmonthpart", "endmonth",
            "endmonthpart", "name", "scientific", "type",
            "source", "description", "apiaryid", "distance",
            "latitude", "longitude", "location"};
    /**
     * Projection for contacts, read by cursorToContact at positions 0 to 16; listContacts compares
     * the birthday column by month and day only.
     */
    private final String[] contactColumns = {
            "_id", "name", "organization", "title", "mobilephone",
            "homephone", "workphone", "email", "website",
            "homeaddress", "apiaryaddress", "apiarylatitude",
            "apiarylongitude", "notes", "birthday", "starred", "label"};
    /**
     * Projection for apiaryfiles, a link table from an apiary to a row in files; findFileName
     * joins through it.
     */
    private final String[] apiaryFileColumns = {
            "_id", "apiaryid", "fileid"};
    /**
     * Projection for rearings, read by cursorToRearing into Activity2 objects.
     */
    private final String[] rearingColumns = {
            "_id", "startdate", "name", "type", "startday",
            "notes", "completed", "apiaryid"};
    /**
     * Projection for rearingevents; rearingid points at a rearings row, and deleteRearing removes
     * the events that carry it.
     */
    private final String[] rearingEventColumns = {
            "_id", "eventdate", "name", "notes",
            "completed", "rearingid", "apiaryid"};
    /**
     * Projection for reports, which has no apiaryid column, so reports are not tied to an apiary.
     */
    private final String[] reportColumns = {
            "_id", "reportdate", "category", "hives",
            "latitude", "longitude", "location", "description"};
    /**
     * Projection for varroamites, read by cursorToVarroaMite at positions 0 to 8.
     */
    private final String[] varroaMiteColumns = {
            "_id", "varroadate", "number", "level",
            "method", "infestation", "description",
            "hiveid", "apiaryid"};

    /**
     * Only the helper is made here; no database work happens until openDatabase, and the same
     * helper instance is kept so that close can shut what openDatabase opened.
     */
    public ApiaryDatabase(final Context context) {
        helper = new ApiaryBookDatabaseHelper(context);
    }

    /**
     * Copies the row the cursor is on, by position in apiaryColumns order, into a new Apiary; the
     * caller must already have moved the cursor onto a row, or the reads throw.
     */
    private Apiary cursorToApiary(Cursor cursor) {
        Apiary apiary = new Apiary();
        apiary.setId(cursor.getString(0));
        apiary.setApiary(cursor.getString(1));
        apiary.setAddress(cursor.getString(2));
        apiary.setOwner(cursor.getString(3));
        apiary.setOwnerAddress(cursor.getString(4));
        apiary.setOwnerPhone(cursor.getString(5));
        apiary.setOwnerId(cursor.getString(6));
        apiary.setLatitude(cursor.getString(7));
        apiary.setLongitude(cursor.getString(8));
        apiary.setDescription(cursor.getString(9));
        return apiary;
    }

    /**
     * Copies a link row of apiaryfiles by position: 0 its own id, 1 the apiary id, 2 the id of the
     * row in files.
     */
    private ApiaryFileRef cursorToApiaryFile(Cursor cursor) {
        ApiaryFileRef apiaryFile = new ApiaryFileRef();
        apiaryFile.setId(cursor.getString(0));
        apiaryFile.setApiaryId(cursor.getString(1));
        apiaryFile.setFileId(cursor.getString(2));
        return apiaryFile;
    }

    /**
     * Copies a census row into a HiveCensus as text. The in, out, total and final counts are taken
     * as stored: nothing here adds them up or checks that initial plus in minus out equals the
     * final number.
     */
    private HiveCensus cursorToBeehive(Cursor cursor) {
        HiveCensus hiveCensus = new HiveCensus();
        hiveCensus.setId(cursor.getString(0));
        hiveCensus.setBeehiveDate(cursor.getString(1));
        hiveCensus.setInitialNo(cursor.getString(2));
        hiveCensus.setInPurchases(cursor.getString(3));
        hiveCensus.setInTransfer(cursor.getString(4));
        hiveCensus.setInSwarming(cursor.getString(5));
        hiveCensus.setInTotal(cursor.getString(6));
        hiveCensus.setOutSales(cursor.getString(7));
        hiveCensus.setOutTransfer(cursor.getString(8));
        hiveCensus.setOutUnification(cursor.getString(9));
        hiveCensus.setOutLoss(cursor.getString(10));
        hiveCensus.setOutTotal(cursor.getString(11));
        hiveCensus.setFinalNo(cursor.getString(12));
        hiveCensus.setApiaryId(cursor.getString(13));
        hiveCensus.setDescription(cursor.getString(14));
        return hiveCensus;
    }

    /**
     * Copies a contacts row at positions 0 to 16; starred and label come back as stored, even
     * though updateContact does not write them.
     */
    private Contact cursorToContact(Cursor cursor) {
        Contact contact = new Contact();
        contact.setId(cursor.getString(0));
        contact.setName(cursor.getString(1));
        contact.setOrganization(cursor.getString(2));
        contact.setTitle(cursor.getString(3));
        contact.setMobilePhone(cursor.getString(4));
        contact.setHomePhone(cursor.getString(5));
        contact.setWorkPhone(cursor.getString(6));
        contact.setEmail(cursor.getString(7));
        contact.setWebsite(cursor.getString(8));
        contact.setHomeAddress(cursor.getString(9));
        contact.setApiaryAddress(cursor.getString(10));
        contact.setApiaryLatitude(cursor.getString(11));
        contact.setApiaryLongitude(cursor.getString(12));
        contact.setNotes(cursor.getString(13));
        contact.setBirthday(cursor.getString(14));
        contact.setStarred(cursor.getString(15));
        contact.setLabel(cursor.getString(16));
        return contact;
    }

    /**
     * Maps an events row into a Trip object by position; apiaryid at position 7 can be null for
     * events that belong to no apiary.
     */
    private Trip cursorToEvent(Cursor cursor) {
        Trip event = new Trip();
        event.setId(cursor.getString(0));
        event.setStartDate(cursor.getString(1));
        event.setEndDate(cursor.getString(2));
        event.setName(cursor.getString(3));
        event.setLocation(cursor.getString(4));
        event.setCountry(cursor.getString(5));
        event.setDescription(cursor.getString(6));
        event.setApiaryId(cursor.getString(7));
        return event;
    }

    /**
     * Copies a feedings row into a Feeding at positions 0 to 11, in feedingColumns order.
     */
    private Feeding cursorToFeeding(Cursor cursor) {
        Feeding feeding = new Feeding();
        feeding.setId(cursor.getString(0));
        feeding.setFeedingDate(cursor.getString(1));
        feeding.setFeedingType(cursor.getString(2));
        feeding.setFoodType(cursor.getString(3));
        feeding.setFoodTypeOther(cursor.getString(4));
        feeding.setProduct(cursor.getString(5));
        feeding.setProducer(cursor.getString(6));
        feeding.setQuantity(cursor.getString(7));
        feeding.setUnit(cursor.getString(8));
        feeding.setDescription(cursor.getString(9));
        feeding.setHiveId(cursor.getString(10));
        feeding.setApiaryId(cursor.getString(11));
        return feeding;
    }

    /**
     * Used on the result of listFeedingsWithHive: positions 0 to 11 come from feedings.* as in
     * cursorToFeeding, and position 12 is the hiveno alias of the joined hive, stored through
     * setNotes; it is null when the feeding's hive has no row.
     */
    private FeedingDetail cursorToFeedingWithHive(Cursor cursor) {
        FeedingDetail feeding = new FeedingDetail();
        feeding.setId(cursor.getString(0));
        feeding.setFeedingDate(cursor.getString(1));
        feeding.setFeedingType(cursor.getString(2));
        feeding.setFoodType(cursor.getString(3));
        feeding.setFoodTypeOther(cursor.getString(4));
        feeding.setProduct(cursor.getString(5));
        feeding.setProducer(cursor.getString(6));
        feeding.setQuantity(cursor.getString(7));
        feeding.setUnit(cursor.getString(8));
        feeding.setDescription(cursor.getString(9));
        feeding.setHiveId(cursor.getString(10));
        feeding.setApiaryId(cursor.getString(11));
        feeding.setNotes(cursor.getString(12));
        return feeding;
    }

    /**
     * Copies a files row at positions 0 to 6; noteid, apiaryid and hiveid say what the file is
     * attached to.
     */
    private ApiaryFile cursorToFile(Cursor cursor) {
        ApiaryFile file = new ApiaryFile();
        file.setId(cursor.getString(0));
        file.setFileDate(cursor.getString(1));
        file.setFileName(cursor.getString(2));
        file.setFileType(cursor.getString(3));
        file.setNoteId(cursor.getString(4));
        file.setApiaryId(cursor.getString(5));
        file.setHiveId(cursor.getString(6));
        return file;
    }

    /**
     * Copies a financials row; amount stays text, so any sums are left to callers.
     */
    private FinancialEntry cursorToFinancial(Cursor cursor) {
        FinancialEntry financial = new FinancialEntry();
        financial.setId(cursor.getString(0));
        financial.setFinancialDate(cursor.getString(1));
        financial.setType(cursor.getString(2));
        financial.setCategory(cursor.getString(3));
        financial.setAmount(cursor.getString(4));
        financial.setCurrency(cursor.getString(5));
        financial.setDescription(cursor.getString(6));
        financial.setApiaryId(cursor.getString(7));
        return financial;
    }

    /**
     * Copies a forages row at positions 0 to 14; the scientific column at 6 goes to
     * setScientificName and the coordinates come last.
     */
    private ForageSite cursorToForage(Cursor cursor) {
        ForageSite forage = new ForageSite();
        forage.setId(cursor.getString(0));
        forage.setStartMonth(cursor.getString(1));
        forage.setStartMonthPart(cursor.getString(2));
        forage.setEndMonth(cursor.getString(3));
        forage.setEndMonthPart(cursor.getString(4));
        forage.setName(cursor.getString(5));
        forage.setScientificName(cursor.getString(6));
        forage.setType(cursor.getString(7));
        forage.setSource(cursor.getString(8));
        forage.setDescription(cursor.getString(9));
        forage.setApiaryId(cursor.getString(10));
        forage.setDistance(cursor.getString(11));
        forage.setLatitude(cursor.getString(12));
        forage.setLongitude(cursor.getString(13));
        forage.setLocation(cursor.getString(14));
        return forage;
    }

    /**
     * Reads only columns 0 and 1 into a pair, so any two-column aggregate can reuse it:
     * listFeedingTotals gives (food type, summed quantity) and listInspectionsPerMonth gives
     * (month, count).
     */
    private StringPair cursorToFeedingSummary(Cursor cursor) {
        StringPair feedingSummary = new StringPair();
        feedingSummary.setFirst(cursor.getString(0));
        feedingSummary.setSecond(cursor.getString(1));

        return feedingSummary;
    }

    /**
     * Copies a harvests row at positions 0 to 7 into a HarvestRecord.
     */
    private HarvestRecord cursorToHarvest(Cursor cursor) {
        HarvestRecord harvest = new HarvestRecord();
        harvest.setId(cursor.getString(0));
        harvest.setHarvestDate(cursor.getString(1));
        harvest.setProduct(cursor.getString(2));
        harvest.setQuantity(cursor.getString(3));
        harvest.setUnit(cursor.getString(4));
        harvest.setDescription(cursor.getString(5));
        harvest.setApiaryId(cursor.getString(6));
        harvest.setHiveId(cursor.getString(7));
        return harvest;
    }

    /**
     * Used on the result of listHarvestsWithHive: positions 0 to 7 come from harvests.*, and
     * position 8 is the joined hiveno, stored through setHarvestNotes.
     */
    private HarvestRecordExtra cursorToHarvestWithHive(Cursor cursor) {
        HarvestRecordExtra harvest = new HarvestRecordExtra();
        harvest.setId(cursor.getString(0));
        harvest.setHarvestDate(cursor.getString(1));
        harvest.setProduct(cursor.getString(2));
        harvest.setQuantity(cursor.getString(3));
        harvest.setUnit(cursor.getString(4));
        harvest.setDescription(cursor.getString(5));
        harvest.setApiaryId(cursor.getString(6));
        harvest.setHiveId(cursor.getString(7));
        harvest.setHarvestNotes(cursor.getString(8));
        return harvest;
    }

    /**
     * Copies a hives row at positions 0 to 16 in hiveColumns order; flagged, starred, code and
     * label come back as stored text.
     */
    private HiveRecord cursorToHive(Cursor cursor) {
        HiveRecord hive = new HiveRecord();
        hive.setId(cursor.getString(0));
        hive.setHiveNo(cursor.getString(1));
        hive.setHiveDate(cursor.getString(2));
        hive.setFramesNo(cursor.getString(3));
        hive.setSource(cursor.getString(4));
        hive.setHiveType(cursor.getString(5));
        hive.setHiveState(cursor.getString(6));
        hive.setBeeSource(cursor.getString(7));
        hive.setBeeStrength(cursor.getString(8));
        hive.setBeeStrengthType(cursor.getString(9));
        hive.setDescription(cursor.getString(10));
        hive.setBottom(cursor.getString(11));
        hive.setFlagged(cursor.getString(12));
        hive.setStarred(cursor.getString(13));
        hive.setCode(cursor.getString(14));
        hive.setApiaryId(cursor.getString(15));
        hive.setLabel(cursor.getString(16));
        return hive;
    }

    /**
     * Copies a hivecomponents row at positions 0 to 21; each framesN value is followed by its
     * framesNno count.
     */
    private ActionRecord cursorToHiveComponent(Cursor cursor) {
        ActionRecord component = new ActionRecord();
        component.setId(cursor.getString(0));
        component.setActionDate(cursor.getString(1));
        component.setComponentNo(cursor.getString(2));
        component.setUnit(cursor.getString(3));
        component.setType(cursor.getString(4));
        component.setAction(cursor.getString(5));
        component.setFrames(cursor.getString(6));
        component.setFramesNo(cursor.getString(7));
        component.setFrames1(cursor.getString(8));
        component.setFrames1No(cursor.getString(9));
        component.setFrames2(cursor.getString(10));
        component.setFrames2No(cursor.getString(11));
        component.setFrames3(cursor.getString(12));
        component.setFrames3No(cursor.getString(13));
        component.setFrames4(cursor.getString(14));
        component.setFrames4No(cursor.getString(15));
        component.setFrames5(cursor.getString(16));
        component.setFrames5No(cursor.getString(17));
        component.setFramesContent(cursor.getString(18));
        component.setDescription(cursor.getString(19));
        component.setHiveId(cursor.getString(20));
        component.setApiaryId(cursor.getString(21));
        return component;
    }

    /**
     * Copies a hiveshistory snapshot at positions 0 to 8 into a HiveStatus.
     */
    private HiveStatus cursorToHiveHistory(Cursor cursor) {
        HiveStatus hive = new HiveStatus();
        hive.setId(cursor.getString(0));
        hive.setHiveDate(cursor.getString(1));
        hive.setHiveState(cursor.getString(2));
        hive.setBeeSource(cursor.getString(3));
        hive.setBeeStrength(cursor.getString(4));
        hive.setBeeStrengthType(cursor.getString(5));
        hive.setDescription(cursor.getString(6));
        hive.setHiveId(cursor.getString(7));
        hive.setApiaryId(cursor.getString(8));
        return hive;
    }

    /**
     * Used on the result of listHivesWithQueen. Positions 0 to 16 are hives.* read as in
     * cursorToHive; 17 to 22 are the aliased hivequeenid, queenid, queenname, queenyear,
     * queenstate and queenstatus. When a hive has no assignment row, the outer joins leave 17 to
     * 22 null.
     */
    private HiveRecordExtra cursorToHiveWithQueen(Cursor cursor) {
        HiveRecordExtra hive = new HiveRecordExtra();
        hive.setId(cursor.getString(0));
        hive.setHiveNo(cursor.getString(1));
        hive.setHiveDate(cursor.getString(2));
        hive.setFramesNo(cursor.getString(3));
        hive.setSource(cursor.getString(4));
        hive.setHiveType(cursor.getString(5));
        hive.setHiveState(cursor.getString(6));
        hive.setBeeSource(cursor.getString(7));
        hive.setBeeStrength(cursor.getString(8));
        hive.setBeeStrengthType(cursor.getString(9));
        hive.setDescription(cursor.getString(10));
        hive.setBottom(cursor.getString(11));
        hive.setFlagged(cursor.getString(12));
        hive.setStarred(cursor.getString(13));
        hive.setCode(cursor.getString(14));
        hive.setApiaryId(cursor.getString(15));
        hive.setLabel(cursor.getString(16));
        hive.setHiveQueenId(cursor.getString(17));
        hive.setQueenId(cursor.getString(18));
        hive.setQueenName(cursor.getString(19));
        hive.setQueenYear(cursor.getString(20));
        hive.setQueenState(cursor.getString(21));
        hive.setQueenStatus(cursor.getString(22));
        return hive;
    }

    /**
     * Copies all 43 hiveinspections columns by position; any change to hiveInspectionColumns has
     * to be made here in the same place.
     */
    private HiveInspection cursorToHiveInspection(Cursor cursor) {
        HiveInspection inspection = new HiveInspection();
        inspection.setId(cursor.getString(0));
        inspection.setInspectionDate(cursor.getString(1));
        inspection.setFramesNo(cursor.getString(2));
        inspection.setFramesBees(cursor.getString(3));
        inspection.setFramesBeesNo(cursor.getString(4));
        inspection.setFramesHoneyBody(cursor.getString(5));
        inspection.setFramesHoneyBodyNo(cursor.getString(6));
        inspection.setFramesHoneySupers(cursor.getString(7));
        inspection.setFramesHoneySupersNo(cursor.getString(8));
        inspection.setFramesBeeBread(cursor.getString(9));
        inspection.setFramesBeeBreadNo(cursor.getString(10));
        inspection.setFramesBroodEggs(cursor.getString(11));
        inspection.setFramesBroodEggsNo(cursor.getString(12));
        inspection.setFramesBroodLarva(cursor.getString(13));
        inspection.setFramesBroodLarvaNo(cursor.getString(14));
        inspection.setFramesBroodCapped(cursor.getString(15));
        inspection.setFramesBroodCappedNo(cursor.getString(16));
        inspection.setQueenCells(cursor.getString(17));
        inspection.setQueenCellsInfo(cursor.getString(18));
        inspection.setQueen(cursor.getString(19));
        inspection.setQueenInfo(cursor.getString(20));
        inspection.setQueenless(cursor.getString(21));
        inspection.setPropolis(cursor.getString(22));
        inspection.setPropolisNo(cursor.getString(23));
        inspection.setTemper(cursor.getString(24));
        inspection.setHiveCondition(cursor.getString(25));
        inspection.setDisease(cursor.getString(26));
        inspection.setDiseaseOther(cursor.getString(27));
        inspection.setPest(cursor.getString(28));
        inspection.setDescription(cursor.getString(29));
        inspection.setBeeStrength(cursor.getString(30));
        inspection.setBeeStrengthType(cursor.getString(31));
        inspection.setDrones(cursor.getString(32));
        inspection.setDronesNo(cursor.getString(33));
        inspection.setDroneCells(cursor.getString(34));
        inspection.setDroneCellsInfo(cursor.getString(35));
        inspection.setLayingPattern(cursor.getString(36));
        inspection.setPollenGathering(cursor.getString(37));
        inspection.setPollenGatheringInfo(cursor.getString(38));
        inspection.setHiveId(cursor.getString(39));
        inspection.setApiaryId(cursor.getString(40));
        inspection.setNotes(cursor.getString(41));
        inspection.setWeather(cursor.getString(42));
        return inspection;
    }

    /**
     * Copies a hivequeens assignment row: 0 id, 1 date, 2 queen id, 3 hive id, 4 apiary id.
     */
    private QueenRecord cursorToHiveQueen(Cursor cursor) {
        QueenRecord queen = new QueenRecord();
        queen.setId(cursor.getString(0));
        queen.setQueenDate(cursor.getString(1));
        queen.setQueenId(cursor.getString(2));
        queen.setHiveId(cursor.getString(3));
        queen.setApiaryId(cursor.getString(4));
        return queen;
    }

    /**
     * Copies a hiveweights row at positions 0 to 6; quantity and unit stay separate text, with no
     * conversion between units.
     */
    private WeightRecord cursorToHiveWeight(Cursor cursor) {
        WeightRecord weight = new WeightRecord();
        weight.setId(cursor.getString(0));
        weight.setWeightDate(cursor.getString(1));
        weight.setQuantity(cursor.getString(2));
        weight.setUnit(cursor.getString(3));
        weight.setDescription(cursor.getString(4));
        weight.setApiaryId(cursor.getString(5));
        weight.setHiveId(cursor.getString(6));
        return weight;
    }

    /**
     * Used on the result of listHiveWeightsWithHive: positions 0 to 6 come from hiveweights.*, and
     * position 7 is the joined hiveno, stored through setExtraInfo.
     */
    private ExtendedWeightRecord cursorToHiveWeightWithHive(Cursor cursor) {
        ExtendedWeightRecord extendedWeightRecord = new ExtendedWeightRecord();
        extendedWeightRecord.setId(cursor.getString(0));
        extendedWeightRecord.setWeightDate(cursor.getString(1));
        extendedWeightRecord.setQuantity(cursor.getString(2));
        extendedWeightRecord.setUnit(cursor.getString(3));
        extendedWeightRecord.setDescription(cursor.getString(4));
        extendedWeightRecord.setApiaryId(cursor.getString(5));
        extendedWeightRecord.setHiveId(cursor.getString(6));
        extendedWeightRecord.setExtraInfo(cursor.getString(7));
        return extendedWeightRecord;
    }

    /**
     * Copies an inventory row at positions 0 to 6.
     */
    private InventoryItem cursorToInventory(Cursor cursor) {
        InventoryItem inventory = new InventoryItem();
        inventory.setId(cursor.getString(0));
        inventory.setInventoryDate(cursor.getString(1));
        inventory.setCategory(cursor.getString(2));
        inventory.setItem(cursor.getString(3));
        inventory.setQuantity(cursor.getString(4));
        inventory.setDescription(cursor.getString(5));
        inventory.setApiaryId(cursor.getString(6));
        return inventory;
    }

    /**
     * Builds one map per row, keyed by column name. getString turns numbers into text and leaves
     * SQL NULL as null; if two result columns share a name, the later one overwrites the earlier
     * key.
     */
    private Map<String, String> cursorToMap(Cursor cursor) {
        Map<String, String> map = new HashMap<String, String>();

        for (int i = 0; i < cursor.getColumnCount(); ++i)
            map.put(cursor.getColumnName(i), cursor.getString(i));

        return map;
    }

    /**
     * Copies a labels row at positions 0 to 3.
     */
    private ColorTag cursorToLabel(Cursor cursor) {
        ColorTag label = new ColorTag();
        label.setId(cursor.getString(0));
        label.setName(cursor.getString(1));
        label.setDescription(cursor.getString(2));
        label.setColor(cursor.getString(3));
        return label;
    }

    /**
     * Copies a notes row at positions 0 to 5.
     */
    private Note cursorToNote(Cursor cursor) {
        Note note = new Note();
        note.setId(cursor.getString(0));
        note.setNoteDate(cursor.getString(1));
        note.setTitle(cursor.getString(2));
        note.setDescription(cursor.getString(3));
        note.setHiveId(cursor.getString(4));
        note.setApiaryId(cursor.getString(5));
        return note;
    }

    /**
     * Used on the result of listNotesWithHive: positions 0 to 5 come from notes.*, and position 6
     * is the joined hiveno, stored through setExtraInfo.
     */
    private ExtendedNote cursorToNoteWithHive(Cursor cursor) {
        ExtendedNote extendedNoteRecord = new ExtendedNote();
        extendedNoteRecord.setId(cursor.getString(0));
        extendedNoteRecord.setNoteDate(cursor.getString(1));
        extendedNoteRecord.setTitle(cursor.getString(2));
        extendedNoteRecord.setDescription(cursor.getString(3));
        extendedNoteRecord.setHiveId(cursor.getString(4));
        extendedNoteRecord.setApiaryId(cursor.getString(5));
        extendedNoteRecord.setExtraInfo(cursor.getString(6));
        return extendedNoteRecord;
    }

    /**
     * Reads a pastoraltrips row in pastoralTripColumns order, with the coordinates at positions 10
     * to 13.
     */
    private HiveTransport cursorToPastoralTrip(Cursor cursor) {
        HiveTransport pastoralTrip = new HiveTransport();

        pastoralTrip.setId(cursor.getString(0));
        pastoralTrip.setDepartureDate(cursor.getString(1));
        pastoralTrip.setDepartureCounty(cursor.getString(2));
        pastoralTrip.setDestinationDate(cursor.getString(3));
        pastoralTrip.setDestinationCounty(cursor.getString(4));
        pastoralTrip.setHarvestType(cursor.getString(5));
        pastoralTrip.setNotes(cursor.getString(6));
        pastoralTrip.setApiaryId(cursor.getString(7));
        pastoralTrip.setHiveNo(cursor.getString(8));
        pastoralTrip.setScope(cursor.getString(9));
        pastoralTrip.setDepartureLatitude(cursor.getString(10));
        pastoralTrip.setDepartureLongitude(cursor.getString(11));
        pastoralTrip.setDestinationLatitude(cursor.getString(12));
        pastoralTrip.setDestinationLongitude(cursor.getString(13));

        return pastoralTrip;
    }

    /**
     * Copies a queens row at positions 0 to 12. The raw queries that select queens.* feed it too,
     * so they rely on the table's column order matching queenColumns.
     */
    private Queen cursorToQueen(Cursor cursor) {
        Queen queen = new Queen();
        queen.setId(cursor.getString(0));
        queen.setQueenDate(cursor.getString(1));
        queen.setName(cursor.getString(2));
        queen.setBreed(cursor.getString(3));
        queen.setYear(cursor.getString(4));
        queen.setColor(cursor.getString(5));
        queen.setStatus(cursor.getString(6));
        queen.setOrigin(cursor.getString(7));
        queen.setState(cursor.getString(8));
        queen.setFlagged(cursor.getString(9));
        queen.setStarred(cursor.getString(10));
        queen.setDescription(cursor.getString(11));
        queen.setApiaryId(cursor.getString(12));
        return queen;
    }

    /**
     * Turns a queenshistory row into a Hive object; position 6 is the assignment row id and 7 and
     * 8 the queen and hive.
     */
    private Hive cursorToQueenHistory(Cursor cursor) {
        Hive hive = new Hive();
        hive.setId(cursor.getString(0));
        hive.setQueenDate(cursor.getString(1));
        hive.setColor(cursor.getString(2));
        hive.setStatus(cursor.getString(3));
        hive.setState(cursor.getString(4));
        hive.setDescription(cursor.getString(5));
        hive.setHiveQueenId(cursor.getString(6));
        hive.setQueenId(cursor.getString(7));
        hive.setHiveId(cursor.getString(8));
        hive.setApiaryId(cursor.getString(9));
        return hive;
    }

    /**
     * Used on the result of listQueensWithHive. Positions 0 to 12 are queens.*, and 13 to 15 are
     * the aliased hivequeenid, hiveid and hiveno of the current assignment, stored through
     * setQueenNote, setQueenSource and setQueenOrigin.
     */
    private QueenDetail cursorToQueenWithHive(Cursor cursor) {
        QueenDetail queen = new QueenDetail();
        queen.setId(cursor.getString(0));
        queen.setQueenDate(cursor.getString(1));
        queen.setName(cursor.getString(2));
        queen.setBreed(cursor.getString(3));
        queen.setYear(cursor.getString(4));
        queen.setColor(cursor.getString(5));
        queen.setStatus(cursor.getString(6));
        queen.setOrigin(cursor.getString(7));
        queen.setState(cursor.getString(8));
        queen.setFlagged(cursor.getString(9));
        queen.setStarred(cursor.getString(10));
        queen.setDescription(cursor.getString(11));
        queen.setApiaryId(cursor.getString(12));
        queen.setQueenNote(cursor.getString(13));
        queen.setQueenSource(cursor.getString(14));
        queen.setQueenOrigin(cursor.getString(15));
        return queen;
    }

    /**
     * Copies a rearings row at positions 0 to 7 into an Activity2.
     */
    private Activity2 cursorToRearing(Cursor cursor) {
        Activity2 activity = new Activity2();
        activity.setId(cursor.getString(0));
        activity.setStartDate(cursor.getString(1));
        activity.setName(cursor.getString(2));
        activity.setType(cursor.getString(3));
        activity.setStartDay(cursor.getString(4));
        activity.setNotes(cursor.getString(5));
        activity.setCompleted(cursor.getString(6));
        activity.setApiaryId(cursor.getString(7));
        return activity;
    }

    /**
     * Copies a rearingevents row; position 5 holds the parent rearing id.
     */
    private RearingTask cursorToRearingEvent(Cursor cursor) {
        RearingTask event = new RearingTask();
        event.setId(cursor.getString(0));
        event.setEventDate(cursor.getString(1));
        event.setName(cursor.getString(2));
        event.setNotes(cursor.getString(3));
        event.setCompleted(cursor.getString(4));
        event.setRearingId(cursor.getString(5));
        event.setApiaryId(cursor.getString(6));
        return event;
    }

    /**
     * Copies a reports row at positions 0 to 7 into an Inspection; these rows carry no apiary id.
     */
    private Inspection cursorToReport(Cursor cursor) {
        Inspection report = new Inspection();
        report.setId(cursor.getString(0));
        report.setReportDate(cursor.getString(1));
        report.setCategory(cursor.getString(2));
        report.setHives(cursor.getString(3));
        report.setLatitude(cursor.getString(4));
        report.setLongitude(cursor.getString(5));
        report.setLocation(cursor.getString(6));
        report.setDescription(cursor.getString(7));
        return report;
    }

    private Task cursorToTodo(Cursor cursor) {
        Task todo = new Task();
        todo.setId(cursor.getString(0));
        todo.setStartDate(cursor.getString(1));
        todo.setDueDate(cursor.getString(2));
        todo.setSubject(cursor.getString(3));
        todo.setDescription(cursor.getString(4));
        todo.setCompleted(cursor.getString(5));
        todo.setPriority(cursor.getString(6));
        todo.setApiaryId(cursor.getString(7));
        todo.setHiveId(cursor.getString(8));
        return todo;
    }

    private ForageSiteExtra cursorToTodoWithHive(Cursor cursor) {
        ForageSiteExtra todo = new ForageSiteExtra();
        todo.setId(cursor.getString(0));
        todo.setStartDate(cursor.getString(1));
        todo.setDueDate(cursor.getString(2));
        todo.setSubject(cursor.getString(3));
        todo.setDescription(cursor.getString(4));
        todo.setCompleted(cursor.getString(5));
        todo.setPriority(cursor.getString(6));
        todo.setApiaryId(cursor.getString(7));
        todo.setHiveId(cursor.getString(8));
        todo.setNotes(cursor.getString(9));
        return todo;
    }

    /**
     * Copies a treatments row at positions 0 to 10, with enddate last.
     */
    private TreatmentRecord cursorToTreatment(Cursor cursor) {
        TreatmentRecord treatment = new TreatmentRecord();

        treatment.setId(cursor.getString(0));
        treatment.setTreatmentDate(cursor.getString(1));
        treatment.setDisease(cursor.getString(2));
        treatment.setProduct(cursor.getString(3));
        treatment.setFamilyNo(cursor.getString(4));
        treatment.setFamilyDoses(cursor.getString(5));
        treatment.setQuantity(cursor.getString(6));
        treatment.setPerson(cursor.getString(7));
        treatment.setApiaryId(cursor.getString(8));
        treatment.setHiveId(cursor.getString(9));
        treatment.setEndDate(cursor.getString(10));

        return treatment;
    }

    /**
     * Used on the result of listTreatmentsWithHive: positions 0 to 10 come from treatments.*, and
     * position 11 is the joined hiveno, stored through setRemarks.
     */
    private TreatmentRecordExtra cursorToTreatmentWithHive(Cursor cursor) {
        TreatmentRecordExtra treatment = new TreatmentRecordExtra();

        treatment.setId(cursor.getString(0));
        treatment.setTreatmentDate(cursor.getString(1));
        treatment.setDisease(cursor.getString(2));
        treatment.setProduct(cursor.getString(3));
        treatment.setFamilyNo(cursor.getString(4));
        treatment.setFamilyDoses(cursor.getString(5));
        treatment.setQuantity(cursor.getString(6));
        treatment.setPerson(cursor.getString(7));
        treatment.setApiaryId(cursor.getString(8));
        treatment.setHiveId(cursor.getString(9));
        treatment.setEndDate(cursor.getString(10));
        treatment.setRemarks(cursor.getString(11));

        return treatment;
    }

    /**
     * Copies a varroamites row at positions 0 to 8.
     */
    private VarroaTest cursorToVarroaMite(Cursor cursor) {
        VarroaTest varroaMite = new VarroaTest();

        varroaMite.setId(cursor.getString(0));
        varroaMite.setVarroaDate(cursor.getString(1));
        varroaMite.setNumber(cursor.getString(2));
        varroaMite.setLevel(cursor.getString(3));
        varroaMite.setMethod(cursor.getString(4));
        varroaMite.setInfestation(cursor.getString(5));
        varroaMite.setDescription(cursor.getString(6));
        varroaMite.setHiveId(cursor.getString(7));
        varroaMite.setApiaryId(cursor.getString(8));

        return varroaMite;
    }

    /**
     * Used on the result of listVarroaMitesWithHive: position 9 is the joined hiveno, stored
     * through setRemarks.
     */
    private VarroaTestExtra cursorToVarroaMiteWithHive(Cursor cursor) {
        VarroaTestExtra varroaMite = new VarroaTestExtra();

        varroaMite.setId(cursor.getString(0));
        varroaMite.setVarroaDate(cursor.getString(1));
        varroaMite.setNumber(cursor.getString(2));
        varroaMite.setLevel(cursor.getString(3));
        varroaMite.setMethod(cursor.getString(4));
        varroaMite.setInfestation(cursor.getString(5));
        varroaMite.setDescription(cursor.getString(6));
        varroaMite.setHiveId(cursor.getString(7));
        varroaMite.setApiaryId(cursor.getString(8));
        varroaMite.setRemarks(cursor.getString(9));

        return varroaMite;
    }

    /**
     * Copies a veterinarychecks row at positions 0 to 7 into an InspectionRecord.
     */
    private InspectionRecord cursorToVeterinaryCheck(Cursor cursor) {
        InspectionRecord hiveCheck = new InspectionRecord();

        hiveCheck.setId(cursor.getString(0));
        hiveCheck.setCheckDate(cursor.getString(1));
        hiveCheck.setExamined(cursor.getString(2));
        hiveCheck.setCondition(cursor.getString(3));
        hiveCheck.setSamples(cursor.getString(4));
        hiveCheck.setConclusion(cursor.getString(5));
        hiveCheck.setPerson(cursor.getString(6));
        hiveCheck.setApiaryId(cursor.getString(7));

        return hiveCheck;
    }

    // Converts a dd?mm?yyyy text column into an SQLite date expression
    private String dateExpression(String columnName) {
        return "Date(substr(" + columnName + ",7,4)||'-'||substr(" + columnName + ",4,2)||'-'||substr(" + columnName + ",1,2))";
    }

    /**
     * Writes the report, then reads it back by the row id that db.insert returns, so the caller
     * gets the stored row with its generated _id. If the insert fails, db.insert returns -1, no
     * row matches, moveToFirst finds nothing and the reads in cursorToReport throw.
     */
    public Inspection insertReport(Inspection report) {
        Inspection newReport;
        long insertId;
        ContentValues values = new ContentValues();

        values.put("reportdate", report.getReportDate());
        values.put("category", report.getCategory());
        values.put("hives", report.getHives());
        values.put("latitude", report.getLatitude());
        values.put("longitude", report.getLongitude());
        values.put("location", report.getLocation());
        values.put("description", report.getDescription());

        insertId = db.insert("reports", null, values);

        Cursor cursor = db.query("reports", reportColumns, "_id = " + insertId, null, null, null, null);

        cursor.moveToFirst();
        newReport = cursorToReport(cursor);
        cursor.close();

        return newReport;
    }

    /**
     * The int id is bound as text and compared with LIKE. A string of digits has no % or _
     * wildcard, so LIKE acts as a text equality on _id: 12 deletes row 12 and not 112. The other
     * delete and update methods that use _id LIKE ? work the same way.
     */
    public void deleteFinancial(int id) {
        String idStr = String.valueOf(id);
        String[] params = {idStr};

        db.delete("financials", "_id LIKE ?", params);
    }

    /**
     * A null projection selects every column, and the rows come back ordered by _id, each as a
     * column-name to text map from cursorToMap. On an empty table moveToFirst fails, isAfterLast
     * is true and the list stays empty. The table name goes into the SQL as given.
     */
    public List<Map<String, String>> listTable(String tableName) {
        List<Map<String, String>> map = new ArrayList<>();
        Cursor cursor;

        cursor = db.query(tableName, null, null, null, null, null, "_id");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            map.add(cursorToMap(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return map;
    }

    /**
     * Writes every field except apiaryid, so an entry stays with its apiary. Returns the number of
     * rows whose _id matched, 0 when the id is unknown.
     */
    public int updateFinancial(FinancialEntry financial) {
        int rowsAffected;
        ContentValues values = new ContentValues();

        values.put("financialdate", financial.getFinancialDate());
        values.put("type", financial.getType());
        values.put("category", financial.getCategory());
        values.put("amount", financial.getAmount());
        values.put("currency", financial.getCurrency());
        values.put("description", financial.getDescription());

        String id = String.valueOf(financial.getId());
        String[] params = {id};

        rowsAffected = db.update("financials", values, "_id LIKE ?", params);

        return rowsAffected;
    }

    /**
     * Pairs columnNames and values by index: column i gets value i. Extra values beyond the last
     * column name are ignored, and fewer values than names throws IndexOutOfBoundsException.
     * Returns the new row id, or -1 if the insert fails.
     */
    public long insertValues(String tableName, ArrayList<String> columnNames, ArrayList<String> values) {
        ContentValues cv_values = new ContentValues();

        for (int i = 0; i < columnNames.size(); ++i)
            cv_values.put(columnNames.get(i), values.get(i));
        return db.insert(tableName, null, cv_values);
    }

    /**
     * Removes a single forage row, matched by id as in deleteFinancial.
     */
    public void deleteForage(int id) {
        String idStr = String.valueOf(id);
        String[] params = {idStr};

        db.delete("forages", "_id LIKE ?", params);
    }

    /**
     * Returns only the _id of each matching row, as single-entry maps ordered by _id. The column
     * name is pasted into the SQL and the value is bound: ("hives", "apiaryid", "3") runs
     * apiaryid=? with "3".
     */
    public List<Map<String, String>> findIdsWhere(String tableName, String whereColumn, String whereValue) {
        List<Map<String, String>> map = new ArrayList<>();
        Cursor cursor;
        String[] columns = {"_id"};
        String whereClause = whereColumn + "=?";
        String[] whereArgs = {whereValue};

        cursor = db.query(tableName, columns, whereClause, whereArgs, null, null, "_id");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            map.add(cursorToMap(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return map;
    }

    /**
     * Writes every forage field except apiaryid; returns the number of matched rows.
     */
    public int updateForage(ForageSite forage) {
        int rowsAffected;
        ContentValues values = new ContentValues();

        values.put("startmonth", forage.getStartMonth());
        values.put("startmonthpart", forage.getStartMonthPart());
        values.put("endmonth", forage.getEndMonth());
        values.put("endmonthpart", forage.getEndMonthPart());
        values.put("name", forage.getName());
        values.put("scientific", forage.getScientificName());
        values.put("type", forage.getType());
        values.put("source", forage.getSource());
        values.put("description", forage.getDescription());
        values.put("distance", forage.getDistance());
        values.put("latitude", forage.getLatitude());
        values.put("longitude", forage.getLongitude());
        values.put("location", forage.getLocation());

        String id = String.valueOf(forage.getId());
        String[] params = {id};

        rowsAffected = db.update("forages", values, "_id LIKE ?", params);

        return rowsAffected;
    }

    public Task insertTodo(Task todo) {
        Task newTodo;
        long insertId;
        ContentValues values = new ContentValues();

        values.put("startdate", todo.getStartDate());
        values.put("duedate", todo.getDueDate());
        values.put("subject", todo.getSubject());
        values.put("description", todo.getDescription());
        values.put("completed", todo.getCompleted());
        values.put("priority", todo.getPriority());
        values.put("apiaryid", todo.getApiaryId());
        values.put("hiveid", todo.getHiveId());

        insertId = db.insert("todos", null, values);

        Cursor cursor = db.query("todos", todoColumns, "_id = " + insertId, null, null, null, null);

        cursor.moveToFirst();
        newTodo = cursorToTodo(cursor);
        cursor.close();

        return newTodo;
    }

    /**
     * Removes one harvest row by id, with the same LIKE-on-_id match as the other deletes.
     */
    public void deleteHarvest(int id) {

        String idStr = String.valueOf(id);
        String[] params = {idStr};

        db.delete("harvests", "_id LIKE ?", params);
    }

    /**
     * Builds the selection one filter at a time, adding each argument together with its
     * placeholder so that arguments and ? marks stay in the same order. The clause begins with
     * apiaryid=? or hiveid=?, and every later filter starts with AND, so exactly one of those two
     * is expected. Rows are sorted newest first by the rebuilt start date.
     */
    public List<Task> listTodos(String apiaryId, String hiveId, String subject, String completed, String priority, String startDate, String endDate, String month) {
        List<Task> todos = new ArrayList<>();
        Cursor cursor;
        String order = dateExpression("startdate") + " DESC";

        String whereClause = "";
        List<String> whereArgs = new ArrayList<>();
        if (apiaryId != null) {
            whereClause += "apiaryid=?";
            whereArgs.add(apiaryId);
        }
        if (hiveId != null) {
            whereClause += "hiveid=?";
            whereArgs.add(hiveId);
        }
        if (subject != null) {
            // Wrapping the text in % makes LIKE a substring test, case-insensitive for ASCII
            // letters: "feed" matches the subject "Feeding check".
            whereArgs.add("%" + subject + "%");
            whereClause += " AND subject LIKE ?";
        }
        if (completed != null) {
            whereArgs.add(completed);
            whereClause += " AND completed = ?";
        }
        if (priority != null) {
            whereArgs.add(priority);
            whereClause += " AND priority = ?";
        }
        if (startDate != null && endDate != null) {
            whereArgs.add(startDate);
            whereArgs.add(endDate);
            // Both bounds pass through DATE(?), so they must already be in a form SQLite's date()
            // accepts, such as YYYY-MM-DD, unlike the stored day-first text. BETWEEN includes both
            // ends.
            whereClause += " AND " + dateExpression("startdate") + " BETWEEN DATE(?) AND DATE(?)";
        }
        if (month != null) {
            whereArgs.add(month);
            // strftime('%m') yields a two-digit month, so month must be text such as "03"; "3"
            // matches nothing.
            whereClause += " AND strftime('%m'," + dateExpression("startdate") + ")= ?";
        }

        String[] whereArgsArray = whereArgs.toArray(new String[whereArgs.size()]);
        cursor = db.query("todos", todoColumns, whereClause, whereArgsArray,
                null, null, order);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            todos.add(cursorToTodo(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return todos;
    }

    /**
     * Writes the date, product, quantity, unit and description; the apiary and hive of a harvest
     * are not changed here.
     */
    public int updateHarvest(HarvestRecord harvest) {
        int rowsAffected;
        ContentValues values = new ContentValues();

        values.put("harvestdate", harvest.getHarvestDate());
        values.put("product", harvest.getProduct());
        values.put("quantity", harvest.getQuantity());
        values.put("unit", harvest.getUnit());
        values.put("description", harvest.getDescription());

        String id = String.valueOf(harvest.getId());
        String[] params = {id};

        rowsAffected = db.update("harvests", values, "_id LIKE ?", params);

        return rowsAffected;
    }

    /**
     * Stores the treatment, enddate included, and reads it back by the generated id through
     * treatmentColumns.
     */
    public TreatmentRecord insertTreatment(TreatmentRecord treatment) {
        TreatmentRecord newTreatment;
        long insertId;
        ContentValues values = new ContentValues();

        values.put("treatmentdate", treatment.getTreatmentDate());
        values.put("disease", treatment.getDisease());
        values.put("product", treatment.getProduct());
        values.put("familyno", treatment.getFamilyNo());
        values.put("familydoses", treatment.getFamilyDoses());
        values.put("quantity", treatment.getQuantity());
        values.put("person", treatment.getPerson());
        values.put("apiaryid", treatment.getApiaryId());
        values.put("hiveid", treatment.getHiveId());
        values.put("enddate", treatment.getEndDate());

        insertId = db.insert("treatments", null, values);

        Cursor cursor = db.query("treatments", treatmentColumns, "_id = " + insertId, null, null, null, null);

        cursor.moveToFirst();
        newTreatment = cursorToTreatment(cursor);
        cursor.close();

        return newTreatment;
    }

    public void deleteHive(int id) {
        String idStr = String.valueOf(id);
        String[] params = {idStr};

        db.delete("hives", "_id LIKE ?", params);
        db.delete("hiveshistory", "hiveid LIKE ?", params);
        db.delete("hiveinspections", "hiveid LIKE ?", params);
        db.delete("hivecomponents", "hiveid LIKE ?", params);
        db.delete("notes", "hiveid LIKE ?", params);
        db.delete("feedings", "hiveid LIKE ?", params);
        db.delete("treatments", "hiveid LIKE ?", params);
        db.delete("hiveweights", "hiveid LIKE ?", params);
        db.delete("harvests", "hiveid LIKE ?", params);
        db.delete("todos", "hiveid LIKE ?", params);
        db.delete("varroamites", "hiveid LIKE ?", params);
    }

    public List<ForageSiteExtra> listTodosWithHive(String apiaryId, String subject, String completed, String priority, String limit) {
        List<ForageSiteExtra> todos = new ArrayList<>();
        Cursor cursor;
        List<String> queryArgs = new ArrayList<>();
        String query = "SELECT todos.*, hives.hiveno AS hiveno FROM todos LEFT OUTER JOIN hives ON hives._id = todos.hiveid WHERE todos.apiaryid = ?";
        queryArgs.add(String.valueOf(apiaryId));

        if (subject != null) {
            query += " AND subject LIKE ?";
            queryArgs.add("%" + subject + "%");
        }
        if (completed != null) {
            query += " AND completed = ?";
            queryArgs.add(completed);
        }
        if (priority != null) {
            query += " AND priority = ?";
            queryArgs.add(priority);
        }
        query += " ORDER BY " + dateExpression("todos.startdate") + " DESC";
        if (limit != null)
            query += " LIMIT " + limit;

        cursor = db.rawQuery(query, queryArgs.toArray(new String[queryArgs.size()]));
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            todos.add(cursorToTodoWithHive(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return todos;
    }

    /**
     * Writes the hive's descriptive fields only. apiaryid, flagged, starred, label and code are
     * left as they are; setHiveApiary and setHiveFlags change the first four of these.
     */
    public int updateHive(HiveRecord hive) {
        int rowsAffected;
        ContentValues values = new ContentValues();

        values.put("hiveno", hive.getHiveNo());
        values.put("hivedate", hive.getHiveDate());
        values.put("framesno", hive.getFramesNo());
        values.put("source", hive.getSource());
        values.put("hivetype", hive.getHiveType());
        values.put("hivestate", hive.getHiveState());
        values.put("beesource", hive.getBeeSource());
        values.put("beestrength", hive.getBeeStrength());
        values.put("beestrengthtype", hive.getBeeStrengthType());
        values.put("description", hive.getDescription());
        values.put("bottom", hive.getBottom());

        String id = String.valueOf(hive.getId());
        String[] params = {id};

        rowsAffected = db.update("hives", values, "_id LIKE ?", params);

        return rowsAffected;
    }

    /**
     * Stores a varroa test with its hive and apiary ids and returns it re-read with its new _id.
     */
    public VarroaTest insertVarroaMite(VarroaTest varroaMite) {
        VarroaTest newVarroaMite;
        long insertId;
        ContentValues values = new ContentValues();

        values.put("varroadate", varroaMite.getVarroaDate());
        values.put("number", varroaMite.getNumber());
        values.put("level", varroaMite.getLevel());
        values.put("method", varroaMite.getMethod());
        values.put("infestation", varroaMite.getInfestation());
        values.put("description", varroaMite.getDescription());
        values.put("hiveid", varroaMite.getHiveId());
        values.put("apiaryid", varroaMite.getApiaryId());

        insertId = db.insert("varroamites", null, values);

        Cursor cursor = db.query("varroamites", varroaMiteColumns, "_id = " + insertId,
                null, null, null, null);

        cursor.moveToFirst();
        newVarroaMite = cursorToVarroaMite(cursor);
        cursor.close();

        return newVarroaMite;
    }

    /**
     * Removes a single hive component row by id.
     */
    public void deleteHiveComponent(int id) {

        String idStr = String.valueOf(id);
        String[] params = {idStr};

        db.delete("hivecomponents", "_id LIKE ?", params);
    }

    /**
     * Same clause building as listTodos: one of apiaryId or hiveId starts the selection, and the
     * disease, date-range and month filters follow with AND. Sorted newest first by treatment
     * date.
     */
    public List<TreatmentRecord> listTreatments(String apiaryId, String hiveId, String disease, String startDate, String endDate, String month) {
        List<TreatmentRecord> treatments = new ArrayList<>();
        Cursor cursor;
        String order = dateExpression("treatmentdate") + " DESC";

        String whereClause = "";
        List<String> whereArgs = new ArrayList<>();
        if (apiaryId != null) {
            whereClause += "apiaryid=?";
            whereArgs.add(apiaryId);
        }
        if (hiveId != null) {
            whereClause += "hiveid=?";
            whereArgs.add(hiveId);
        }
        if (disease != null) {
            whereArgs.add("%" + disease + "%");
            whereClause += " AND disease LIKE ?";
        }
        if (startDate != null && endDate != null) {
            whereArgs.add(startDate);
            whereArgs.add(endDate);
            whereClause += " AND " + dateExpression("treatmentdate") + "BETWEEN DATE(?) AND DATE(?)";
        }
        if (month != null) {
            whereArgs.add(month);
            whereClause += " AND strftime('%m'," + dateExpression("treatmentdate") + ")= ?";
        }
        String[] whereArgsArray = whereArgs.toArray(new String[whereArgs.size()]);

        cursor = db.query("treatments", treatmentColumns,
                whereClause, whereArgsArray, null, null, order);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            treatments.add(cursorToTreatment(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return treatments;
    }

    /**
     * Moves a hive by rewriting only its own apiaryid. Rows in other tables keep the apiaryid they
     * were stored with.
     */
    public int setHiveApiary(String hiveId, String apiaryId) {
        int rowsAffected;
        ContentValues values = new ContentValues();

        values.put("apiaryid", apiaryId);

        String[] params = {String.valueOf(hiveId)};

        rowsAffected = db.update("hives", values, "_id LIKE ?", params);

        return rowsAffected;
    }

    /**
     * Stores a veterinary check for an apiary and returns it re-read with its new _id.
     */
    public InspectionRecord insertVeterinaryCheck(InspectionRecord veterinaryCheck) {
        InspectionRecord newVeterinaryCheck;
        long insertId;
        ContentValues values = new ContentValues();

        values.put("checkdate", veterinaryCheck.getCheckDate());
        values.put("examined", veterinaryCheck.getExamined());
        values.put("condition", veterinaryCheck.getCondition());
        values.put("samples", veterinaryCheck.getSamples());
        values.put("conclusion", veterinaryCheck.getConclusion());
        values.put("person", veterinaryCheck.getPerson());
        values.put("apiaryid", veterinaryCheck.getApiaryId());

        insertId = db.insert("veterinarychecks", null, values);

        Cursor cursor = db.query("veterinarychecks", veterinaryCheckColumns, "_id = " + insertId, null, null, null, null);

        cursor.moveToFirst();
        newVeterinaryCheck = cursorToVeterinaryCheck(cursor);
        cursor.close();

        return newVeterinaryCheck;
    }

    /**
     * Removes one history snapshot; the hive's current state in the hives table is not changed.
     */
    public void deleteHiveHistory(int id) {
        String idStr = String.valueOf(id);
        String[] params = {idStr};

        db.delete("hiveshistory", "_id LIKE ?", params);
    }

    /**
     * Lists an apiary's treatments with the hive number from an outer join, newest first; limit is
     * pasted as text after LIMIT, and null means no limit.
     */
    public List<TreatmentRecordExtra> listTreatmentsWithHive(String apiaryId, String disease, String limit) {
        List<TreatmentRecordExtra> treatments = new ArrayList<>();
        Cursor cursor;
        List<String> queryArgs = new ArrayList<>();
        String query = "SELECT treatments.*, hives.hiveno AS hiveno FROM treatments LEFT OUTER JOIN hives ON hives._id = treatments.hiveid WHERE treatments.apiaryid = ?";
        queryArgs.add(String.valueOf(apiaryId));

        if (disease != null) {
            query += " AND disease LIKE ?";
            queryArgs.add("%" + disease + "%");
        }
        query += " ORDER BY " + dateExpression("treatments.treatmentdate") + " DESC";
        if (limit != null)
            query += " LIMIT " + limit;

        cursor = db.rawQuery(query, queryArgs.toArray(new String[queryArgs.size()]));
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            treatments.add(cursorToTreatmentWithHive(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return treatments;
    }

    /**
     * Updates only the date and the strength fields of a hive, leaving its state, source and
     * everything else untouched.
     */
    public int updateHiveBreed(HiveRecord hive) {
        int rowsAffected;
        ContentValues values = new ContentValues();

        values.put("hivedate", hive.getHiveDate());
        values.put("beestrength", hive.getBeeStrength());
        values.put("beestrengthtype", hive.getBeeStrengthType());

        String id = String.valueOf(hive.getId());
        String[] params = {id};

        rowsAffected = db.update("hives", values, "_id LIKE ?", params);

        return rowsAffected;
    }

    /**
     * Removes a single inspection row by id.
     */
    public void deleteHiveInspection(int id) {
        String idStr = String.valueOf(id);
        String[] params = {idStr};

        db.delete("hiveinspections", "_id LIKE ?", params);
    }

    /**
     * order is appended after the rebuilt date, so "ASC" gives oldest first and "DESC" newest
     * first. As in listTodos, the clause starts with apiaryId or hiveId, and the description,
     * method, range and month filters follow with AND.
     */
    public List<VarroaTest> listVarroaMites(String apiaryId, String hiveId, String description, String method, String startDate, String endDate, String month, String order) {
        List<VarroaTest> varroaMites = new ArrayList<>();
        Cursor cursor;
        order = dateExpression("varroadate") + " " + order;

        String whereClause = "";
        List<String> whereArgs = new ArrayList<>();
        if (apiaryId != null) {
            whereClause += "apiaryid=?";
            whereArgs.add(apiaryId);
        }
        if (hiveId != null) {
            whereClause += "hiveid=?";
            whereArgs.add(hiveId);
        }
        if (description != null) {
            whereClause += " AND description LIKE ?";
            whereArgs.add("%" + description + "%");
        }
        if (method != null) {
            whereArgs.add(method);
            whereClause += " AND method = ?";
        }
        if (startDate != null && endDate != null) {
            whereArgs.add(startDate);
            whereArgs.add(endDate);
            whereClause += " AND " + dateExpression("varroadate") + "BETWEEN DATE(?) AND DATE(?)";
        }
        if (month != null) {
            whereArgs.add(month);
            whereClause += " AND strftime('%m'," + dateExpression("varroadate") + ")= ?";
        }

        String[] whereArgsArray = whereArgs.toArray(new String[whereArgs.size()]);
        cursor = db.query("varroamites", varroaMiteColumns, whereClause, whereArgsArray, null, null, order);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            varroaMites.add(cursorToVarroaMite(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return varroaMites;
    }

    /**
     * Writes every component field except hiveid and apiaryid, so a component stays attached to
     * its hive.
     */
    public int updateHiveComponent(ActionRecord component) {
        int rowsAffected;
        ContentValues values = new ContentValues();

        values.put("actiondate", component.getActionDate());
        values.put("componentno", component.getComponentNo());
        values.put("unit", component.getUnit());
        values.put("type", component.getType());
        values.put("action", component.getAction());
        values.put("frames", component.getFrames());
        values.put("framesno", component.getFramesNo());
        values.put("frames1", component.getFrames1());
        values.put("frames1no", component.getFrames1No());
        values.put("frames2", component.getFrames2());
        values.put("frames2no", component.getFrames2No());
        values.put("frames3", component.getFrames3());
        values.put("frames3no", component.getFrames3No());
        values.put("frames4", component.getFrames4());
        values.put("frames4no", component.getFrames4No());
        values.put("frames5", component.getFrames5());
        values.put("frames5no", component.getFrames5No());
        values.put("framescontent", component.getFramesContent());
        values.put("description", component.getDescription());

        String id = String.valueOf(component.getId());
        String[] params = {id};

        rowsAffected = db.update("hivecomponents", values, "_id LIKE ?", params);

        return rowsAffected;
    }

    /**
     * Removes one weight record by id.
     */
    public void deleteHiveWeight(int id) {
        String idStr = String.valueOf(id);
        String[] params = {idStr};

        db.delete("hiveweights", "_id LIKE ?", params);
    }

    /**
     * The description filter is qualified with the table name because hives also has a description
     * column, which would make a bare name ambiguous in this join. Newest first, with no limit.
     */
    public List<VarroaTestExtra> listVarroaMitesWithHive(String apiaryId, String description, String method) {
        List<VarroaTestExtra> varroaMites = new ArrayList<>();
        Cursor cursor;
        List<String> queryArgs = new ArrayList<>();
        String query = "SELECT varroamites.*, hives.hiveno AS hiveno FROM varroamites LEFT OUTER JOIN hives ON hives._id = varroamites.hiveid WHERE varroamites.apiaryid = ?";
        queryArgs.add(String.valueOf(apiaryId));

        if (description != null) {
            query += " AND varroamites.description LIKE ?";
            queryArgs.add("%" + description + "%");
        }
        if (method != null) {
            query += " AND method = ?";
            queryArgs.add(method);
        }
        query += " ORDER BY " + dateExpression("varroamites.varroadate") + " DESC";

        cursor = db.rawQuery(query, queryArgs.toArray(new String[queryArgs.size()]));
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            varroaMites.add(cursorToVarroaMiteWithHive(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return varroaMites;
    }

    /**
     * Only the date and description of a snapshot can change; the recorded state, source and
     * strength stay as inserted.
     */
    public int updateHiveHistory(HiveStatus hiveState) {
        int rowsAffected;
        ContentValues values = new ContentValues();

        values.put("hivedate", hiveState.getHiveDate());
        values.put("description", hiveState.getDescription());

        String id = String.valueOf(hiveState.getId());
        String[] params = {id};

        rowsAffected = db.update("hiveshistory", values, "_id LIKE ?", params);

        return rowsAffected;
    }

    /**
     * Removes one inventory row by id.
     */
    public void deleteInventory(int id) {
        String idStr = String.valueOf(id);
        String[] params = {idStr};

        db.delete("inventory", "_id LIKE ?", params);
    }

    /**
     * apiaryId is bound first and always, so the optional filters can all start with AND. limit
     * goes to the query's limit parameter, where null means no limit.
     */
    public List<InspectionRecord> listVeterinaryChecks(String apiaryId, String examined, String startDate, String endDate, String month, String limit) {
        List<InspectionRecord> hiveChecks = new ArrayList<>();
        Cursor cursor;
        String order = dateExpression("checkdate") + " DESC";

        String selection;
        List<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(apiaryId);
        selection = "apiaryid=?";
        if (examined != null) {
            selectionArgs.add("%" + examined + "%");
            selection += " AND examined LIKE ?";
        }
        if (startDate != null && endDate != null) {
            selectionArgs.add(startDate);
            selectionArgs.add(endDate);
            selection += " AND " + dateExpression("checkdate") + "BETWEEN DATE(?) AND DATE(?)";
        }
        if (month != null) {
            selectionArgs.add(month);
            selection += " AND strftime('%m'," + dateExpression("checkdate") + ")= ?";
        }
        String[] selectionArgsArray = selectionArgs.toArray(new String[selectionArgs.size()]);

        cursor = db.query("veterinarychecks", veterinaryCheckColumns, selection, selectionArgsArray, null, null, order, limit);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            hiveChecks.add(cursorToVeterinaryCheck(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return hiveChecks;
    }

    /**
     * Writes all inspection fields except hiveid and apiaryid; returns the number of matched rows.
     */
    public int updateHiveInspection(HiveInspection hiveInspection) {
        int rowsAffected;
        ContentValues values = new ContentValues();

        values.put("inspectiondate", hiveInspection.getInspectionDate());
        values.put("framesno", hiveInspection.getFramesNo());
        values.put("description", hiveInspection.getDescription());

        values.put("framesbees", hiveInspection.getFramesBees());
        values.put("framesbeesno", hiveInspection.getFramesBeesNo());
        values.put("frameshoneybody", hiveInspection.getFramesHoneyBody());
        values.put("frameshoneybodyno", hiveInspection.getFramesHoneyBodyNo());
        values.put("frameshoneysupers", hiveInspection.getFramesHoneySupers());
        values.put("frameshoneysupersno", hiveInspection.getFramesHoneySupersNo());
        values.put("framesbeebread", hiveInspection.getFramesBeeBread());
        values.put("framesbeebreadno", hiveInspection.getFramesBeeBreadNo());
        values.put("framesbroodeggs", hiveInspection.getFramesBroodEggs());
        values.put("framesbroodeggsno", hiveInspection.getFramesBroodEggsNo());
        values.put("framesbroodlarva", hiveInspection.getFramesBroodLarva());
        values.put("framesbroodlarvano", hiveInspection.getFramesBroodLarvaNo());
        values.put("framesbroodcapped", hiveInspection.getFramesBroodCapped());
        values.put("framesbroodcappedno", hiveInspection.getFramesBroodCappedNo());

        values.put("queencells", hiveInspection.getQueenCells());
        values.put("queencellsinfo", hiveInspection.getQueenCellsInfo());
        values.put("queen", hiveInspection.getQueen());
        values.put("queeninfo", hiveInspection.getQueenInfo());
        values.put("queenless", hiveInspection.getQueenless());
        values.put("propolis", hiveInspection.getPropolis());
        values.put("propolisno", hiveInspection.getPropolisNo());
        values.put("temper", hiveInspection.getTemper());
        values.put("hivecondition", hiveInspection.getHiveCondition());
        values.put("disease", hiveInspection.getDisease());
        values.put("diseaseother", hiveInspection.getDiseaseOther());
        values.put("pest", hiveInspection.getPest());
        values.put("beestrength", hiveInspection.getBeeStrength());
        values.put("beestrengthtype", hiveInspection.getBeeStrengthType());
        values.put("drones", hiveInspection.getDrones());
        values.put("dronesno", hiveInspection.getDronesNo());
        values.put("dronecells", hiveInspection.getDroneCells());
        values.put("dronecellsinfo", hiveInspection.getDroneCellsInfo());
        values.put("layingpattern", hiveInspection.getLayingPattern());
        values.put("pollengathering", hiveInspection.getPollenGathering());
        values.put("pollengatheringinfo", hiveInspection.getPollenGatheringInfo());
        values.put("notes", hiveInspection.getNotes());
        values.put("weather", hiveInspection.getWeather());

        String id = String.valueOf(hiveInspection.getId());
        String[] params = {id};

        rowsAffected = db.update("hiveinspections", values, "_id LIKE ?", params);

        return rowsAffected;
    }

    /**
     * Removes a label row. Hives whose label column holds its value are not changed.
     */
    public void deleteLabel(int id) {
        String idStr = String.valueOf(id);
        String[] params = {idStr};

        db.delete("labels", "_id LIKE ?", params);
    }

    /**
     * The id text is pasted into the selection, so "7" gives _id = 7. Unlike most find methods,
     * this one checks moveToFirst and returns null when no row matches.
     */
    public Apiary findApiary(String id) {
        Apiary apiary = null;
        Cursor cursor = db.query("apiaries", apiaryColumns, "_id = " + id, null, null, null, null);

        if (cursor.moveToFirst())
            apiary = cursorToApiary(cursor);

        cursor.close();

        return apiary;
    }

    /**
     * Writes the same five state fields that insertHiveHistory records for a snapshot, so both can
     * be filled from one change.
     */
    public int updateHiveStatus(HiveRecord hive) {
        int rowsAffected;
        ContentValues values = new ContentValues();

        values.put("hivedate", hive.getHiveDate());
        values.put("hivestate", hive.getHiveState());
        values.put("beesource", hive.getBeeSource());
        values.put("beestrength", hive.getBeeStrength());
        values.put("beestrengthtype", hive.getBeeStrengthType());

        String id = String.valueOf(hive.getId());
        String[] params = {id};

        rowsAffected = db.update("hives", values, "_id LIKE ?", params);

        return rowsAffected;
    }

    /**
     * Removes the note, then the file rows whose noteid matches, using the same LIKE match.
     */
    public void deleteNote(int id) {
        String idStr = String.valueOf(id);
        String[] params = {idStr};

        db.delete("notes", "_id LIKE ?", params);
        db.delete("files", "noteid LIKE ?", params);
    }

    /**
     * Follows apiaryfiles from the apiary to files and returns the filename of the first row. With
     * no ORDER BY, which link counts as first is up to SQLite when there are several. Returns null
     * when the apiary has no linked file.
     */
    public String findFileName(String apiaryId) {
        String query = "SELECT files.filename FROM files " +
                "INNER JOIN apiaryfiles ON files._id = apiaryfiles.fileid " +
                "WHERE apiaryfiles.apiaryid = ?";
        String[] queryArgs = {String.valueOf(apiaryId)};
        Cursor cursor = db.rawQuery(query, queryArgs);
        String fileName = null;

        cursor.moveToFirst();

        if (cursor.getCount() > 0) {
            fileName = cursor.getString(0);
        }

        cursor.close();
        return fileName;
    }

    /**
     * A null argument leaves its column unchanged. If all three are null, the ContentValues is
     * empty, and SQLiteDatabase.update rejects empty values with an IllegalArgumentException.
     */
    public int setHiveFlags(String hiveId, String flagged, String starred, String label) {
        int rowsAffected;
        ContentValues values = new ContentValues();

        if (flagged != null) values.put("flagged", flagged);
        if (starred != null) values.put("starred", starred);
        if (label != null) values.put("label", label);

        String id = String.valueOf(hiveId);
        String[] params = {id};

        rowsAffected = db.update("hives", values, "_id LIKE ?", params);

        return rowsAffected;
    }

    /**
     * Removes one pastoral trip row by id.
     */
    public void deletePastoralTrip(int id) {
        String idStr = String.valueOf(id);
        String[] params = {idStr};

        db.delete("pastoraltrips", "_id LIKE ?", params);
    }

    /**
     * Expects the row to exist: when nothing matches, moveToFirst fails and the reads in
     * cursorToBeehive throw. Most of the other find methods follow the same pattern.
     */
    public HiveCensus findBeehive(String id) {
        HiveCensus hiveCensus;
        Cursor cursor = db.query("beehives", beehiveColumns, "_id = " + id, null, null, null, null);

        cursor.moveToFirst();
        hiveCensus = cursorToBeehive(cursor);
        cursor.close();

        return hiveCensus;
    }

    /**
     * Writes the date, quantity, unit and description of a weight record; the hive and apiary stay
     * fixed.
     */
    public int updateHiveWeight(WeightRecord weight) {
        int rowsAffected;
        ContentValues values = new ContentValues();

        values.put("weightdate", weight.getWeightDate());
        values.put("quantity", weight.getQuantity());
        values.put("unit", weight.getUnit());
        values.put("description", weight.getDescription());

        String id = String.valueOf(weight.getId());
        String[] params = {id};

        rowsAffected = db.update("hiveweights", values, "_id LIKE ?", params);

        return rowsAffected;
    }

    /**
     * Removes the queen, then every hivequeens assignment and queenshistory entry with that
     * queenid.
     */
    public void deleteQueen(int id) {
        String idStr = String.valueOf(id);
        String[] params = {idStr};

        db.delete("queens", "_id LIKE ?", params);
        db.delete("hivequeens", "queenid LIKE ?", params);
        db.delete("queenshistory", "queenid LIKE ?", params);
    }

    /**
     * The id is pasted into the selection; the contact is expected to exist, as in findBeehive.
     */
    public Contact findContact(String id) {
        Contact contact;
        Cursor cursor;

        cursor = db.query("contacts", contactColumns, "_id = " + id, null, null, null, null);
        cursor.moveToFirst();
        contact = cursorToContact(cursor);
        cursor.close();

        return contact;
    }

    /**
     * Writes every inventory field except apiaryid.
     */
    public int updateInventory(InventoryItem inventory) {
        int rowsAffected;
        ContentValues values = new ContentValues();

        values.put("inventorydate", inventory.getInventoryDate());
        values.put("category", inventory.getCategory());
        values.put("item", inventory.getItem());
        values.put("quantity", inventory.getQuantity());
        values.put("description", inventory.getDescription());

        String id = String.valueOf(inventory.getId());
        String[] params = {id};

        rowsAffected = db.update("inventory", values, "_id LIKE ?", params);

        return rowsAffected;
    }

    /**
     * Removes one queen history entry, leaving the queen and its assignments.
     */
    public void deleteQueenHistory(int id) {
        String idStr = String.valueOf(id);
        String[] params = {idStr};

        db.delete("queenshistory", "_id LIKE ?", params);
    }

    /**
     * COUNT(*) returns exactly one row even for an empty table, so moveToFirst succeeds and the
     * result is 0 there.
     */
    public int countApiaries() {
        Cursor cursor;
        int count;

        cursor = db.rawQuery("SELECT COUNT(*) FROM apiaries", null);
        cursor.moveToFirst();
        count = cursor.getInt(0);
        cursor.close();

        return count;
    }

    /**
     * Updates a label's name, description and color; hives that store the label keep whatever
     * value they hold.
     */
    public int updateLabel(ColorTag label) {
        int rowsAffected;
        ContentValues values = new ContentValues();

        values.put("name", label.getName());
        values.put("description", label.getDescription());
        values.put("color", label.getColor());

        String id = String.valueOf(label.getId());
        String[] params = {id};

        rowsAffected = db.update("labels", values, "_id LIKE ?", params);

        return rowsAffected;
    }

    /**
     * Removes the rearing, then its events by rearingid.
     */
    public void deleteRearing(int id) {
        String idStr = String.valueOf(id);
        String[] params = {idStr};

        db.delete("rearings", "_id LIKE ?", params);
        db.delete("rearingevents", "rearingid LIKE ?", params);
    }

    /**
     * Counts one apiary's inspections, optionally within an inclusive date range given in a form
     * DATE() accepts.
     */
    public int countInspections(String apiaryId, String startDate, String endDate) {
        Cursor cursor;
        int count;
        List<String> queryArgs = new ArrayList<>();
        String query = "SELECT COUNT(*) FROM hiveinspections WHERE hiveinspections.apiaryid = ?";
        queryArgs.add(String.valueOf(apiaryId));

        if (startDate != null && endDate != null) {
            query += " AND " + dateExpression("inspectiondate") + "BETWEEN DATE(?) AND DATE(?)";
            queryArgs.add(startDate);
            queryArgs.add(endDate);
        }

        cursor = db.rawQuery(query, queryArgs.toArray(new String[queryArgs.size()]));
        cursor.moveToFirst();
        count = cursor.getInt(0);
        cursor.close();

        return count;
    }

    /**
     * Changes only the date, title and description; the note stays on its hive and apiary, and its
     * files are not touched.
     */
    public int updateNote(Note note) {
        int rowsAffected;
        ContentValues values = new ContentValues();

        values.put("notedate", note.getNoteDate());
        values.put("title", note.getTitle());
        values.put("description", note.getDescription());

        String id = String.valueOf(note.getId());
        String[] params = {id};

        rowsAffected = db.update("notes", values, "_id LIKE ?", params);

        return rowsAffected;
    }

    /**
     * Removes one rearing event, leaving its parent rearing.
     */
    public void deleteRearingEvent(int id) {
        String idStr = String.valueOf(id);
        String[] params = {idStr};

        db.delete("rearingevents", "_id LIKE ?", params);
    }

    /**
     * Counts hives across all apiaries, since there is no filter.
     */
    public int countHives() {
        Cursor cursor;
        int count;

        cursor = db.rawQuery("SELECT COUNT(*) FROM hives", null);
        cursor.moveToFirst();
        count = cursor.getInt(0);
        cursor.close();

        return count;
    }

    /**
     * Writes every trip field except apiaryid, grouped as departure, destination and details.
     */
    public int updatePastoralTrip(HiveTransport pastoralTrip) {
        int rowsAffected;
        ContentValues values = new ContentValues();

        values.put("departuredate", pastoralTrip.getDepartureDate());
        values.put("departurecounty", pastoralTrip.getDepartureCounty());
        values.put("departurelatitude", pastoralTrip.getDepartureLatitude());
        values.put("departurelongitude", pastoralTrip.getDepartureLongitude());

        values.put("destinationdate", pastoralTrip.getDestinationDate());
        values.put("destinationcounty", pastoralTrip.getDestinationCounty());
        values.put("destinationlatitude", pastoralTrip.getDestinationLatitude());
        values.put("destinationlongitude", pastoralTrip.getDestinationLongitude());

        values.put("harvesttype", pastoralTrip.getHarvestType());
        values.put("hiveno", pastoralTrip.getHiveNo());
        values.put("scope", pastoralTrip.getScope());
        values.put("notes", pastoralTrip.getNotes());

        String id = String.valueOf(pastoralTrip.getId());
        String[] params = {id};

        rowsAffected = db.update("pastoraltrips", values, "_id LIKE ?", params);

        return rowsAffected;
    }

    /**
     * Removes one report by id.
     */
    public void deleteReport(int id) {
        String idStr = String.valueOf(id);
        String[] params = {idStr};

        db.delete("reports", "_id LIKE ?", params);
    }

    /**
     * signum and strength are pasted into the SQL: ">=" and "5" give CAST(hives.beestrength AS
     * INTEGER) >= 5. CAST keeps leading digits and turns text with no leading digits into 0. Only
     * hives whose state is 'Active' in the given apiary are counted.
     */
    public int countStrongHives(String apiaryId, String signum, String strength) {
        Cursor cursor;
        int count;
        String query = "SELECT COUNT(*) FROM hives WHERE CAST(hives.beestrength AS INTEGER) " + signum +
                " " + strength + " AND hives.hivestate == 'Active' AND hives.apiaryid = ?";
        String[] queryArgs = {String.valueOf(apiaryId)};

        cursor = db.rawQuery(query, queryArgs);
        cursor.moveToFirst();
        count = cursor.getInt(0);
        cursor.close();

        return count;
    }

    /**
     * Same index pairing as insertValues, then updates the row whose _id matches id; returns the
     * number of rows changed.
     */
    public int updateValues(String id, String tableName, ArrayList<String> columnNames, ArrayList<String> values) {
        ContentValues cv_values = new ContentValues();

        for (int i = 0; i < columnNames.size(); ++i)
            cv_values.put(columnNames.get(i), values.get(i));

        String[] params = {id};

        return db.update(tableName, cv_values, "_id LIKE ?", params);
    }

    /**
     * Writes the queen's own fields; flagged and starred go through setQueenFlags, and apiaryid is
     * left unchanged.
     */
    public int updateQueen(Queen queen) {
        int rowsAffected;
        ContentValues values = new ContentValues();

        values.put("queendate", queen.getQueenDate());
        values.put("name", queen.getName());
        values.put("breed", queen.getBreed());
        values.put("year", queen.getYear());
        values.put("color", queen.getColor());
        values.put("status", queen.getStatus());
        values.put("origin", queen.getOrigin());
        values.put("state", queen.getState());
        values.put("description", queen.getDescription());

        String id = String.valueOf(queen.getId());
        String[] params = {id};

        rowsAffected = db.update("queens", values, "_id LIKE ?", params);

        return rowsAffected;
    }

    /**
     * Generic delete by _id for any table named by the caller, using the same LIKE match as the
     * typed deletes.
     */
    public void deleteFromTable(String table, String id) {
        String[] params = {String.valueOf(id)};

        db.delete(table, "_id LIKE ?", params);
    }

    /**
     * Joins each queen only to its newest assignment, the hivequeens row with the highest _id for
     * that queen, so a queen moved between hives is counted once, in its current hive. Queens
     * whose state is 'Dead' are left out. signum is pasted in, so "<" gives queens.year < ?.
     */
    public int countQueensByYear(String apiaryId, String year, String signum) {
        Cursor cursor;
        int count;
        String query = "SELECT COUNT(*) FROM queens " +
                "INNER JOIN hivequeens ON queens._id = hivequeens.queenid " +
                "AND hivequeens._id= (SELECT MAX(hivequeens._id) FROM hivequeens WHERE hivequeens.queenid = queens._id ) " +
                "INNER JOIN hives ON hives._id = hivequeens.hiveid " +
                "WHERE queens.year " + signum + " ? AND queens.state != 'Dead' AND hives.apiaryid = ?";
        String[] queryArgs = {String.valueOf(year), String.valueOf(apiaryId)};

        cursor = db.rawQuery(query, queryArgs);
        cursor.moveToFirst();
        count = cursor.getInt(0);
        cursor.close();

        return count;
    }

    /**
     * Only the date and description of a history entry can change.
     */
    public int updateQueenHistory(Hive queenHistory) {
        int rowsAffected;
        ContentValues values = new ContentValues();

        values.put("queendate", queenHistory.getQueenDate());
        values.put("description", queenHistory.getDescription());

        String id = String.valueOf(queenHistory.getId());
        String[] params = {id};

        rowsAffected = db.update("queenshistory", values, "_id LIKE ?", params);

        return rowsAffected;
    }

    public void deleteTodo(int id) {
        String idStr = String.valueOf(id);
        String[] params = {idStr};

        db.delete("todos", "_id LIKE ?", params);
    }

    /**
     * The events row is expected to exist; see findBeehive for what happens when it does not.
     */
    public Trip findEvent(String id) {
        Trip event;
        Cursor cursor;

        cursor = db.query("events", eventColumns, "_id = " + id, null, null, null, null);
        cursor.moveToFirst();
        event = cursorToEvent(cursor);
        cursor.close();

        return event;
    }

    /**
     * Same partial update as setHiveFlags: null leaves a column as it is, and two nulls give empty
     * values, which update rejects.
     */
    public int setQueenFlags(String queenId, String flagged, String starred) {
        int rowsAffected;
        ContentValues values = new ContentValues();

        if (flagged != null) values.put("flagged", flagged);
        if (starred != null) values.put("starred", starred);

        String id = String.valueOf(queenId);
        String[] params = {id};

        rowsAffected = db.update("queens", values, "_id LIKE ?", params);

        return rowsAffected;
    }

    /**
     * Removes one treatment by id.
     */
    public void deleteTreatment(int id) {

        String idStr = String.valueOf(id);
        String[] params = {idStr};

        db.delete("treatments", "_id LIKE ?", params);
    }

    /**
     * The id is pasted into the selection, and the row is expected to exist.
     */
    public Feeding findFeeding(String id) {
        Feeding feeding;
        Cursor cursor;

        cursor = db.query("feedings", feedingColumns, "_id = " + id, null, null, null, null);
        cursor.moveToFirst();
        feeding = cursorToFeeding(cursor);
        cursor.close();

        return feeding;
    }

    /**
     * Only the name and notes of a rearing change; its start date, type and start day stay as
     * inserted.
     */
    public int updateRearing(Activity2 rearing) {
        int rowsAffected;
        ContentValues values = new ContentValues();

        values.put("name", rearing.getName());
        values.put("notes", rearing.getNotes());

        String id = String.valueOf(rearing.getId());
        String[] params = {id};

        rowsAffected = db.update("rearings", values, "_id LIKE ?", params);

        return rowsAffected;
    }

    /**
     * Removes one varroa test by id.
     */
    public void deleteVarroaMite(int id) {
        String idStr = String.valueOf(id);
        String[] params = {idStr};

        db.delete("varroamites", "_id LIKE ?", params);
    }

    /**
     * Reads one financial entry and expects it to exist.
     */
    public FinancialEntry findFinancial(String id) {
        FinancialEntry financial;
        Cursor cursor;

        cursor = db.query("financials", financialColumns, "_id = " + id, null, null, null, null);
        cursor.moveToFirst();
        financial = cursorToFinancial(cursor);
        cursor.close();

        return financial;
    }

    /**
     * Updates only notes and completion; the event's date, name and parent rearing do not change.
     */
    public int updateRearingEvent(RearingTask task) {
        int rowsAffected;
        ContentValues values = new ContentValues();

        values.put("notes", task.getNotes());
        values.put("completed", task.getCompleted());

        String id = String.valueOf(task.getId());
        String[] params = {id};

        rowsAffected = db.update("rearingevents", values, "_id LIKE ?", params);

        return rowsAffected;
    }

    /**
     * Removes one veterinary check by id.
     */
    public void deleteVeterinaryCheck(int id) {
        String idStr = String.valueOf(id);
        String[] params = {idStr};

        db.delete("veterinarychecks", "_id LIKE ?", params);
    }

    /**
     * Reads one forage row and expects it to exist.
     */
    public ForageSite findForage(String id) {
        ForageSite forage;
        Cursor cursor;

        cursor = db.query("forages", forageColumns, "_id = " + id, null, null, null, null);
        cursor.moveToFirst();
        forage = cursorToForage(cursor);
        cursor.close();

        return forage;
    }

    /**
     * Writes every report column; reports have no apiary column to preserve.
     */
    public int updateReport(Inspection report) {
        int rowsAffected;
        ContentValues values = new ContentValues();

        values.put("reportdate", report.getReportDate());
        values.put("category", report.getCategory());
        values.put("hives", report.getHives());
        values.put("latitude", report.getLatitude());
        values.put("longitude", report.getLongitude());
        values.put("location", report.getLocation());
        values.put("description", report.getDescription());

        String id = String.valueOf(report.getId());
        String[] params = {id};

        rowsAffected = db.update("reports", values, "_id LIKE ?", params);

        return rowsAffected;
    }

    /**
     * Lists every apiary, ordered by the apiary name text in descending order.
     */
    public List<Apiary> listApiaries() {
        List<Apiary> apiaries = new ArrayList<>();
        Cursor cursor = db.query("apiaries", apiaryColumns, null, null, null, null, "apiary DESC");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            apiaries.add(cursorToApiary(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return apiaries;
    }

    /**
     * Reads one harvest row and expects it to exist.
     */
    public HarvestRecord findHarvest(String id) {
        HarvestRecord harvest;
        Cursor cursor;

        cursor = db.query("harvests", harvestColumns, "_id = " + id, null, null, null, null);
        cursor.moveToFirst();
        harvest = cursorToHarvest(cursor);
        cursor.close();

        return harvest;
    }

    /**
     * When a date range is given, the selection is rebuilt rather than extended, because it has to
     * restate apiaryid=? ahead of the range. The arguments stay in placeholder order: apiary,
     * start, end, then month. order gives the direction on the rebuilt census date.
     */
    public List<HiveCensus> listBeehives(String apiaryId, String startDate, String endDate, String month, String order) {
        List<HiveCensus> hiveCensuses = new ArrayList<>();
        Cursor cursor;
        order = dateExpression("beehivedate") + " " + order;

        String selection;
        List<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(apiaryId);
        selection = "apiaryid=?";
        if (startDate != null && endDate != null) {
            selectionArgs.add(startDate);
            selectionArgs.add(endDate);
            selection = "apiaryid=? AND " + dateExpression("beehivedate") + "BETWEEN DATE(?) AND DATE(?)";
        }

        if (month != null) {
            selectionArgs.add(month);
            selection += " AND strftime('%m'," + dateExpression("beehivedate") + ")= ?";
        }
        String[] selectionArgsArray = selectionArgs.toArray(new String[selectionArgs.size()]);

        cursor = db.query("beehives", beehiveColumns, selection, selectionArgsArray,
                null, null, order);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            hiveCensuses.add(cursorToBeehive(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return hiveCensuses;
    }

    /**
     * Reads one hive row and expects it to exist; findHiveById returns null instead.
     */
    public HiveRecord findHive(String id) {
        HiveRecord hive;
        Cursor cursor;

        cursor = db.query("hives", hiveColumns, "_id = " + id, null, null, null, null);
        cursor.moveToFirst();
        hive = cursorToHive(cursor);
        cursor.close();

        return hive;
    }

    public int updateTodo(Task todo) {
        int rowsAffected;
        ContentValues values = new ContentValues();

        values.put("startdate", todo.getStartDate());
        values.put("duedate", todo.getDueDate());
        values.put("subject", todo.getSubject());
        values.put("description", todo.getDescription());
        values.put("completed", todo.getCompleted());
        values.put("priority", todo.getPriority());

        String id = String.valueOf(todo.getId());
        String[] params = {id};

        rowsAffected = db.update("todos", values, "_id LIKE ?", params);

        return rowsAffected;
    }

    /**
     * Sorts by name in the given direction. notFirst records whether a name filter already started
     * the clause, so the birthday condition gets an AND only when one is needed.
     */
    public List<Contact> listContacts(String subject, String startBirthday, String endBirthday, String order) {
        List<Contact> contacts = new ArrayList<>();
        Cursor cursor;
        order = "name " + order;

        String whereClause = "";
        boolean notFirst = false;
        List<String> whereArgs = new ArrayList<>();
        if (subject != null) {
            whereArgs.add("%" + subject + "%");
            whereClause += "name LIKE ?";
            notFirst = true;
        }
        // With a start but no end, the value of startBirthday is unused: its presence alone
        // selects contacts whose birthday falls on today's month and day or later in the calendar
        // year.
        if (startBirthday != null && endBirthday == null) {
            whereClause += notFirst ? " AND " : "";
            // substr(..., 6) drops the year and the dash, so "YYYY-04-10" becomes "04-10". It is
            // compared with today's "MM-DD", which makes the test ignore the year of birth.
            whereClause += " substr(" + dateExpression("birthday") + ", 6) >= substr(DATE('now'), 6)";
        }
        if (startBirthday != null && endBirthday != null) {
            whereClause += notFirst ? " AND " : "";
            // Both bounds are cut to MM-DD the same way, so a start of YYYY-12-01 and an end of
            // YYYY-12-31 select birthdays from "12-01" to "12-31" in any year.
            whereClause += "substr(" + dateExpression("birthday") + ", 6) BETWEEN substr(DATE(?), 6) AND substr(DATE(?), 6)";
            whereArgs.add(startBirthday);
            whereArgs.add(endBirthday);
        }
        String[] whereArgsArray = whereArgs.toArray(new String[whereArgs.size()]);


        cursor = db.query("contacts", contactColumns, whereClause, whereArgsArray, null, null, order);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            contacts.add(cursorToContact(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return contacts;
    }

    /**
     * The same value is bound twice, once for code and once for hiveno, so the user may enter
     * either. Returns the first matching hive of the apiary, or null when none matches.
     */
    public HiveRecord findHiveByCodeOrNo(String apiaryId, String codeOrNo) {
        Cursor cursor;
        List<String> whereArgs = new ArrayList<>();
        String whereClause = "apiaryid = ?";
        whereArgs.add(apiaryId);
        whereClause += "AND + (code = ?";
        whereArgs.add(codeOrNo);
        whereClause += " OR hiveno = ?)";
        whereArgs.add(codeOrNo);
        String[] whereArgsArray = whereArgs.toArray(new String[whereArgs.size()]);
        HiveRecord hive = null;

        cursor = db.query("hives", hiveColumns, whereClause, whereArgsArray, null, null, null);
        if (cursor.moveToFirst()) {
            hive = cursorToHive(cursor);
        }
        cursor.close();

        return hive;
    }

    /**
     * Writes every treatment field except apiaryid and hiveid.
     */
    public int updateTreatment(TreatmentRecord treatment) {
        int rowsAffected;
        ContentValues values = new ContentValues();

        values.put("treatmentdate", treatment.getTreatmentDate());
        values.put("disease", treatment.getDisease());
        values.put("product", treatment.getProduct());
        values.put("familyno", treatment.getFamilyNo());
        values.put("familydoses", treatment.getFamilyDoses());
        values.put("quantity", treatment.getQuantity());
        values.put("person", treatment.getPerson());
        values.put("enddate", treatment.getEndDate());

        String id = String.valueOf(treatment.getId());
        String[] params = {id};

        rowsAffected = db.update("treatments", values, "_id LIKE ?", params);

        return rowsAffected;
    }

    /**
     * Events with a NULL apiaryid are included for every apiary. A start without an end keeps
     * events from today on, an end without a start keeps events up to today, and both bound the
     * range; in the first two cases only the presence of the argument matters.
     */
    public List<Trip> listEvents(String apiaryId, String subject, String startDate, String endDate, String month, String order) {
        List<Trip> events = new ArrayList<>();
        Cursor cursor;
        order = dateExpression("startdate") + " " + order;

        String selection;
        List<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(apiaryId);
        selection = "(apiaryid=? OR apiaryid IS NULL)";
        if (subject != null) {
            selection = "(apiaryid=? OR apiaryid IS NULL) AND name LIKE ?";
            selectionArgs.add("%" + subject + "%");
        }
        if (startDate != null && endDate == null) {
            selection += " AND " + dateExpression("startdate") + " >= DATE('now')";
        }
        if (startDate == null && endDate != null) {
            selection += " AND " + dateExpression("startdate") + " <= DATE('now')";
        }
        if (startDate != null && endDate != null) {
            selectionArgs.add(startDate);
            selectionArgs.add(endDate);
            selection += " AND " + dateExpression("startdate") + " BETWEEN DATE(?) AND DATE(?)";
        }
        if (month != null) {
            selectionArgs.add(month);
            selection += " AND strftime('%m'," + dateExpression("startdate") + ")= ?";
        }
        String[] selectionArgsArray = selectionArgs.toArray(new String[selectionArgs.size()]);


        cursor = db.query("events", eventColumns, selection, selectionArgsArray, null, null, order);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            events.add(cursorToEvent(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return events;
    }

    /**
     * Both the id and the apiary must match, so a hive from another apiary gives null instead of a
     * row.
     */
    public HiveRecord findHiveById(String apiaryId, String hiveId) {
        Cursor cursor;

        List<String> selectionArgs = new ArrayList<>();
        String selection = "_id = ?";
        selectionArgs.add(hiveId);

        selection += "AND + apiaryid = ?";
        selectionArgs.add(apiaryId);

        String[] selectionArgsArray = selectionArgs.toArray(new String[selectionArgs.size()]);
        HiveRecord hive = null;

        cursor = db.query("hives", hiveColumns, selection, selectionArgsArray, null, null, null);
        if (cursor.moveToFirst()) {
            hive = cursorToHive(cursor);
        }
        cursor.close();
        return hive;
    }

    /**
     * Writes every varroa field except hiveid and apiaryid.
     */
    public int updateVarroaMite(VarroaTest varroaMite) {
        int rowsAffected;
        ContentValues values = new ContentValues();

        values.put("varroadate", varroaMite.getVarroaDate());
        values.put("number", varroaMite.getNumber());
        values.put("level", varroaMite.getLevel());
        values.put("method", varroaMite.getMethod());
        values.put("infestation", varroaMite.getInfestation());
        values.put("description", varroaMite.getDescription());

        String id = String.valueOf(varroaMite.getId());
        String[] params = {id};

        rowsAffected = db.update("varroamites", values, "_id LIKE ?", params);

        return rowsAffected;
    }

    /**
     * Closes the helper, which closes the database. Call openDatabase() again before reusing this object.
     */
    public void close() {
        helper.close();
    }

    /**
     * As in listTodos, the clause starts with apiaryId or hiveId. foodTypeSubject is a substring
     * match and foodType an exact match on the same foodtype column, so when both are set a row
     * must satisfy both. order sets the direction on the rebuilt feeding date.
     */
    public List<Feeding> listFeedings(String apiaryId, String hiveId, String foodTypeSubject, String foodType, String startDate, String endDate, String month, String order) {
        List<Feeding> feedings = new ArrayList<>();
        Cursor cursor;
        order = dateExpression("feedingdate") + " " + order;

        String whereClause = "";
        List<String> whereArgs = new ArrayList<>();
        if (apiaryId != null) {
            whereClause += "apiaryid=?";
            whereArgs.add(apiaryId);
        }
        if (hiveId != null) {
            whereClause += "hiveid=?";
            whereArgs.add(hiveId);
        }
        if (foodTypeSubject != null) {
            whereClause += " AND foodtype LIKE ?";
            whereArgs.add("%" + foodTypeSubject + "%");
        }
        if (foodType != null) {
            whereArgs.add(foodType);
            whereClause += " AND foodtype = ?";
        }
        if (startDate != null && endDate != null) {
            whereArgs.add(startDate);
            whereArgs.add(endDate);
            whereClause += " AND " + dateExpression("feedingdate") + "BETWEEN DATE(?) AND DATE(?)";
        }
        if (month != null) {
            whereArgs.add(month);
            whereClause += " AND strftime('%m'," + dateExpression("feedingdate") + ")= ?";
        }
        String[] whereArgsArray = whereArgs.toArray(new String[whereArgs.size()]);
        cursor = db.query("feedings", feedingColumns, whereClause, whereArgsArray, null, null, order);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            feedings.add(cursorToFeeding(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return feedings;
    }

    /**
     * Reads one component row and expects it to exist.
     */
    public ActionRecord findHiveComponent(String id) {
        ActionRecord component;
        Cursor cursor;

        cursor = db.query("hivecomponents", hiveComponentColumns, "_id = " + id, null, null, null, null);
        cursor.moveToFirst();
        component = cursorToHiveComponent(cursor);
        cursor.close();

        return component;
    }

    /**
     * Writes the check's fields except apiaryid.
     */
    public int updateVeterinaryCheck(InspectionRecord check) {
        int rowsAffected;
        ContentValues values = new ContentValues();

        values.put("checkdate", check.getCheckDate());
        values.put("examined", check.getExamined());
        values.put("condition", check.getCondition());
        values.put("samples", check.getSamples());
        values.put("conclusion", check.getConclusion());
        values.put("person", check.getPerson());

        String id = String.valueOf(check.getId());
        String[] params = {id};

        rowsAffected = db.update("veterinarychecks", values, "_id LIKE ?", params);

        return rowsAffected;
    }

    /**
     * Joins feedings to hives only for hiveno; the outer join keeps feedings whose hive has no
     * row. Newest first.
     */
    public List<FeedingDetail> listFeedingsWithHive(String apiaryId, String foodTypeSubject, String foodType) {
        List<FeedingDetail> feedings = new ArrayList<>();
        Cursor cursor;
        List<String> queryArgs = new ArrayList<>();
        String query = "SELECT feedings.*, hives.hiveno AS hiveno FROM feedings LEFT OUTER JOIN hives ON hives._id = feedings.hiveid WHERE feedings.apiaryid = ?";
        queryArgs.add(String.valueOf(apiaryId));

        if (foodTypeSubject != null) {
            query += " AND foodtype LIKE ?";
            queryArgs.add("%" + foodTypeSubject + "%");
        }
        if (foodType != null) {
            query += " AND foodtype = ?";
            queryArgs.add(foodType);
        }

        query += " ORDER BY " + dateExpression("feedings.feedingdate") + " DESC";

        cursor = db.rawQuery(query, queryArgs.toArray(new String[queryArgs.size()]));
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            feedings.add(cursorToFeedingWithHive(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return feedings;
    }

    /**
     * Reads one history snapshot and expects it to exist.
     */
    public HiveStatus findHiveHistory(String id) {
        HiveStatus hiveHistory;
        Cursor cursor;

        cursor = db.query("hiveshistory", hiveHistoryColumns, "_id = " + id, null, null, null, null);
        cursor.moveToFirst();
        hiveHistory = cursorToHiveHistory(cursor);
        cursor.close();

        return hiveHistory;
    }

    /**
     * Stores a new apiary and returns it re-read by its generated id, so callers get the _id they
     * need for the rows that hang off it.
     */
    public Apiary insertApiary(Apiary apiary) {
        Apiary newApiary;
        long insertId;
        ContentValues values = new ContentValues();

        values.put("apiary", apiary.getApiary());
        values.put("address", apiary.getAddress());
        values.put("owner", apiary.getOwner());
        values.put("owneraddress", apiary.getOwnerAddress());
        values.put("ownerphone", apiary.getOwnerPhone());
        values.put("ownerid", apiary.getOwnerId());
        values.put("latitude", apiary.getLatitude());
        values.put("longitude", apiary.getLongitude());
        values.put("description", apiary.getDescription());

        insertId = db.insert("apiaries", null, values);
        Cursor cursor = db.query("apiaries", apiaryColumns, "_id = " + insertId, null, null, null, null);
        cursor.moveToFirst();
        newApiary = cursorToApiary(cursor);
        cursor.close();

        return newApiary;
    }

    /**
     * apiaryId is required and starts the clause, so the hive, category, date-range and month
     * filters can each be added with AND in any combination. The category argument is matched
     * against filetype.
     */
    public List<ApiaryFile> listFiles(String apiaryId, String hiveId, String category, String startDate, String endDate, String month, String order) {
        List<ApiaryFile> files = new ArrayList<>();
        Cursor cursor;
        order = dateExpression("filedate") + " " + order;

        String whereClause = "";
        List<String> whereArgs = new ArrayList<>();
        whereClause += "apiaryid=?";
        whereArgs.add(apiaryId);
        if (hiveId != null) {
            whereClause += " AND hiveid=?";
            whereArgs.add(hiveId);
        }

        if (category != null) {
            whereClause += " AND filetype=?";
            whereArgs.add(category);
        }
        if (startDate != null && endDate != null) {
            whereArgs.add(startDate);
            whereArgs.add(endDate);
            whereClause += " AND " + dateExpression("filedate") + "BETWEEN DATE(?) AND DATE(?)";
        }
        if (month != null) {
            whereArgs.add(month);
            whereClause += " AND strftime('%m'," + dateExpression("filedate") + ")= ?";
        }
        String[] whereArgsArray = whereArgs.toArray(new String[whereArgs.size()]);

        cursor = db.query("files", fileColumns, whereClause,
                whereArgsArray, null, null, order);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            files.add(cursorToFile(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return files;
    }

    /**
     * Reads one inspection with all 43 columns and expects it to exist.
     */
    public HiveInspection findHiveInspection(String id) {
        HiveInspection hiveInspection;
        Cursor cursor;

        cursor = db.query("hiveinspections", hiveInspectionColumns, "_id = " + id, null, null, null, null);
        cursor.moveToFirst();
        hiveInspection = cursorToHiveInspection(cursor);
        cursor.close();

        return hiveInspection;
    }

    /**
     * Stores one apiary-to-file link and returns it with its new _id.
     */
    public ApiaryFileRef insertApiaryFile(ApiaryFileRef apiaryFile) {
        ApiaryFileRef newApiaryFile;
        long insertId;
        ContentValues values = new ContentValues();

        values.put("apiaryid", apiaryFile.getApiaryId());
        values.put("fileid", apiaryFile.getFileId());

        insertId = db.insert("apiaryfiles", null, values);
        Cursor cursor = db.query("apiaryfiles", apiaryFileColumns, "_id = " + insertId, null, null, null, null);
        cursor.moveToFirst();
        newApiaryFile = cursorToApiaryFile(cursor);
        cursor.close();

        return newApiaryFile;
    }

    /**
     * The subject filter searches the description, not the category; type is an exact match. order
     * sets the direction on the rebuilt date.
     */
    public List<FinancialEntry> listFinancials(String apiaryId, String subject, String type, String startDate, String endDate, String month, String order) {
        List<FinancialEntry> financials = new ArrayList<>();
        Cursor cursor;
        order = dateExpression("financialdate") + " " + order;

        String whereClause = "";
        List<String> whereArgs = new ArrayList<>();
        whereClause += "apiaryid=?";
        whereArgs.add(apiaryId);
        if (subject != null) {
            whereClause += " AND description LIKE ?";
            whereArgs.add("%" + subject + "%");
        }
        if (type != null) {
            whereArgs.add(type);
            whereClause += " AND type = ?";
        }
        if (startDate != null && endDate != null) {
            whereArgs.add(startDate);
            whereArgs.add(endDate);
            whereClause += " AND " + dateExpression("financialdate") + "BETWEEN DATE(?) AND DATE(?)";
        }
        if (month != null) {
            whereArgs.add(month);
            whereClause += " AND strftime('%m'," + dateExpression("financialdate") + ")= ?";
        }
        String[] whereArgsArray = whereArgs.toArray(new String[whereArgs.size()]);
        cursor = db.query("financials", financialColumns, whereClause,
                whereArgsArray, null, null, order);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            financials.add(cursorToFinancial(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return financials;
    }

    /**
     * Reads one weight record and expects it to exist.
     */
    public WeightRecord findHiveWeight(String id) {
        WeightRecord weight;
        Cursor cursor;

        cursor = db.query("hiveweights", hiveWeightColumns, "_id = " + id, null, null, null, null);
        cursor.moveToFirst();
        weight = cursorToHiveWeight(cursor);
        cursor.close();

        return weight;
    }

    /**
     * Stores a census row with its totals as the caller computed them; nothing is recalculated
     * here.
     */
    public HiveCensus insertBeehive(HiveCensus hiveCensus) {
        HiveCensus newHiveCensus;
        long insertId;
        ContentValues values = new ContentValues();

        values.put("beehivedate", hiveCensus.getBeehiveDate());
        values.put("initialno", hiveCensus.getInitialNo());
        values.put("inpurchases", hiveCensus.getInPurchases());
        values.put("intransfer", hiveCensus.getInTransfer());
        values.put("inswarming", hiveCensus.getInSwarming());
        values.put("intotal", hiveCensus.getInTotal());
        values.put("outsales", hiveCensus.getOutSales());
        values.put("outtransfer", hiveCensus.getOutTransfer());
        values.put("outunification", hiveCensus.getOutUnification());
        values.put("outloss", hiveCensus.getOutLoss());
        values.put("outtotal", hiveCensus.getOutTotal());
        values.put("finalno", hiveCensus.getFinalNo());
        values.put("apiaryid", hiveCensus.getApiaryId());
        values.put("description", hiveCensus.getDescription());

        insertId = db.insert("beehives", null, values);
        Cursor cursor = db.query("beehives", beehiveColumns, "_id = " + insertId, null, null, null, null);
        cursor.moveToFirst();
        newHiveCensus = cursorToBeehive(cursor);
        cursor.close();
        return newHiveCensus;
    }

    /**
     * Sorts on the startmonth column as stored, in the given direction; startMonth filters for an
     * exact match and subject for a substring of the name.
     */
    public List<ForageSite> listForages(String apiaryId, String subject, String startMonth, String order) {
        List<ForageSite> forages = new ArrayList<>();
        Cursor cursor;
        order = "startmonth " + order;

        String whereClause = "";
        List<String> whereArgs = new ArrayList<>();
        whereClause += "apiaryid=?";
        whereArgs.add(apiaryId);
        if (subject != null) {
            whereClause += " AND name LIKE ?";
            whereArgs.add("%" + subject + "%");
        }
        if (startMonth != null) {
            whereClause += " AND startmonth=?";
            whereArgs.add(startMonth);
        }
        String[] whereArgsArray = whereArgs.toArray(new String[whereArgs.size()]);

        cursor = db.query("forages", forageColumns, whereClause,
                whereArgsArray, null, null, order);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            forages.add(cursorToForage(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return forages;
    }

    /**
     * Reads one inventory row and expects it to exist.
     */
    public InventoryItem findInventory(String id) {
        InventoryItem inventory;
        Cursor cursor;

        cursor = db.query("inventory", inventoryColumns, "_id = " + id, null, null, null, null);
        cursor.moveToFirst();
        inventory = cursorToInventory(cursor);
        cursor.close();
        return inventory;
    }

    /**
     * Stores every contact field, starred and label included, and returns it re-read with its new
     * _id.
     */
    public Contact insertContact(Contact contact) {
        Contact newContact;
        long insertId;
        ContentValues values = new ContentValues();

        values.put("name", contact.getName());
        values.put("organization", contact.getOrganization());
        values.put("title", contact.getTitle());
        values.put("mobilephone", contact.getMobilePhone());
        values.put("homephone", contact.getHomePhone());
        values.put("workphone", contact.getWorkPhone());
        values.put("email", contact.getEmail());
        values.put("website", contact.getWebsite());
        values.put("homeaddress", contact.getHomeAddress());
        values.put("apiaryaddress", contact.getApiaryAddress());
        values.put("apiarylatitude", contact.getApiaryLatitude());
        values.put("apiarylongitude", contact.getApiaryLongitude());
        values.put("notes", contact.getNotes());
        values.put("birthday", contact.getBirthday());
        values.put("starred", contact.getStarred());
        values.put("label", contact.getLabel());

        insertId = db.insert("contacts", null, values);
        Cursor cursor = db.query("contacts", contactColumns, "_id = " + insertId, null, null, null, null);
        cursor.moveToFirst();
        newContact = cursorToContact(cursor);
        cursor.close();

        return newContact;
    }

    /**
     * Despite its name, regex is used as a LIKE substring pattern on the product: "hon" matches
     * "Honey". As in listTodos, the clause starts with apiaryId or hiveId. Newest first.
     */
    public List<HarvestRecord> listHarvests(String apiaryId, String hiveId, String regex, String startDate, String endDate, String month) {
        List<HarvestRecord> harvests = new ArrayList<>();
        Cursor cursor;
        String order = dateExpression("harvestdate") + " DESC";

        String whereClause = "";
        List<String> whereArgs = new ArrayList<>();
        if (apiaryId != null) {
            whereClause += "apiaryid=?";
            whereArgs.add(apiaryId);
        }
        if (hiveId != null) {
            whereClause += "hiveid=?";
            whereArgs.add(hiveId);
        }
        if (regex != null) {
            whereArgs.add("%" + regex + "%");
            whereClause += " AND product LIKE ?";
        }
        if (startDate != null && endDate != null) {
            whereArgs.add(startDate);
            whereArgs.add(endDate);
            whereClause += " AND " + dateExpression("harvestdate") + "BETWEEN DATE(?) AND DATE(?)";
        }
        if (month != null) {
            whereArgs.add(month);
            whereClause += " AND strftime('%m'," + dateExpression("harvestdate") + ")= ?";
        }

        String[] whereArgsArray = whereArgs.toArray(new String[whereArgs.size()]);

        cursor = db.query("harvests", harvestColumns, whereClause, whereArgsArray, null, null, order);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            harvests.add(cursorToHarvest(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return harvests;
    }

    /**
     * Reads one label and expects it to exist.
     */
    public ColorTag findLabel(String id) {
        ColorTag label;
        Cursor cursor;

        cursor = db.query("labels", labelColumns, "_id = " + id, null, null, null, null);
        cursor.moveToFirst();
        label = cursorToLabel(cursor);
        cursor.close();

        return label;
    }

    /**
     * apiaryid may be null, which makes listEvents show the event for every apiary.
     */
    public Trip insertEvent(Trip event) {
        Trip newEvent;
        long insertId;
        ContentValues values = new ContentValues();

        values.put("startdate", event.getStartDate());
        values.put("enddate", event.getEndDate());
        values.put("name", event.getName());
        values.put("location", event.getLocation());
        values.put("country", event.getCountry());
        values.put("description", event.getDescription());
        values.put("apiaryid", event.getApiaryId());

        insertId = db.insert("events", null, values);
        Cursor cursor = db.query("events", eventColumns, "_id = " + insertId, null, null, null, null);
        cursor.moveToFirst();
        newEvent = cursorToEvent(cursor);
        cursor.close();

        return newEvent;
    }

    /**
     * Joins harvests to hives for hiveno; the product filter is a substring match. Newest first,
     * with no limit.
     */
    public List<HarvestRecordExtra> listHarvestsWithHive(String apiaryId, String product) {
        List<HarvestRecordExtra> harvests = new ArrayList<>();
        Cursor cursor;
        List<String> queryArgs = new ArrayList<>();
        String query = "SELECT harvests.*, hives.hiveno AS hiveno FROM harvests LEFT OUTER JOIN hives ON hives._id = harvests.hiveid WHERE harvests.apiaryid = ?";
        queryArgs.add(String.valueOf(apiaryId));

        if (product != null) {
            query += " AND product LIKE ?";
            queryArgs.add("%" + product + "%");
        }
        query += " ORDER BY " + dateExpression("harvests.harvestdate") + " DESC";

        cursor = db.rawQuery(query, queryArgs.toArray(new String[queryArgs.size()]));
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            harvests.add(cursorToHarvestWithHive(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return harvests;
    }

    /**
     * Reads one note and expects it to exist.
     */
    public Note findNote(String id) {
        Note note;
        Cursor cursor;

        cursor = db.query("notes", noteColumns, "_id = " + id, null, null, null, null);
        cursor.moveToFirst();
        note = cursorToNote(cursor);
        cursor.close();

        return note;
    }

    /**
     * Stores every feeding field, the hive and apiary ids included, and returns it re-read with
     * its new _id.
     */
    public Feeding insertFeeding(Feeding feeding) {
        Feeding newFeeding;
        long insertId;

        ContentValues values = new ContentValues();
        values.put("feedingdate", feeding.getFeedingDate());
        values.put("feedingtype", feeding.getFeedingType());
        values.put("foodtype", feeding.getFoodType());
        values.put("foodtypeother", feeding.getFoodTypeOther());
        values.put("product", feeding.getProduct());
        values.put("producer", feeding.getProducer());
        values.put("quantity", feeding.getQuantity());
        values.put("unit", feeding.getUnit());
        values.put("description", feeding.getDescription());
        values.put("hiveid", feeding.getHiveId());
        values.put("apiaryid", feeding.getApiaryId());

        insertId = db.insert("feedings", null, values);

        Cursor cursor = db.query("feedings", feedingColumns, "_id = " + insertId, null, null, null, null);

        cursor.moveToFirst();
        newFeeding = cursorToFeeding(cursor);
        cursor.close();

        return newFeeding;
    }

    /**
     * hiveId is required; a range keeps the components whose rebuilt action date lies between the
     * bounds. order sets the direction and limit caps the count, with null meaning no cap.
     */
    public List<ActionRecord> listHiveComponents(String hiveId, String startDate, String endDate,
                                                                     String order, String limit) {
        List<ActionRecord> components = new ArrayList<>();
        Cursor cursor;
        order = dateExpression("actiondate") + " " + order;

        String selection = "";
        List<String> selectionArgs = new ArrayList<>();
        selection += "hiveid=?";
        selectionArgs.add(hiveId);
        if (startDate != null && endDate != null) {
            selectionArgs.add(startDate);
            selectionArgs.add(endDate);
            selection += " AND " + dateExpression("actiondate") + "BETWEEN DATE(?) AND DATE(?)";
        }

        String[] selectionArgsArray = selectionArgs.toArray(new String[selectionArgs.size()]);
        cursor = db.query("hivecomponents", hiveComponentColumns, selection, selectionArgsArray, null, null, order, limit);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            components.add(cursorToHiveComponent(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return components;
    }

    /**
     * Reads one pastoral trip and expects it to exist.
     */
    public HiveTransport findPastoralTrip(String id) {
        HiveTransport pastoralTrip;
        Cursor cursor;

        cursor = db.query("pastoraltrips", pastoralTripColumns, "_id = " + id, null, null, null, null);
        cursor.moveToFirst();
        pastoralTrip = cursorToPastoralTrip(cursor);
        cursor.close();

        return pastoralTrip;
    }

    /**
     * Stores a file record; noteid ties it to a note so that deleteNote can remove it with the
     * note.
     */
    public ApiaryFile insertFile(ApiaryFile file) {
        ApiaryFile newFile;
        long insertId;
        ContentValues values = new ContentValues();

        values.put("filedate", file.getFileDate());
        values.put("filename", file.getFileName());
        values.put("filetype", file.getFileType());
        values.put("noteid", file.getNoteId());
        values.put("apiaryid", file.getApiaryId());
        values.put("hiveid", file.getHiveId());

        insertId = db.insert("files", null, values);
        Cursor cursor = db.query("files", fileColumns, "_id = " + insertId, null, null, null, null);
        cursor.moveToFirst();
        newFile = cursorToFile(cursor);
        cursor.close();

        return newFile;
    }

    /**
     * Lists one hive's inspections by rebuilt date; "DESC" with limit "1" yields only the latest
     * inspection.
     */
    public List<HiveInspection> listHiveInspections(String hiveId, String order, String limit) {
        List<HiveInspection> inspections = new ArrayList<>();
        Cursor cursor;
        order = dateExpression("inspectiondate") + " " + order;

        String selection = "";
        List<String> selectionArgs = new ArrayList<>();
        selection += "hiveid=?";
        selectionArgs.add(hiveId);
        String[] selectionArgsArray = selectionArgs.toArray(new String[selectionArgs.size()]);
        cursor = db.query("hiveinspections", hiveInspectionColumns, selection, selectionArgsArray, null, null, order, limit);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            inspections.add(cursorToHiveInspection(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return inspections;
    }

    /**
     * Returns null when no queen has this id, because the read runs only after moveToFirst
     * succeeds.
     */
    public Queen findQueen(String id) {
        Queen queen = null;
        Cursor cursor;

        cursor = db.query("queens", queenColumns, "_id = " + id, null, null, null, null);
        if (cursor.moveToFirst())
            queen = cursorToQueen(cursor);
        cursor.close();
        return queen;
    }

    /**
     * Stores a financial entry for an apiary and returns it re-read with its new _id.
     */
    public FinancialEntry insertFinancial(FinancialEntry financial) {
        FinancialEntry newFinancial;
        long insertId;
        ContentValues values = new ContentValues();
        values.put("financialdate", financial.getFinancialDate());
        values.put("type", financial.getType());
        values.put("category", financial.getCategory());
        values.put("amount", financial.getAmount());
        values.put("currency", financial.getCurrency());
        values.put("description", financial.getDescription());
        values.put("apiaryid", financial.getApiaryId());
        insertId = db.insert("financials", null, values);

        Cursor cursor = db.query("financials", financialColumns, "_id = " + insertId, null, null, null, null);
        cursor.moveToFirst();
        newFinancial = cursorToFinancial(cursor);
        cursor.close();
        return newFinancial;
    }

    /**
     * Orders by _id because assignment rows are numbered as they are added; "DESC" with limit "1"
     * gives the same current assignment that the MAX(_id) joins elsewhere pick.
     */
    public List<QueenRecord> listHiveQueens(String hiveId, String order, String limit) {
        List<QueenRecord> queens = new ArrayList<>();
        Cursor cursor;
        order = "_id " + order;

        String selection = "";
        List<String> selectionArgs = new ArrayList<>();
        selection += "hiveid=?";
        selectionArgs.add(hiveId);

        String[] selectionArgsArray = selectionArgs.toArray(new String[selectionArgs.size()]);
        cursor = db.query("hivequeens", hiveQueenColumns, selection, selectionArgsArray, null, null, order, limit);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            queens.add(cursorToHiveQueen(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return queens;
    }

    /**
     * Reads one queen history entry into a Hive and expects it to exist.
     */
    public Hive findQueenHistory(String id) {
        Hive queenHistory;
        Cursor cursor;

        cursor = db.query("queenshistory", queenHistoryColumns, "_id = " + id, null, null, null, null);
        cursor.moveToFirst();
        queenHistory = cursorToQueenHistory(cursor);
        cursor.close();

        return queenHistory;
    }

    /**
     * Stores a forage row for an apiary and returns it re-read with its new _id.
     */
    public ForageSite insertForage(ForageSite forage) {
        ForageSite newForage;
        long insertId;

        ContentValues values = new ContentValues();
        values.put("startmonth", forage.getStartMonth());
        values.put("startmonthpart", forage.getStartMonthPart());
        values.put("endmonth", forage.getEndMonth());
        values.put("endmonthpart", forage.getEndMonthPart());
        values.put("name", forage.getName());
        values.put("scientific", forage.getScientificName());
        values.put("type", forage.getType());
        values.put("source", forage.getSource());
        values.put("description", forage.getDescription());
        values.put("apiaryid", forage.getApiaryId());
        values.put("distance", forage.getDistance());
        values.put("latitude", forage.getLatitude());
        values.put("longitude", forage.getLongitude());
        values.put("location", forage.getLocation());

        insertId = db.insert("forages", null, values);

        Cursor cursor = db.query("forages", forageColumns, "_id = " + insertId, null, null, null, null);

        cursor.moveToFirst();
        newForage = cursorToForage(cursor);
        cursor.close();

        return newForage;
    }

    /**
     * As in listTodos, the clause starts with apiaryId or hiveId, and the range and month filters
     * follow with AND; order sets the direction on the rebuilt weight date.
     */
    public List<WeightRecord> listHiveWeights(String apiaryId, String hiveId, String startDate, String endDate, String month, String order) {
        List<WeightRecord> weights = new ArrayList<>();
        Cursor cursor;
        order = dateExpression("weightdate") + " " + order;

        String whereClause = "";
        List<String> whereArgs = new ArrayList<>();

        if (apiaryId != null) {
            whereClause += "apiaryid=?";
            whereArgs.add(apiaryId);
        }
        if (hiveId != null) {
            whereClause += "hiveid=?";
            whereArgs.add(hiveId);
        }
        if (startDate != null && endDate != null) {
            whereArgs.add(startDate);
            whereArgs.add(endDate);
            whereClause += " AND " + dateExpression("weightdate") + "BETWEEN DATE(?) AND DATE(?)";
        }
        if (month != null) {
            whereArgs.add(month);
            whereClause += " AND strftime('%m'," + dateExpression("weightdate") + ")= ?";
        }
        String[] whereArgsArray = whereArgs.toArray(new String[whereArgs.size()]);
        cursor = db.query("hiveweights", hiveWeightColumns, whereClause,
                whereArgsArray, null, null, order);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            weights.add(cursorToHiveWeight(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return weights;
    }

    /**
     * Reads one rearing and expects it to exist.
     */
    public Activity2 findRearing(String id) {
        Activity2 rearing;
        Cursor cursor;

        cursor = db.query("rearings", rearingColumns, "_id = " + id, null, null, null, null);
        cursor.moveToFirst();
        rearing = cursorToRearing(cursor);
        cursor.close();

        return rearing;
    }

    /**
     * Stores a harvest with its apiary and hive ids and returns it re-read with its new _id.
     */
    public HarvestRecord insertHarvest(HarvestRecord harvest) {
        HarvestRecord newHarvest;
        long insertId;
        ContentValues values = new ContentValues();

        values.put("harvestdate", harvest.getHarvestDate());
        values.put("product", harvest.getProduct());
        values.put("quantity", harvest.getQuantity());
        values.put("unit", harvest.getUnit());
        values.put("description", harvest.getDescription());
        values.put("apiaryid", harvest.getApiaryId());
        values.put("hiveid", harvest.getHiveId());

        insertId = db.insert("harvests", null, values);

        Cursor cursor = db.query("harvests", harvestColumns, "_id = " + insertId, null, null, null, null);

        cursor.moveToFirst();
        newHarvest = cursorToHarvest(cursor);
        cursor.close();

        return newHarvest;
    }

    /**
     * Joins each weight to its hive for hiveno, keeping weights without a matching hive; newest
     * first.
     */
    public List<ExtendedWeightRecord> listHiveWeightsWithHive(String apiaryId) {
        List<ExtendedWeightRecord> weights = new ArrayList<>();
        Cursor cursor;
        List<String> queryArgs = new ArrayList<>();
        String query = "SELECT hiveweights.*, hives.hiveno AS hiveno FROM hiveweights LEFT OUTER JOIN hives ON hives._id = hiveweights.hiveid WHERE hiveweights.apiaryid = ?";
        queryArgs.add(String.valueOf(apiaryId));

        query += " ORDER BY " + dateExpression("hiveweights.weightdate") + " DESC";

        cursor = db.rawQuery(query, queryArgs.toArray(new String[queryArgs.size()]));
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            weights.add(cursorToHiveWeightWithHive(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return weights;
    }

    /**
     * Reads one rearing event and expects it to exist.
     */
    public RearingTask findRearingEvent(String id) {
        RearingTask rearingEvent;
        Cursor cursor;

        cursor = db.query("rearingevents", rearingEventColumns, "_id = " + id, null, null, null, null);
        cursor.moveToFirst();
        rearingEvent = cursorToRearingEvent(cursor);
        cursor.close();

        return rearingEvent;
    }

    /**
     * Stores every hive column, the flags, code and label included, and returns the row re-read
     * with its new _id.
     */
    public HiveRecord insertHive(HiveRecord hive) {
        HiveRecord newHive;
        long insertId;
        ContentValues values = new ContentValues();

        values.put("hiveno", hive.getHiveNo());
        values.put("hivedate", hive.getHiveDate());
        values.put("framesno", hive.getFramesNo());
        values.put("source", hive.getSource());
        values.put("hivetype", hive.getHiveType());
        values.put("hivestate", hive.getHiveState());
        values.put("beesource", hive.getBeeSource());
        values.put("beestrength", hive.getBeeStrength());
        values.put("beestrengthtype", hive.getBeeStrengthType());
        values.put("description", hive.getDescription());
        values.put("bottom", hive.getBottom());
        values.put("apiaryid", hive.getApiaryId());
        values.put("flagged", hive.getFlagged());
        values.put("starred", hive.getStarred());
        values.put("code", hive.getCode());
        values.put("label", hive.getLabel());

        insertId = db.insert("hives", null, values);

        Cursor cursor = db.query("hives", hiveColumns, "_id = " + insertId, null, null, null, null);

        cursor.moveToFirst();
        newHive = cursorToHive(cursor);
        cursor.close();

        return newHive;
    }

    /**
     * sortBy chooses the ORDER BY: the rebuilt hive date, hiveno as text, or beestrength cast to
     * an integer so that 10 sorts after 9. A switch on a null String throws NullPointerException,
     * so sortBy must not be null.
     */
    public List<HiveRecord> listHives(String apiaryId, String sortBy, String sortOrder) {
        List<HiveRecord> hives = new ArrayList<>();
        Cursor cursor;
        String order;

        switch (sortBy) {
            case "hivedate":
                order = dateExpression("hivedate") + " " + sortOrder;
                break;
            case "hiveno":
                order = "hiveno " + sortOrder;
                break;
            case "beestrength":
                order = "CAST(beestrength AS INTEGER) " + sortOrder;
                break;
            // Any other sortBy gives an empty order, which SQLiteDatabase.query leaves out, so
            // rows come in whatever order SQLite returns them.
            default:
                order = "";
                break;
        }

        List<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(apiaryId);
        String[] selectionArgsArray = selectionArgs.toArray(new String[selectionArgs.size()]);

        cursor = db.query("hives", hiveColumns, "apiaryid=?", selectionArgsArray, null, null, order, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            hives.add(cursorToHive(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return hives;
    }

    /**
     * Reads one report and expects it to exist.
     */
    public Inspection findReport(String id) {
        Inspection report;
        Cursor cursor;

        cursor = db.query("reports", reportColumns, "_id = " + id, null, null, null, null);
        cursor.moveToFirst();
        report = cursorToReport(cursor);
        cursor.close();

        return report;
    }

    /**
     * Stores every component field with its hive and apiary ids and returns it re-read with its
     * new _id.
     */
    public ActionRecord insertHiveComponent(ActionRecord component) {
        ActionRecord newComponent;
        long insertId;
        ContentValues values = new ContentValues();

        values.put("actiondate", component.getActionDate());
        values.put("componentno", component.getComponentNo());
        values.put("unit", component.getUnit());
        values.put("type", component.getType());
        values.put("action", component.getAction());
        values.put("frames", component.getFrames());
        values.put("framesno", component.getFramesNo());
        values.put("frames1", component.getFrames1());
        values.put("frames1no", component.getFrames1No());
        values.put("frames2", component.getFrames2());
        values.put("frames2no", component.getFrames2No());
        values.put("frames3", component.getFrames3());
        values.put("frames3no", component.getFrames3No());
        values.put("frames4", component.getFrames4());
        values.put("frames4no", component.getFrames4No());
        values.put("frames5", component.getFrames5());
        values.put("frames5no", component.getFrames5No());
        values.put("framescontent", component.getFramesContent());
        values.put("description", component.getDescription());
        values.put("hiveid", component.getHiveId());
        values.put("apiaryid", component.getApiaryId());

        insertId = db.insert("hivecomponents", null, values);

        Cursor cursor = db.query("hivecomponents", hiveComponentColumns, "_id = " + insertId, null, null, null, null);

        cursor.moveToFirst();
        newComponent = cursorToHiveComponent(cursor);
        cursor.close();

        return newComponent;
    }

    /**
     * Lists one hive's snapshots by rebuilt date in the given direction.
     */
    public List<HiveStatus> listHiveHistory(String hiveId, String order) {
        List<HiveStatus> hiveHistory = new ArrayList<>();
        Cursor cursor;
        order = dateExpression("hivedate") + " " + order;

        String selection = "";
        List<String> selectionArgs = new ArrayList<>();
        selection += "hiveid=?";
        selectionArgs.add(hiveId);

        String[] selectionArgsArray = selectionArgs.toArray(new String[selectionArgs.size()]);
        cursor = db.query("hiveshistory", hiveHistoryColumns, selection, selectionArgsArray, null, null, order);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            hiveHistory.add(cursorToHiveHistory(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return hiveHistory;
    }

    /**
     * Sums one hive's feedings per food type: two rows of "2" and "3.5" for the same type give the
     * pair (type, "5.5"). CAST to REAL makes the text quantities add as numbers. Both apiaryId and
     * hiveId are required here.
     */
    public List<StringPair> listFeedingTotals(String apiaryId, String hiveId, String startDate, String endDate) {
        List<StringPair> totals = new ArrayList<>();
        Cursor cursor;
        List<String> queryArgs = new ArrayList<>();
        String query = "SELECT foodtype AS foodType, SUM(CAST(quantity AS REAL)) AS info FROM feedings WHERE apiaryid = ? AND hiveid = ?";
        queryArgs.add(String.valueOf(apiaryId));
        queryArgs.add(String.valueOf(hiveId));

        if (startDate != null && endDate != null) {
            query += " AND " + dateExpression("feedingdate") + "BETWEEN DATE(?) AND DATE(?)";
            queryArgs.add(startDate);
            queryArgs.add(endDate);
        }
        // The alias foodType names the foodtype column; SQLite identifiers ignore case, so the
        // grouping is per stored food type.
        query += " GROUP BY foodType";

        cursor = db.rawQuery(query, queryArgs.toArray(new String[queryArgs.size()]));
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            totals.add(cursorToFeedingSummary(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return totals;
    }

    /**
     * Stores a dated copy of a hive's state; updateHiveStatus writes the same five fields to the
     * hive itself.
     */
    public HiveStatus insertHiveHistory(HiveStatus hiveState) {
        HiveStatus newHiveState;
        long insertId;
        ContentValues values = new ContentValues();

        values.put("hivedate", hiveState.getHiveDate());
        values.put("hivestate", hiveState.getHiveState());
        values.put("beesource", hiveState.getBeeSource());
        values.put("beestrength", hiveState.getBeeStrength());
        values.put("beestrengthtype", hiveState.getBeeStrengthType());
        values.put("description", hiveState.getDescription());
        values.put("hiveid", hiveState.getHiveId());
        values.put("apiaryid", hiveState.getApiaryId());

        insertId = db.insert("hiveshistory", null, values);

        Cursor cursor = db.query("hiveshistory", hiveHistoryColumns, "_id = " + insertId, null, null, null, null);

        cursor.moveToFirst();
        newHiveState = cursorToHiveHistory(cursor);
        cursor.close();

        return newHiveState;
    }

    /**
     * Lists an apiary's hives with their current queen, filtered by whichever of hive number,
     * flags, state, label, strength type and hive type are non-null.
     */
    public List<HiveRecordExtra> listHivesWithQueen(String apiaryId, String hiveNo, String flagged, String starred, String hiveState,
                                                    String label, String beeStrengthType, String hiveType, String sortBy, String order) {
        List<HiveRecordExtra> hives = new ArrayList<>();
        Cursor cursor;
        List<String> queryArgs = new ArrayList<>();
        // The first join keeps, for each hive, only the hivequeens row with the highest _id, so a
        // hive appears once however many queens it has had. Outer joins keep hives that have no
        // queen, with the queen columns null.
        String query = "SELECT hives.*, hivequeens._id AS hivequeenid, queens._id AS queenid, queens.name AS queenname, queens.year AS queenyear, queens.state AS queenstate, queens.status AS queenstatus  FROM hives LEFT OUTER JOIN hivequeens ON hives._id = hivequeens.hiveid AND hivequeens._id= (SELECT MAX(hivequeens._id) FROM hivequeens WHERE hivequeens.hiveid = hives._id ) LEFT OUTER JOIN queens ON queens._id = hivequeens.queenid WHERE hives.apiaryid = ?";
        queryArgs.add(String.valueOf(apiaryId));

        if (hiveNo != null) {
            query += " AND hives.hiveno LIKE ?";
            queryArgs.add("%" + hiveNo + "%");
        }
        if (starred != null) {
            query += " AND hives.starred = ?";
            queryArgs.add(starred);
        }
        if (flagged != null) {
            query += " AND hives.flagged = ?";
            queryArgs.add(flagged);
        }
        if (hiveState != null) {
            query += " AND hives.hivestate = ?";
            queryArgs.add(hiveState);
        }
        if (label != null) {
            query += " AND hives.label = ?";
            queryArgs.add(label);
        }
        if (beeStrengthType != null) {
            query += " AND hives.beestrengthtype = ?";
            queryArgs.add(beeStrengthType);
        }
        if (hiveType != null) {
            query += " AND hives.hivetype = ?";
            queryArgs.add(hiveType);
        }
        // The hivedate and beestrength sorts use the given direction, hiveno is always ascending,
        // and any other non-null sortBy adds no ORDER BY.
        if (sortBy != null) {
            if (TextUtils.equals(sortBy, "hivedate")) {
                query += " ORDER BY " + dateExpression("hivedate") + " " + order;
            }
            if (TextUtils.equals(sortBy, "hiveno")) {
                query += " ORDER BY hiveno ASC";
            }
            if (TextUtils.equals(sortBy, "beestrength")) {
                query += " ORDER BY CAST(beestrength AS INTEGER) " + order;
            }
        }

        cursor = db.rawQuery(query, queryArgs.toArray(new String[queryArgs.size()]));
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            hives.add(cursorToHiveWithQueen(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return hives;
    }

    /**
     * Counts inspections per calendar month, giving pairs such as ("03", count). Grouping is by
     * month alone, so inspections in the same month of different years add up together, and months
     * with no inspections produce no pair.
     */
    public List<StringPair> listInspectionsPerMonth(String apiaryId, String startDate, String endDate) {
        List<StringPair> counts = new ArrayList<>();
        Cursor cursor;
        List<String> queryArgs = new ArrayList<>();
        String query = "SELECT strftime('%m', " + dateExpression("inspectiondate")
                + ") AS valMonth, COUNT(*) AS info FROM hiveinspections WHERE apiaryid = ?";
        queryArgs.add(String.valueOf(apiaryId));

        if (startDate != null && endDate != null) {
            query += " AND " + dateExpression("inspectiondate") + "BETWEEN DATE(?) AND DATE(?)";
            queryArgs.add(startDate);
            queryArgs.add(endDate);
        }
        query += " GROUP BY valMonth";

        cursor = db.rawQuery(query, queryArgs.toArray(new String[queryArgs.size()]));
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            counts.add(cursorToFeedingSummary(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return counts;
    }

    /**
     * Stores all inspection fields with the hive and apiary ids and returns the row re-read with
     * its new _id.
     */
    public HiveInspection insertHiveInspection(HiveInspection hiveInspection) {
        HiveInspection newHiveInspection;
        long insertId;
        ContentValues values = new ContentValues();

        values.put("inspectiondate", hiveInspection.getInspectionDate());
        values.put("framesno", hiveInspection.getFramesNo());
        values.put("description", hiveInspection.getDescription());

        values.put("framesbees", hiveInspection.getFramesBees());
        values.put("framesbeesno", hiveInspection.getFramesBeesNo());
        values.put("frameshoneybody", hiveInspection.getFramesHoneyBody());
        values.put("frameshoneybodyno", hiveInspection.getFramesHoneyBodyNo());
        values.put("frameshoneysupers", hiveInspection.getFramesHoneySupers());
        values.put("frameshoneysupersno", hiveInspection.getFramesHoneySupersNo());
        values.put("framesbeebread", hiveInspection.getFramesBeeBread());
        values.put("framesbeebreadno", hiveInspection.getFramesBeeBreadNo());
        values.put("framesbroodeggs", hiveInspection.getFramesBroodEggs());
        values.put("framesbroodeggsno", hiveInspection.getFramesBroodEggsNo());
        values.put("framesbroodlarva", hiveInspection.getFramesBroodLarva());
        values.put("framesbroodlarvano", hiveInspection.getFramesBroodLarvaNo());
        values.put("framesbroodcapped", hiveInspection.getFramesBroodCapped());
        values.put("framesbroodcappedno", hiveInspection.getFramesBroodCappedNo());

        values.put("queencells", hiveInspection.getQueenCells());
        values.put("queencellsinfo", hiveInspection.getQueenCellsInfo());
        values.put("queen", hiveInspection.getQueen());
        values.put("queeninfo", hiveInspection.getQueenInfo());
        values.put("queenless", hiveInspection.getQueenless());
        values.put("propolis", hiveInspection.getPropolis());
        values.put("propolisno", hiveInspection.getPropolisNo());
        values.put("temper", hiveInspection.getTemper());
        values.put("hivecondition", hiveInspection.getHiveCondition());
        values.put("disease", hiveInspection.getDisease());
        values.put("diseaseother", hiveInspection.getDiseaseOther());
        values.put("pest", hiveInspection.getPest());
        values.put("beestrength", hiveInspection.getBeeStrength());
        values.put("beestrengthtype", hiveInspection.getBeeStrengthType());
        values.put("drones", hiveInspection.getDrones());
        values.put("dronesno", hiveInspection.getDronesNo());
        values.put("dronecells", hiveInspection.getDroneCells());
        values.put("dronecellsinfo", hiveInspection.getDroneCellsInfo());
        values.put("layingpattern", hiveInspection.getLayingPattern());
        values.put("pollengathering", hiveInspection.getPollenGathering());
        values.put("pollengatheringinfo", hiveInspection.getPollenGatheringInfo());
        values.put("hiveid", hiveInspection.getHiveId());
        values.put("apiaryid", hiveInspection.getApiaryId());
        values.put("notes", hiveInspection.getNotes());
        values.put("weather", hiveInspection.getWeather());

        insertId = db.insert("hiveinspections", null, values);

        Cursor cursor = db.query("hiveinspections", hiveInspectionColumns, "_id = " + insertId, null, null, null, null);

        cursor.moveToFirst();
        newHiveInspection = cursorToHiveInspection(cursor);
        cursor.close();

        return newHiveInspection;
    }

    /**
     * apiaryId is required; item is a substring match and category an exact match. order sets the
     * direction on the rebuilt inventory date.
     */
    public List<InventoryItem> listInventory(String apiaryId, String item, String category, String startDate, String endDate, String month, String order) {
        List<InventoryItem> inventory = new ArrayList<>();
        Cursor cursor;
        order = dateExpression("inventorydate") + " " + order;

        String whereClause = "";
        List<String> whereArgs = new ArrayList<>();
        whereClause += "apiaryid=?";
        whereArgs.add(apiaryId);
        if (item != null) {
            whereClause += " AND item LIKE ?";
            whereArgs.add("%" + item + "%");
        }
        if (category != null) {
            whereArgs.add(category);
            whereClause += " AND category = ?";
        }
        if (startDate != null && endDate != null) {
            whereArgs.add(startDate);
            whereArgs.add(endDate);
            whereClause += " AND " + dateExpression("inventorydate") + "BETWEEN DATE(?) AND DATE(?)";
        }
        if (month != null) {
            whereArgs.add(month);
            whereClause += " AND strftime('%m'," + dateExpression("inventorydate") + ")= ?";
        }
        String[] whereArgsArray = whereArgs.toArray(new String[whereArgs.size()]);
        cursor = db.query("inventory", inventoryColumns, whereClause,
                whereArgsArray, null, null, order);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            inventory.add(cursorToInventory(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return inventory;
    }

    public Task findTodo(String id) {
        Task todo;
        Cursor cursor;

        cursor = db.query("todos", todoColumns, "_id = " + id, null, null, null, null);
        cursor.moveToFirst();
        todo = cursorToTodo(cursor);
        cursor.close();

        return todo;
    }

    /**
     * Adds an assignment row, which normally gets a higher _id than the existing rows, so the
     * MAX(_id) joins in listHivesWithQueen, listQueensWithHive and countQueensByYear treat it as
     * the queen's current hive from then on.
     */
    public QueenRecord insertHiveQueen(QueenRecord hiveQueen) {
        QueenRecord newHiveQueen;
        long insertId;
        ContentValues values = new ContentValues();

        values.put("queendate", hiveQueen.getQueenDate());
        values.put("queenid", hiveQueen.getQueenId());
        values.put("hiveid", hiveQueen.getHiveId());
        values.put("apiaryid", hiveQueen.getApiaryId());

        insertId = db.insert("hivequeens", null, values);

        Cursor cursor = db.query("hivequeens", hiveQueenColumns, "_id = " + insertId, null, null, null, null);

        cursor.moveToFirst();
        newHiveQueen = cursorToHiveQueen(cursor);
        cursor.close();

        return newHiveQueen;
    }

    /**
     * Without a name filter the selection is empty and every label is returned, sorted by name in
     * the given direction.
     */
    public List<ColorTag> listLabels(String order, String name) {
        List<ColorTag> labels = new ArrayList<>();
        Cursor cursor;
        order = "name " + order;

        String whereClause = "";
        List<String> whereArgs = new ArrayList<>();
        if (name != null) {
            whereClause += "name LIKE ?";
            whereArgs.add("%" + name + "%");
        }
        String[] whereArgsArray = whereArgs.toArray(new String[whereArgs.size()]);

        cursor = db.query("labels", labelColumns, whereClause, whereArgsArray, null, null, order);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            labels.add(cursorToLabel(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return labels;
    }

    /**
     * Reads one treatment and expects it to exist.
     */
    public TreatmentRecord findTreatment(String id) {
        TreatmentRecord treatment;
        Cursor cursor;

        cursor = db.query("treatments", treatmentColumns, "_id = " + id, null, null, null, null);
        cursor.moveToFirst();
        treatment = cursorToTreatment(cursor);
        cursor.close();

        return treatment;
    }

    /**
     * Stores a weight record with its apiary and hive ids and returns it re-read with its new _id.
     */
    public WeightRecord insertHiveWeight(WeightRecord weight) {
        WeightRecord newWeight;
        long insertId;
        ContentValues values = new ContentValues();

        values.put("weightdate", weight.getWeightDate());
        values.put("quantity", weight.getQuantity());
        values.put("unit", weight.getUnit());
        values.put("description", weight.getDescription());
        values.put("apiaryid", weight.getApiaryId());
        values.put("hiveid", weight.getHiveId());

        insertId = db.insert("hiveweights", null, values);

        Cursor cursor = db.query("hiveweights", hiveWeightColumns, "_id = " + insertId, null, null, null, null);

        cursor.moveToFirst();
        newWeight = cursorToHiveWeight(cursor);
        cursor.close();

        return newWeight;
    }

    /**
     * As in listTodos, the clause starts with apiaryId or hiveId; title is a substring match.
     * order sets the direction on the rebuilt note date.
     */
    public List<Note> listNotes(String apiaryId, String hiveId, String title, String startDate, String endDate, String month, String order) {
        List<Note> notes = new ArrayList<>();
        Cursor cursor;
        order = dateExpression("notedate") + " " + order;

        String whereClause = "";
        List<String> whereArgs = new ArrayList<>();
        if (apiaryId != null) {
            whereClause += "apiaryid=?";
            whereArgs.add(apiaryId);
        }
        if (hiveId != null) {
            whereClause += "hiveid=?";
            whereArgs.add(hiveId);
        }
        if (title != null) {
            whereClause += " AND title LIKE ?";
            whereArgs.add("%" + title + "%");
        }
        if (startDate != null && endDate != null) {
            whereArgs.add(startDate);
            whereArgs.add(endDate);
            whereClause += " AND " + dateExpression("notedate") + "BETWEEN DATE(?) AND DATE(?)";
        }
        if (month != null) {
            whereArgs.add(month);
            whereClause += " AND strftime('%m'," + dateExpression("notedate") + ")= ?";
        }
        String[] whereArgsArray = whereArgs.toArray(new String[whereArgs.size()]);
        cursor = db.query("notes", noteColumns, whereClause,
                whereArgsArray, null, null, order);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            notes.add(cursorToNote(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return notes;
    }

    /**
     * Reads one varroa test and expects it to exist.
     */
    public VarroaTest findVarroaMite(String id) {
        VarroaTest varroaMite;
        Cursor cursor;

        cursor = db.query("varroamites", varroaMiteColumns, "_id = " + id, null, null, null, null);
        cursor.moveToFirst();
        varroaMite = cursorToVarroaMite(cursor);
        cursor.close();

        return varroaMite;
    }

    /**
     * Stores an inventory item for an apiary and returns it re-read with its new _id.
     */
    public InventoryItem insertInventory(InventoryItem inventory) {
        InventoryItem newInventory;
        long insertId;
        ContentValues values = new ContentValues();

        values.put("inventorydate", inventory.getInventoryDate());
        values.put("category", inventory.getCategory());
        values.put("item", inventory.getItem());
        values.put("quantity", inventory.getQuantity());
        values.put("description", inventory.getDescription());
        values.put("apiaryid", inventory.getApiaryId());

        insertId = db.insert("inventory", null, values);

        Cursor cursor = db.query("inventory", inventoryColumns, "_id = " + insertId, null, null, null, null);

        cursor.moveToFirst();
        newInventory = cursorToInventory(cursor);
        cursor.close();

        return newInventory;
    }

    /**
     * Joins notes to hives for hiveno, keeping notes that have no hive. limit is pasted after
     * LIMIT when given, with the newest notes first.
     */
    public List<ExtendedNote> listNotesWithHive(String apiaryId, String title, String limit) {
        List<ExtendedNote> notes = new ArrayList<>();
        Cursor cursor;
        List<String> queryArgs = new ArrayList<>();
        String query = "SELECT notes.*, hives.hiveno AS hiveno FROM notes LEFT OUTER JOIN hives ON hives._id = notes.hiveid WHERE notes.apiaryid = ?";
        queryArgs.add(String.valueOf(apiaryId));

        if (title != null) {
            query += " AND title LIKE ?";
            queryArgs.add("%" + title + "%");
        }
        query += " ORDER BY " + dateExpression("notes.notedate") + " DESC";
        if (limit != null)
            query += " LIMIT " + limit;

        cursor = db.rawQuery(query, queryArgs.toArray(new String[queryArgs.size()]));
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            notes.add(cursorToNoteWithHive(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return notes;
    }

    /**
     * Reads one veterinary check and expects it to exist.
     */
    public InspectionRecord findVeterinaryCheck(String id) {
        InspectionRecord veterinaryCheck;
        Cursor cursor;

        cursor = db.query("veterinarychecks", veterinaryCheckColumns, "_id = " + id, null, null, null, null);
        cursor.moveToFirst();
        veterinaryCheck = cursorToVeterinaryCheck(cursor);
        cursor.close();

        return veterinaryCheck;
    }

    /**
     * Stores a label and returns it re-read with its new _id.
     */
    public ColorTag insertLabel(ColorTag label) {
        ColorTag newLabel;
        long insertId;
        ContentValues values = new ContentValues();

        values.put("name", label.getName());
        values.put("description", label.getDescription());
        values.put("color", label.getColor());

        insertId = db.insert("labels", null, values);

        Cursor cursor = db.query("labels", labelColumns, "_id = " + insertId, null, null, null, null);

        cursor.moveToFirst();
        newLabel = cursorToLabel(cursor);
        cursor.close();

        return newLabel;
    }

    /**
     * apiaryId is required; harvestType is a substring match. Trips are sorted newest first by the
     * rebuilt departure date.
     */
    public List<HiveTransport> listPastoralTrips(String apiaryId, String harvestType, String startDate, String endDate, String month) {
        List<HiveTransport> pastoralTrips = new ArrayList<>();
        Cursor cursor;
        String order = dateExpression("departuredate") + " DESC";

        String selection;
        List<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(apiaryId);
        selection = "apiaryid=?";
        if (harvestType != null) {
            selectionArgs.add("%" + harvestType + "%");
            selection += " AND harvesttype LIKE ?";
        }
        if (startDate != null && endDate != null) {
            selectionArgs.add(startDate);
            selectionArgs.add(endDate);
            selection += " AND " + dateExpression("departuredate") + "BETWEEN DATE(?) AND DATE(?)";
        }
        if (month != null) {
            selectionArgs.add(month);
            selection += " AND strftime('%m'," + dateExpression("departuredate") + ")= ?";
        }
        String[] selectionArgsArray = selectionArgs.toArray(new String[selectionArgs.size()]);

        cursor = db.query("pastoraltrips", pastoralTripColumns, selection, selectionArgsArray, null, null, order);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            pastoralTrips.add(cursorToPastoralTrip(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return pastoralTrips;
    }

    /**
     * SQLiteOpenHelper.getWritableDatabase opens the file and creates or upgrades it when needed;
     * each call replaces the handle that every other method uses.
     */
    public void openDatabase() {
        db = helper.getWritableDatabase();
    }

    /**
     * Stores a note with its hive and apiary ids and returns it re-read with its new _id.
     */
    public Note insertNote(Note note) {
        Note newNote;
        long insertId;
        ContentValues values = new ContentValues();

        values.put("notedate", note.getNoteDate());
        values.put("title", note.getTitle());
        values.put("description", note.getDescription());
        values.put("hiveid", note.getHiveId());
        values.put("apiaryid", note.getApiaryId());

        insertId = db.insert("notes", null, values);

        Cursor cursor = db.query("notes", noteColumns, "_id = " + insertId, null, null, null, null);

        cursor.moveToFirst();
        newNote = cursorToNote(cursor);
        cursor.close();

        return newNote;
    }

    /**
     * Removes the apiary, then every row with that apiaryid in 18 tables, from beehives through
     * rearingevents, matching the id with LIKE as in deleteFinancial.
     */
    public void deleteApiary(int id) {
        String idStr = String.valueOf(id);
        String[] params = {idStr};

        db.delete("apiaries", "_id LIKE ?", params);
        db.delete("beehives", "apiaryid LIKE ?", params);
        db.delete("pastoraltrips", "apiaryid LIKE ?", params);
        db.delete("treatments", "apiaryid LIKE ?", params);
        db.delete("veterinarychecks", "apiaryid LIKE ?", params);
        db.delete("harvests", "apiaryid LIKE ?", params);
        db.delete("todos", "apiaryid LIKE ?", params);
        db.delete("notes", "apiaryid LIKE ?", params);
        db.delete("feedings", "apiaryid LIKE ?", params);
        db.delete("inventory", "apiaryid LIKE ?", params);
        db.delete("files", "apiaryid LIKE ?", params);
        db.delete("hiveweights", "apiaryid LIKE ?", params);
        db.delete("events", "apiaryid LIKE ?", params);
        db.delete("financials", "apiaryid LIKE ?", params);
        db.delete("forages", "apiaryid LIKE ?", params);
        db.delete("apiaryfiles", "apiaryid LIKE ?", params);
        db.delete("varroamites", "apiaryid LIKE ?", params);
        db.delete("rearings", "apiaryid LIKE ?", params);
        db.delete("rearingevents", "apiaryid LIKE ?", params);
    }

    /**
     * Joins through every assignment row, so a queen assigned to two hives of the apiary appears
     * twice. The hiveId text is pasted into the SQL rather than bound.
     */
    public List<Queen> listQueens(String apiaryId, String hiveId) {
        List<Queen> queens = new ArrayList<>();
        Cursor cursor;
        List<String> queryArgs = new ArrayList<>();
        String query = "SELECT queens.*  FROM queens INNER JOIN hivequeens ON queens._id = hivequeens.queenid INNER JOIN hives ON hives._id = hivequeens.hiveid WHERE hives.apiaryid = ?";
        queryArgs.add(String.valueOf(apiaryId));

        if (hiveId != null)
            query += " AND hives._id = " + hiveId;

        cursor = db.rawQuery(query, queryArgs.toArray(new String[queryArgs.size()]));
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            queens.add(cursorToQueen(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return queens;
    }

    /**
     * Writes every apiary field; returns the number of rows whose _id matched.
     */
    public int updateApiary(Apiary apiary) {
        int rowsAffected;
        ContentValues values = new ContentValues();

        values.put("apiary", apiary.getApiary());
        values.put("address", apiary.getAddress());
        values.put("owner", apiary.getOwner());
        values.put("owneraddress", apiary.getOwnerAddress());
        values.put("ownerphone", apiary.getOwnerPhone());
        values.put("ownerid", apiary.getOwnerId());
        values.put("latitude", apiary.getLatitude());
        values.put("longitude", apiary.getLongitude());
        values.put("description", apiary.getDescription());

        String id = String.valueOf(apiary.getId());
        String[] params = {id};

        rowsAffected = db.update("apiaries", values, "_id LIKE ?", params);

        return rowsAffected;
    }

    /**
     * Stores a trip with its apiary id and returns it re-read through pastoralTripColumns, where
     * the coordinates sit last.
     */
    public HiveTransport insertPastoralTrip(HiveTransport pastoralTrip) {
        HiveTransport newPastoralTrip;
        long insertId;
        ContentValues values = new ContentValues();

        values.put("departuredate", pastoralTrip.getDepartureDate());
        values.put("departurecounty", pastoralTrip.getDepartureCounty());
        values.put("departurelatitude", pastoralTrip.getDepartureLatitude());
        values.put("departurelongitude", pastoralTrip.getDepartureLongitude());

        values.put("destinationdate", pastoralTrip.getDestinationDate());
        values.put("destinationcounty", pastoralTrip.getDestinationCounty());
        values.put("destinationlatitude", pastoralTrip.getDestinationLatitude());
        values.put("destinationlongitude", pastoralTrip.getDestinationLongitude());

        values.put("harvesttype", pastoralTrip.getHarvestType());
        values.put("hiveno", pastoralTrip.getHiveNo());
        values.put("scope", pastoralTrip.getScope());
        values.put("notes", pastoralTrip.getNotes());
        values.put("apiaryid", pastoralTrip.getApiaryId());

        insertId = db.insert("pastoraltrips", null, values);

        Cursor cursor = db.query("pastoraltrips", pastoralTripColumns, "_id = " + insertId, null, null, null, null);

        cursor.moveToFirst();
        newPastoralTrip = cursorToPastoralTrip(cursor);
        cursor.close();

        return newPastoralTrip;
    }

    /**
     * Removes one census row by id.
     */
    public void deleteBeehive(int id) {
        String idStr = String.valueOf(id);
        String[] params = {idStr};

        db.delete("beehives", "_id LIKE ?", params);
    }

    /**
     * Either filter may be null. With both, the clause is queenid=? AND hiveid=?, and the
     * arguments are added in that same order. Entries sort by rebuilt date, and _id breaks ties
     * among entries of the same day in the same direction.
     */
    public List<Hive> listQueenHistory(String hiveId, String queenId, String order, String limit) {
        List<Hive> queenHistory = new ArrayList<>();
        Cursor cursor;
        order = dateExpression("queendate") + " " + order + ", _id " + order;

        String selection = "";
        boolean notFirst = false;
        if (queenId != null) {
            selection += "queenid=?";
            notFirst = true;
        }
        if (hiveId != null) {
            selection += notFirst ? " AND " : "";
            selection += "hiveid=?";
        }

        List<String> selectionArgs = new ArrayList<>();
        if (queenId != null) {
            selectionArgs.add(queenId);
        }
        if (hiveId != null) {
            selectionArgs.add(hiveId);
        }
        String[] selectionArgsArray = selectionArgs.toArray(new String[selectionArgs.size()]);

        cursor = db.query("queenshistory", queenHistoryColumns, selection, selectionArgsArray, null, null, order, limit);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            queenHistory.add(cursorToQueenHistory(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return queenHistory;
    }

    /**
     * Matches on apiaryid, not _id, so every link row of that apiary is pointed at the new file
     * id.
     */
    public int updateApiaryFile(ApiaryFileRef apiaryFile) {
        int rowsAffected;
        ContentValues values = new ContentValues();

        values.put("fileid", apiaryFile.getFileId());

        String apiaryId = String.valueOf(apiaryFile.getApiaryId());
        String[] params = {apiaryId};

        rowsAffected = db.update("apiaryfiles", values, "apiaryid LIKE ?", params);

        return rowsAffected;
    }

    /**
     * Stores only the queen row. Until insertHiveQueen links it to a hive, the inner joins in
     * listQueens, listQueensWithHive and countQueensByYear leave it out.
     */
    public Queen insertQueen(Queen queen) {
        Queen newQueen;
        long insertId;
        ContentValues values = new ContentValues();

        values.put("queendate", queen.getQueenDate());
        values.put("name", queen.getName());
        values.put("breed", queen.getBreed());
        values.put("year", queen.getYear());
        values.put("color", queen.getColor());
        values.put("status", queen.getStatus());
        values.put("origin", queen.getOrigin());
        values.put("state", queen.getState());
        values.put("flagged", queen.getFlagged());
        values.put("starred", queen.getStarred());
        values.put("description", queen.getDescription());
        values.put("apiaryid", queen.getApiaryId());

        insertId = db.insert("queens", null, values);

        Cursor cursor = db.query("queens", queenColumns, "_id = " + insertId, null, null, null, null);

        cursor.moveToFirst();
        newQueen = cursorToQueen(cursor);
        cursor.close();

        return newQueen;
    }

    /**
     * Removes one contact by id.
     */
    public void deleteContact(int id) {
        String idStr = String.valueOf(id);
        String[] params = {idStr};

        db.delete("contacts", "_id LIKE ?", params);
    }

    /**
     * The first join keeps only each queen's newest assignment, the highest hivequeens _id, so
     * each queen appears once with its current hive. Queens with no assignment are excluded by the
     * inner joins. hiveId is pasted into the SQL; the other filters are bound.
     */
    public List<QueenDetail> listQueensWithHive(String apiaryId, String hiveId, String name, String flagged, String starred,
                                                String state, String status, String year, String sortBy, String order) {
        List<QueenDetail> queens = new ArrayList<>();
        Cursor cursor;
        List<String> queryArgs = new ArrayList<>();
        String query = "SELECT queens.*, hivequeens._id AS hivequeenid, hives._id AS hiveid, hives.hiveno AS hiveno FROM queens INNER JOIN hivequeens ON queens._id = hivequeens.queenid AND hivequeens._id= (SELECT MAX(hivequeens._id) FROM hivequeens WHERE hivequeens.queenid = queens._id ) INNER JOIN hives ON hives._id = hivequeens.hiveid WHERE hives.apiaryid = ?";
        queryArgs.add(String.valueOf(apiaryId));

        if (hiveId != null) {
            query += " AND hives._id = " + hiveId;
        }
        if (name != null) {
            query += " AND queens.name LIKE ?";
            queryArgs.add("%" + name + "%");
        }
        if (starred != null) {
            query += " AND queens.starred = ?";
            queryArgs.add(starred);
        }
        if (flagged != null) {
            query += " AND queens.flagged = ?";
            queryArgs.add(flagged);
        }
        if (state != null) {
            query += " AND queens.state = ?";
            queryArgs.add(state);
        }
        if (status != null) {
            query += " AND queens.status = ?";
            queryArgs.add(status);
        }
        if (year != null) {
            query += " AND queens.year = ?";
            queryArgs.add(year);
        }
        // The queendate sort uses the given direction, the name sort is always ascending, and any
        // other non-null sortBy adds no ORDER BY.
        if (sortBy != null) {
            if (TextUtils.equals(sortBy, "queendate")) {
                query += " ORDER BY " + dateExpression("queens.queendate") + " " + order;
            }
            if (TextUtils.equals(sortBy, "name")) {
                query += " ORDER BY queens.name ASC";
            }
        }

        cursor = db.rawQuery(query, queryArgs.toArray(new String[queryArgs.size()]));
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            queens.add(cursorToQueenWithHive(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return queens;
    }

    /**
     * Writes every census field except apiaryid.
     */
    public int updateBeehive(HiveCensus hiveCensus) {
        int rowsAffected;
        ContentValues values = new ContentValues();

        values.put("beehivedate", hiveCensus.getBeehiveDate());
        values.put("initialno", hiveCensus.getInitialNo());
        values.put("inpurchases", hiveCensus.getInPurchases());
        values.put("intransfer", hiveCensus.getInTransfer());
        values.put("inswarming", hiveCensus.getInSwarming());
        values.put("intotal", hiveCensus.getInTotal());
        values.put("outsales", hiveCensus.getOutSales());
        values.put("outtransfer", hiveCensus.getOutTransfer());
        values.put("outunification", hiveCensus.getOutUnification());
        values.put("outloss", hiveCensus.getOutLoss());
        values.put("outtotal", hiveCensus.getOutTotal());
        values.put("finalno", hiveCensus.getFinalNo());
        values.put("description", hiveCensus.getDescription());

        String id = String.valueOf(hiveCensus.getId());
        String[] params = {id};

        rowsAffected = db.update("beehives", values, "_id LIKE ?", params);

        return rowsAffected;
    }

    /**
     * Stores a history entry tied to a queen, a hive and the assignment row through hivequeenid,
     * and returns it re-read with its new _id.
     */
    public Hive insertQueenHistory(Hive queenHistory) {
        Hive newQueenHistory;
        long insertId;
        ContentValues values = new ContentValues();

        values.put("queendate", queenHistory.getQueenDate());
        values.put("color", queenHistory.getColor());
        values.put("status", queenHistory.getStatus());
        values.put("state", queenHistory.getState());
        values.put("description", queenHistory.getDescription());
        values.put("queenid", queenHistory.getQueenId());
        values.put("hivequeenid", queenHistory.getHiveQueenId());
        values.put("hiveid", queenHistory.getHiveId());
        values.put("apiaryid", queenHistory.getApiaryId());

        insertId = db.insert("queenshistory", null, values);

        Cursor cursor = db.query("queenshistory", queenHistoryColumns, "_id = " + insertId, null, null, null, null);

        cursor.moveToFirst();
        newQueenHistory = cursorToQueenHistory(cursor);
        cursor.close();

        return newQueenHistory;
    }

    /**
     * Removes one event by id.
     */
    public void deleteEvent(int id) {
        String idStr = String.valueOf(id);
        String[] params = {idStr};

        db.delete("events", "_id LIKE ?", params);
    }

    /**
     * The rearingId filter starts with AND, so it relies on apiaryId having started the clause.
     * order sets the direction on the rebuilt event date.
     */
    public List<RearingTask> listRearingEvents(String apiaryId, String rearingId, String startDate, String endDate, String order) {
        List<RearingTask> rearingEvents = new ArrayList<>();
        Cursor cursor;
        order = dateExpression("eventdate") + " " + order;

        String whereClause = "";
        List<String> whereArgs = new ArrayList<>();
        if (apiaryId != null) {
            whereClause += "apiaryid=?";
            whereArgs.add(apiaryId);
        }
        if (rearingId != null) {
            whereClause += " AND rearingid=?";
            whereArgs.add(rearingId);
        }
        if (startDate != null && endDate != null) {
            whereArgs.add(startDate);
            whereArgs.add(endDate);
            whereClause += " AND " + dateExpression("eventdate") + " BETWEEN DATE(?) AND DATE(?)";
        }
        String[] whereArgsArray = whereArgs.toArray(new String[whereArgs.size()]);

        cursor = db.query("rearingevents", rearingEventColumns, whereClause, whereArgsArray, null, null, order);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            rearingEvents.add(cursorToRearingEvent(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return rearingEvents;
    }

    /**
     * Writes the contact's details but not starred or label, which keep their stored values.
     */
    public int updateContact(Contact contact) {
        int rowsAffected;
        ContentValues values = new ContentValues();

        values.put("name", contact.getName());
        values.put("organization", contact.getOrganization());
        values.put("title", contact.getTitle());
        values.put("mobilephone", contact.getMobilePhone());
        values.put("homephone", contact.getHomePhone());
        values.put("workphone", contact.getWorkPhone());
        values.put("email", contact.getEmail());
        values.put("website", contact.getWebsite());
        values.put("homeaddress", contact.getHomeAddress());
        values.put("apiaryaddress", contact.getApiaryAddress());
        values.put("apiarylatitude", contact.getApiaryLatitude());
        values.put("apiarylongitude", contact.getApiaryLongitude());
        values.put("notes", contact.getNotes());
        values.put("birthday", contact.getBirthday());

        String id = String.valueOf(contact.getId());
        String[] params = {id};

        rowsAffected = db.update("contacts", values, "_id LIKE ?", params);

        return rowsAffected;
    }

    /**
     * Stores a rearing and returns it re-read with its new _id; its events are stored separately
     * through insertRearingEvent.
     */
    public Activity2 insertRearing(Activity2 rearing) {
        Activity2 newRearing;
        long insertId;
        ContentValues values = new ContentValues();

        values.put("startdate", rearing.getStartDate());
        values.put("name", rearing.getName());
        values.put("type", rearing.getType());
        values.put("startday", rearing.getStartDay());
        values.put("notes", rearing.getNotes());
        values.put("completed", rearing.getCompleted());
        values.put("apiaryid", rearing.getApiaryId());

        insertId = db.insert("rearings", null, values);

        Cursor cursor = db.query("rearings", rearingColumns, "_id = " + insertId, null, null, null, null);

        cursor.moveToFirst();
        newRearing = cursorToRearing(cursor);
        cursor.close();

        return newRearing;
    }

    /**
     * Removes one feeding by id.
     */
    public void deleteFeeding(int id) {
        String idStr = String.valueOf(id);
        String[] params = {idStr};

        db.delete("feedings", "_id LIKE ?", params);
    }

    /**
     * The name filter begins with AND, so it relies on apiaryId having started the clause; order
     * sets the direction on the rebuilt start date.
     */
    public List<Activity2> listRearings(String apiaryId, String name, String startDate, String endDate, String month, String order) {
        List<Activity2> rearings = new ArrayList<>();
        Cursor cursor;
        order = dateExpression("startdate") + " " + order;

        String whereClause = "";
        List<String> whereArgs = new ArrayList<>();
        if (apiaryId != null) {
            whereClause += "apiaryid=?";
            whereArgs.add(apiaryId);
        }
        if (name != null) {
            whereClause += " AND name LIKE ?";
            whereArgs.add("%" + name + "%");
        }
        if (startDate != null && endDate != null) {
            whereArgs.add(startDate);
            whereArgs.add(endDate);
            whereClause += " AND " + dateExpression("startdate") + "BETWEEN DATE(?) AND DATE(?)";
        }
        if (month != null) {
            whereArgs.add(month);
            whereClause += " AND strftime('%m'," + dateExpression("startdate") + ")= ?";
        }
        String[] whereArgsArray = whereArgs.toArray(new String[whereArgs.size()]);

        cursor = db.query("rearings", rearingColumns, whereClause, whereArgsArray, null, null, order);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            rearings.add(cursorToRearing(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return rearings;
    }

    /**
     * Writes every event field except apiaryid, so an event that belongs to no apiary stays that
     * way.
     */
    public int updateEvent(Trip event) {
        int rowsAffected;
        ContentValues values = new ContentValues();

        values.put("startdate", event.getStartDate());
        values.put("enddate", event.getEndDate());
        values.put("name", event.getName());
        values.put("location", event.getLocation());
        values.put("country", event.getCountry());
        values.put("description", event.getDescription());

        String id = String.valueOf(event.getId());
        String[] params = {id};

        rowsAffected = db.update("events", values, "_id LIKE ?", params);

        return rowsAffected;
    }

    /**
     * Stores one event of a rearing, tied to it through rearingid, and returns it re-read with its
     * new _id.
     */
    public RearingTask insertRearingEvent(RearingTask rearingEvent) {
        RearingTask newRearingEvent;
        long insertId;
        ContentValues values = new ContentValues();

        values.put("eventdate", rearingEvent.getEventDate());
        values.put("name", rearingEvent.getName());
        values.put("notes", rearingEvent.getNotes());
        values.put("completed", rearingEvent.getCompleted());
        values.put("rearingid", rearingEvent.getRearingId());
        values.put("apiaryid", rearingEvent.getApiaryId());

        insertId = db.insert("rearingevents", null, values);

        Cursor cursor = db.query("rearingevents", rearingEventColumns, "_id = " + insertId, null, null, null, null);

        cursor.moveToFirst();
        newRearingEvent = cursorToRearingEvent(cursor);
        cursor.close();

        return newRearingEvent;
    }

    /**
     * Removes one row from files by id.
     */
    public void deleteFile(int id) {
        String idStr = String.valueOf(id);
        String[] params = {idStr};

        db.delete("files", "_id LIKE ?", params);
    }

    /**
     * Reports have no apiary column, so this lists across all apiaries. Date filters compare month
     * and day only, in the same way as listContacts. The sort is on dateExpression("reportdate").
     */
    public List<Inspection> listReports(String category, String startDate, String endDate, String order) {
        List<Inspection> reports = new ArrayList<>();
        Cursor cursor;
        order = dateExpression("reportdate") + " " + order;

        String whereClause = "";
        boolean notFirst = false;
        List<String> whereArgs = new ArrayList<>();
        if (category != null) {
            whereArgs.add("%" + category + "%");
            whereClause += "category LIKE ?";
            notFirst = true;
        }
        // As in listContacts, the value of startDate is unused here; its presence without an end
        // selects reports dated from today's month and day onward in the calendar year.
        if (startDate != null && endDate == null) {
            whereClause += notFirst ? " AND " : "";
            whereClause += " substr(" + dateExpression("reportdate") + ", 6) >= substr(DATE('now'), 6)";
        }
        if (startDate != null && endDate != null) {
            whereClause += notFirst ? " AND " : "";
            whereClause += "substr(" + dateExpression("reportdate") + ", 6) BETWEEN substr(DATE(?), 6) AND substr(DATE(?), 6)";
            whereArgs.add(startDate);
            whereArgs.add(endDate);
        }
        String[] whereArgsArray = whereArgs.toArray(new String[whereArgs.size()]);

        cursor = db.query("reports", reportColumns, whereClause, whereArgsArray, null, null, order);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            reports.add(cursorToReport(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return reports;
    }

    /**
     * Writes every feeding field except hiveid and apiaryid; returns the number of rows whose _id
     * matched.
     */
    public int updateFeeding(Feeding feeding) {
        int rowsAffected;
        ContentValues values = new ContentValues();

        values.put("feedingdate", feeding.getFeedingDate());
        values.put("feedingtype", feeding.getFeedingType());
        values.put("foodtype", feeding.getFoodType());
        values.put("foodtypeother", feeding.getFoodTypeOther());
        values.put("product", feeding.getProduct());
        values.put("producer", feeding.getProducer());
        values.put("quantity", feeding.getQuantity());
        values.put("unit", feeding.getUnit());
        values.put("description", feeding.getDescription());

        String id = String.valueOf(feeding.getId());
        String[] params = {id};

        rowsAffected = db.update("feedings", values, "_id LIKE ?", params);

        return rowsAffected;
    }
}
