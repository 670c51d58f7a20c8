/*
 * Opens the trash-data list in a new main tab, filtered to records of the current bill's entity
 * type that the current user created. The bill form id comes from the list view when invoked on a
 * list, otherwise from the current form's show parameter. That form's config supplies both the
 * caption and the entity type id for the filter. No rows need to be selected, and a new result is
 * returned once the form has been shown.
 */
package kd.bos.entity.operate;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class ViewTrash extends FormOperate {
    @Override
    public boolean needSelectData() {
        return false;
    }

    @Override
    protected OperationResult invokeOperation() {
        //打开回收站列表，筛选当前单据类型且由当前用户创建的数据

        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bos_trashdata", true, 0, false);
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        String formId;
        //列表上取列表对应单据的表单标识
        if (getView() instanceof ListView) {
            // A list view's own form id is the list form, so the bill form id is read from it
            // instead.
            ListView listView = (ListView) getView();
            formId = listView.getBillFormId();
        } else {
            formId = getView().getFormShowParameter().getFormId();
        }

        // Both the caption and the entity type id for the filter come from this config.
        FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
        listShowParameter.setCaption(String.format(ResManager.loadKDString("%1$s回收站列表", "ViewTrash_0", "bos-entity-business", new Object[0]), formConfig.getCaption()));

        // The page id is built from the caller's page id, so page "abc" gives "trashdata-abc" and
        // each source page gets its own trash list page.
        listShowParameter.setPageId("trashdata-" + getView().getPageId());

        // Both conditions must hold: the entity id matches the bill's entity type and the creator
        // is the current user id.
        listShowParameter.getListFilterParameter().getQFilters().add(
                new QFilter("entityid", "=", formConfig.getEntityTypeId())
                        .and(new QFilter("creator", "=", RequestContext.get().getCurrUserId())));

        // Passes the caller's service app id on to the opened list.
        listShowParameter.setCustomParam("ServiceAppId", getView().getFormShowParameter().getServiceAppId());

        getView().showForm(listShowParameter);
        return new OperationResult();
    }
}
