/*
 * Get IQ in the offline namespace that lists days, each optionally paired with a timestamp, to
 * fetch stored messages. Items enter queryItems through the addQueryDate overloads, which drop
 * null or empty dates. Serialization writes each item inside fetch_day and adds a timestamp
 * attribute only when one was given. With no items, the offline element is sent with no children.
 */
package com.zentaria.f914.IQ;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/**
 * 离线消息按天和时间戳查询IQ
 * 每个日期项可带一个可选的时间戳
 */
public class OfflineMessagesByDayTimeRequest extends IQ {
    public static final String NAMESPACE = "http://jabber.org/protocol/offline";
    public static final String ELEMENT = "offline";

    /**
     * Keeps insertion order and allows duplicates; getQueryItems returns a copy of the list,
     * though the immutable DateItem objects in it are shared.
     */
    private final List<DateItem> queryItems = new ArrayList<>();

    public OfflineMessagesByDayTimeRequest() {
        super(ELEMENT, NAMESPACE);
        this.setType(Type.get);
    }

    /**
     * 日期时间项，包含日期字符串和可选的时间戳
     */
    public static class DateItem {
        private final String node;
        /**
         * Boxed so that null can mean no timestamp; the one-argument constructor sets it to null.
         */
        private final Long timestamp;

        public DateItem(String node) {
            this(node, null);
        }

        public DateItem(String node, Long timestamp) {
            this.node = node;
            this.timestamp = timestamp;
        }

        public String getNode() {
            return node;
        }

        public Long getTimestamp() {
            return timestamp;
        }
    }

    public List<DateItem> getQueryItems() {
        return new ArrayList<>(queryItems);
    }

    /**
     * 添加查询日期（不包含时间戳）
     * @param date 日期字符串
     */
    public void addQueryDate(String date) {
        if (date != null && !date.isEmpty()) {
            this.queryItems.add(new DateItem(date));
        }
    }

    /**
     * 添加查询日期和时间戳
     * @param date 日期字符串
     * @param timestamp 时间戳
     */
    public void addQueryDate(String date, long timestamp) {
        if (date != null && !date.isEmpty()) {
            // The long is boxed into a non-null Long here, so even 0 is written as timestamp='0'.
            this.queryItems.add(new DateItem(date, timestamp));
        }
    }

    /**
     * 添加多个查询日期（不包含时间戳）
     * @param dates 日期列表
     */
    public void addQueryDates(List<String> dates) {
        if (dates != null) {
            // Each entry goes through addQueryDate(String), so null or empty entries are skipped
            // and none of them get a timestamp.
            dates.forEach(this::addQueryDate);
        }
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        if (!this.queryItems.isEmpty()) {
            xml.halfOpenElement("fetch_day");
            xml.rightAngleBracket();
            for (DateItem item : this.queryItems) {
                xml.halfOpenElement("item");
                xml.attribute("node", item.getNode());
                // 如果有时间戳，添加timestamp属性
                if (item.getTimestamp() != null) {
                    // Written as the Long's decimal text, so 1234 gives timestamp='1234'.
                    xml.attribute("timestamp", String.valueOf(item.getTimestamp()));
                }
                xml.closeEmptyElement();
            }
            xml.closeElement("fetch_day");
        }
        return xml;
    }
}
