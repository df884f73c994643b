// Stand-in of the platform: the property of a data entity type that an event names.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
