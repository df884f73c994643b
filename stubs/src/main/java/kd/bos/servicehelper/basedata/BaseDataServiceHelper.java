// Stand-in of the platform: base data shared across orgs, and exchange rates. The stand-in has no base data control
// by org: every record of the entity may be used by every org. The default exchange-rate table is the
// bd_exratetable record marked isdefault; rates are the bd_exrate_tree records of a table (1 orgcur = excval cur,
// from effectdate to expirydate, open when no expiry date), seeded like any records.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class BaseDataServiceHelper {

    /** A condition letting through the entity's records the org may use (all of them here). */
    public static QFilter getBaseDataIdInFilter(String entityId, Long orgId) {
        List<Object> ids = new ArrayList<>();
        Store.select(entityId, null, null).forEach(record -> ids.add(record.getPkValue()));
        return new QFilter("id", "in", ids);
    }

    /** The id of the default exchange-rate table (the lowest id among those marked isdefault); null when none. */
    public static Long getDefaultExRateTableId() {
        List<DynamicObject> tables = Store.select("bd_exratetable",
                new QFilter[]{new QFilter("isdefault", "=", true)}, "id");
        return tables.isEmpty() ? null : (Long) tables.get(0).getPkValue();
    }

    /**
     * The rate turning an amount in the source currency into the target currency, in that rate table on that day:
     * the excval of the table's record from the source (orgcur) to the target (cur) currency in force that day (the
     * one that took effect last); 1 for the same currency; null when none is in force or an argument is missing.
     */
    public static BigDecimal getExchangeRate(Long exRateTableId, Long srcCurrencyId, Long tgtCurrencyId, Date date) {
        if (srcCurrencyId == null || tgtCurrencyId == null) {
            return null;
        }
        if (srcCurrencyId.equals(tgtCurrencyId)) {
            return BigDecimal.ONE;
        }
        if (exRateTableId == null || date == null) {
            return null;
        }
        LocalDate day = toDay(date);
        QFilter filter = new QFilter("exratetable", "=", exRateTableId).and("orgcur", "=", srcCurrencyId)
                .and("cur", "=", tgtCurrencyId);
        DynamicObject inForce = null;
        for (DynamicObject rate : Store.select("bd_exrate_tree", new QFilter[]{filter}, null)) {
            Date effect = rate.getDate("effectdate");
            Date expiry = rate.getDate("expirydate");
            if (effect != null && toDay(effect).isAfter(day) || expiry != null && toDay(expiry).isBefore(day)) {
                continue;
            }
            if (inForce == null || effect != null && (inForce.getDate("effectdate") == null
                    || !effect.before(inForce.getDate("effectdate")))) {
                inForce = rate;
            }
        }
        return inForce == null ? null : inForce.getBigDecimal("excval");
    }

    private static LocalDate toDay(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
