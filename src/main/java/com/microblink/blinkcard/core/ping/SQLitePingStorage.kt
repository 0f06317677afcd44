/*
 * Keeps ping envelopes in one SQLite table keyed by envelope id, storing each envelope's JSON,
 * timestamp and byte size. Stores overwrite any row with the same id, reads return envelopes
 * oldest first, deletes remove rows by id inside one transaction, and stats report the row count
 * and the summed byte size. Every public operation catches exceptions and does nothing or returns
 * empty or default results, so callers never see storage failures. The helper opens the database
 * on first access, and close releases it.
 */
package com.microblink.blinkcard.core.ping

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.microblink.blinkcard.core.ping.pinglets.PingletEnvelope

/** Implementation of [PingStorage] that stores data in an SQLite database. */
public class SQLitePingStorage(
    context: Context,
) : PingStorage {
    /**
     * The application context is used so the helper does not keep a shorter-lived context alive.
     */
    private val dbHelper = PingDatabaseHelper(context.applicationContext)

    /** Database helper class used by ping storage. */
    public class PingDatabaseHelper(context: Context) : SQLiteOpenHelper(
        context,
        DATABASE_NAME,
        null,
        DATABASE_VERSION,
    ) {
        override fun onCreate(db: SQLiteDatabase) {
            val createTableSql =
                """
    CREATE TABLE envelopes (
        id TEXT PRIMARY KEY,
        envelope_json TEXT NOT NULL,
        timestamp INTEGER NOT NULL,
        size_bytes INTEGER NOT NULL
    )
    """.trimIndent()

            db.execSQL(createTableSql)
            // The timestamp index serves the ascending timestamp ordering used when reading
            // envelopes back.
            db.execSQL("CREATE INDEX idx_timestamp ON envelopes(timestamp)")
        }

        override fun onUpgrade(
            db: SQLiteDatabase,
            oldVersion: Int,
            newVersion: Int,
        ) {
            // Any version change discards every stored envelope and rebuilds the schema, so no
            // rows survive an upgrade.
            db.execSQL("DROP TABLE IF EXISTS envelopes")
            onCreate(db)
        }
    }

    private fun deleteInBatches(db: SQLiteDatabase, idsToDelete: List<String>) {
        // Each batch binds one parameter per id, which keeps a single statement's parameter count
        // bounded; for example, 1200 ids run as deletes of 500, 500 and 200.
        val batchSize = 500
        db.beginTransaction()
        try {
            idsToDelete.chunked(batchSize).forEach { batch ->
                val placeholders = batch.joinToString(",") { "?" }
                db.delete(
                    TABLE_ENVELOPES,
                    "$COLUMN_ID IN ($placeholders)",
                    batch.toTypedArray(),
                )
            }
            // This is reached only if every batch succeeded. If any delete throws, endTransaction
            // rolls back all batches, so a failed call leaves every row in place.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    override suspend fun storeEnvelope(envelope: PingletEnvelope) {
        try {
            val db = dbHelper.writableDatabase

            // The size is counted in bytes of the JSON string's default UTF-8 encoding, so a
            // two-byte character such as é adds 2.
            val envelopeSizeBytes = envelope.envelopeJson.toByteArray().size

            val values =
                ContentValues().apply {
                    put(COLUMN_ID, envelope.id)
                    put(COLUMN_ENVELOPE_JSON, envelope.envelopeJson)
                    put(COLUMN_TIMESTAMP, envelope.timestamp)
                    put(COLUMN_SIZE_BYTES, envelopeSizeBytes)
                }

            // With CONFLICT_REPLACE, storing an envelope whose id already exists overwrites that
            // row, so the same id never appears twice.
            db.insertWithOnConflict(TABLE_ENVELOPES, null, values, SQLiteDatabase.CONFLICT_REPLACE)
        } catch (_: Exception) {
            // storage errors are ignored
        }
    }

    override suspend fun getStoredEnvelopes(): List<PingletEnvelope> {
        return try {
            val db = dbHelper.readableDatabase

            db.query(
                TABLE_ENVELOPES,
                arrayOf(COLUMN_ID, COLUMN_ENVELOPE_JSON, COLUMN_TIMESTAMP),
                null,
                null,
                null,
                null,
                "$COLUMN_TIMESTAMP ASC",
            ).use { cursor ->
                val envelopes = mutableListOf<PingletEnvelope>()

                while (cursor.moveToNext()) {
                    val id = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ID))
                    val envelopeJson = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ENVELOPE_JSON))
                    val timestamp = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_TIMESTAMP))
                    // The stored size_bytes column is not read back; only id, JSON and timestamp
                    // rebuild the envelope.
                    envelopes.add(PingletEnvelope(envelopeJson, timestamp, id))
                }
                envelopes
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    override suspend fun deleteStoredEnvelopes(envelopesToDelete: List<PingletEnvelope>) {
        // Returning early skips opening a writable database when there is nothing to delete.
        if (envelopesToDelete.isEmpty()) return

        try {
            val db = dbHelper.writableDatabase
            val currentIdsToDelete = envelopesToDelete.map { it.id }

            deleteInBatches(db, currentIdsToDelete)
        } catch (_: Exception) {
            // storage errors are ignored
        }
    }

    override suspend fun getStorageStats(): StorageStats {
        return try {
            val db = dbHelper.readableDatabase

            db.rawQuery(
                """
        SELECT 
            COUNT(*) as count,
            SUM($COLUMN_SIZE_BYTES) as total_size
        FROM $TABLE_ENVELOPES
        """.trimIndent(),
                null,
            ).use { cursor ->
                if (cursor.moveToFirst()) {
                    // An aggregate query without GROUP BY returns one row even for an empty table,
                    // where COUNT is 0 and SUM is NULL.
                    StorageStats(
                        cursor.getInt(0),
                        cursor.getLong(1),
                    )
                } else {
                    StorageStats()
                }
            }
        } catch (_: Exception) {
            StorageStats()
        }
    }

    override fun close() {
        try {
            dbHelper.close()
        } catch (_: Exception) {
            // storage errors are ignored
        }
    }

    public companion object {
        private const val DATABASE_NAME: String = "ping_envelopes.db"
        private const val DATABASE_VERSION: Int = 1

        private const val TABLE_ENVELOPES = "envelopes"
        private const val COLUMN_ID = "id"
        private const val COLUMN_ENVELOPE_JSON = "envelope_json"
        private const val COLUMN_TIMESTAMP = "timestamp"
        private const val COLUMN_SIZE_BYTES = "size_bytes"
    }
}
