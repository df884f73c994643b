// Stand-in of the platform: the request's user and organisation, taken from the stand-in's seeded context.
package kd.bos.context;

import standin.Context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return Context.getUserId();
    }

    /** The current user's name (bos_user.name). */
    public String getUserName() {
        kd.bos.dataentity.entity.DynamicObject user = standin.Store.find("bos_user", Context.getUserId());
        return user == null ? null : user.getString("name");
    }

    /** The current user's id, as text. */
    public String getUserId() {
        return String.valueOf(Context.getUserId());
    }

    public long getOrgId() {
        return Context.getOrgId();
    }
}
