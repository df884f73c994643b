package kd.pmgt.pmbs.common.utils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Measurement periods (pmbs_period).
 */
public class EcPeriodUtils {

    /**
     * The period containing today: begindate on or before now and enddate on or after the start of today (so a
     * period ending today still counts). With overlapping periods the one that began last wins; null when none.
     */
    public static DynamicObject getCurrentPeriod() {
        Date now = new Date();
        // Midnight today in the server's zone; comparing enddate with now would drop a period
        // whose enddate is today at 00:00.
        Date today = Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
        QFilter filter = new QFilter("begindate", "<=", now).and("enddate", ">=", today);
        DynamicObject[] periods = BusinessDataServiceHelper.load("pmbs_period", "id,number,name,begindate,enddate",
                filter.toArray(), "begindate desc");
        return periods == null || periods.length == 0 ? null : periods[0];
    }
}
