/*
 * Marks the data types whose values are collections, such as ListType.
 */
package kd.isc.iscb.util.dt;

public interface CollectionDataType extends DataType {
}
