/*
 * Holds one hive inspection as a flat set of String fields that Gson reads from and writes to JSON
 * under the lowercase keys in each @SerializedName. Gson works on the fields directly, so the
 * getters and setters serve other code and are not needed for conversion. No value is parsed or
 * checked: dates, counts and flags stay text, and null, empty or malformed values pass through
 * unchanged. Many facts come as a pair of fields whose JSON keys differ only by a trailing "no",
 * and each half is set and read on its own.
 */
package com.soltavia.apiarybook.model2;

import com.google.gson.annotations.SerializedName;

/**
 * Has only the implicit no-argument constructor, so Gson can create an instance and then fill the
 * fields; any key absent from the JSON leaves its field null.
 */
public class HiveInspection {
    @SerializedName("id")
    private String id;
    /**
     * Kept as raw text, so sorting or comparing these values compares characters, not dates.
     */
    @SerializedName("inspectiondate")
    private String inspectionDate;
    /**
     * Links to an apiary by its identifier; nothing here checks that the apiary exists or that the
     * hive below belongs to it.
     */
    @SerializedName("apiaryid")
    private String apiaryId;
    @SerializedName("hiveid")
    private String hiveId;
    @SerializedName("description")
    private String description;

    /**
     * Hive condition and bee strength are free text; beeStrength and beeStrengthType are separate
     * fields and nothing here keeps them consistent.
     */
    @SerializedName("hivecondition")
    private String hiveCondition;
    @SerializedName("beestrength")
    private String beeStrength;
    @SerializedName("beestrengthtype")
    private String beeStrengthType;

    /**
     * Frame counts are stored as text, so code doing arithmetic on them has to parse them and deal
     * with null, empty or non-numeric values itself.
     */
    @SerializedName("framesno")
    private String framesNo;
    /**
     * From here each frame field has a partner whose JSON key adds "no"; setting one half leaves
     * the other as it was.
     */
    @SerializedName("framesbees")
    private String framesBees;
    @SerializedName("framesbeesno")
    private String framesBeesNo;
    @SerializedName("frameshoneysupers")
    private String framesHoneySupers;
    @SerializedName("frameshoneysupersno")
    private String framesHoneySupersNo;
    @SerializedName("frameshoneybody")
    private String framesHoneyBody;
    @SerializedName("frameshoneybodyno")
    private String framesHoneyBodyNo;
    @SerializedName("framesbeebread")
    private String framesBeeBread;
    @SerializedName("framesbeebreadno")
    private String framesBeeBreadNo;
    @SerializedName("framesbroodeggs")
    private String framesBroodEggs;
    @SerializedName("framesbroodeggsno")
    private String framesBroodEggsNo;
    @SerializedName("framesbroodlarva")
    private String framesBroodLarva;
    @SerializedName("framesbroodlarvano")
    private String framesBroodLarvaNo;
    @SerializedName("framesbroodcapped")
    private String framesBroodCapped;
    @SerializedName("framesbroodcappedno")
    private String framesBroodCappedNo;
    /**
     * A String rather than a boolean, so its values are not limited to true and false by the type.
     */
    @SerializedName("queenless")
    private String queenless;

    /**
     * Propolis has the same value-and-"no" pairing as the frame fields above.
     */
    @SerializedName("propolis")
    private String propolis;
    @SerializedName("propolisno")
    private String propolisNo;
    /**
     * Queen cells and drone cells each carry a separate info text that is stored independently of
     * the main value.
     */
    @SerializedName("queencells")
    private String queenCells;
    @SerializedName("queencellsinfo")
    private String queenCellsInfo;
    @SerializedName("dronecells")
    private String droneCells;
    @SerializedName("dronecellsinfo")
    private String droneCellsInfo;
    /**
     * diseaseOther is kept whatever disease holds; the two are not linked by any code here.
     */
    @SerializedName("disease")
    private String disease;
    @SerializedName("diseaseother")
    private String diseaseOther;
    @SerializedName("pest")
    private String pest;

    /**
     * Laying pattern and the queen fields are free text with no fixed set of values enforced here.
     */
    @SerializedName("layingpattern")
    private String layingPattern;
    @SerializedName("queen")
    private String queen;
    @SerializedName("queeninfo")
    private String queenInfo;

    /**
     * Drones and pollen gathering follow the same pairing of a main value with a count or info
     * field.
     */
    @SerializedName("drones")
    private String drones;
    @SerializedName("dronesno")
    private String dronesNo;
    @SerializedName("pollengathering")
    private String pollenGathering;
    @SerializedName("pollengatheringinfo")
    private String pollenGatheringInfo;

