// Stand-in for the platform's BillView: a page showing one bill, whose model is built by createDataModel. The
// model tells the page's own listener of changes, which raises the form's rules.
package kd.bos.mvc.bill;

import kd.bos.bill.IBillView;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDefValueProvider;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.rule.RuleContainer;
import kd.bos.form.AbstractFormView;
import kd.bos.mvc.form.DataModelChangeListener;
import kd.bos.mvc.form.FormController;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.IFormController;

public class BillView extends AbstractFormView implements IBillView {

	@Override
	protected IDataModel createModel() {
		addService(IFormController.class, new FormController(this));
		return createDataModel();
	}

	protected FormDataModel createDataModel() {
		FormDataModel model = new FormDataModel(EntityMetadataCache.getDataEntityType(getEntityId()));
		ModelEventProxy proxy = new ModelEventProxy();
		proxy.addListener(new DataModelChangeListener(this));
		model.addService(ModelEventProxy.class, proxy);
		model.addService(IDefValueProvider.class, new BillTypeDefValueProvider());
		model.addService(RuleContainer.class, getService(RuleContainer.class));
		return model;
	}
}
