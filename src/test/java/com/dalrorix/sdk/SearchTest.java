/*
 * Drives SmartSearch and DalrorixSearch over a venue loaded in English through the Venues helpers,
 * with a Recorder as the delegate that turns each answer into a Call. Venues.await runs the main
 * looper until the Recorder's last reference is non-null, so a test clears that reference before
 * any request whose answer it waits for. The Recorder's texts list keeps every answered input in
 * order, which is how the tests show that older requests were dropped rather than answered late.
 * The last test makes the venue service answer with errors and then stops it, and restores both in
 * a finally block for the tests that follow.
 */
package com.dalrorix.sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import venueservice.VenueService;

import static org.junit.Assert.assertEquals;

/** Jobs 21 (SmartSearch) and 22 (DalrorixSearch) against the venue-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void smartSearchFindsTheVenuesLocationsAndSuggestsNames() {
        DalroRix sdk = Venues.sdk();
        Venue venue = (Venue) Venues.load(sdk, Venues.SLUG, "en");
        SmartSearch search = sdk.initiateSearch(venue);
        Recorder recorder = new Recorder();
        search.setDelegate(recorder);

        // Blue Harbour Fashion by its name, Red Fox Shoes by its category Fashion; the venue's own
        // objects, as locations compare by identity.
        search.search("fashion", 5000);
        // Venues.await returns as soon as the Recorder has set last, and fails the test after 20
        // seconds.
        Call call = Venues.await(recorder.last);
        assertEquals("fashion", call.text);
        // The total is what SmartSearch reports through the delegate, here equal to the number of
        // results.
        assertEquals(2, call.total);
        assertEquals(Arrays.asList(Venues.location(venue, "Blue Harbour Fashion"),
                Venues.location(venue, "Red Fox Shoes")), call.objects);
        // Results keep the order in which they were delivered, and only the first is checked for
        // its type.
        assertEquals(SearchResultType.LOCATION, call.results[0].getResultType());

        // Without clearing, await would return at once with the search Call still held in last.
        recorder.last.set(null);
        search.suggest("fox", 5000);
        // Suggestions arrive as plain names, which Recorder.suggestion appends to objects.
        assertEquals(Arrays.asList("Red Fox Shoes"), Venues.await(recorder.last).objects);
    }

    @Test
    public void dalrorixSearchResolvesHitsToTheVenuesLocationsAndCategories() {
        DalroRix sdk = Venues.sdk();
        Venue venue = (Venue) Venues.load(sdk, Venues.SLUG, "en");
        DalrorixSearch search = sdk.initiateDalrorixSearch(venue);
        Recorder recorder = new Recorder();
        search.setDelegate(recorder);

        search.search("shoes", 5000);
        Call call = Venues.await(recorder.last);
        assertEquals("shoes", call.text);
        Category shoes = null;
        for (Category category : venue.getCategories()) {
            // If no category were named Shoes, shoes would stay null and the comparison below
            // would fail.
            if (category.getName().equals("Shoes")) shoes = category;
        }
        // The list mixes a location and a category, so each hit is resolved to the venue's own
        // object of its kind, with the location first here.
        assertEquals(Arrays.asList(Venues.location(venue, "Red Fox Shoes"), shoes), call.objects);
        assertEquals(SearchResultType.LOCATION, call.results[0].getResultType());
        assertEquals(SearchResultType.CATEGORY, call.results[1].getResultType());
    }

    @Test
    public void emptyInputIsAnsweredAtOnceAndNewerRequestsCancelOlderOnes() {
        DalroRix sdk = Venues.sdk();
        Venue venue = (Venue) Venues.load(sdk, Venues.SLUG, "en");
        SmartSearch smart = sdk.initiateSearch(venue);
        DalrorixSearch dalrorix = sdk.initiateDalrorixSearch(venue);
        Recorder searches = new Recorder();
        Recorder suggestions = new Recorder();
        Recorder venueSearches = new Recorder();
        smart.setDelegate(searches);
        dalrorix.setDelegate(venueSearches);

        // fox is cancelled by sweet, sweet by the empty input; only "" and bakery are answered.
        for (String input : new String[]{"fox", "sweet", ""}) {
            smart.search(input, 5000);
            dalrorix.search(input, 5000);
        }
        // No looper has run yet, so the "" answer was delivered inside the search call itself,
        // while fox and sweet have no entry.
        assertEquals(Arrays.asList(""), searches.texts);
        assertEquals(0, searches.last.get().results.length);
        assertEquals(Arrays.asList(""), venueSearches.texts);
        assertEquals(0, venueSearches.last.get().results.length);
        // Both references still hold the "" answer and must be cleared so that the awaits below
        // wait for bakery.
        searches.last.set(null);
        venueSearches.last.set(null);
        smart.search("bakery", 5000);
        dalrorix.search("bakery", 5000);
        Venues.await(searches.last);
        Venues.await(venueSearches.last);
        // After the looper has run, texts still lacks fox and sweet, so the cancelled requests
        // never answered late.
        assertEquals(Arrays.asList("", "bakery"), searches.texts);
        assertEquals(Arrays.asList("", "bakery"), venueSearches.texts);

        // A fresh Recorder keeps suggestion inputs apart from the search inputs recorded above.
        smart.setDelegate(suggestions);
        for (String input : new String[]{"fox", "sweet", ""}) {
            smart.suggest(input, 5000);
        }
        // As with search, the empty suggestion is answered synchronously and the two inputs before
        // it are dropped.
        assertEquals(Arrays.asList(""), suggestions.texts);
        suggestions.last.set(null);
        smart.suggest("bakery", 5000);
        assertEquals(Arrays.asList("Sweet Bakery"), Venues.await(suggestions.last).objects);
        assertEquals(Arrays.asList("", "bakery"), suggestions.texts);
    }

    @Test
    public void withoutTheServiceNamesAreMatchedOnTheVenue() {
        DalroRix sdk = Venues.sdk();
        Venue venue = (Venue) Venues.load(sdk, Venues.SLUG, "en");
        SmartSearch smart = sdk.initiateSearch(venue);
        DalrorixSearch dalrorix = sdk.initiateDalrorixSearch(venue);
        Recorder searches = new Recorder();
        Recorder venueSearches = new Recorder();
        smart.setDelegate(searches);
        dalrorix.setDelegate(venueSearches);
        // The finally block restores availability and a running service even when an assertion
        // fails, since later tests need both.
        try {
            // A service that answers with an error gives no results.
            VenueService.setAvailable(false);
            smart.search("fox", 5000);
            dalrorix.search("fox", 5000);
            // The error answer still reaches the delegate, with an empty results array.
            assertEquals(0, Venues.await(searches.last).results.length);
            assertEquals(0, Venues.await(venueSearches.last).results.length);
            // Availability is restored first, so that only the stop below decides what the next
            // requests see.
            VenueService.setAvailable(true);

            // One that cannot be reached: words of the names start with the input, or the whole
            // name holds an input with a space; sorted by name.
            VenueService.stop();
            // Both references still hold the error answers and must be cleared before waiting
            // again.
            searches.last.set(null);
            venueSearches.last.set(null);
            // Example: B starts Baby in Baby Changing Room, Blue in Blue Harbour Fashion and
            // Bakery, the second word of Sweet Bakery, and no word of Red Fox Shoes.
            smart.search("B", 5000);
            // The lower-case input red fox matches the name Red Fox Shoes, so the whole-name match
            // ignores case.
            dalrorix.search("red fox", 5000);
            assertEquals(Arrays.asList(Venues.location(venue, "Baby Changing Room"),
                    Venues.location(venue, "Blue Harbour Fashion"), Venues.location(venue, "Sweet Bakery")),
                    Venues.await(searches.last).objects);
            assertEquals(Arrays.asList(Venues.location(venue, "Red Fox Shoes")), Venues.await(venueSearches.last).objects);
        } finally {
            VenueService.setAvailable(true);
            VenueService.start();
        }
    }

    /** One answer to a delegate: the input, the total, the results and what they stand for. */
    private static final class Call {
        final String text;
        /**
         * Set to -1 for DalrorixSearch answers, which carry no total, and to the number of names
         * for suggestions.
         */
        final int total;
        final SearchResult[] results;
        /**
         * Filled in the constructor from each result, and Recorder.suggestion appends names to it
         * after construction.
         */
        final List<Object> objects = new ArrayList<>();

        Call(String text, int total, SearchResult[] results) {
            this.text = text;
            this.total = total;
            this.results = results;
            for (SearchResult result : results) {
                // getResultObject with Object.class yields the location or category behind a
                // result, which the tests compare with the venue's own objects.
                objects.add(result.getResultObject(Object.class));
            }
        }
    }

    /** Records the inputs answered, in order, and the last answer. */
    private static final class Recorder implements SearchDelegate, DalrorixSearchDelegate {
        /**
         * Every answered input in arrival order, empty ones included; cancelled requests never add
         * an entry.
         */
        final List<String> texts = new ArrayList<>();
        /**
         * Polled by Venues.await, which treats null as not yet answered.
         */
        final AtomicReference<Call> last = new AtomicReference<>();

        @Override
        public void search(String searchText, int total, int pageSize, int pageNum, SearchResult[] results) {
            // Every SmartSearch answer in these tests is expected to be the first page of ten, and
            // a failing assertion here is thrown inside the delegate call.
            assertEquals(10, pageSize);
            assertEquals(1, pageNum);
            answer(new Call(searchText, total, results));
        }

        @Override
        public void search(String query, SearchResult[] results) {
            answer(new Call(query, -1, results));
        }

        @Override
        public void suggestion(String searchText, String[] results) {
            // The empty SearchResult array leaves objects empty, so only the suggested names go
            // into it.
            Call call = new Call(searchText, results.length, new SearchResult[0]);
            call.objects.addAll(Arrays.asList(results));
            answer(call);
        }

        /**
         * texts is updated before last, so a test that sees last set also finds that input at the
         * end of texts.
         */
        private void answer(Call call) {
            texts.add(call.text);
            last.set(call);
        }
    }
}