    /**
     * Weather, temper and notes are plain text copied to and from JSON as they are.
     */
    @SerializedName("weather")
    private String weather;
    @SerializedName("temper")
    private String temper;
    @SerializedName("notes")
    private String notes;

    /**
     * Accessors are not grouped by field, so look each up by name; every getter in this class
     * returns the stored reference and every setter replaces it with no checks.
     */
    public String getHiveId() {
        return hiveId;
    }

    /**
     * Sets only the "propolisno" half; the "propolis" value is left untouched.
     */
    public void setPropolisNo(String propolisNo) {
        this.propolisNo = propolisNo;
    }

    public String getId() {
        return id;
    }

    /**
     * Updating queen does not change queenless, queenCells or queenInfo, which are set separately.
     */
    public void setQueen(String queen) {
        this.queen = queen;
    }

    public String getInspectionDate() {
        return inspectionDate;
    }

    public void setQueenCells(String queenCells) {
        this.queenCells = queenCells;
    }

    public String getLayingPattern() {
        return layingPattern;
    }

    public void setQueenCellsInfo(String queenCellsInfo) {
        this.queenCellsInfo = queenCellsInfo;
    }

    public String getNotes() {
        return notes;
    }

    public void setQueenInfo(String queenInfo) {
        this.queenInfo = queenInfo;
    }

    /**
     * Returns null when the JSON had no "pest" key and no setter has run.
     */
    public String getPest() {
        return pest;
    }

    /**
     * Accepts any string, null included.
     */
    public void setQueenless(String queenless) {
        this.queenless = queenless;
    }

    public String getPollenGathering() {
        return pollenGathering;
    }

    public void setTemper(String temper) {
        this.temper = temper;
    }

    public String getPollenGatheringInfo() {
        return pollenGatheringInfo;
    }

    public void setWeather(String weather) {
        this.weather = weather;
    }

    public String getPropolis() {
        return propolis;
    }

    public String getPropolisNo() {
        return propolisNo;
    }

    public String getQueen() {
        return queen;
    }

    public String getQueenCells() {
        return queenCells;
    }

    public String getQueenCellsInfo() {
        return queenCellsInfo;
    }

    public String getQueenInfo() {
        return queenInfo;
    }

    public String getQueenless() {
        return queenless;
    }

    public String getTemper() {
        return temper;
    }

    public String getWeather() {
        return weather;
    }

    /**
     * Changes only the apiary link; hiveId is set separately, so moving an inspection involves
     * both setters.
     */
    public void setApiaryId(String apiaryId) {
        this.apiaryId = apiaryId;
    }

    /**
     * Nothing here updates beeStrengthType to match the new strength.
     */
    public void setBeeStrength(String beeStrength) {
        this.beeStrength = beeStrength;
    }

