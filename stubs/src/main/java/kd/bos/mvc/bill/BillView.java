// Stand-in for the platform's BillView: a page showing one bill, whose model is built by createDataModel. The
// model (with the event proxy it has once built) tells the page's own listener of changes, which raises the form's
// rules. It runs its own operations: refresh, new, and next and previous through the bills it can move through.
package kd.bos.mvc.bill;

import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDefValueProvider;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.rule.RuleContainer;
import kd.bos.form.AbstractFormView;
import kd.bos.form.operate.NavigationCache;
import kd.bos.mvc.form.DataModelChangeListener;
import kd.bos.mvc.form.FormController;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.IFormController;
import kd.bos.servicehelper.QueryServiceHelper;

public class BillView extends AbstractFormView implements IBillView {

	@Override
	protected IDataModel createModel() {
		addService(IFormController.class, new FormController(this));
		FormDataModel model = createDataModel();
		model.getService(ModelEventProxy.class).addListener(new DataModelChangeListener(this));
		return model;
	}

	/** The page's own operations: refresh loads the bill again, new starts a new bill. */
	@Override
	public OperationResult invokeOperation(String operateKey, OperateOption option) {
		Map<String, Object> opMeta = EntityMetadataCache.getDataEntityOperate(getEntityId(), operateKey);
		String opType = opMeta == null ? operateKey : (String) opMeta.get("type");
		if ("refresh".equals(opType)) {
			((IBillModel) getModel()).load(getModel().getDataEntity().getPkValue(), null);
			show("refreshed");
			return new OperationResult();
		}
		if ("next".equals(opType) || "previous".equals(opType)) {
			return move("next".equals(opType) ? 1 : -1);
		}
		if ("new".equals(opType)) {
			getModel().createNewData();
			((BillShowParameter) formShowParameter).setBillStatus(BillOperationStatus.ADDNEW);
			show("new bill");
			return new OperationResult();
		}
		return super.invokeOperation(operateKey, option);
	}

	/** Moves to the next (or previous) stored bill among those the page can move through. */
	private OperationResult move(int step) {
		OperationResult result = new OperationResult();
		List<String> pks = NavigationCache.getPKValues(this);
		int index = pks.indexOf(String.valueOf(getModel().getDataEntity().getPkValue()));
		for (int i = index + step; index >= 0 && i >= 0 && i < pks.size(); i += step) {
			if (QueryServiceHelper.exists(getEntityId(), pks.get(i))) {
				((IBillModel) getModel()).load(pks.get(i), null);
				show("moved to " + getModel().getDataEntity().getPkValue());
				return result;
			}
		}
		result.setSuccess(false);
		return result;
	}

	protected FormDataModel createDataModel() {
		FormDataModel model = new FormDataModel(EntityMetadataCache.getDataEntityType(getEntityId()));
		model.addService(ModelEventProxy.class, new ModelEventProxy());
		model.addService(IDefValueProvider.class, new BillTypeDefValueProvider());
		model.addService(RuleContainer.class, getService(RuleContainer.class));
		return model;
	}
}
