// Stand-in of the platform: the primary key of one record a linked list query shows.
package kd.bos.list;

public class LinkQueryPkId {
    private final Object id;

    public LinkQueryPkId(Object id) {
        this.id = id;
    }

    public Object getId() {
        return this.id;
    }
}
