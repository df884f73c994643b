// Stand-in of the platform: the signed-in user and organisation, seeded under "_context" ({"userId", "orgId"}); the
// app parameters of orgs under "_parameters" ([{"app", "org", "key", "value"}]); the orgs granted to users per
// permission item under "_permissions" ([{"user", "permItem", "orgs": [id, ...]}]).
package standin;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class Context {
    private static long userId = 1L;
    private static long orgId = 1L;
    private static final List<JSONObject> PARAMETERS = new ArrayList<>();
    private static final List<JSONObject> PERMISSIONS = new ArrayList<>();

    private Context() {
    }

    static void reset() {
        userId = 1L;
        orgId = 1L;
        PARAMETERS.clear();
        PERMISSIONS.clear();
    }

    static void seed(String key, Object value) {
        if ("_parameters".equals(key)) {
            ((JSONArray) value).forEach(item -> PARAMETERS.add((JSONObject) item));
            return;
        }
        if ("_permissions".equals(key)) {
            ((JSONArray) value).forEach(item -> PERMISSIONS.add((JSONObject) item));
            return;
        }
        if (!"_context".equals(key)) {
            throw new IllegalArgumentException("Unknown seed section " + key);
        }
        JSONObject context = (JSONObject) value;
        if (context.containsKey("userId")) {
            userId = context.getLongValue("userId");
        }
        if (context.containsKey("orgId")) {
            orgId = context.getLongValue("orgId");
        }
    }

    public static long getUserId() {
        return userId;
    }

    public static long getOrgId() {
        return orgId;
    }

    /** The value of the app parameter of the org, or null; a later seed of the same parameter wins. */
    public static Object getParameter(String app, long org, String key) {
        Object value = null;
        for (JSONObject parameter : PARAMETERS) {
            if (parameter.getString("app").equals(app) && parameter.getLongValue("org") == org
                    && parameter.getString("key").equals(key)) {
                value = parameter.get("value");
            }
        }
        return value;
    }

    /** The orgs granted to the user for the permission item, in seed order. */
    public static List<Long> getPermOrgs(long user, String permItem) {
        List<Long> orgs = new ArrayList<>();
        for (JSONObject permission : PERMISSIONS) {
            if (permission.getLongValue("user") == user && permission.getString("permItem").equals(permItem)) {
                for (Object org : permission.getJSONArray("orgs")) {
                    Long id = Long.valueOf(org.toString());
                    if (!orgs.contains(id)) {
                        orgs.add(id);
                    }
                }
            }
        }
        return orgs;
    }
}