    public void setBeeStrengthType(String beeStrengthType) {
        this.beeStrengthType = beeStrengthType;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDisease(String disease) {
        this.disease = disease;
    }

    /**
     * Stores the free text without looking at disease.
     */
    public void setDiseaseOther(String diseaseOther) {
        this.diseaseOther = diseaseOther;
    }

    public void setDroneCells(String droneCells) {
        this.droneCells = droneCells;
    }

    public void setDroneCellsInfo(String droneCellsInfo) {
        this.droneCellsInfo = droneCellsInfo;
    }

    public void setDrones(String drones) {
        this.drones = drones;
    }

    public void setDronesNo(String dronesNo) {
        this.dronesNo = dronesNo;
    }

    public void setFramesBeeBread(String framesBeeBread) {
        this.framesBeeBread = framesBeeBread;
    }

    public void setFramesBeeBreadNo(String framesBeeBreadNo) {
        this.framesBeeBreadNo = framesBeeBreadNo;
    }

    public void setFramesBees(String framesBees) {
        this.framesBees = framesBees;
    }

    public void setFramesBeesNo(String framesBeesNo) {
        this.framesBeesNo = framesBeesNo;
    }

    public void setFramesBroodCapped(String framesBroodCapped) {
        this.framesBroodCapped = framesBroodCapped;
    }

    public void setFramesBroodCappedNo(String framesBroodCappedNo) {
        this.framesBroodCappedNo = framesBroodCappedNo;
    }

    public void setFramesBroodEggs(String framesBroodEggs) {
        this.framesBroodEggs = framesBroodEggs;
    }

    public void setFramesBroodEggsNo(String framesBroodEggsNo) {
        this.framesBroodEggsNo = framesBroodEggsNo;
    }

    public void setFramesBroodLarva(String framesBroodLarva) {
        this.framesBroodLarva = framesBroodLarva;
    }

    public void setFramesBroodLarvaNo(String framesBroodLarvaNo) {
        this.framesBroodLarvaNo = framesBroodLarvaNo;
    }

    public void setFramesHoneyBody(String framesHoneyBody) {
        this.framesHoneyBody = framesHoneyBody;
    }

    public void setFramesHoneyBodyNo(String framesHoneyBodyNo) {
        this.framesHoneyBodyNo = framesHoneyBodyNo;
    }

    public void setFramesHoneySupers(String framesHoneySupers) {
        this.framesHoneySupers = framesHoneySupers;
    }

    public void setFramesHoneySupersNo(String framesHoneySupersNo) {
        this.framesHoneySupersNo = framesHoneySupersNo;
    }

    /**
     * Takes the total as text; it is not compared with the per-category frame counts set by the
     * other frame setters.
     */
    public void setFramesNo(String framesNo) {
        this.framesNo = framesNo;
    }

    public void setHiveCondition(String hiveCondition) {
        this.hiveCondition = hiveCondition;
    }

    /**
     * Replaces the hive link without checking it against apiaryId.
     */
    public void setHiveId(String hiveId) {
        this.hiveId = hiveId;
    }

    /**
     * Replacing the id changes the "id" value Gson writes for this inspection; nothing here checks
     * it against other records.
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Any text is accepted, so a value in a different date form is stored as it is.
     */
    public void setInspectionDate(String inspectionDate) {
        this.inspectionDate = inspectionDate;
    }

    public void setLayingPattern(String layingPattern) {
        this.layingPattern = layingPattern;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setPest(String pest) {
        this.pest = pest;
    }

    public void setPollenGathering(String pollenGathering) {
        this.pollenGathering = pollenGathering;
    }

    public void setPollenGatheringInfo(String pollenGatheringInfo) {
        this.pollenGatheringInfo = pollenGatheringInfo;
    }

    public void setPropolis(String propolis) {
        this.propolis = propolis;
    }

    /**
     * May return null when the JSON lacked "apiaryid" and no setter has run.
     */
    public String getApiaryId() {
        return apiaryId;
    }

    public String getBeeStrength() {
        return beeStrength;
    }

    public String getBeeStrengthType() {
        return beeStrengthType;
    }

    public String getDescription() {
        return description;
    }

    public String getDisease() {
        return disease;
    }

    public String getDiseaseOther() {
        return diseaseOther;
    }

    public String getDroneCells() {
        return droneCells;
    }

    public String getDroneCellsInfo() {
        return droneCellsInfo;
    }

    public String getDrones() {
        return drones;
    }

    public String getDronesNo() {
        return dronesNo;
    }

    public String getFramesBeeBread() {
        return framesBeeBread;
    }

    public String getFramesBeeBreadNo() {
        return framesBeeBreadNo;
    }

    public String getFramesBees() {
        return framesBees;
    }

    public String getFramesBeesNo() {
        return framesBeesNo;
    }

    public String getFramesBroodCapped() {
        return framesBroodCapped;
    }

    public String getFramesBroodCappedNo() {
        return framesBroodCappedNo;
    }

    public String getFramesBroodEggs() {
        return framesBroodEggs;
    }

    public String getFramesBroodEggsNo() {
        return framesBroodEggsNo;
    }

    public String getFramesBroodLarva() {
        return framesBroodLarva;
    }

    public String getFramesBroodLarvaNo() {
        return framesBroodLarvaNo;
    }

    public String getFramesHoneyBody() {
        return framesHoneyBody;
    }

    public String getFramesHoneyBodyNo() {
        return framesHoneyBodyNo;
    }

    public String getFramesHoneySupers() {
        return framesHoneySupers;
    }

    public String getFramesHoneySupersNo() {
        return framesHoneySupersNo;
    }

    /**
     * Returns the total as text; callers converting it to a number get no help from this class if
     * it is empty or non-numeric.
     */
    public String getFramesNo() {
        return framesNo;
    }

    /**
     * Last accessor; like the rest it returns the stored text unchanged.
     */
    public String getHiveCondition() {
        return hiveCondition;
    }
}
