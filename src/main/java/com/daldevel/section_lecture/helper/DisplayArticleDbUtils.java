/*
 * Stores reader highlights and notes in the SQLite highlight and note tables, keyed by reading_id,
 * and reads them back per lecture. Inserts allocate their id as the table's current maximum id
 * plus one. Reads are wrapped in Flowables that run the query when subscribed, emit one list
 * (empty if no rows match) and complete.
 */
package com.daldevel.section_lecture.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.daldevel.model.Highlight;
import com.daldevel.model.Note;
import com.daldevel.util.database.DBUpdateUtil;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DisplayArticleDbUtils {

    /**
     * The id comes from a separate max query before the insert, so two inserts running at once
     * could both receive the same id.
     */
    public static void addHighlight(Context context, Highlight highlight)
    {
        int id = autoIncrementIdHighlight(context);
        SQLiteDatabase db = DBUpdateUtil.getDBReader(context);

        // Apostrophes in the highlighted text are stored as backticks, and the timestamp is stored
        // as its string form.
        db.execSQL("insert into highlight(id, reading_id, text, timestamp, start_index)"+
                "values(?, ?, ?, ?, ?)",
                new Object[]{
                        id,
                        highlight.getLectureId(),
                        highlight.getHighlightedText().replace("'","`"),
                        String.valueOf(highlight.getTimestamp()),
                        highlight.getLocation()
                });
    }

    public static void removeHighlight(Context context, Highlight highlight)
    {
        SQLiteDatabase db = DBUpdateUtil.getDBReader(context);
        // Matching on both id and reading_id deletes a row only when it belongs to the given
        // lecture.
        db.execSQL(String.format(Locale.US, "DELETE FROM highlight WHERE id = %d AND reading_id = %d ",
                highlight.getId(), highlight.getLectureId()));
    }

    public static void addNote(Context context, Note note)
    {
        int id = autoIncrementIdNote(context);
        SQLiteDatabase db = DBUpdateUtil.getDBReader(context);

        // Apostrophes become backticks in the quoted text but spaces in the note body, so the
        // original characters are not kept.
        db.execSQL("insert into note(id, reading_id, text, timestamp, start_index, note)"+
                "values(?, ?, ?, ?, ?, ?)",
                new Object[]{
                        id,
                        note.getLectureId(),
                        note.getText().replace("'","`"),
                        String.valueOf(note.getTimestamp()),
                        note.getLocation(),
                        note.getNote().replace("'"," ")
                });
    }

    public static void removeNote(Context context, Note note)
    {
        SQLiteDatabase db = DBUpdateUtil.getDBReader(context);
        db.execSQL(String.format(Locale.US, "DELETE FROM note WHERE id = %d AND reading_id = %d ",
                note.getId(), note.getLectureId()));
    }


    public static Flowable<List<Highlight>> getHighlightsByLectureId(Context context, int lectureId)
    {
        // The lambda runs only on subscription, on the subscriber's thread, and emits the full
        // list once before completing; BUFFER keeps that item if the subscriber is not ready.
        return Flowable.create(e -> {
            SQLiteDatabase db = DBUpdateUtil.getDBReader(context);

            List<Highlight> data = new ArrayList<Highlight>();

            Cursor cursor = db.rawQuery("SELECT * FROM highlight " + "WHERE reading_id = "+ lectureId, null);

            // With no rows the loop is skipped and an empty list is emitted rather than an error.
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Highlight highlight = new Highlight(
                            cursor.getInt(cursor.getColumnIndex("id")),
                            cursor.getInt(cursor.getColumnIndex("reading_id")),
                            cursor.getString(cursor.getColumnIndex("text")),
                            cursor.getString(cursor.getColumnIndex("timestamp")),
                            cursor.getInt(cursor.getColumnIndex("start_index"))
                    );

                    data.add(highlight);

                }
            }

            cursor.close();
            e.onNext(data);
            e.onComplete();

        }, BackpressureStrategy.BUFFER);
    }

    public static Flowable<List<Note>> getNoteByLectureId(Context context, int lectureId)
    {
        return Flowable.create(e -> {
            SQLiteDatabase db = DBUpdateUtil.getDBReader(context);

            List<Note> data = new ArrayList<Note>();

            Cursor cursor = db.rawQuery("SELECT * FROM note " + "WHERE reading_id = "+ lectureId, null);

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Note note = new Note(
                            cursor.getInt(cursor.getColumnIndex("id")),
                            cursor.getInt(cursor.getColumnIndex("reading_id")),
                            cursor.getString(cursor.getColumnIndex("text")),
                            cursor.getString(cursor.getColumnIndex("timestamp")),
                            cursor.getString(cursor.getColumnIndex("note")),
                            cursor.getInt(cursor.getColumnIndex("start_index"))
                    );

                    data.add(note);

                }
            }

            cursor.close();
            e.onNext(data);
            e.onComplete();

        }, BackpressureStrategy.BUFFER);
    }


    private static int autoIncrementIdHighlight(Context context)
    {
        // ifnull turns an empty table's null max into 0, so the first id is 1; a table whose
        // highest id is 7 yields 8.
        String qry = "select ifnull(max(id),0) from highlight";
        SQLiteDatabase db = DBUpdateUtil.getDBReader(context);
        Cursor c = db.rawQuery(qry, null);
        c.moveToFirst();
        int lastId = c.getInt(0);
        c.close();
        lastId++;
        return lastId;
    }

    private static int autoIncrementIdNote(Context context)
    {
        String qry = "select ifnull(max(id),0) from note";
        SQLiteDatabase db = DBUpdateUtil.getDBReader(context);
        Cursor c = db.rawQuery(qry, null);
        c.moveToFirst();
        int lastId = c.getInt(0);
        c.close();
        lastId++;
        return lastId;
    }
}
