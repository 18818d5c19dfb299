/*
 * Stand-in for the pages of http://pad.skyozora.com that the app's PageRefactor classes parse
 * (stage list, stage page, news, pet and skill pages), built from the same sample data the
 * stand-in feeds serve (stage.json, pets2.json), so links, names and sources agree.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

final class SkyozoraPages {
	private static final String SITE = "http://pad.skyozora.com";
	private static final String[] COLOURS = {"Fire", "Water", "Wood", "Light", "Dark"};

	private final JsonObject stages;
	private final JsonObject gallery;

	SkyozoraPages(String stageJson, String petsJson) {
		stages = JsonParser.parseString(stageJson).getAsJsonObject().getAsJsonObject("stage");
		gallery = JsonParser.parseString(petsJson).getAsJsonObject();
	}

	/** The page for a decoded path, or null when the site has no such page. */
	String page(String path) {
		String[] p = path.replaceAll("/+$", "").split("/");
		String last = p.length > 0 ? p[p.length - 1] : "";
		if (path.startsWith("/stage/content")) return stageList(p.length > 3 ? last : "0");
		if (path.startsWith("/stage/") && p.length >= 3) return stagePage(last);
		if (path.startsWith("/news")) return p.length <= 2 || last.equals("1") ? StandInServer.text("skyozora/news.html") : null;
		if (path.startsWith("/pets")) return p.length <= 2 ? petList() : petPage(last);
		if (path.startsWith("/skill/") && p.length == 3) return skillPage(last);
		return null;
	}

	private String stageList(String category) {
		StringBuilder items = new StringBuilder();
		int i = 0;
		String title = "Dungeons";
		for (Map.Entry<String, JsonElement> cat : stages.entrySet()) {
			i++;
			if (!category.equals("0") && !category.equals(String.valueOf(i))) continue;
			if (!category.equals("0")) title = cat.getKey();
			items.append("<h3>").append(esc(cat.getKey())).append("</h3>\n");
			for (JsonElement s : cat.getValue().getAsJsonArray()) {
				String name = s.getAsJsonArray().get(0).getAsString();
				items.append("<div class=\"stage\"><a href=\"/stage/").append(esc(pathSegment(name))).append("\"><img data-original=\"")
						.append(esc(s.getAsJsonArray().get(1).getAsString())).append("\" width=\"40\"> ").append(esc(name)).append("</a></div>\n");
			}
		}
		if (items.length() == 0) return null;
		return doc(title, "<table width=\"1100\"><tr><td><div align=\"left\"><h2>" + esc(title) + "</h2>\n" + items + "</div></td></tr></table>");
	}

	private String stagePage(String name) {
		for (Map.Entry<String, JsonElement> cat : stages.entrySet())
			for (JsonElement s : cat.getValue().getAsJsonArray()) {
				JsonArray a = s.getAsJsonArray();
				if (!a.get(0).getAsString().equals(name)) continue;
				return StandInServer.text("skyozora/stage.html").replace("${name}", esc(name))
						.replace("${difficulty}", esc(a.size() > 2 ? a.get(2).getAsString() : "Normal"))
						.replace("${thumbnail}", esc(a.get(1).getAsString()));
			}
		return null;
	}

	private String petList() {
		StringBuilder sb = new StringBuilder("<table width=\"1100\"><tr><td valign=\"top\"><h2>Pets</h2>\n");
		for (JsonElement e : gallery.getAsJsonArray("pets")) sb.append(petLink(e.getAsJsonArray().get(0).getAsInt())).append("<br>\n");
		return doc("Pets", sb + "</td></tr></table>");
	}

	/** Tables in the order and with the keywords of the app's skyozora_pet_detail_table_keyword. */
	private String petPage(String code) {
		JsonArray pet = pet(code);
		if (pet == null) return null;
		int id = pet.get(0).getAsInt();
		String name = pet.get(1).getAsString();
		JsonArray colours = pet.get(2).getAsJsonArray(), cost = pet.get(4).getAsJsonArray(), stat = pet.get(5).getAsJsonArray();
		JsonArray formula = pet.get(9).getAsJsonArray();
		JsonArray skill = byId("skill", pet.get(6).getAsInt()), leader = byId("leader_skill", pet.get(7).getAsInt());
		StringBuilder sb = new StringBuilder("<table width=\"1100\"><tr><td valign=\"top\">\n");
		sb.append("<div><img src=\"" + SITE + "/images/pets_pic/" + id + "_1.jpg\" alt=\"" + esc(name) + "\"></div>\n");

		sb.append("<table><tr><th colspan=\"2\">Basic information</th></tr><tr><td><h2>No." + id + " " + esc(name) + "</h2>");
		sb.append("<table><tr><td>Main attribute</td><td>" + colour(colours.get(0).getAsInt()) + "</td></tr>");
		sb.append("<tr><td>Sub attribute</td><td>" + colour(colours.get(1).getAsInt()) + "</td></tr>");
		sb.append("<tr><td>Cost</td><td>" + cost.get(0) + "</td></tr><tr><td>Rarity</td><td>" + cost.get(1) + "★</td></tr></table></td>");
		sb.append("<td><p>Active skill: <a href=\"/skill/" + skill.get(0) + "\">" + esc(skill.get(1).getAsString()) + "</a> " + text(skill.get(2).getAsString()) + "</p>");
		sb.append("<p>Leader skill: " + esc(leader.get(1).getAsString()) + " " + text(leader.get(2).getAsString()) + "</p><p>Awakenings: ");
		for (JsonElement k : pet.get(8).getAsJsonArray()) {
			JsonArray awaken = gallery.getAsJsonArray("kakusei").get(k.getAsInt() - 1).getAsJsonArray();
			String tip = awaken.get(1).getAsString() + ": " + (awaken.get(1).getAsString().contains("Fire") ? "<img src=\"" + SITE + "/images/drops/fire.png\"> orbs hit harder" : "a small boost");
			sb.append("<a href=\"#\" title=\"" + esc(tip) + "\"><img src=\"" + esc(awaken.get(2).getAsString()) + "\" width=\"25\"></a>");
		}
		sb.append("</p></td></tr></table><br>\n");

		sb.append("<table><tr><th colspan=\"4\">Stats</th></tr>");
		sb.append("<tr><td align=\"center\">Max</td><td>HP " + stat.get(0) + "</td><td>ATK " + stat.get(1) + "</td><td>RCV " + stat.get(2) + "</td></tr>");
		sb.append("<tr><td></td><td colspan=\"3\">" + stat.get(3) + " exp to max level</td></tr>");
		sb.append("<tr><td colspan=\"4\">Level <select><option>1</option><option>99</option></select></td></tr></table><br>\n");

		sb.append("<table><tr><th>Capture</th></tr><tr><td>");
		if (pet.size() > 11) for (JsonElement s : pet.get(11).getAsJsonArray())
			sb.append("<a href=\"/stage/" + esc(pathSegment(s.getAsString())) + "\">" + esc(s.getAsString()) + "</a> ");
		sb.append("</td></tr></table><br>\n");

		sb.append("<table><tr><th colspan=\"2\">Evolution</th></tr><tr><td>From</td><td>");
		sb.append(formula.get(0).getAsInt() == 0 ? "-" : petLink(formula.get(0).getAsInt()));
		sb.append("</td></tr><tr><td>Materials</td><td>");
		for (int i = 1; i <= 5; i++) if (formula.get(i).getAsInt() != 0) sb.append(petLink(formula.get(i).getAsInt())).append(" ");
		sb.append("</td></tr><tr><td>Into</td><td>");
		for (JsonElement e : gallery.getAsJsonArray("pets"))
			if (e.getAsJsonArray().get(9).getAsJsonArray().get(0).getAsInt() == id) sb.append(petLink(e.getAsJsonArray().get(0).getAsInt())).append(" ");
		sb.append("</td></tr></table><br>\n");

		sb.append("<table><tr><th>Before and after</th></tr><tr>");
		int base = id;
		for (JsonArray p = pet; p != null && p.get(9).getAsJsonArray().get(0).getAsInt() != 0; p = pet(String.valueOf(base)))
			base = p.get(9).getAsJsonArray().get(0).getAsInt();
		for (int form = base; form != 0; form = next(form)) {
			JsonArray f = pet(String.valueOf(form));
			sb.append("<td align=\"center\"><a href=\"/pets/" + form + "\" title=\"No." + form + " " + esc(f.get(1).getAsString()) + "\"><img src=\"" + SITE
					+ "/images/pets_icon/" + form + ".png\" style=\"width:60px\"></a></td>");
		}
		sb.append("</tr></table><br>\n");
		sb.append("<table><tr><td>Comments are closed.</td></tr></table><br>\n");
		return doc("No." + id + " " + name, sb + "</td></tr></table>");
	}

	private String skillPage(String id) {
		JsonArray skill = id.matches("\\d+") ? byId("skill", Integer.parseInt(id)) : null;
		if (skill == null) return null;
		int max = skill.get(3).getAsInt(), levels = skill.get(4).getAsInt();
		StringBuilder sb = new StringBuilder("<table width=\"1100\"><tr><td valign=\"top\"><h2>" + esc(skill.get(1).getAsString()) + "</h2>");
		sb.append("<table><tr><td>Cooldown " + max + " → " + (max - levels + 1) + " turns (max Lv " + levels + ")</td></tr>");
		sb.append("<tr><td>" + text(skill.get(2).getAsString()) + "</td></tr></table><h3>Pets with this skill</h3>");
		for (JsonElement e : gallery.getAsJsonArray("pets"))
			if (e.getAsJsonArray().get(6).getAsInt() == skill.get(0).getAsInt()) sb.append(petLink(e.getAsJsonArray().get(0).getAsInt())).append("<br>");
		return doc(skill.get(1).getAsString(), sb + "</td></tr></table>");
	}

	private JsonArray pet(String code) {
		for (JsonElement e : gallery.getAsJsonArray("pets"))
			if (e.getAsJsonArray().get(0).getAsString().equals(code)) return e.getAsJsonArray();
		return null;
	}

	/** The first later form of a pet, or 0. */
	private int next(int code) {
		for (JsonElement e : gallery.getAsJsonArray("pets"))
			if (e.getAsJsonArray().get(9).getAsJsonArray().get(0).getAsInt() == code) return e.getAsJsonArray().get(0).getAsInt();
		return 0;
	}

	private JsonArray byId(String list, int id) {
		for (JsonElement e : gallery.getAsJsonArray(list))
			if (e.getAsJsonArray().get(0).getAsInt() == id) return e.getAsJsonArray();
		return null;
	}

	private String petLink(int code) {
		JsonArray p = pet(String.valueOf(code));
		return "<a href=\"/pets/" + code + "\"><img src=\"" + SITE + "/images/pets_icon/" + code + ".png\" width=\"40\"> No." + code + " "
				+ (p == null ? "?" : esc(p.get(1).getAsString())) + "</a>";
	}

	private static String colour(int raw) {
		return raw >= 0 && raw < COLOURS.length ? COLOURS[raw] : "-";
	}

	/** Skill text with its {fire}-style orb marks shown as the site's orb pictures. */
	private static String text(String s) {
		return esc(s).replaceAll("\\{(\\w+)\\}", "<img src=\"" + SITE + "/images/drops/$1.png\" width=\"20\">");
	}

	private static String pathSegment(String name) {
		return name.replace("%", "%25").replace(" ", "%20").replace("/", "%2F").replace("?", "%3F").replace("#", "%23");
	}

	private static String doc(String title, String body) {
		return "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + esc(title) + "</title></head><body>\n" + body + "\n</body></html>\n";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
