/*
 * Exercises the contract list form's toolbar operations: viewing the contract text, creating from
 * a template, opening the kanban, and showing the status history or changing the status. Each
 * depends on how many rows are selected and on the contract's state and direction, either incoming
 * or outgoing. Refusals are checked by message key, in the order they were raised.
 */
package kd.pmgt.pmct.formplugin;

import static kd.pmgt.pmct.formplugin.Checks.keys;
import static kd.pmgt.pmct.formplugin.Checks.lastChild;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import standin.Store;
import standin.Ui;

class ContractTplListPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("contractforms");
    }

    @Test
    void contractTextOpensItsRichTextBillAndATemplateOpensANewContract() {
        // Contract 11 opens its rich text bill 621 with contract type 61 and the list's form id as
        // billtypename.
        Ui list = Ui.openList("pmct_incontract").select(11L);
        list.op("viewconttext");
        BillShowParameter text = (BillShowParameter) lastChild(list).getFormShowParameter();
        assertEquals("pmct_contrichtextbill", text.getFormId());
        assertEquals("621", text.getPkId());
        assertEquals(61L, text.getCustomParams().get("contracttypeid"));
        assertEquals("pmct_incontract", text.getCustomParams().get("billtypename"));

        // Contract 12 has no text and gets _7. createfromtemp then opens a new incoming contract
        // whose fromTemp parameter is the string "true".
        list.select(12L).op("viewconttext");
        assertEquals(List.of("ContractTplListPlugin_7"), keys(list));

        list.op("createfromtemp");
        assertEquals("pmct_incontract", lastChild(list).getEntityId());
        assertEquals("true", lastChild(list).getFormShowParameter().getCustomParams().get("fromTemp"));
    }

    @Test
    void kanbanOpensForOneAuditedContract() {
        // Two selected rows are refused with _8. Contract 15 alone is refused with _3, at index 1
        // after _8.
        Ui list = Ui.openList("pmct_outcontract").select(13L, 15L);
        list.op("showdataview");
        assertEquals(List.of("ContractTplListPlugin_8"), keys(list));
        assertFalse(list.select(15L).op("showdataview").isSuccess());
        assertEquals("ContractTplListPlugin_3", keys(list).get(1));

        // Contract 13 opens the kanban with contractId as the string "13" and direction "out".
        list.select(13L).op("showdataview");
        FormShowParameter kanban = lastChild(list).getFormShowParameter();
        assertEquals("pmct_contractkanban", kanban.getFormId());
        assertEquals("13", kanban.getCustomParams().get("contractId"));
        assertEquals("out", kanban.getCustomParams().get("payDirection"));
    }

    @Test
    void statusHistoryAndStatusChangeUseTheFormOfTheContractsDirection() {
        Ui list = Ui.openList("pmct_incontract").select(11L);
        // An incoming contract's history lists pmct_instatuschange bills.
        list.op("statushistory");
        ListShowParameter history = (ListShowParameter) lastChild(list).getFormShowParameter();
        assertEquals("pmct_instatuschange", history.getBillFormId());

        // The change form opens modally, 1180px wide, and carries contstatusId 4 for contract 11.
        list.op("statuschange");
        FormView change = lastChild(list);
        assertEquals("pmct_instatuschange", change.getEntityId());
        assertEquals(ShowType.Modal, change.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals("1180px", change.getFormShowParameter().getOpenStyle().getInlineStyleCss().getWidth());
        assertEquals(4L, change.getFormShowParameter().getCustomParams().get("contstatusId"));

        // Contract 12 is refused with _9. Outgoing contract 13 is refused with _10 once status
        // change 631 with status B exists for it.
        list.select(12L).op("statuschange");
        assertEquals("ContractTplListPlugin_9", keys(list).get(0));
        Store.seed("{\"pmct_statuschange\": [{\"id\": 631, \"contract\": 13, \"billstatus\": \"B\"}]}");
        Ui out = Ui.openList("pmct_outcontract").select(13L);
        out.op("statuschange");
        assertEquals(List.of("ContractTplListPlugin_10"), keys(out));
        // History for two rows is refused with _4, which follows the earlier _10.
        out.select(13L, 15L).op("statushistory");
        assertEquals("ContractTplListPlugin_4", keys(out).get(1));
    }
}
