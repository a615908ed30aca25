// Stand-in for the venue service's three search services (mobile search, suggest and the
// venue search): matches a query against a venue description's location and category names.
package venueservice;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Matching ignores case and accents. A name scores 1 when equal to the query, 0.9 when it starts
 * with it, 0.8 when one of its words does, 0.6 when it contains it anywhere, 0.5 when every word
 * of the query starts a word of the name, and 0 (no match) otherwise. Locations are tenants and
 * amenities; names are taken in the request's language.
 */
final class VenueSearch {

    private VenueSearch() {
    }

    static String fold(String s) {
        String d = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        return d.toLowerCase(Locale.ROOT).trim().replaceAll("\\s+", " ");
    }

    static double score(String name, String query) {
        String n = fold(name);
        String q = fold(query);
        if (q.isEmpty() || n.isEmpty()) {
            return 0;
        }
        if (n.equals(q)) return 1.0;
        if (n.startsWith(q)) return 0.9;
        String[] words = n.split("[^\\p{L}\\p{N}]+");
        for (String w : words) {
            if (w.startsWith(q)) return 0.8;
        }
        if (n.contains(q)) return 0.6;
        boolean all = true;
        for (String qw : q.split("[^\\p{L}\\p{N}]+")) {
            if (qw.isEmpty()) continue;
            boolean found = false;
            for (String w : words) {
                if (w.startsWith(qw)) {
                    found = true;
                    break;
                }
            }
            all &= found;
        }
        return all ? 0.5 : 0;
    }

    private static final class Scored<T> {
        final T item;
        final String name;
        final double score;

        Scored(T item, String name, double score) {
            this.item = item;
            this.name = name;
            this.score = score;
        }
    }

    private static <T> Comparator<Scored<T>> order() {
        return Comparator.<Scored<T>>comparingDouble(s -> -s.score).thenComparing(s -> s.name);
    }

    /** Locations matching by their own name, or at half score by one of their categories' names. */
    private static List<Scored<VenueDescription.LocationDesc>> locations(VenueDescription venue, String query, String language, boolean viaCategories) {
        List<Scored<VenueDescription.LocationDesc>> hits = new ArrayList<>();
        for (VenueDescription.LocationDesc l : venue.locations()) {
            String name = l.name.get(language);
            double s = score(name, query);
            if (viaCategories) {
                for (String c : l.categories) {
                    VenueDescription.CategoryDesc category = venue.categories.get(venue.categoryIndex.get(c));
                    s = Math.max(s, 0.5 * score(category.name.get(language), query));
                }
            }
            if (s > 0) {
                hits.add(new Scored<>(l, name, s));
            }
        }
        hits.sort(order());
        return hits;
    }

    private static List<Scored<VenueDescription.CategoryDesc>> categories(VenueDescription venue, String query, String language) {
        List<Scored<VenueDescription.CategoryDesc>> hits = new ArrayList<>();
        for (VenueDescription.CategoryDesc c : venue.categories) {
            String name = c.name.get(language);
            double s = score(name, query);
            if (s > 0) {
                hits.add(new Scored<>(c, name, s));
            }
        }
        hits.sort(order());
        return hits;
    }

    private static double round(double d) {
        return Math.round(d * 1000) / 1000.0;
    }

    /**
     * SearchSession: {"total": n, "hits": [{"id", "score", "assetType": "location", "name"}]},
     * one page of pageSize hits, page numbers from 1.
     */
    static Map<String, Object> search(VenueDescription venue, String query, String language, int pageSize, int pageNumber) {
        List<Scored<VenueDescription.LocationDesc>> all = locations(venue, query, language, true);
        int from = Math.max(0, (pageNumber - 1) * pageSize);
        int to = Math.min(all.size(), from + Math.max(0, pageSize));
        List<Object> hits = new ArrayList<>();
        for (int i = from; i < to; i++) {
            Scored<VenueDescription.LocationDesc> s = all.get(i);
            Map<String, Object> hit = new LinkedHashMap<>();
            hit.put("id", s.item.id);
            hit.put("score", round(s.score));
            hit.put("assetType", "location");
            hit.put("name", s.name);
            hits.add(hit);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("total", all.size());
        result.put("hits", hits);
        return result;
    }

    /** SuggestSession: {"total": n, "hits": [{"text"}]}, matching location and category names. */
    static Map<String, Object> suggest(VenueDescription venue, String query, String language) {
        List<Scored<String>> names = new ArrayList<>();
        for (Scored<VenueDescription.LocationDesc> s : locations(venue, query, language, false)) {
            names.add(new Scored<>(s.name, s.name, s.score));
        }
        for (Scored<VenueDescription.CategoryDesc> s : categories(venue, query, language)) {
            names.add(new Scored<>(s.name, s.name, s.score));
        }
        names.sort(order());
        Set<String> texts = new LinkedHashSet<>();
        for (Scored<String> s : names) {
            texts.add(s.name);
        }
        List<Object> hits = new ArrayList<>();
        for (String t : texts) {
            Map<String, Object> hit = new LinkedHashMap<>();
            hit.put("text", t);
            hits.add(hit);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("total", hits.size());
        result.put("hits", hits);
        return result;
    }

    /**
     * DalrorixSearchSession: {"locations": [{"ids": [id], "name", "strength"}], "categories":
     * [{"id", "name", "strength"}]}; strengths are decimal strings.
     */
    static Map<String, Object> venueSearch(VenueDescription venue, String query, String language) {
        List<Object> locations = new ArrayList<>();
        for (Scored<VenueDescription.LocationDesc> s : locations(venue, query, language, false)) {
            Map<String, Object> hit = new LinkedHashMap<>();
            List<Object> ids = new ArrayList<>();
            ids.add(s.item.id);
            hit.put("ids", ids);
            hit.put("name", s.name);
            hit.put("strength", String.valueOf(round(s.score)));
            locations.add(hit);
        }
        List<Object> categories = new ArrayList<>();
        for (Scored<VenueDescription.CategoryDesc> s : categories(venue, query, language)) {
            Map<String, Object> hit = new LinkedHashMap<>();
            hit.put("id", s.item.id);
            hit.put("name", s.name);
            hit.put("strength", String.valueOf(round(s.score)));
            categories.add(hit);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("locations", locations);
        result.put("categories", categories);
        return result;
    }
}
