/*
 * Creates the SQLite schema for decks, vocables and notification status, and seeds one example
 * deck with three vocables. It also migrates older schemas one step at a time. SQLiteOpenHelper
 * calls onCreate when no database file exists yet, and calls onUpgrade when the stored version is
 * below DATABASE_VERSION.
 */
package com.solrinix.vocabletrainerpro.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "vocableapp.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version, so each
	 * bump needs a matching step there.
	 */
	private static final int DATABASE_VERSION = 4;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs inside onCreate's open transaction. Android nests this begin/end into the outer
	 * transaction, so the seed rows commit only if onCreate also marks success.
	 */
	private void insertSampleData(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			SQLiteStatement stmt = db.compileStatement(
					"INSERT INTO Deck (name, Lang1, Lang2,Trans1,Trans2) VALUES (?,?,?,?,?)");
			stmt.bindString(1, "ENG GER Example Beispiel");
			stmt.bindString(2, "Englisch UK");
			stmt.bindString(3, "Deutsch");
			stmt.bindString(4, "NONE");
			stmt.bindString(5, "NONE");
			stmt.executeInsert();

			SQLiteStatement stmtV = db.compileStatement(
					"INSERT INTO Vocable (Word1, Word2, idBox, idDeck, idBlock, date) VALUES (?,?,?,?,?,?)");
			stmtV.bindString(1, "accomodation");
			stmtV.bindString(2, "Unterkunft");
			stmtV.bindString(3, "1");
			// idDeck 1 relies on the deck inserted just above getting _id 1 in a freshly created
			// AUTOINCREMENT table.
			stmtV.bindString(4, "1");
			stmtV.bindString(5, "0");
			// Sample rows start in box "1", block "0" and date "0", the same block and date
			// defaults that onUpgrade gives existing rows.
			stmtV.bindString(6, "0");
			stmtV.executeInsert();

			SQLiteStatement stmtV1 = db.compileStatement(
					"INSERT INTO Vocable (Word1, Word2, idBox, idDeck, idBlock, date) VALUES (?,?,?,?,?,?)");
			stmtV1.bindString(1, "light");
			stmtV1.bindString(2, "Licht");
			stmtV1.bindString(3, "1");
			stmtV1.bindString(4, "1");
			stmtV1.bindString(5, "0");
			stmtV1.bindString(6, "0");
			stmtV1.executeInsert();

			SQLiteStatement stmtV2 = db.compileStatement(
					"INSERT INTO Vocable (Word1, Word2, idBox, idDeck, idBlock, date) VALUES (?,?,?,?,?,?)");
			stmtV2.bindString(1, "plane");
			stmtV2.bindString(2, "Flugzeug");
			stmtV2.bindString(3, "1");
			stmtV2.bindString(4, "1");
			stmtV2.bindString(5, "0");
			stmtV2.bindString(6, "0");
			stmtV2.executeInsert();

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Creating the tables and inserting the seed data in one transaction means a failure
		// part-way leaves no half-built schema.
		db.beginTransaction();
		try {
			db.execSQL(
					"CREATE TABLE Deck (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, Lang1 TEXT NOT NULL, Lang2 TEXT NOT NULL, Trans1 TEXT NOT NULL, Trans2 TEXT NOT NULL);");
			db.execSQL(
					"CREATE TABLE Vocable (_id INTEGER PRIMARY KEY AUTOINCREMENT, Word1 TEXT NOT NULL, Word2 TEXT NOT NULL, idBox TEXT NOT NULL, idDeck INTEGER NOT NULL, idBlock TEXT NOT NULL,date TEXT NOT NULL);");
			db.execSQL(
					"CREATE TABLE NotificationStatus (_id INTEGER PRIMARY KEY AUTOINCREMENT, deckid TEXT NOT NULL, boxid INTEGER NOT NULL, last TEXT NOT NULL, active TEXT NOT NULL, freezetime TEXT NOT NULL);");
			insertSampleData(db);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.beginTransaction();
		try {
			// Each step moves oldVersion forward, so the checks chain: a version 1 database runs
			// all three steps, while a version 2 database runs only the idBlock and date
			// additions.
			if (oldVersion == 1) {
				// The default fills the new columns of existing decks with 'NONE', the value the
				// sample deck uses.
				db.execSQL("ALTER TABLE Deck ADD COLUMN Trans1 DEFAULT 'NONE'");
				db.execSQL("ALTER TABLE Deck ADD COLUMN Trans2 DEFAULT 'NONE'");
				oldVersion = 2;
			}
			if (oldVersion == 2) {
				db.execSQL("ALTER TABLE Vocable ADD COLUMN idBlock DEFAULT '0'");
				oldVersion = 3;
			}
			// This is the last step, so oldVersion is not moved forward.
			if (oldVersion == 3) {
				db.execSQL("ALTER TABLE Vocable ADD COLUMN date TEXT DEFAULT '0'");
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
