// The backend stand-in's operations of the open-door tab: renaming and sharing a key, the open-door
// records, banners and their clicks, a community's top posts and open-door surprises, the user's
// communities, and the community / building / unit lists with the request to join a unit.
package com.tortano.handheldneighbor.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * Registers the open-door tab's operations in the server's apis map, and its constructor starts
 * these tables afresh. Each operation first checks the session with server.auth and then reads or
 * changes db rows in place. Together with the dedicated methods, the generic rows and list helpers
 * serve several apiIds through lambdas that name the table and the filter fields. All of it runs
 * inside BackendServer.call, under the server's lock.
 */
class DoorApis {

    private final BackendServer server;

    DoorApis(BackendServer server) {
        this.server = server;
        // put replaces any seeded table of the same name, so these tables start empty on every
        // run.
        for (String table : new String[]{"opendoor_records", "shares", "applications"}) {
            server.db.put(table, new JSONArray());
        }
        server.apis.put("url_modify_key_name_api", this::renameKey);
        server.apis.put("url_share_to_wechat_api", this::shareKey);
        server.apis.put("url_update_opendoor_record", this::openDoorRecords);
        // Banners are filtered by the request's communityid and position.
        server.apis.put("url_get_banner", r -> rows(r, "banners", "position", "img_url", "resource_id", "strategy_id", "type", "url"));
        server.apis.put("url_update_ad_click_count", this::adClick);
        server.apis.put("url_get_community_top_posts", r -> rows(r, "top_posts", null, "content", "type", "jump_id"));
        server.apis.put("url_get_surprised", r -> rows(r, "surprises", null, "rtype", "rname", "rcontent", "img_url", "curl", "visiable"));
        server.apis.put("url_get_my_community", this::myCommunities);
        server.apis.put("url_get_community_list", r -> list(r, "communities", null, null));
        // Buildings are filtered by the request's communityid; units have their buildingid matched
        // against the request's cbuildingid.
        server.apis.put("url_get_builds_list", r -> list(r, "buildings", "communityid", "communityid"));
        server.apis.put("url_get_units_list", r -> list(r, "units", "buildingid", "cbuildingid"));
        server.apis.put("url_submit_community", this::applyForUnit);
    }

    /** A key of the logged-in user, by the key_id the app sends (the key's own id). */
    private JSONObject ownKey(JSONObject request) {
        // Authentication comes first, so a stale session gives 9999999 before the key is checked;
        // another user's key gets the same "No such key" as a key that does not exist.
        JSONObject user = server.auth(request);
        JSONObject key = server.find("keys", "id", request.getString("key_id"));
        if (key == null || !key.getString("tel").equals(user.getString("tel"))) {
            throw new BackendServer.ApiError("1", "No such key");
        }
        return key;
    }

    private Object renameKey(JSONObject request) {
        JSONObject key = ownKey(request);
        String name = request.getString("new_name");
        if (name == null || name.trim().isEmpty()) {
            throw new BackendServer.ApiError("1", "The key name cannot be empty");
        }
        // Stored trimmed, so a name of only spaces is refused above rather than saved.
        key.put("name", name.trim());
        return new JSONObject();
    }

    /** A visitor link to the key until expire_time (yyyyMMddHHmmss), which must be ahead and within the key's last day. */
    private Object shareKey(JSONObject request) {
        JSONObject key = ownKey(request);
        String until = request.getString("expire_time");
        String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        // Fixed-width digit strings compare in time order. until must be later than now on this
        // machine's clock, and its yyyyMMdd prefix must not be after the key's expire, so any time
        // on the key's last day passes and the following day fails.
        if (until == null || !until.matches("\\d{14}") || until.compareTo(now) <= 0
                || until.substring(0, 8).compareTo(key.getString("expire")) > 0) {
            throw new BackendServer.ApiError("1", "The share must end after now and within the key's validity");
        }
        JSONObject share = new JSONObject();
        share.put("token", UUID.randomUUID().toString().replace("-", ""));
        share.put("keyid", key.getString("id"));
        share.put("expire_time", until);
        server.db.getJSONArray("shares").add(share);
        JSONObject answer = new JSONObject();
        // The link holds a random 32-hex-character token that maps to the stored share row.
        answer.put("key_url", "http://127.0.0.1:18765/visitor-key/" + share.getString("token"));
        return answer;
    }

