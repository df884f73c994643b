package kd.pmgt.pmct.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Invoices (pmct_ininvoice, pmct_outinvoice) as the application bills use them.
 */
public class InvoiceHelper {

    private static final Log LOG = LogFactory.getLog(InvoiceHelper.class);

    /** The amounts a split invoice took from its source invoice. */
    private static final String[] SPLIT_AMOUNTS = {"totalamount", "totaltax", "totaloftaxamount"};

    /**
     * Undoes a split invoice that the bill of pk billPk releases (the release is logged with that pk): a split
     * invoice is one split off a source invoice (invoicesourceid holds the source's pk). Its amounts (totalamount,
     * totaltax, totaloftaxamount) go back to the source invoice, which is saved, and the split invoice is deleted.
     * The invoice is read as stored; nothing happens for null, for an invoice no longer stored or for one that is
     * not split. When the source is no longer stored (or its pk is no number) the split invoice is deleted all the
     * same.
     */
    public static void deleteInvoice(DynamicObject invoice, String billPk) {
        if (invoice == null) {
            return;
        }
        String entity = invoice.getDataEntityType().getName();
        // Reloaded so that the amounts handed back are the stored ones, not those on the passed
        // object.
        DynamicObject split = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), entity);
        if (split == null) {
            return;
        }
        String sourceId = split.getString("invoicesourceid");
        if (StringUtils.isBlank(sourceId)) {
            return;
        }
        // A source id with any non-digit gives no source, and the split invoice is still deleted
        // below.
        DynamicObject source = sourceId.trim().matches("\\d+")
                ? BusinessDataServiceHelper.loadSingle(Long.valueOf(sourceId.trim()), entity) : null;
        if (source != null) {
            for (String amountField : SPLIT_AMOUNTS) {
                // A null amount on either side counts as 0: a source of 800 plus a split of 200
                // gives 1000.
                source.set(amountField, zeroIfNull(source.getBigDecimal(amountField))
                        .add(zeroIfNull(split.getBigDecimal(amountField))));
            }
            // The source is saved before the split invoice is deleted.
            SaveServiceHelper.update(source);
        }
        // Deleted whether or not the source was found.
        DeleteServiceHelper.delete(split.getDataEntityType(), new Object[]{split.getPkValue()});
        LOG.info(String.format("Split invoice %s of source %s released by bill %s.", split.getPkValue(), sourceId,
                billPk));
    }

    private static BigDecimal zeroIfNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
