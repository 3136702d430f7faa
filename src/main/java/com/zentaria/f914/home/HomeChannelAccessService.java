/*
 * Decides whether a requested channel number can be opened, first by finding it in the user's
 * subscription feed and otherwise by searching for it with the subscribed numbers as context. Both
 * remote sources are injected as functional interfaces so they can be replaced, and createDefault
 * wires them to BelieveAPI. Matching on both paths compares numbers after the same normalization.
 * Every outcome is returned as a LookupResult whose status tells subscribed, discoverable,
 * unavailable and failed apart.
 */
package com.zentaria.f914.home;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.Channelnfor;
import com.zentaria.f914.util.BelieveAPI;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class HomeChannelAccessService {

    private static final Logger logger = LoggerFactory.getLogger(HomeChannelAccessService.class);
    private static final String MOBILE_EMPTY_SUBSCRIPTION_FALLBACK = "whfyzqs";
    private static final int IOS_ALL_SUBSCRIPTIONS_SORT_ID = -1;
    private static final int SUBSCRIPTION_FEED_PAGE = 1;
    private static final int SUBSCRIPTION_FEED_PAGE_SIZE = 100;

    /**
     * SUBSCRIBED and DISCOVERABLE come with the matched channel; UNAVAILABLE means blank input or
     * no exact match in either source; LOOKUP_FAILED means a source returned null or threw.
     */
    enum Status {
        SUBSCRIBED,
        DISCOVERABLE,
        UNAVAILABLE,
        LOOKUP_FAILED
    }

    record LookupResult(Status status, Channelnfor channel) {
        boolean canOpen() {
            // Both conditions are checked, so a result built with an open status but no channel
            // still cannot be opened.
            return (status == Status.SUBSCRIBED || status == Status.DISCOVERABLE) && channel != null;
        }
    }

    @FunctionalInterface
    interface AuthoritativeSubscriptionFeed {
        /**
         * Lookup treats a null return as a failure, not as an empty feed.
         */
        List<Channelnfor> fetch(int sortId, String updateTime, int pageNum, int pageSize) throws Exception;
    }

    @FunctionalInterface
    interface AccessibleChannelSearch {
        List<Channelnfor> search(String keyword, List<String> subscribedCivetNos) throws Exception;
    }

    private final AuthoritativeSubscriptionFeed authoritativeSubscriptionFeed;
    private final AccessibleChannelSearch accessibleChannelSearch;

    HomeChannelAccessService(AuthoritativeSubscriptionFeed authoritativeSubscriptionFeed,
                             AccessibleChannelSearch accessibleChannelSearch) {
        this.authoritativeSubscriptionFeed = authoritativeSubscriptionFeed;
        this.accessibleChannelSearch = accessibleChannelSearch;
    }

    /**
     * Each lambda reads the API language on every call, not once here; the search is fixed to page
     * 1 with 20 results.
     */
    static HomeChannelAccessService createDefault() {
        return new HomeChannelAccessService(
                (sortId, updateTime, pageNum, pageSize) -> BelieveAPI.fetchPublicSrvByCatalog(
                        sortId,
                        updateTime,
                        pageNum,
                        pageSize,
                        BelieveManager.getSessionManager().getCurApiLanguage()),
                (keyword, subscribedCivetNos) -> BelieveAPI.searchPublicSrv(
                        keyword,
                        subscribedCivetNos,
                        1,
                        20,
                        BelieveManager.getSessionManager().getCurApiLanguage())
        );
    }

    LookupResult lookup(String requestedCivetNo) {
        String normalizedRequested = normalizeCivetNo(requestedCivetNo);
        // Inputs such as null, spaces, "/x" or "public_" normalize to blank and return UNAVAILABLE
        // without any remote call.
        if (StringUtils.isBlank(normalizedRequested)) {
            return new LookupResult(Status.UNAVAILABLE, null);
        }

        try {
            // Only one page of up to 100 entries is read, so a subscription beyond it can only be
            // found by the later search.
            List<Channelnfor> subscribedChannels = authoritativeSubscriptionFeed.fetch(
                    IOS_ALL_SUBSCRIPTIONS_SORT_ID,
                    "",
                    SUBSCRIPTION_FEED_PAGE,
                    SUBSCRIPTION_FEED_PAGE_SIZE);
            if (subscribedChannels == null) {
                return lookupFailed(normalizedRequested, "subscription_feed_unavailable");
            }

            Channelnfor authoritativeSubscription = findExactChannel(subscribedChannels, normalizedRequested);
            if (authoritativeSubscription != null) {
                logger.info("[HOME][CHANNEL_ACCESS] result=subscribed civetNo={} feedSize={}",
                        normalizedRequested,
                        subscribedChannels.size());
                return new LookupResult(Status.SUBSCRIBED, authoritativeSubscription);
            }

            // The raw numbers, not the normalized ones, are sent to the search, with blank ones
            // dropped.
            List<String> subscribedCivetNos = subscribedChannels.stream()
                    .map(Channelnfor::getCivetNo)
                    .filter(StringUtils::isNotBlank)
                    .toList();
            // An empty list is replaced by a single fixed value, so the search always receives at
            // least one number.
            if (subscribedCivetNos.isEmpty()) {
                subscribedCivetNos = List.of(MOBILE_EMPTY_SUBSCRIPTION_FALLBACK);
            }

            List<Channelnfor> searchResults = accessibleChannelSearch.search(normalizedRequested, subscribedCivetNos);
            if (searchResults == null) {
                return lookupFailed(normalizedRequested, "channel_search_unavailable");
            }

            // Search hits count only on an exact normalized match; any other hit still leads to
            // UNAVAILABLE.
            Channelnfor discoverable = findExactChannel(searchResults, normalizedRequested);
            if (discoverable != null) {
                logger.info("[HOME][CHANNEL_ACCESS] result=discoverable civetNo={} feedSize={} searchSize={}",
                        normalizedRequested,
                        subscribedChannels.size(),
                        searchResults.size());
                return new LookupResult(Status.DISCOVERABLE, discoverable);
            }

            logger.warn("[HOME][CHANNEL_ACCESS] result=unavailable civetNo={} feedSize={} searchSize={}",
                    normalizedRequested,
                    subscribedChannels.size(),
                    searchResults.size());
            return new LookupResult(Status.UNAVAILABLE, null);
        } catch (Exception ex) {
            logger.warn("[HOME][CHANNEL_ACCESS] result=lookup_failed civetNo={} error={}",
                    normalizedRequested,
                    ex.getClass().getSimpleName());
            return new LookupResult(Status.LOOKUP_FAILED, null);
        }
    }

    private static LookupResult lookupFailed(String normalizedRequested, String reason) {
        logger.warn("[HOME][CHANNEL_ACCESS] result=lookup_failed civetNo={} reason={}",
                normalizedRequested,
                reason);
        return new LookupResult(Status.LOOKUP_FAILED, null);
    }

    private static Channelnfor findExactChannel(List<Channelnfor> channels, String normalizedRequested) {
        // The first matching channel wins, and null entries are skipped.
        for (Channelnfor channel : channels) {
            if (channel == null) {
                continue;
            }
            if (normalizedRequested.equals(normalizeCivetNo(channel.getCivetNo()))) {
                return channel;
            }
        }
        return null;
    }

    private static String normalizeCivetNo(String value) {
        // Locale.ROOT keeps lowercasing independent of the default locale. Example: "
        // Public_ABC/x@y " becomes "public_abc/x@y", then "public_abc" after the slash cut, and
        // finally "abc"; the prefix is removed once, after both cuts.
        String normalized = StringUtils.trimToEmpty(value).toLowerCase(Locale.ROOT);
        int slashIndex = normalized.indexOf('/');
        if (slashIndex >= 0) {
            normalized = normalized.substring(0, slashIndex);
        }
        int atIndex = normalized.indexOf('@');
        if (atIndex >= 0) {
            normalized = normalized.substring(0, atIndex);
        }
        if (normalized.startsWith("public_")) {
            normalized = normalized.substring("public_".length());
        }
        return normalized;
    }

}
