// Stand-in of the platform: the base of data entities, giving their primary key.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
