package com.zentaria.f914.util;

/**
 * SQL fragments for listing ChatChannel rows; the index definitions repeat the exact expressions
 * used by the queries, so the two must change together.
 */
public final class ChatChannelQuerySql {

    public static final int CHAT_CONVERSATION = 0;
    public static final int CHANNEL_CONVERSATION = 1;
    /**
     * Yields CHANNEL_CONVERSATION (1) for rows marked as channels or whose id starts with
     * "public_" in any case, else CHAT_CONVERSATION (0).
     */
    public static final String CHANNEL_TYPE_EXPRESSION = "CASE WHEN chatType = 'channel' OR lower(id) LIKE 'public_%' THEN 1 ELSE 0 END";
    /**
     * Pinned rows come first, oldest pin first (falling back to time when pinnedAt is null); the
     * rest newest first, with id breaking ties case-insensitively so paging is stable.
     */
    public static final String SORT_EXPRESSIONS = "COALESCE(isPinned, 0) DESC, CASE WHEN COALESCE(isPinned, 0) = 1 THEN COALESCE(pinnedAt, time) END ASC, time DESC, id COLLATE NOCASE ASC";
    public static final String ORDER_BY = " ORDER BY " + SORT_EXPRESSIONS + " ";

    static final String LIST_ORDER_INDEX = "idx_ChatChannel_list_order";
    static final String TYPE_LIST_ORDER_INDEX = "idx_ChatChannel_type_list_order";
    static final String UNREAD_TYPE_LIST_ORDER_INDEX = "idx_ChatChannel_unread_type_list_order";
    static final String CREATE_LIST_ORDER_INDEX =
            "CREATE INDEX IF NOT EXISTS " + LIST_ORDER_INDEX + " ON ChatChannel (" + SORT_EXPRESSIONS + ")";
    static final String CREATE_TYPE_LIST_ORDER_INDEX =
            "CREATE INDEX IF NOT EXISTS "
                    + TYPE_LIST_ORDER_INDEX
                    + " ON ChatChannel ("
                    + CHANNEL_TYPE_EXPRESSION
                    + ", "
                    + SORT_EXPRESSIONS
                    + ")";
    /**
     * Partial index matching selectByType(true, ...); its WHERE must stay identical to the unread
     * predicate for it to apply.
     */
    static final String CREATE_UNREAD_TYPE_LIST_ORDER_INDEX =
            "CREATE INDEX IF NOT EXISTS "
                    + UNREAD_TYPE_LIST_ORDER_INDEX
                    + " ON ChatChannel ("
                    + CHANNEL_TYPE_EXPRESSION
                    + ", "
                    + SORT_EXPRESSIONS
                    + ") WHERE unreadCount > 0";

    private ChatChannelQuerySql() {
    }

    /**
     * Binds three lowercase ids to exclude, then LIMIT and OFFSET when limited is true.
     */
    public static String selectAll(boolean limited) {
        return "SELECT * FROM ChatChannel"
                + " WHERE lower(id) NOT IN (?, ?, ?)"
                + ORDER_BY
                + (limited ? " LIMIT ? OFFSET ?" : "");
    }

    /**
     * Binds the type (0 or 1), then three lowercase excluded ids, then LIMIT and OFFSET when
     * limited.
     */
    public static String selectByType(boolean unreadOnly, boolean limited) {
        String unreadPredicate = unreadOnly ? "unreadCount > 0 AND " : "";
        return "SELECT * FROM ChatChannel"
                + " WHERE "
                + unreadPredicate
                + CHANNEL_TYPE_EXPRESSION
                + " = ?"
                + " AND lower(id) NOT IN (?, ?, ?)"
                + ORDER_BY
                + (limited ? " LIMIT ? OFFSET ?" : "");
    }
}