    /** Keeps each record of record_arr (a JSON array as text) once, by record_uuid. */
    private Object openDoorRecords(JSONObject request) {
        JSONObject user = server.auth(request);
        // Records are added one at a time, so a uuid repeated within the same array is also kept
        // only once; a record without record_uuid matches nothing in find and is always added.
        for (Object row : JSON.parseArray(request.getString("record_arr"))) {
            JSONObject record = (JSONObject) row;
            if (server.find("opendoor_records", "record_uuid", record.getString("record_uuid")) == null) {
                record.put("userid", user.getString("userid"));
                server.db.getJSONArray("opendoor_records").add(record);
            }
        }
        return new JSONObject();
    }

    /** The rows of a table for the request's communityid (and the same value of one more field), with the fields named. */
    private Object rows(JSONObject request, String table, String field, String... fields) {
        server.auth(request);
        JSONArray answer = new JSONArray();
        for (Object row : server.db.getJSONArray(table)) {
            JSONObject item = (JSONObject) row;
            // With field null only communityid filters; otherwise the row must also carry the
            // request's value of that field.
            if (item.getString("communityid").equals(request.getString("communityid"))
                    && (field == null || item.getString(field).equals(request.getString(field)))) {
                JSONObject out = new JSONObject();
                for (String name : fields) {
                    out.put(name, item.getString(name));
                }
                answer.add(out);
            }
        }
        return answer;
    }

    private Object adClick(JSONObject request) {
        server.auth(request);
        JSONObject banner = server.find("banners", "resource_id", request.getString("resource_id"));
        if (banner == null) {
            throw new BackendServer.ApiError("1", "No such banner");
        }
        // A banner without clicks counts from 0.
        banner.put("clicks", banner.getIntValue("clicks") + 1);
        return new JSONObject();
    }

    /** The communities of the locks the user holds keys to. */
    private Object myCommunities(JSONObject request) {
        JSONObject user = server.auth(request);
        JSONArray answer = new JSONArray();
        for (Object row : server.db.getJSONArray("communities")) {
            JSONObject community = (JSONObject) row;
            for (Object keyRow : server.db.getJSONArray("keys")) {
                JSONObject key = (JSONObject) keyRow;
                if (key.getString("tel").equals(user.getString("tel")) && community.getString("id")
                        .equals(server.find("locks", "id", key.getString("lockid")).getString("communityid"))) {
                    JSONObject item = new JSONObject();
                    item.put("communityid", community.getString("id"));
                    item.put("cname", community.getString("name"));
                    answer.add(item);
                    break;
                }
            }
        }
        return answer;
    }

    /** id and name of the rows of a table: all, or those whose parent field holds the request's value of the given field. */
    private Object list(JSONObject request, String table, String parent, String field) {
        server.auth(request);
        String value = field == null ? null : request.getString(field);
        JSONArray answer = new JSONArray();
        for (Object row : server.db.getJSONArray(table)) {
            JSONObject item = (JSONObject) row;
            // Example: for units, parent buildingid and field cbuildingid, a request with
            // cbuildingid B1 gets the units whose buildingid is B1.
            if (parent == null || item.getString(parent).equals(value)) {
                JSONObject out = new JSONObject();
                out.put("id", item.getString("id"));
                out.put("name", item.getString("name"));
                answer.add(out);
            }
        }
        return answer;
    }

    private Object applyForUnit(JSONObject request) {
        JSONObject user = server.auth(request);
        JSONObject unit = server.find("units", "id", request.getString("installunitid"));
        JSONObject building = server.find("buildings", "id", request.getString("cbuildingid"));
        // The unit must belong to the building, and the building to the request's community.
        if (unit == null || building == null || !unit.getString("buildingid").equals(building.getString("id"))
                || !building.getString("communityid").equals(request.getString("communityid"))) {
            throw new BackendServer.ApiError("1", "No such unit in this community");
        }
        if (request.getString("uname") == null || request.getString("uname").trim().isEmpty()) {
            throw new BackendServer.ApiError("1", "Please give your name");
        }
        JSONObject application = new JSONObject();
        application.put("userid", user.getString("userid"));
        for (String field : new String[]{"communityid", "cbuildingid", "installunitid", "uname", "comm"}) {
            application.put(field, request.getString(field));
        }
        // Nothing stops repeats: each call adds another application row, and comm is kept as sent,
        // even when it is null.
        server.db.getJSONArray("applications").add(application);
        return new JSONObject();
    }
}
