// Stand-in of the platform: a row selected in a list.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;
    private final String billNo;
    private String name;
    private String billStatus;
    private Object entryPrimaryKeyValue;
    private int rowKey;

    public ListSelectedRow(Object primaryKeyValue, String billNo) {
        this.primaryKeyValue = primaryKeyValue;
        this.billNo = billNo;
    }

    /** A row given by pk only, as a plug-in returns picked rows; the flag marks it selected. */
    public ListSelectedRow(Object primaryKeyValue, boolean selected) {
        this(primaryKeyValue, (String) null);
    }

    /** The pk of the entry row, in an entry-level list; null otherwise. */
    public Object getEntryPrimaryKeyValue() {
        return this.entryPrimaryKeyValue;
    }

    public void setEntryPrimaryKeyValue(Object entryPrimaryKeyValue) {
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
    }

    /** The row's index in the list. */
    public int getRowKey() {
        return this.rowKey;
    }

    public void setRowKey(int rowKey) {
        this.rowKey = rowKey;
    }

    public Object getPrimaryKeyValue() {
        return this.primaryKeyValue;
    }

    public String getBillNo() {
        return this.billNo;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBillStatus() {
        return this.billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }
}
