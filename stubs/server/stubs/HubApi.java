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

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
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
        JsonObject hub = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        if (s.length == 1) {
            return StandIns.Answer.json(categories(hub));
        }
        if (s.length == 6 && s[1].equals("category") && s[3].equals("articles")) {
            JsonObject cat = category(hub, s[2]);
            return cat == null ? StandIns.Answer.notFound()
                    : StandIns.Answer.json(after(cat, s[4], Integer.parseInt(s[5])));
        }
        if (s.length == 5 && s[1].equals("category") && s[3].equals("article")) {
            JsonObject cat = category(hub, s[2]);
            if (cat == null) {
                return StandIns.Answer.notFound();
            }
            String id = s[4];
            // The reader asks for slideshare items with an "s" after the id.
            if ("slideshare".equalsIgnoreCase(str(cat.get("type"))) && id.endsWith("s")) {
                id = id.substring(0, id.length() - 1);
            }
            JsonObject art = article(cat, id);
            if (art == null) {
                return StandIns.Answer.notFound();
            }
            JsonObject out = new JsonObject();
            out.add("item", withDetail(art));
            return StandIns.Answer.json(out);
        }
        if (s.length == 3 && s[1].equals("article")) {
            for (JsonObject cat : objects(hub.get("categories"))) {
                JsonObject art = article(cat, s[2]);
                if (art != null) {
                    JsonObject item = withDetail(art);
                    // HubsController.getArticleText reads the body under "bodyz".
                    if (item.has("bodyZ")) {
                        item.add("bodyz", item.get("bodyZ"));
                    }
                    JsonObject out = new JsonObject();
                    out.add("article", new JsonArray());
                    out.getAsJsonArray("article").add(item);
                    return StandIns.Answer.json(out);
                }
            }
            return StandIns.Answer.notFound();
        }
        return null;
    }

    private static JsonObject categories(JsonObject hub) {
        JsonElement firstPage = hub.get("firstPage");
        boolean given = firstPage != null && firstPage.isJsonPrimitive() && firstPage.getAsJsonPrimitive().isNumber();
        int first = given ? (int) firstPage.getAsDouble() : 6;
        JsonArray cats = new JsonArray();
        for (JsonObject cat : objects(hub.get("categories"))) {
            List<JsonObject> arts = objects(cat.get("articles"));
            JsonObject out = cat.deepCopy();
            out.remove("articles");
            out.remove("featuredId");
            out.addProperty("article_count", arts.size());
            JsonObject featured = cat.has("featuredId") ? article(cat, str(cat.get("featuredId"))) : null;
            out.addProperty("featured", featured != null);
            if (featured != null) {
                JsonObject main = listItem(featured);
                main.add("article_id", featured.get("item_id"));
                out.add("main_article", main);
            }
            JsonArray items = new JsonArray();
            for (int i = 0; i < Math.min(first, arts.size()); i++) {
                items.add(listItem(arts.get(i)));
            }
            out.add("rows", rows(items));
            cats.add(out);
        }
        JsonObject answer = new JsonObject();
        answer.add("categories", cats);
        // Articles outside the categories' rows: none, every article belongs to its category's list.
        answer.add("items", new JsonArray());
        answer.add("layout", hub.get("layout"));
        return answer;
    }

    private static JsonObject after(JsonObject cat, String lastId, int n) {
        List<JsonObject> arts = objects(cat.get("articles"));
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
        JsonArray items = new JsonArray();
        for (int i = start; i < Math.min(arts.size(), start + n); i++) {
            items.add(listItem(arts.get(i)));
        }
        JsonObject answer = new JsonObject();
        answer.add("rows", items.isEmpty() ? new JsonArray() : rows(items));
        return answer;
    }

    private static JsonArray rows(JsonArray items) {
        JsonObject row = new JsonObject();
        row.add("items", items);
        JsonArray rows = new JsonArray();
        rows.add(row);
        return rows;
    }

    private static JsonObject category(JsonObject hub, String id) {
        for (JsonObject cat : objects(hub.get("categories"))) {
            if (id.equals(str(cat.get("id")))) {
                return cat;
            }
        }
        return null;
    }

    private static JsonObject article(JsonObject cat, String id) {
        for (JsonObject art : objects(cat.get("articles"))) {
            if (id.equals(str(art.get("item_id")))) {
                return art;
            }
        }
        return null;
    }

    /** The article as lists show it: without its detail. */
    private static JsonObject listItem(JsonObject art) {
        JsonObject m = art.deepCopy();
        m.remove("detail");
        return m;
    }

    private static JsonObject withDetail(JsonObject art) {
        JsonObject m = listItem(art);
        if (art.get("detail") instanceof JsonObject) {
            for (Map.Entry<String, JsonElement> e : art.getAsJsonObject("detail").entrySet()) {
                m.add(e.getKey(), e.getValue());
            }
        }
        return m;
    }

    /** The objects of a JSON array (none when it is missing). */
    private static List<JsonObject> objects(JsonElement e) {
        List<JsonObject> l = new ArrayList<>();
        if (e instanceof JsonArray) {
            for (JsonElement o : (JsonArray) e) {
                l.add(o.getAsJsonObject());
            }
        }
        return l;
    }

    private static String str(JsonElement e) {
        return e == null ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }
}
