/*
 * Three variable kinds, with constant names used as they stand.
 */
package kd.isc.iscb.formplugin.sf;

/**
 * 变量的类型：简单值、集成对象、数据集
 */
public enum VariableType {
    isc_type_simple_value, isc_metadata_schema, isc_dataset_schema
}
