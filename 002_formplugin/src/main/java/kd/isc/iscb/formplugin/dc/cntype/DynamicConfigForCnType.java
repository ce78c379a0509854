/*
 * Turns a connection type's parameter entries into dynamic form fields and moves values between
 * those fields and a plain map. Entries flagged as preset parameters are skipped everywhere. Each
 * remaining entry is keyed by its params_number and built through FieldControlModel. On the form,
 * each entry's control key is PREFIX plus the lower-cased number. getFieldProp reads fieldPropMap,
 * which only initFieldPropMap fills, so that method must run first.
 */
package kd.isc.iscb.formplugin.dc.cntype;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;

public class DynamicConfigForCnType {
    /**元数据*/
    private DynamicObjectCollection collection;
    /**字段控件前缀*/
    public static final String PREFIX = "config_";
    /**字段控件表*/
    private Map<String, FieldAp> fieldApMap;
    /**字段属性表*/
    private Map<String, FieldProp> fieldPropMap;

    public DynamicConfigForCnType(DynamicObjectCollection configEntries) {
        collection = configEntries;
    }

    /**
     * Loads the isc_connection_type record by id and keeps its entryentity rows as the parameter
     * source.
     */
    public DynamicConfigForCnType(String typeID) {
        DynamicObject cnType = BusinessDataServiceHelper.loadSingle(typeID, "isc_connection_type");
        collection = cnType.getDynamicObjectCollection("entryentity");
    }
    /**
     * 字段控件映射表
     */
    private Map<String,FieldControlModel> initFieldControlModelMap(){
        if (collection==null){
            return new HashMap<>();
        }

        // A HashMap does not keep entry order, and a later entry with a duplicate params_number
        // replaces an earlier one.
        Map<String,FieldControlModel> map = new HashMap<>(collection.size());
        for (DynamicObject object : collection){
            // 过滤内置参数
            if (D.x(object.get("params_preset"))){
                continue;
            }
            map.put(D.s(object.get("params_number")),new FieldControlModel(object,PREFIX));
        }

        return map;
    }


    /**
     * 获取字段面板容器
     */
    public FlexPanelAp getFlexPanelAP() {
        FlexPanelAp headPanelAp = new FlexPanelAp();
        headPanelAp.setKey("headAp");
        if (collection!=null){
            initFieldApMap();
            for (Map.Entry<String,FieldAp> entry : fieldApMap.entrySet()){
                headPanelAp.getItems().add(entry.getValue());
            }
        }
        return headPanelAp;
    }

    /**
     * 初始化字段映射表
     */
    private void initFieldApMap(){
        // The LinkedHashMap keeps the fields in entry order, so the panel shows them in the order
        // the rows are stored.
        this.fieldApMap = new LinkedHashMap<>(collection.size());
        for(DynamicObject object : collection){
            // 过滤内置参数
            if (D.x(object.get("params_preset"))){
                continue;
            }

            FieldControlModel fieldControlModel = new FieldControlModel(object,PREFIX);
            FieldAp fieldAp = fieldControlModel.buildFieldAp();
            fieldApMap.put(D.s(object.get("params_number")),fieldAp);
        }
    }

    /**
     * 初始化字段属性集合
     */
    public void initFieldPropMap() {
        if (collection == null){
            return;
        }

        fieldPropMap = new HashMap<>(collection.size());
        for (DynamicObject object : collection) {
            // 过滤内置参数
            if (D.x(object.get("params_preset"))){
                continue;
            }

            fieldPropMap.put(D.s(object.get("params_number")), new FieldControlModel(object,PREFIX).buildFieldProp());
        }
    }

    /**
     * 获取单行编辑框
     */
    public TextEdit getFieldEditByKey(String key) {
        // A key without the config_ prefix can never match, so the loop is skipped.
        if (!key.startsWith(PREFIX)){
            return null;
        }
        for (DynamicObject object : this.collection) {
            // The match is made after lower-casing the number. For example, the number Host
            // matches only the key config_host, not config_Host.
            String tempKey=convertFieldNameToControlName(D.s(object.get("params_number")));
            // 过滤内置参数
            if(!D.x(object.get("params_preset")) && tempKey.equals(key)){
                FieldControlModel fieldControlModel = new FieldControlModel(object,PREFIX);
                return fieldControlModel.buildFieldEdit();
            }
        }
        return null;
    }

    /**
     * 收集界面的动态配置
     */
    public Map<String, Object> collectConfigData(IDataModel model) {
        Map<String,FieldControlModel> fieldControlModelMap = initFieldControlModelMap();
        Map<String, Object> configData = new HashMap<>(fieldControlModelMap.size());
        for (Map.Entry<String, FieldControlModel> entry : fieldControlModelMap.entrySet()) {
            String fieldName = entry.getKey();
            String controlName = convertFieldNameToControlName(fieldName);
            configData.put(fieldName, model.getValue(controlName));
        }
        return configData;
    }

    /**
     * 给界面设置字段动态配置值
     */
    public void setDynamicFieldValues(IDataModel model, Map<String, Object> data) {
        // Iterates over the supplied data rather than the entries. Keys whose control is not a
        // property of the model are ignored, so extra or stale keys do not fail.
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String fieldName = entry.getKey();
            String controlName = convertFieldNameToControlName(fieldName);
            if (model.getProperty(controlName) != null) {
                model.setValue(controlName, entry.getValue());
            }
        }
    }

    private String convertFieldNameToControlName(String fieldName) {
        return PREFIX + fieldName.toLowerCase();
    }

    public FieldProp getFieldProp(String key) {
        return this.fieldPropMap.get(key);
    }

}
