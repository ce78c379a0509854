// Stand-in of the host platform's API: an operation of a form, by its key.
package kd.bos.form.operate;

public abstract class AbstractOperate {

    private String operateKey;

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }
}
