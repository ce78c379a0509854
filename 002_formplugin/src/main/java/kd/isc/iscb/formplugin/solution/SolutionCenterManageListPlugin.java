/*
 * List plugin for the solution center management page. When the view initializes, it shows or
 * hides the management buttons based on a JVM system property. After each list operation, it
 * branches on the operation key. It can open the keyword or source lists, start an import in a
 * modal form, or batch-export the selected rows. Single export first asks for a Yes/No
 * confirmation, and the download runs from confirmCallBack only when the user answers Yes.
 */
package kd.isc.iscb.formplugin.solution;

import java.io.File;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.platform.core.solution.SolutionUtil;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;

public class SolutionCenterManageListPlugin extends AbstractListPlugin {
    @Override
    public void initialize() {
        // Only the exact value "admin" reveals the buttons. If the property is unset, getProperty
        // returns null, equals gives false, and the buttons are hidden.
        if ("admin".equals(System.getProperty("solution.user.type"))) {
            // 管理员显示新增和修改按钮
            getView().setVisible(true, "tblnew", "delete", "modify");
            getView().setVisible(true, "btnnew", "btnedit", "btndel");
            getView().setVisible(true, "tblnew", "delete", "show_keywords", "show_sources", "show_history", "btn_export");
        } else {
            getView().setVisible(false, "tblnew", "delete", "modify");
            getView().setVisible(false, "btnnew", "btnedit", "btndel");
            getView().setVisible(false, "tblnew", "delete", "show_keywords", "show_sources", "show_history", "btn_export");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        // Any exception from the branches below is shown to the user as an error message instead
        // of propagating out of the operation event.
        try {
            String operationKey = evt.getOperateKey();
            if ("show_keywords".equals(operationKey)) {
                // The id > 0 filter has no other condition, so every row with a positive id is
                // listed.
                FormOpener.showList(this, "isc_solution_keywords", new QFilter("id", ">", 0));

            } else if ("show_sources".equals(operationKey)) {
                FormOpener.showList(this, "isc_solution_source", new QFilter("id", ">", 0));

            } else if ("export".equals(operationKey)) {
                // The callback id "export" must match the id checked in confirmCallBack, or a Yes
                // answer would do nothing.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("export", this);
                getView().showConfirm("确认发布并导出？", MessageBoxOptions.YesNo, confirmCallBacks);

            } else if ("import".equals(operationKey)) {
                importSolution();

            } else if ("batch_export".equals(operationKey)) {
                batchExportSolution();
            }
        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(), e);
        }
    }

    private void importSolution() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("isc_import_solution");
        p.setCustomParam("entity", "isc_solution_center_m");

        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setStatus(OperationStatus.ADDNEW);
        // Closing the modal import form raises a close event tagged "importschema" on this plugin.
        p.setCloseCallBack(new CloseCallBack(this, "importschema"));
        p.setCaption("导入 - " + FileResourceUtil.getEntityTitle("isc_solution_center_m"));
        getView().showForm(p);
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if (MessageBoxResult.Yes == evt.getResult() && "export".equals(evt.getCallBackId())) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            Object[] pk = selectedRows.getPrimaryKeyValues();
            // Both a null array and an empty selection lead to the same tip, with no export.
            if (pk == null || pk.length == 0) {
                this.getView().showTipNotification("请选择要导出的方案。");
                return;
            }
            // Only a single selection is exported. With two or more selected rows the user gets a
            // tip and nothing is exported.
            if (pk.length > 1) {
                this.getView().showTipNotification("只能选择一个方案导出。");
            } else {

                File zipFile = SolutionUtil.export2(pk[0]);
                ExportAndImportFormUtil.download(this.getView(), zipFile.getAbsolutePath());
                this.getView().showSuccessNotification("导出成功。");

                // Reloads the list once the download has been handed to the view.
                this.getView().invokeOperation("refresh");
            }
        }
    }

    private void batchExportSolution() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        Object[] pks = selectedRows.getPrimaryKeyValues();
        // The selection must have 1 to 10 rows. For example, 11 selected rows are rejected with
        // the limit tip, while 10 are exported.
        if (pks.length == 0) {
            this.getView().showTipNotification("请选择要导出的方案。");
        } else if (pks.length > 10) {
            this.getView().showTipNotification("批量导出限制为10个方案包。");
        } else {
            List<File> zipFiles = SolutionUtil.batchExport(pks);
            // Each file returned by batchExport triggers its own download.
            for (File zipFile : zipFiles) {
                ExportAndImportFormUtil.download(this.getView(), zipFile.getAbsolutePath());
            }
            this.getView().showSuccessNotification("导出成功。");
        }
    }
}
