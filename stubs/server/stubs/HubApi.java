// Stand-in hub API, written from the app's callers (HubsController, HubsCategory,
// HubsWebViewArticleReader, DownloadService). A hub is the data file stubs/data/hubs/<code>.json:
// "firstPage" (articles a category carries in the hub answer), "layout", and "categories", each with
// its fields, an optional "featuredId" and its full list "articles" (each with "item_id" and a
// "detail" object holding what only the article body answer carries). Answers:
//   /<code>                                    categories (first page of each), items, layout
//   /<code>/category/<id>/articles/<lastId>/<n> the next n articles after lastId ("00": from the start)
//   /<code>/category/<id>/article/<id>          {"item": the article with its detail}
//   /<code>/article/<id>                        {"article": [the article with its detail]}
package stubs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class HubApi {

    private HubApi() {
    }

    /** The answer for a hub path, or null when the path names no hub (then the static files answer). */
    static StandIns.Answer answer(Path data, String path) throws IOException {
        String[] s = path.replaceFirst("^/+", "").split("/");
        if (s.length == 0 || s[0].isEmpty()) {
            return null;
        }
        Path file = StandIns.inside(data.resolve("hubs"), s[0] + ".json");
        if (file == null || !Files.isRegularFile(file)) {
            return null;
        }
        Map<String, Object> hub = Json.parseObject(Files.readString(file));
        if (s.length == 1) {
            return StandIns.Answer.json(categories(hub));
        }
        if (s.length == 6 && s[1].equals("category") && s[3].equals("articles")) {
            Map<String, Object> cat = category(hub, s[2]);
            return cat == null ? StandIns.Answer.notFound()
                    : StandIns.Answer.json(after(cat, s[4], Integer.parseInt(s[5])));
        }
        if (s.length == 5 && s[1].equals("category") && s[3].equals("article")) {
            Map<String, Object> cat = category(hub, s[2]);
            if (cat == null) {
                return StandIns.Answer.notFound();
            }
            String id = s[4];
            // The reader asks for slideshare items with an "s" after the id.
            if ("slideshare".equalsIgnoreCase(str(cat.get("type"))) && id.endsWith("s")) {
                id = id.substring(0, id.length() - 1);
            }
            Map<String, Object> art = article(cat, id);
            if (art == null) {
                return StandIns.Answer.notFound();
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("item", withDetail(art));
            return StandIns.Answer.json(out);
        }
        if (s.length == 3 && s[1].equals("article")) {
            for (Map<String, Object> cat : list(hub.get("categories"))) {
                Map<String, Object> art = article(cat, s[2]);
                if (art != null) {
                    Map<String, Object> item = withDetail(art);
                    // HubsController.getArticleText reads the body under "bodyz".
                    if (item.containsKey("bodyZ")) {
                        item.put("bodyz", item.get("bodyZ"));
                    }
                    Map<String, Object> out = new LinkedHashMap<>();
                    out.put("article", List.of(item));
                    return StandIns.Answer.json(out);
                }
            }
            return StandIns.Answer.notFound();
        }
        return null;
    }

    private static Map<String, Object> categories(Map<String, Object> hub) {
        int first = hub.get("firstPage") instanceof Json.Num ? (int) ((Json.Num) hub.get("firstPage")).value() : 6;
        List<Object> cats = new ArrayList<>();
        for (Map<String, Object> cat : list(hub.get("categories"))) {
            List<Map<String, Object>> arts = list(cat.get("articles"));
            Map<String, Object> out = new LinkedHashMap<>(cat);
            out.remove("articles");
            out.remove("featuredId");
            out.put("article_count", new Json.Num(arts.size()));
            Map<String, Object> featured = cat.containsKey("featuredId") ? article(cat, str(cat.get("featuredId"))) : null;
            out.put("featured", featured != null);
            if (featured != null) {
                Map<String, Object> main = listItem(featured);
                main.put("article_id", featured.get("item_id"));
                out.put("main_article", main);
            }
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < Math.min(first, arts.size()); i++) {
                items.add(listItem(arts.get(i)));
            }
            out.put("rows", rows(items));
            cats.add(out);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("categories", cats);
        // Articles outside the categories' rows: none, every article belongs to its category's list.
        answer.put("items", new ArrayList<>());
        answer.put("layout", hub.get("layout"));
        return answer;
    }

    private static Map<String, Object> after(Map<String, Object> cat, String lastId, int n) {
        List<Map<String, Object>> arts = list(cat.get("articles"));
        int start = arts.size();
        if (lastId.equals("00")) {
            start = 0;
        } else {
            for (int i = 0; i < arts.size(); i++) {
                if (lastId.equals(str(arts.get(i).get("item_id")))) {
                    start = i + 1;
                    break;
                }
            }
        }
        List<Object> items = new ArrayList<>();
        for (int i = start; i < Math.min(arts.size(), start + n); i++) {
            items.add(listItem(arts.get(i)));
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("rows", items.isEmpty() ? new ArrayList<>() : rows(items));
        return answer;
    }

    private static List<Object> rows(List<Object> items) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("items", items);
        List<Object> rows = new ArrayList<>();
        rows.add(row);
        return rows;
    }

    private static Map<String, Object> category(Map<String, Object> hub, String id) {
        for (Map<String, Object> cat : list(hub.get("categories"))) {
            if (id.equals(str(cat.get("id")))) {
                return cat;
            }
        }
        return null;
    }

    private static Map<String, Object> article(Map<String, Object> cat, String id) {
        for (Map<String, Object> art : list(cat.get("articles"))) {
            if (id.equals(str(art.get("item_id")))) {
                return art;
            }
        }
        return null;
    }

    /** The article as lists show it: without its detail. */
    private static Map<String, Object> listItem(Map<String, Object> art) {
        Map<String, Object> m = new LinkedHashMap<>(art);
        m.remove("detail");
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> withDetail(Map<String, Object> art) {
        Map<String, Object> m = listItem(art);
        if (art.get("detail") instanceof Map) {
            m.putAll((Map<String, Object>) art.get("detail"));
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object o) {
        return o instanceof List ? (List<Map<String, Object>>) o : new ArrayList<>();
    }

    private static String str(Object o) {
        return o == null ? null : o.toString();
    }
}
