// Stand-in of the host platform's API: a custom control: the data sent to its client part.
package kd.bos.ext.form.control;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.Control;

public class CustomControl extends Control {

    private Object data;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
        show(JSON.toJSONString(data));
    }
}
