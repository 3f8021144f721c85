/*
 * Holds the column-name strings for six kinds of stored records: answers, answer times, starred
 * ids, flags, highlights and a bridge from content to highlights. They are grouped as constants in
 * companion objects of nested classes, so callers write names such as
 * MCQDatabaseModel.Flagged.Q_ID. Five groups also expose COLUMN_ARRAY, a full column list in a
 * fixed order; Answered has none.
 */
package com.daldevel.section_mcq_lsac.helper

class MCQDatabaseModel {
    /**
     * Unlike the other groups, Answered has no COLUMN_ARRAY, so any full column list for it must
     * be built from the constants.
     */
    class Answered {
        companion object {
            const val SESSION_ID = "session_id"
            const val CAT_ID = "cat_id"
            const val Q_ID = "q_id"
            const val ANSWER_ID = "answer_id"
            const val TIMESTAMP = "timestamp"
        }
    }

    class AnsweredTime {
        companion object {
            const val SESSION_ID = "session_id"
            const val CAT_ID = "cat_id"
            const val Q_ID = "q_id"
            const val TIME = "time"
            const val TIMESTAMP = "timestamp"

            /**
             * The array repeats the string literals rather than the constants, so renaming a
             * constant means editing this list too. It puts cat_id before session_id, which
             * differs from the order the constants are declared in.
             */
            val COLUMN_ARRAY = arrayOf(
                    "cat_id",
                    "session_id",
                    "q_id",
                    "time",
                    "timestamp"
            )
        }
    }

    class Starred {
        companion object {
            const val ID = "id"

            val COLUMN_ARRAY = arrayOf(
                    "id"
            )
        }
    }

    class Flagged {
        companion object {
            const val SESSION_ID = "session_id"
            const val CAT_ID = "cat_id"
            const val Q_ID = "q_id"
            const val FLAGGED = "flagged"
            /**
             * This constant is named TIMESTAMP but holds "ts", as in MCHighlights and
             * HighlightsBridge, while Answered and AnsweredTime use "timestamp".
             */
            const val TIMESTAMP = "ts"

            val COLUMN_ARRAY = arrayOf(
                    "cat_id",
                    "session_id",
                    "q_id",
                    "flagged",
                    "ts"
            )
        }
    }

    class MCHighlights {
        companion object {
            const val HIGHLIGHT_ID = "highlight_id"
            const val START = "start"
            const val LENGTH = "length"
            const val HIGHLIGHT_TYPE = "highlight_type"
            const val HIGHLIGHT_ORDER = "highlight_order"
            const val TIMESTAMP = "ts"

            val COLUMN_ARRAY = arrayOf(
                    "highlight_id",
                    "start",
                    "length",
                    "highlight_type",
                    "highlight_order",
                    "ts"
            )
        }
    }

    class HighlightsBridge {
        companion object {
            const val CAT_ID = "cat_id"
            const val SESSION_ID = "session_id"
            const val CONTENT_ID = "content_id"
            const val CONTENT_TYPE = "content_type"
            /**
             * This holds the same string as MCHighlights.HIGHLIGHT_ID, so both groups name the
             * highlight column "highlight_id".
             */
            const val HIGHLIGHT_ID = "highlight_id"
            const val TIMESTAMP = "ts"

            val COLUMN_ARRAY = arrayOf(
                    "cat_id",
                    "session_id",
                    "content_id",
                    "content_type",
                    "highlight_id",
                    "ts")
        }
    }
}
