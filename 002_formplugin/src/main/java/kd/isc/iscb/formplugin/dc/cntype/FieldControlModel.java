/*
 * Turns one authentication-parameter row into a text field's property, layout entry and edit
 * control, all sharing one key so they bind together.
 */
package kd.isc.iscb.formplugin.dc.cntype;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.form.control.FieldAp;
import kd.isc.iscb.util.dt.D;

/**
 * 连接类型的一个鉴权参数对应的文本字段：控件标识为前缀加小写的参数编码，标题为参数名称
 */
public class FieldControlModel {

    private final String key;
    private final String name;

    public FieldControlModel(DynamicObject row, String prefix) {
        // Example: prefix config_ and params_number APP_KEY give the key config_app_key.
        this.key = prefix + D.s(row.get("params_number")).toLowerCase();
        this.name = D.s(row.get("params_name"));
    }

    public FieldProp buildFieldProp() {
        FieldProp prop = new FieldProp();
        prop.setName(key);
        prop.setDisplayName(name);
        return prop;
    }

    public FieldAp buildFieldAp() {
        FieldAp ap = new FieldAp();
        ap.setKey(key);
        ap.setName(name);
        // A new FieldProp is built on every call and is not shared with earlier results of
        // buildFieldProp.
        ap.setField(buildFieldProp());
        return ap;
    }

    public TextEdit buildFieldEdit() {
        TextEdit edit = new TextEdit();
        edit.setKey(key);
        return edit;
    }
}
