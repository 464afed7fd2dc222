/*
 * Keeps service plans in a single SQLite table. Each static call opens a fresh helper, runs one
 * statement and closes the database. open creates the file and table ahead of use, and insert adds
 * one row per call with no duplicate check. find and getPlans read rows back by code or by network
 * in insertion order, which the autoincrement id records. ServicePlan carries the five text
 * columns in both directions.
 */
package store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The local catalogue of plans, in the app's own SQLite database. Home fills it from the server;
 * the TV screen reads the plans of a decoder.
 */
public class PlanStore extends SQLiteOpenHelper {

    private PlanStore(Context context) {
        super(context, "smartmobilelink.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The autoincrement id is the only ordering the reads use, so ORDER BY id returns entries
        // in the order insert added them.
        db.execSQL("CREATE TABLE plans (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, amount TEXT,"
                + " network TEXT, code TEXT, plan TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Makes sure the store exists. */
    public static void open(Context context) {
        // Asking for a writable database runs onCreate on first use, so the table exists before
        // any read; the connection is closed at once.
        new PlanStore(context).getWritableDatabase().close();
    }

    /** The stored entries with that code, empty when there is none. */
    public static List<ServicePlan> find(Context context, String code) {
        List<ServicePlan> found = new ArrayList<ServicePlan>();
        SQLiteDatabase db = new PlanStore(context).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT type, amount, network, code, plan FROM plans WHERE code = ? ORDER BY id",
                new String[]{code});
        while (c.moveToNext()) {
            // Column indexes follow the SELECT list, which is in the same order as the ServicePlan
            // constructor's parameters.
            found.add(new ServicePlan(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)));
        }
        c.close();
        db.close();
        return found;
    }

    /**
     * Every call adds a row, so storing the same code twice yields two entries; callers must look
     * one up with find first to keep a single row per code.
     */
    public static void insert(Context context, ServicePlan plan) {
        ContentValues values = new ContentValues();
        values.put("type", plan.type);
        values.put("amount", plan.amount);
        values.put("network", plan.network);
        values.put("code", plan.code);
        values.put("plan", plan.plan);
        SQLiteDatabase db = new PlanStore(context).getWritableDatabase();
        db.insert("plans", null, values);
        db.close();
    }

    /** The plan of each entry whose network is that name, in the order stored. */
    public static List<String> getPlans(Context context, String network) {
        List<String> plans = new ArrayList<String>();
        SQLiteDatabase db = new PlanStore(context).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT plan FROM plans WHERE network = ? ORDER BY id", new String[]{network});
        while (c.moveToNext()) {
            plans.add(c.getString(0));
        }
        c.close();
        db.close();
        return plans;
    }
}
