// Stand-in of the platform: the signed-in user and organisation, seeded under "_context" ({"userId", "orgId"}).
package standin;

import com.alibaba.fastjson.JSONObject;

public final class Context {
    private static long userId = 1L;
    private static long orgId = 1L;

    private Context() {
    }

    static void reset() {
        userId = 1L;
        orgId = 1L;
    }

    static void seed(String key, Object value) {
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
}
