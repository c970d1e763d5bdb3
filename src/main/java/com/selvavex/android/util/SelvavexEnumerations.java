/*
 * Gathers the app's shared constants: preference file names, a server address chosen by a flag,
 * meter status codes, and lookup tables for tags, ranges, reading types, subtypes and units.
 * Several tables are read by position, so their entries must keep their order.
 */
package com.selvavex.android.util;

public class SelvavexEnumerations {

    public static final String APP_PREF_NAME = "com.selvavex.android.client_preferences";
    public static final String COMMON_PREF_NAME = "default";
    public static final boolean IS_AUTOLOG_PROD = false;
    /**
     * Both strings are compile-time constants picked by IS_AUTOLOG_PROD. With the flag false the
     * second one is used, and switching it needs a rebuild.
     */
    public static final String DEFAULT_AUTOLOG_SERVER =
        (IS_AUTOLOG_PROD) ? "https://autolog-prod.example/MobileInbound/Android/InsuranceService.svc/GetInsuranceCoverage" :
        "https://autolog-test.example/MobileInbound/Android/InsuranceService.svc/GetInsuranceCoverage";

    /**
     * The eight status codes take the distinct values 0 to 7, so a new code needs an unused
     * number.
     */
    public static final int MESSAGE_RECIEVED = 7;
    public static final int SENDING_READING = 6;
    public static final int USED_STRIP = 5;
    public static final int STRIP_REMOVED = 4;
    public static final int READING_COMPLETE = 3;
    public static final int READING_TAKEN = 2;
    public static final int APPLY_BLOOD = 1;
    public static final int STRIP_INSERTED = 0;
    public static final int MMOL_FACTOR = 18;  // mmol/mg dl conversion


    /**
     * TAGS is BG_TAGS at positions 0 to 12, then the two control solution entries at 13 and 14,
     * then MEAL_TAGS at 15 to 18, so MEAL_TAGS[i] is TAGS[15 + i].
     */
    public static final String[] TAGS = {"No Selection", "Before Breakfast/Fasting",
            "After Breakfast", "Before Lunch", "After Lunch", "Before Dinner", "After Dinner",
            "Night", "Before Snack", "After Snack", "Before Activity", "After Activity", "Other",
            "Control Solution L1", "Control Solution L2",

            "Breakfast", "Lunch", "Dinner", "Snack"};

    public static final String[] BG_TAGS = {"No Selection", "Before Breakfast/Fasting",
            "After Breakfast", "Before Lunch", "After Lunch", "Before Dinner", "After Dinner",
            "Night", "Before Snack", "After Snack", "Before Activity", "After Activity", "Other",};

    public static final String[] MEAL_TAGS = {"Breakfast", "Lunch", "Dinner", "Snack"};

    public static final String[] RANGES = {"Error Low", "Low", "Normal", "High", "Very High",
             "Error High", "Error", "Control"};

    /**
     * READING_TYPES, READING_UNITS and READING_CODES each have eight entries at matching
     * positions, e.g. position 1 is Glucose, mg/dL and BG, and position 7 is A1C, % and A1C.
     */
    public static final String[] READING_TYPES = {"", "Glucose", "Weight", "Blood Pressure",
            "Medicine", "Food", "Activity", "A1C"};
    public static final String[] READING_UNITS = {"","mg/dL","","","","","","%"};
    public static final String[] READING_CODES = {"UNK","BG","Weight","BP","Medicine","Food","Activity", "A1C"};

    public static final int BGM_BLOOD = 0;
    public static final int BGM_CONTROL_L1 = 1;
    public static final int BGM_CONTROL_L2 = 2;
    //"id","Subtype_idSubType","SubTypeName"
    public static final String[][] SUBTYPES =
            {{"1", "Glucose"}, 
            {"4", "No Type Selected"}, {"4", "Insulin"}, {"4", "Humalog"}, 
            {"5", "Carbohydrates"}, {"5", "Apple"}, {"5", "Orange"}, 
            {"6", "Jog"}, {"6", "Run"}, {"6", "Walk"},
            {"3", "Blood Pressure"},
            {"2", "Pounds"}, 
            {"7", "A1C"} };

    //"id","Subtype_idSubType","UnitName","UnitSymbol"
    public static final String[][] UNITS =
            {{"1", "0", "BG", "mg/dL"} , {"4", "1", "Dosage", "Units"} , {"4", "2", "Insulin", "Units"}, 
            {"4", "3", "Humalog", "Units"}, {"5", "4", "Carbohydrates", "Grams"}, {"5", "5", "Apple", "Grams" }, 
            {"5", "6", "Orange", "Grams" }, {"3", "10", "Systolic", "mmHg"}, {"3", "10", "Diastolic", "mmHg"},  
            {"6", "7", "Duration", "minutes"}, {"6", "8", "Duration", "minutes" }, {"6", "9", "Duration", "minutes" },
            {"3", "10", "Rate", "minute" }, {"7", "12", "Test", "%" }, {"2", "11", "Weight", "lbs"} };
}
