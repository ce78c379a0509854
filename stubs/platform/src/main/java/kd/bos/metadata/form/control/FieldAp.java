// Stand-in of the host platform's API: the design-time metadata of a field's control, bound to its field.
package kd.bos.metadata.form.control;

import kd.bos.entity.property.FieldProp;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp {

    private FieldProp field;

    public void setField(FieldProp field) {
        this.field = field;
    }
}
