/*
 * Checks environment-variable records when they are saved. Before the Save runs, it cancels the
 * save when the number or name is empty, when the helper flags the number or name as
 * security-sensitive, or when the value begins with an http or https scheme. After the Save it
 * only shows a warning, when the helper judges the stored value risky.
 */
package kd.isc.iscb.formplugin.app;

import java.util.Locale;

import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.platform.core.app.IscEnvVariableHelper;
import kd.isc.iscb.util.dt.D;

/**
 * 环境变量表单control插件
 * 要求：提醒用户集成云标准允许使用的认证方式，避免易造成系统安全漏洞和数据泄露风险。
 */
public class IscEnvVariableFormPlugin extends AbstractFormPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if(args.getSource() instanceof Save){
            String number = D.s(this.getModel().getValue("number"));
            String name = D.s(this.getModel().getValue("name"));
            if (number == null || name == null) {
                this.getView().showTipNotification("请先填写必填项。");
                args.setCancel(true);
                return;
            }
            // There is no return after cancelling here, so the value check below still runs and
            // may show a second error for the same save.
            if(IscEnvVariableHelper.checkVarNumber(number) || IscEnvVariableHelper.checkVarName(name)){
                args.setCancel(true);
                getView().showErrorNotification("保存失败，检测到所配置编码/名称可能涉及认证/密钥等安全敏感信息，易造成系统安全漏洞和数据泄露风险，建议使用集成云标准许可认证方式。");
            }
            
            String value = D.s(this.getModel().getValue("value"));
            if(value != null && value.length() >= 8){
                String pre = value.substring(0, 8).toLowerCase(Locale.ENGLISH);
                if(pre.startsWith("http://") || pre.startsWith("https://")){
                args.setCancel(true);
                getView().showErrorNotification("保存失败，检测到所配置变量值以https:// 或 http:// 开头，可能涉及认证/密钥等安全敏感信息，易造成系统安全漏洞和数据泄露风险，建议使用集成云标准许可认证方式。");
                }
            }
        }
    }
    
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if(args.getSource() instanceof Save){
            String value = D.s(this.getModel().getValue("value"));
            // This runs after the save has completed, so the message warns the user but does not
            // stop the record from being stored.
            if(IscEnvVariableHelper.isInvalidEnvVariableValue(value)){
                getView().showMessage("所配置变量可能涉及认证/密钥等安全敏感信息，易造成系统安全漏洞和数据泄露风险，建议使用集成云标准许可认证方式。");
            }
        }
    }
}
