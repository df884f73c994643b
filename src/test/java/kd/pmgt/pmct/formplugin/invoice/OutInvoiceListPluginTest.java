/*
 * Checks the outgoing-invoice list against the invoices seed: claiming invoices to a contract or a
 * project, undoing a claim, and downloading invoices for a date range from the invoice service. A
 * claim takes two passes. The first run opens a picker, and choosing a row runs the same operation
 * again with the picked id in its option variables, followed by a refresh, as operations()
 * records. Download opens a range dialog that download() closes with beginDate and endDate, and
 * each missing or wrong prerequisite yields its own message key.
 */
package kd.pmgt.pmct.formplugin.invoice;

import static kd.pmgt.pmct.formplugin.Checks.assertAmount;
import static kd.pmgt.pmct.formplugin.Checks.id;
import static kd.pmgt.pmct.formplugin.Checks.keys;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.pmgt.pmct.formplugin.Seeds;
import standin.Store;
import standin.Ui;

class OutInvoiceListPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("invoices");
    }

    private static List<String> operations(Ui list) {
        // Lists each operation the view ran as its key followed by its option variables, for
        // example claim{contract_id=11}.
        return list.view().getOperations().stream().map(op -> op.getOperateKey() + op.getOption().getVariables()).toList();
    }

    /**
     * Runs download on a fresh list and closes the date dialog with the given range as its return
     * data, so the download goes on for that range.
     */
    private static Ui download(Map<String, Object> range) {
        Ui list = Ui.openList("pmct_outinvoice");
        list.op("download");
        list.close(range);
        return list;
    }

    private static final Map<String, Object> NOVEMBER = Map.of("beginDate", "2026-11-01", "endDate", "2026-11-30");

    @Test
    void aClaimPicksAContractAndRunsAgainWithIt() {
        // Contract 13 is seeded for org 3, yet the picker still offers only contract 11.
        Store.seed("{\"pmct_incontract\": [{\"id\": 13, \"billno\": \"IN-3\", \"billstatus\": \"B\", \"org\": 3,"
                + " \"paydirection\": \"in\", \"project\": 51, \"contractstatus\": 4}]}");
        Ui list = Ui.openList("pmct_outinvoice").select(801L, 805L);
        list.op("claim");
        assertEquals(List.of(11L), list.child().rowPks());
        list.select(11L);
        assertEquals(List.of("claim{}", "claim{contract_id=11}", "refresh{}"), operations(list));
        for (long invoice : new long[] {801L, 805L}) {
            assertEquals(11L, id(Store.find("pmct_outinvoice", invoice).get("contract")));
            assertTrue(Store.find("pmct_outinvoice", invoice).getBoolean("isclaimed"));
        }
        // 801 now has a contract, so claiming it again is refused with message 27, as for already
        // claimed invoices in the next test.
        assertFalse(list.select(801L).op("claim").isSuccess());
        assertEquals(List.of("OutInvoiceListPlugin_27"), keys(list));
        // unclaim on the still selected 801 clears both its contract and isclaimed.
        list.op("unclaim");
        assertNull(Store.find("pmct_outinvoice", 801L).get("contract"));
        assertFalse(Store.find("pmct_outinvoice", 801L).getBoolean("isclaimed"));
    }

    @Test
    void claimedVoidedOrMixedOrgInvoicesAreNotClaimed() {
        // A selection with an already claimed invoice is refused with 27, the voided 803 alone is
        // refused by noncontclaim with 17, and 801 with 804, from different orgs, is refused with
        // 21.
        Ui claimed = Ui.openList("pmct_outinvoice").select(801L, 802L, 803L);
        assertFalse(claimed.op("claim").isSuccess());
        assertEquals(List.of("OutInvoiceListPlugin_27"), keys(claimed));
        Ui voided = Ui.openList("pmct_outinvoice").select(803L);
        assertFalse(voided.op("noncontclaim").isSuccess());
        assertEquals(List.of("OutInvoiceListPlugin_17"), keys(voided));
        Ui mixed = Ui.openList("pmct_outinvoice").select(801L, 804L);
        assertFalse(mixed.op("claim").isSuccess());
        assertEquals(List.of("OutInvoiceListPlugin_21"), keys(mixed));
    }

    @Test
    void aClaimWithoutContractPicksAProjectAndRunsAgainWithIt() {
        Ui list = Ui.openList("pmct_outinvoice").select(801L);
        list.op("noncontclaim");
        assertEquals(List.of(51L), list.child().rowPks());
        list.select(51L);
        assertEquals(List.of("noncontclaim{}", "noncontclaim{project_id=51}", "refresh{}"), operations(list));
        assertEquals(51L, id(Store.find("pmct_outinvoice", 801L).get("project")));
        assertTrue(Store.find("pmct_outinvoice", 801L).getBoolean("isclaimed"));
    }

    @Test
    void downloadedInvoicesOfTheRangeAreAddedOrUpdated() {
        // The November range sets 801's status to 6 and adds invoice 0001 as OI-1. Its buyer, bank
        // and phone are filled in, and its row costs 113 a unit and 339 in all. The refreshed list
        // then shows six rows.
        Ui list = download(NOVEMBER);
        assertEquals(List.of("OutInvoiceListPlugin_15"), keys(list));
        assertEquals("6", Store.find("pmct_outinvoice", 801L).getString("invoicestatus"));
        DynamicObject added = Store.select("pmct_outinvoice", new QFilter[]{new QFilter("invoiceno", "=", "0001")}, null).get(0);
        assertEquals("OI-1", added.getString("billno"));
        assertEquals(71L, id(added.get("buyer")));
        assertEquals("City Bank", added.getString("buyerbank"));
        assertEquals("021-55554444", added.getString("sellerphone"));
        DynamicObject row = added.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(91L, id(row.get("taxrate")));
        assertAmount("113", row.getBigDecimal("oftaxprice"));
        assertAmount("339", row.getBigDecimal("oftaxamount"));
        assertEquals(6, list.list().getRows().size());
    }

    @Test
    void downloadNeedsAnOrgSettingsAndTheService() {
        Ui noOrg = Ui.openList("pmct_outinvoice");
        // With no main org selected, download stops with message 24.
        noOrg.list().setSelectedMainOrgIds(List.of());
        noOrg.op("download");
        assertEquals(List.of("OutInvoiceListPlugin_24"), keys(noOrg));

        // A wrong secret gives message 20; the full credentials with key and tax number give 19.
        Store.seed("{\"pmct_invoiceconfig\": [{\"id\": 21, \"org\": 3, \"enable\": true, \"appid\": \"app-3\", \"appsecret\": \"wrong\"}]}");
        assertEquals(List.of("OutInvoiceListPlugin_20"), keys(download(NOVEMBER)));
        Store.seed("{\"pmct_invoiceconfig\": [{\"id\": 21, \"org\": 3, \"enable\": true, \"appid\": \"app-3\", \"appsecret\": \"secret-3\","
                + " \"encryptkey\": \"key-9\", \"taxno\": \"TAX-3\"}]}");
        assertEquals(List.of("OutInvoiceListPlugin_19"), keys(download(NOVEMBER)));
        // The address is read from the seed so that the broken one differs only by a /none suffix,
        // which gives message 2.
        String url = Store.find("pmct_inoviceurl", 1L).getString("url");
        Store.seed("{\"pmct_inoviceurl\": [{\"id\": 1, \"billno\": \"invoiceurlbillno\", \"url\": \"" + url + "/none\"}]}");
        assertEquals(List.of("OutInvoiceListPlugin_2"), keys(download(NOVEMBER)));
        // With no address record the message is 23; with no setting for org 3 it is 22.
        Store.delete("pmct_inoviceurl", 1L);
        assertEquals(List.of("OutInvoiceListPlugin_23"), keys(download(NOVEMBER)));
        Store.delete("pmct_invoiceconfig", 21L);
        assertEquals(List.of("OutInvoiceListPlugin_22"), keys(download(NOVEMBER)));
    }

    @Test
    void invoicesDownloadedTogetherGetNumbersOfTheirOwn() {
        // A range from September also takes in 0002; invoices added in one download get the
        // distinct numbers OI-1 and OI-2.
        download(Map.of("beginDate", "2026-09-01", "endDate", "2026-11-30"));
        QFilter added = new QFilter("invoiceno", "in", List.of("0001", "0002"));
        assertEquals(List.of("OI-1", "OI-2"), Store.select("pmct_outinvoice", new QFilter[]{added}, "billno").stream()
                .map(invoice -> invoice.getString("billno")).toList());
    }
}
