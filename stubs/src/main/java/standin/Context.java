// Stand-in of the platform: the signed-in user and organisation, seeded under "_context" ({"userId", "orgId"}); the
// app parameters of orgs under "_parameters" ([{"app", "org", "key", "value"}]); the orgs granted to users per
// permission item under "_permissions" ([{"user", "permItem", "orgs": [id, ...]}]); the links from source to target
// bills that conversion leaves (or seeded under "_links": [{"source", "sourceId", "target", "targetId"}]); bills in
// a workflow and their approval records ("_workflow": [{"businessKey", "inProcess", "records": [{"activity", "message"}]}]);
// stored files as text under "_files" ({url: text}); the clients and output invoices of the invoice service
// replacement (InvoiceService) under "_invoiceservice" ({"clients": [{appId, appSecret, encryptKey, taxNo}],
// "invoices": [invoice with salerTaxNo]}).
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.fileservice.FileService;
import kd.bos.workflow.component.approvalrecord.ApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;

public final class Context {
    private static long userId = 1L;
    private static long orgId = 1L;
    private static final List<JSONObject> PARAMETERS = new ArrayList<>();
    private static final List<JSONObject> PERMISSIONS = new ArrayList<>();
    private static final List<JSONObject> LINKS = new ArrayList<>();
    private static final List<JSONObject> WORKFLOWS = new ArrayList<>();

    private Context() {
    }

    static void reset() {
        userId = 1L;
        orgId = 1L;
        PARAMETERS.clear();
        PERMISSIONS.clear();
        LINKS.clear();
        WORKFLOWS.clear();
        InvoiceService.reset();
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
        if ("_workflow".equals(key)) {
            ((JSONArray) value).forEach(item -> WORKFLOWS.add((JSONObject) item));
            return;
        }
        if ("_links".equals(key)) {
            ((JSONArray) value).forEach(item -> LINKS.add((JSONObject) item));
            return;
        }
        if ("_invoiceservice".equals(key)) {
            InvoiceService.seed((JSONObject) value);
            return;
        }
        if ("_files".equals(key)) {
            ((JSONObject) value).forEach((url, text) -> FileService.store(url, text.toString().getBytes(StandardCharsets.UTF_8)));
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

    /** The seeded parameters of an app (or a public parameter form), by key, whatever their org. */
    public static Map<String, Object> getPublicParameters(String app) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (JSONObject parameter : PARAMETERS) {
            if (parameter.getString("app").equals(app)) {
                values.put(parameter.getString("key"), parameter.get("value"));
            }
        }
        return values;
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

    /** Records that a target bill was converted from a source bill. */
    public static void link(String source, Object sourceId, String target, Object targetId) {
        JSONObject link = new JSONObject();
        link.put("source", source);
        link.put("sourceId", sourceId);
        link.put("target", target);
        link.put("targetId", targetId);
        LINKS.add(link);
    }

    /** Whether the bill is in a running workflow (seeded under "_workflow"). */
    public static boolean isInProcess(String businessKey) {
        return WORKFLOWS.stream().anyMatch(flow -> businessKey.equals(flow.getString("businessKey")) && flow.getBooleanValue("inProcess"));
    }

    /** The seeded approval records of the bill, as record groups. */
    public static List<IApprovalRecordGroup> getApprovalRecords(String businessKey) {
        List<IApprovalRecordGroup> groups = new ArrayList<>();
        for (JSONObject flow : WORKFLOWS) {
            if (businessKey.equals(flow.getString("businessKey")) && flow.getJSONArray("records") != null) {
                flow.getJSONArray("records").forEach(item -> groups.add(new ApprovalRecordGroup(
                        ((JSONObject) item).getString("activity"), ((JSONObject) item).getString("message"))));
            }
        }
        return groups;
    }

    /** The source bills the bills of the target entity of those ids were converted from, by source entity. */
    public static Map<String, HashSet<Long>> getSources(String target, Long[] targetIds) {
        Map<String, HashSet<Long>> sources = new LinkedHashMap<>();
        List<Long> ids = Arrays.asList(targetIds);
        for (JSONObject link : LINKS) {
            if (link.getString("target").equals(target) && ids.contains(link.getLong("targetId"))) {
                sources.computeIfAbsent(link.getString("source"), source -> new HashSet<>()).add(link.getLong("sourceId"));
            }
        }
        return sources;
    }

    /** The target bills converted from the source entity's bills of those ids, by target entity. */
    public static Map<String, HashSet<Long>> getTargets(String source, Long[] sourceIds) {
        Map<String, HashSet<Long>> targets = new LinkedHashMap<>();
        List<Long> ids = Arrays.asList(sourceIds);
        for (JSONObject link : LINKS) {
            if (link.getString("source").equals(source) && ids.contains(link.getLong("sourceId"))) {
                targets.computeIfAbsent(link.getString("target"), target -> new HashSet<>()).add(link.getLong("targetId"));
            }
        }
        return targets;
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
